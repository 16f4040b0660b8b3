/*
 * Fetches a URL's body as UTF-8 text in one blocking call, so callers must run it off the main
 * thread.
 */
package com.alnevio.ucancool.other;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class Load {

	/**
	 * Returns the body at url as text. Network and HTTP errors reach the caller.
	 */
	public static String readJSONData(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			// Closes the stream even when reading fails.
			is.close();
		}
	}
}
