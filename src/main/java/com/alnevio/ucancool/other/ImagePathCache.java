package com.alnevio.ucancool.other;

import java.util.ArrayList;

/**
 * Keeps a single process-wide epub path. getImagePath always returns that path together with
 * "OPS/", whatever argument it gets.
 */
public class ImagePathCache {
	private static ArrayList<String> pathCache = new ArrayList<String>();
	private static String epubPath = "";
	
	public static void addEpubPath(String path){
		
		if (path.startsWith("file://")){
			epubPath =path.replace("file://", "");
		} else {
			epubPath =path;
		}
		
	}
	
	public static String getEpubPath(){
		return epubPath;
	}
	
	public static void addImagePath(String path){
		
	}
	
	public static String[] getImagePath(String path){
		return new String[]{epubPath,"OPS/"};
	}
}
