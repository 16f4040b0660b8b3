// Stand-in for the FBReader library's ZLPaintContext (outside code no registry serves): the font
// family the reader draws its text in.
package org.geometerplus.zlibrary.core.view;

public abstract class ZLPaintContext {
	public static String myfamily = "";
}
