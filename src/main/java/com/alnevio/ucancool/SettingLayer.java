/*
 * A settings panel with a coloured title bar over a vertical list of four rows, each an icon
 * beside a label. The theme in slot 3 of the "type.db" row picks the title colour and the icon
 * set, and IndexLanguageString supplies the localised title and labels. Tapping a row calls
 * OnSettingListener with that row's index and an empty tag. A rightward fling reports position 0
 * with the tag "close". refreshTheme re-reads the theme, tears the panel down with destroy and
 * builds it again with setupWidgets.
 */
package com.alnevio.ucancool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import java.util.ArrayList;

public class SettingLayer extends FrameLayout{
	
	private IndexLanguageString languageStrings;
	private BitmapCache bitmapCache;
	private String theme;
	private Button topTitle;
	/**
	 * Holds every ImageView that setupWidgets and addButton create, both icons and separator
	 * lines, so destroy can clear their backgrounds; it is emptied so each rebuild starts fresh.
	 */
	private ArrayList<ImageView> imgCache = new ArrayList<ImageView>();
	/**
	 * These initial values are replaced in init by localised strings before setupWidgets reads
	 * them; the index of each name matches the same index in both icon arrays.
	 */
	private String[] btnName = {"Refresh","theme","Help","About"};
	/**
	 * Row order is refresh, theme, help, about, and a row's index is the position given to the
	 * listener. setupWidgets loops over this array's length, so btnResBlue and btnName need at
	 * least as many entries.
	 */
	private Integer[] btnResPink = {
									R.raw.android_reader_setting_icon_refresh_pink,
									R.raw.android_reader_setting_icon_theme_pink,
									R.raw.android_reader_setting_icon_help_pink,
									R.raw.android_reader_setting_icon_about_pink
	};
	private Integer[] btnResBlue = {
			R.raw.android_reader_setting_icon_refresh_blue,
			R.raw.android_reader_setting_icon_theme_blue,
			R.raw.android_reader_setting_icon_help_blue,
			R.raw.android_reader_setting_icon_about_blue
	};
	
