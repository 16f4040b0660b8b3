package com.alnevio.ucancool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

public class BtmBar extends FrameLayout implements View.OnClickListener{

	private BitmapCache bitmapCache;		//圖片快取物件
	
	private ImageView powerByImg;		//圖示
	private TextView copyrightTxt;		//版權文字
	
	public BtmBar(Context context) {
		super(context);
		
		init();
	}
	
	public void destroy(){
		this.setBackgroundDrawable(null);
		
		powerByImg.setBackgroundDrawable(null);
		
		// The logo's reference to its bitmap is dropped first, then the cache that owns it is
		// destroyed.
		if(bitmapCache != null)		bitmapCache.destroy();
	}
	
	private void init(){
		setupWidgets();			//建立部件
		drawView();				//設定畫面
	}
	
	//建立部件
	private void setupWidgets(){
		bitmapCache = new BitmapCache();
		
		powerByImg = new ImageView(getContext());
		copyrightTxt = new TextView(getContext());
		
		FrameLayout.LayoutParams flPowerByImg = new FrameLayout.LayoutParams(DeviceInfo.size(355), DeviceInfo.size(50), Gravity.LEFT|Gravity.TOP);
		addView(powerByImg, flPowerByImg);

		txtSetting(copyrightTxt, DeviceInfo.size(15), Color.parseColor("#909090"));
		
		FrameLayout.LayoutParams flCopyrightTxt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.TOP);
		// A top margin of 50 places the text just below the 50-tall logo image.
		flCopyrightTxt.setMargins(DeviceInfo.size(10), DeviceInfo.size(50), 0, 0);
		addView(copyrightTxt, flCopyrightTxt);
	}
	
	//設定畫面
	private void drawView(){
		copyrightTxt.setText(getContext().getString(R.string.copyright));
		
		this.setBackgroundColor(Color.rgb(242, 242, 242));
		powerByImg.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.android_reader_btm_logo)));
	}
	
	//標題或內容文字設定
	private void txtSetting(TextView txt, int size, int txtColor){
		// Size is set on the view's Paint rather than through TextView.setTextSize, so Paint uses
		// the value as pixels. STROKE style makes the glyphs draw as outlines.
		txt.setTextColor(txtColor);
		
		txt.setPadding(0, 0, 0, 0);
		
		Paint txtPaint = txt.getPaint();
		
		txtPaint.setTextSize(size);
		txtPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	public void onClick(View v) {
		
	}

	public void setOnBtmBarListener(OnBtmBarListener btmBarListener) {
		this.btmBarListener = btmBarListener;
	}
	
	// BtmBtn Listener
	public interface OnBtmBarListener{
		public void onData(String msg, String actionName);
	}
	private OnBtmBarListener btmBarListener = null;
}
