/*
 * log.v accepts a message and discards it.
 */
package com.alnevio.ucancool.other;

public class log {
	public static void v(String log){
	}
}
