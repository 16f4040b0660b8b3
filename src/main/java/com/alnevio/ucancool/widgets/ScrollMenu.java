/*
 * Slides a horizontal row between three offsets (0 for the left menu, scrollSize for the main
 * view, twice scrollSize for the right menu), animating each move with a Scroller that
 * computeScroll reads on every redraw.
 */
package com.alnevio.ucancool.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.alnevio.ucancool.other.DeviceInfo;

/**
 * 
 * 一个支持左，中，右三个菜单的easy视图
 * 
 * 
 */
@SuppressLint("NewApi")
public class ScrollMenu extends LinearLayout {
	private Scroller mScroller;
	private int scrollSize = 0;// 向左或右滑动的宽度

	/**
	 * 
	 * 一个支持左，中，右三个菜单的easy视图
	 * 
	 */
	public ScrollMenu(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		mScroller = new Scroller(getContext());
	}

	@Override
	public void computeScroll() {
		// Runs once per redraw until the Scroller finishes; postInvalidate asks for the next
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * 设置要滚动的大小
	 * 
	 * @param scrollSize 要滚动的dp大小
	 */
	public void setScrollSize(int scrollSize) {
		this.scrollSize = DeviceInfo.size(scrollSize);
	}

	public void scrollToLeftMenu() {
		// Calls made while an animation is still running are ignored.
		if (mScroller.isFinished()) {
			if (getScrollX() > 0) {// 从后面侧屏,往左回到主界面
				// Setting y to 1 always changes the position, so the view redraws and
				// computeScroll starts following the animation, which puts y back to 0.
				scrollTo(0, 1); // 强制调整在startScroll
				mScroller.startScroll(scrollSize, 0, -scrollSize, 0, 500);
			} else {
				scrollToMain();
			}
		}
	}

	public void scrollToMain() {
		if (mScroller.isFinished()) {
			if (getScrollX() > scrollSize) {
				scrollTo(0, 1); // 强制调整在startScroll
				mScroller.startScroll(scrollSize * 2, 0, -scrollSize, 0, 500);
			} else if (getScrollX() < scrollSize) {
				scrollTo(0, 1); // 强制调整在startScroll
				mScroller.startScroll(0, 0, scrollSize, 0, 500);
			}
		}
	}

	public void scrollToRightMenu() {
		if (mScroller.isFinished()) {
			if (getScrollX() > scrollSize) {
				scrollToMain();
			} else {
				scrollTo(0, 1); // 强制调整在startScroll
				mScroller.startScroll(scrollSize, 0, scrollSize, 0, 500);
			}
		}
	}
}
