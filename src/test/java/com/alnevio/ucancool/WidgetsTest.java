/*
 * Drives ScrollMenu and MyGridView without a window, by calling their methods and waiting with
 * settle. Listeners record which grid positions were built and clicked. Because nothing draws or
 * attaches the views, the tests do some steps by hand: they call computeScroll after a scroll, and
 * they measure and lay out the grid before scrolling it.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.widgets.MyGridView;
import com.alnevio.ucancool.widgets.ScrollMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class WidgetsTest extends AppTestBase {

	/**
	 * Waiting 600 ms lets the scroll animation run out. computeScroll is then called by hand
	 * because no drawing pass calls it in the test, so this moves the view to where the scroll
	 * ended.
	 */
	private static void finish(ScrollMenu menu) throws Exception {
		settle(600);
		menu.computeScroll();
	}

	@Test
	public void scrollMenuMovesBetweenItsThreeParts() throws Exception {
		ScrollMenu menu = new ScrollMenu(app);
		menu.setScrollSize(100);
		// The three parts are expected at scrollX 0, size and 2*size. From the middle, calling
		// right and then left before settling ends at 2*size. After that, right goes to size, left
		// goes to 0, and left again from 0 goes back to size.
		int size = DeviceInfo.size(100);
		menu.scrollTo(size, 0);
		menu.scrollToRightMenu();
		menu.scrollToLeftMenu();
		finish(menu);
		assertEquals(2 * size, menu.getScrollX());
		menu.scrollToRightMenu();
		finish(menu);
		assertEquals(size, menu.getScrollX());
		menu.scrollToLeftMenu();
		finish(menu);
		assertEquals(0, menu.getScrollX());
		menu.scrollToLeftMenu();
		finish(menu);
		assertEquals(size, menu.getScrollX());
	}

	/**
	 * Builds a grid whose listener records every position getView is asked for and every position
	 * clicked. Each built cell is a fresh FrameLayout, and removeView does nothing.
	 */
	private MyGridView grid(final List<Integer> built, final List<Integer> clicked) {
		MyGridView grid = new MyGridView(app);
		grid.setOnMyGridListener(new MyGridView.OnMyGridListener() {
			public FrameLayout getView(int position) {
				built.add(position);
				return new FrameLayout(app);
			}

			public void gridClicked(MyGridView myGridView, int position) {
				clicked.add(position);
			}

			public void removeView(int position) {
			}
		});
		return grid;
	}

	@Test
	public void gridLoadsItsCellsAndReportsClicksWithinItsCount() throws Exception {
		final List<Integer> built = new ArrayList<Integer>();
		final List<Integer> clicked = new ArrayList<Integer>();
		MyGridView grid = grid(built, clicked);
		// setGridSize is called twice on purpose. The grid is still expected to hold one child and
		// eight cells built for eight distinct positions, so a repeat call must not duplicate
		// them.
		grid.setGridSize(4, 6, 640, 100);
		grid.setGridSize(4, 6, 640, 100);
		settle(700);
		assertEquals(1, grid.getChildCount());
		HashMap<Integer, FrameLayout> cells = field(grid, "gridviewCache");
		assertEquals(8, cells.size());
		assertEquals(8, new java.util.HashSet<Integer>(built).size());
		// Cell 5 is expected to hold, as its only child, the FrameLayout returned by getView.
		assertEquals(1, cells.get(5).getChildCount());
		// The click on cell 5 is expected to reach gridClicked and the click on cell 6 not. With 6
		// as the second setGridSize argument, position 6 is the first one past that count.
		cells.get(5).performClick();
		cells.get(6).performClick();
		assertEquals(java.util.Arrays.asList(5), clicked);
		grid.destroy();
	}

	@Test
	public void gridLoadsTheRowsScrolledIntoViewWithItsOwnPadding() throws Exception {
		List<Integer> built = new ArrayList<Integer>();
		MyGridView grid = grid(built, new ArrayList<Integer>());
		grid.setGridPadding(1000);
		grid.setGridSize(1, 20, 640, 100);
		settle(400);
		// The grid is measured and laid out by hand because it is never attached to a window.
		// Without a size, ScrollView.scrollTo would clamp the scroll to 0 and no new rows would
		// come into view.
		grid.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 640, 800);
		((ScrollView) field(grid, "scrollView")).scrollTo(0, 11000);
		// After the scroll to y 11000, position 10 is expected among the built cells without
		// another setGridSize call. The padding of 1000 is part of that offset.
		settle(500);
		assertTrue(built.contains(10));
		grid.destroy();
	}
}