	public SettingLayer(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Empties the panel: children are removed, the title and image backgrounds are cleared, and
	 * the bitmap cache is released. topTitle is set by the constructor's setupWidgets call, so it
	 * is non-null here. The panel stays empty until setupWidgets runs again.
	 */
	public void destroy()
	{

		this.removeAllViews();
		this.setBackgroundDrawable(null);
		this.topTitle.setBackgroundDrawable(null);
		for(ImageView img : imgCache)
		{
			if(img != null)
			{
				img.setBackgroundColor(0);
				img.setBackgroundDrawable(null);
			}
		}
		imgCache.clear();
		if(bitmapCache != null)
			bitmapCache.destroy();
	}
	
	/**
	 * If the stored row is missing or slot 3 is null, the previous theme is kept rather than reset
	 * to pink. Language strings and btnName are not reloaded, so labels stay as they were.
	 */
	public void refreshTheme()
	{
		TypeHelper sql = new TypeHelper(getContext(),"type.db",null,1);
		String[] typeData = TypeConnrctor.queryData(sql);
		if(typeData != null && typeData.length > 3)
		{
			if(typeData[3] != null)
				theme = typeData[3];		
		}
		sql.close();
		
		this.destroy();
		this.setupWidgets();
	}
	
	/**
	 * The theme and localised strings must be set before setupWidgets, which reads theme,
	 * languageStrings and btnName.
	 */
	private void init()
	{
		//theme from SQLite
		theme = "pink";
		TypeHelper sql = new TypeHelper(getContext(),"type.db",null,1);
		String[] typeData = TypeConnrctor.queryData(sql);
		if(typeData != null && typeData.length > 3)
		{
			if(typeData[3] != null)
				theme = typeData[3];		
		}
		sql.close();
		
		//setting string
		languageStrings = new IndexLanguageString();
		languageStrings.language(this.getContext());
		
		//setting button name
		btnName = new String[] {
									languageStrings.setting_refresh_txt,
									languageStrings.setting_theme_txt,
									languageStrings.setting_help_txt,
									languageStrings.setting_about_txt
				};
		
		this.setupWidgets();
	}
	
	private void setupWidgets()
	{
		// Row height matches the 75-unit icon size used in addButton.
		int btnHeight = DeviceInfo.size(75);
		
		this.setBackgroundColor(Color.rgb(57, 57, 57));
		
		// A fresh cache is made for each build because destroy releases the previous one.
		this.bitmapCache = new BitmapCache();
		
		//SettingButton
		this.topTitle = new Button(this.getContext());
		// Any stored value other than "blue" gets the pink title colour.
		if(theme.equals("blue"))
		{
			this.topTitle.setBackgroundColor(Color.rgb(0, 143, 209));
		}	
		else
		{
			this.topTitle.setBackgroundColor(Color.rgb(237, 32, 123));
		}	
		this.topTitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		this.topTitle.setPadding(DeviceInfo.size(10),0, 0, 0);	
		Paint nametxtPaint = this.topTitle.getPaint();
		nametxtPaint.setTextSize(DeviceInfo.size(35));
		nametxtPaint.setStyle(Paint.Style.STROKE);
		this.topTitle.setText(this.languageStrings.setting_txt);
		this.topTitle.setTextColor(Color.WHITE);
		// The title shares the panel's touch handler, so a rightward fling on the title also
		// reports "close".
		this.topTitle.setOnTouchListener(this.onTouch);
		FrameLayout.LayoutParams flTopTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,DeviceInfo.size(76));
		this.addView(this.topTitle,flTopTitle);
		
		//list of settings
		LinearLayout buttonList = new LinearLayout(this.getContext());
		buttonList.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams flBtnList = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The top margin equals the title's 76-unit height, so the list starts just below it.
		flBtnList.topMargin = DeviceInfo.size(76);
		this.addView(buttonList,flBtnList);
		
		//buttons
		for(int i=0;i<this.btnResPink.length;i++)
		{
			LinearLayout btnLayer = addButton(i);
			LinearLayout.LayoutParams llBtnlayer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,btnHeight);
			buttonList.addView(btnLayer,llBtnlayer);
			
			//line
			ImageView lineImg = new ImageView(this.getContext());
			imgCache.add(lineImg);
			lineImg.setBackgroundColor(Color.rgb(63, 63, 63));
			LinearLayout.LayoutParams llLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DeviceInfo.size(2));
			buttonList.addView(lineImg,llLine);
		}
		
		// gestureDetector must exist before the touch listener is attached, since onTouch calls it
		// without a check.
		gestureDetector = new GestureDetector(this.getContext(), gestureListener);
		this.setOnTouchListener(this.onTouch);
	}
	/**
	 * pos indexes btnName and both icon arrays, and the click listener captures it as the position
	 * it reports.
	 */
	private LinearLayout addButton(final int pos)
	{
		LinearLayout btnLayer = new LinearLayout(this.getContext());
		btnLayer.setOrientation(LinearLayout.HORIZONTAL);
		
		//set ImageView
		ImageView btnLogo = new ImageView(this.getContext());
		imgCache.add(btnLogo);
		LinearLayout.LayoutParams llBtnLogo = new LinearLayout.LayoutParams(DeviceInfo.size(75),DeviceInfo.size(75));
		btnLayer.addView(btnLogo,llBtnLogo);
		
		// Icons are loaded through bitmapCache so destroy can release them.
		if(this.theme.equals("blue"))
			btnLogo.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), btnResBlue[pos])));
		else
			btnLogo.setBackgroundDrawable(new BitmapDrawable(this.bitmapCache.getBitmapFromRaw(this.getContext(), btnResPink[pos])));
		
		//set TextView
		TextView btnTxt = new TextView(this.getContext());
		LinearLayout.LayoutParams llBtntxt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DeviceInfo.size(75));
		btnLayer.addView(btnTxt,llBtntxt);
		
		btnTxt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		btnTxt.setPadding(DeviceInfo.size(15),0, 0, 0);
		
		Paint nametxtPaint = btnTxt.getPaint();
		nametxtPaint.setTextSize(DeviceInfo.size(35));
		nametxtPaint.setStyle(Paint.Style.STROKE);
		btnTxt.setText(this.btnName[pos]);
		btnTxt.setTextColor(Color.rgb(155, 155, 155));
		
		btnLayer.setOnClickListener(new LinearLayout.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(settingListener != null)
					settingListener.onData(pos, "");
			}
		});
			
		return btnLayer;
	}
	private GestureDetector gestureDetector;
	
	/**
	 * Returns true whatever the detector decides, so the panel consumes every touch that reaches
	 * it.
	 */
	private OnTouchListener onTouch = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return true;
		}
	};
	
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
		// Returning true from onDown lets the detector keep following the gesture so it can report
		// a fling.
		public boolean onDown(MotionEvent e){return true;}
		// Any positive horizontal move counts, with no distance or speed threshold and no check on
		// vertical movement. For example, e1 at x=100 and e2 at x=101 already reports "close",
		// while a leftward fling reports nothing. Exceptions are swallowed so the touch handler
		// never throws.
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			
			try
			{
				//swipe towards the right closes the layer
				if(e2.getX()-e1.getX() > 0){
					if(settingListener != null)
						settingListener.onData(0,"close");
				}
			}catch(Exception e){}
			
			return false;
		}
	};
	
	/**
	 * Stays null until setOnSettingListener is called; until then, taps and flings report nothing.
	 */
	private OnSettingListener settingListener = null;
	
	public interface OnSettingListener{
		public void onData(int position, String tag);
	}
	
	public void setOnSettingListener (OnSettingListener settingListener) {
        this.settingListener = settingListener;
    }
}
