/*
 * Declares an empty abstract type with no members.
 */
package org.geometerplus.android.fbreader.a;

public abstract class ZLApplication {

}
