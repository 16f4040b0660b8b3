/*
 * A vertical menu bar that slides between shown (scrollY 0) and hidden (scrollY equal to
 * scrollSize) by scrolling its own content with a Scroller. setScrollSize sets the hidden offset
 * and hides the menu at once. The button from setButtonPos toggles it through showMenu, and
 * computeScroll applies each animation frame. checkShowMenu returns false only when the menu is
 * hidden and not moving.
 */
package com.alnevio.fbepub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Scroller;

@SuppressLint("NewApi")
public class SliderMenu extends LinearLayout {
	private Scroller mScroller;
	private int scrollSize = 0;
	/////////////////////////////////////////////////////////////////////////
	
	public SliderMenu(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		
		mScroller = new Scroller(getContext());
	}
	
	@Override
	public void computeScroll() {
        // computeScrollOffset is true while an animation runs. Each frame moves to the current Y
        // and posts another invalidate, so this method keeps being called until the animation
        // ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            postInvalidate();
        }
    }
	
	public void setScrollSize(int scrollSize) {
		this.scrollSize = scrollSize;
		scrollTo(0, this.scrollSize);
	}
	
	/**
	 * Adds a toggle button offset from the left by btnPosX. Each call adds another button, and
	 * every button calls showMenu.
	 */
	public void setButtonPos(int buttonWidth, int buttonHeight, int btnPosX, int btnColor) {
		// Button
		Button btn = new Button(getContext());
		btn.setBackgroundColor(btnColor);
		btn.setPadding(0, 0, 0, 0);
		btn.setText("O");
		LinearLayout.LayoutParams llBtn = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		llBtn.leftMargin = btnPosX;
		addView(btn, llBtn);
		
		// button click
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}
	
	public boolean checkShowMenu() {
		if(mScroller.isFinished() && getScrollY() > 0) {
			return false;
		}
		return true;
	}
	
	public void setCloseMenu() {
		// Any running animation is stopped first, so the menu jumps straight to the hidden offset.
		mScroller.abortAnimation();
		scrollTo(0, scrollSize);
	}
	
	public void showMenu() {
		// Taps during an animation are ignored. With scrollSize 200, a hidden menu animates from
		// 200 to 0 over 500 ms, and a shown one animates from 0 to 200.
		if(mScroller.isFinished()) {
			if(getScrollY() > 0) {
				scrollTo(1, 0);
				if(topSliderListener != null) {
					// The listener is called only when a hidden menu starts to open, with data
					// "close" and an empty type.
					topSliderListener.onData("close", "");
				}
				mScroller.startScroll(0, scrollSize, 0, -scrollSize, 500);
			} else {
				scrollTo(1, 0);
				mScroller.startScroll(0, 0, 0, scrollSize, 500);
			}
		}
	}
	
	// ui touch listener
	private OnTopSliderListener topSliderListener = null;
	public interface OnTopSliderListener {
		void onData(String data, String type);
	}
	public void setOnTopSliderListener(OnTopSliderListener topSliderListener) {
		this.topSliderListener = topSliderListener;
	}

}
