/*
 * A fixed 76-unit-tall bar made of a themed background strip, a logo at the left, and category and
 * setting buttons at the right with a divider between them. init reads the theme from slot 3 of
 * the "type.db" row, then setupWidgets creates and positions the views, drawView applies the
 * themed images, and listener wires the clicks. A click on either button is passed to
 * OnTopBarListener as a name/value pair. refreshTheme re-reads the theme and swaps the themed
 * images in place without rebuilding the views.
 */
package com.alnevio.ucancool;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

public class TopBar extends FrameLayout implements View.OnClickListener{
	
	private FrameLayout firstBar;
	private Button logoBtn;
	private Button settingBtn;
	private Button categoryBtn;
	private ImageView dividerLine;
	
	/**
	 * Created once in setupWidgets; drawView and refreshTheme load their bitmaps through it, and
	 * destroy releases it.
	 */
	private BitmapCache bitmapCache;
	
	/**
	 * Any value other than "blue" is drawn with the pink images.
	 */
	private String theme = "pink";
	
	/**
	 * Clears the backgrounds and releases the bitmap cache, but leaves the children attached. It
	 * relies on init having created every view, which the constructor guarantees.
	 */
	public void destroy()
	{
		this.setBackgroundDrawable(null);
		this.firstBar.setBackgroundDrawable(null);
		this.logoBtn.setBackgroundDrawable(null);
		this.settingBtn.setBackgroundDrawable(null);
		this.categoryBtn.setBackgroundDrawable(null);
		this.dividerLine.setBackgroundDrawable(null);
		if(bitmapCache != null) 
			bitmapCache.destroy();
	}
	
	public TopBar(Context context)
	{
		super(context);
		this.init();
	}
	
	/**
	 * Order matters: the theme must be read before drawView, and the views must exist before
	 * drawView and listener use them.
	 */
	private void init()
	{
		//theme from SQLite
		this.theme = "pink";
		TypeHelper sql = new TypeHelper(this.getContext(),"type.db",null,1);
		
		String[] typeData = TypeConnrctor.queryData(sql);
		if(typeData != null && typeData.length > 3)
		{
			if(typeData[3] != null)
				theme = typeData[3];		
		}
		sql.close();
		
		this.setupWidgets();
		this.drawView();
		this.listener();
	}
	
	private void setupWidgets()
	{
		this.bitmapCache = new BitmapCache();
		
		this.firstBar = new FrameLayout(this.getContext());
		this.logoBtn = new Button(this.getContext());
		this.settingBtn = new Button(this.getContext());
		this.categoryBtn = new Button(this.getContext());
		this.dividerLine = new ImageView(this.getContext());
		
		//first bar
		FrameLayout.LayoutParams flFirstBar = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceInfo.size(76),Gravity.TOP);
		this.addView(this.firstBar,flFirstBar);
		
		//logo button
		FrameLayout.LayoutParams flLogoBtn 
		= new FrameLayout.LayoutParams(DeviceInfo.size(76)*590/116,DeviceInfo.size(76),Gravity.LEFT|Gravity.TOP);
		this.addView(this.logoBtn,flLogoBtn);
		
		//divider line
		FrameLayout.LayoutParams flDividerLine 
		= new FrameLayout.LayoutParams(DeviceInfo.size(2),DeviceInfo.size(72),Gravity.RIGHT|Gravity.TOP);
		// The 76-unit right margin puts the 2-unit divider just left of the setting button, which
		// fills the rightmost 76 units.
		flDividerLine.setMargins(0, 0, DeviceInfo.size(76), 0);
		this.addView(this.dividerLine,flDividerLine);
		
		//category button, left of the divider
		FrameLayout.LayoutParams flCategoryBtn = new FrameLayout.LayoutParams(DeviceInfo.size(76),DeviceInfo.size(76),Gravity.RIGHT|Gravity.TOP);
		// A margin of 78 (76 + 2) puts the category button immediately left of the divider.
		flCategoryBtn.setMargins(0, 0, DeviceInfo.size(78), 0);
		this.addView(this.categoryBtn,flCategoryBtn);
		// The category image is the same in both themes, so it is set once here and not in
		// drawView or refreshTheme.
		this.categoryBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_category_btn_all)));
		
		//setting button
		FrameLayout.LayoutParams flSettingBtn= new FrameLayout.LayoutParams(DeviceInfo.size(76),DeviceInfo.size(76),Gravity.RIGHT|Gravity.TOP);
		this.addView(this.settingBtn,flSettingBtn);
		
	}
	
	private void drawView()
	{
		// Only the strip and the setting button differ by theme; the logo image is the same in
		// both branches.
		if(this.theme.equals("blue"))
		{
			firstBar.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_top_bg_blue)));
			logoBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_logo)));
			settingBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_btn_setting_blue)));
		}
		else
		{
			firstBar.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_top_bg_pink)));
			logoBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_logo)));
			settingBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_btn_setting_pink)));
		}
	}
	
	/**
	 * Keeps the previous theme when the stored row or slot 3 is missing, then reapplies the same
	 * three images as drawView.
	 */
	public void refreshTheme()
	{
		TypeHelper sql = new TypeHelper(this.getContext(),"type.db",null,1);
		
		String[] typeData = TypeConnrctor.queryData(sql);
		if(typeData != null && typeData.length > 3)
		{
			if(typeData[3] != null)
				this.theme = typeData[3];		
		}
		sql.close();
		
		if(this.theme.equals("blue"))
		{
			firstBar.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_top_bg_blue)));
			logoBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_logo)));
			settingBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_btn_setting_blue)));
		}
		else	
		{
			firstBar.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_top_bg_pink)));
			logoBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_logo)));
			settingBtn.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), R.raw.android_reader_btn_setting_pink)));
		}
	}
	
	private void listener()
	{
		this.settingBtn.setOnClickListener(this);
		this.categoryBtn.setOnClickListener(this);
	}
	
	/**
	 * Compares the clicked view against the two buttons and reports ("setting","setting") or
	 * ("category","category"). Clicks are dropped while no listener is set.
	 */
	public void onClick(View v) {
		if(this.topBarListener != null)
		{
			if(v.equals(this.settingBtn))
				this.topBarListener.onData("setting","setting");
			else if(v.equals(this.categoryBtn))
				this.topBarListener.onData("category","category");
		}
	}
	
	private OnTopBarListener topBarListener = null;
	
	public interface OnTopBarListener{
		public void onData(String name,String value);
	}
	
	public void setOnTopBarListener (OnTopBarListener topBarListener) {
        this.topBarListener = topBarListener;
    }
	
}
