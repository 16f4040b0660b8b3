// Stand-in for the FBReader library's ZLTextStyleCollection (outside code no registry serves):
// one base text style whose FontSizeOption holds the reader's text size.
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public class ZLTextStyleCollection {
	private static ZLTextStyleCollection instance;
	private final BaseStyle baseStyle = new BaseStyle();

	public static synchronized ZLTextStyleCollection Instance() {
		if (instance == null) {
			instance = new ZLTextStyleCollection();
		}
		return instance;
	}

	public BaseStyle getBaseStyle() {
		return baseStyle;
	}

	public static class BaseStyle {
		// EpubFontBar's steps 0..64 map to sizes step*2+15; step 3, size 21, is the default.
		public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(15, 143, 21);
	}
}
