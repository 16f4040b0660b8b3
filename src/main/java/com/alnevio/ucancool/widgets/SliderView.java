/*
 * A SliderView that starts at the first picture of the given folder as soon as it is built.
 */
package com.alnevio.ucancool.widgets;

import android.content.Context;

/**
 * HelpActivity's pages: one picture file of the folder a page, from the first, swiped left and
 * right.
 */
public class SliderView extends com.alnevio.fbepub.SliderView {

	public SliderView(Context context, String folder, String[] names) {
		super(context);
		startSlider(folder, names, 0);
	}
}
