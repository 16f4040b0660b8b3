/*
 * Full-screen about panel with a title image, a close button, a WebView showing bundled HTML and a
 * bottom logo, laid out in a FrameLayout with sizes from DeviceInfo. The constructor builds the
 * widgets, then fills them using the theme and language stored in the type database, then
 * registers clicks. A close tap is forwarded to the OnAboutListener as action "close". destroy()
 * clears the background, removes the children and releases the WebView and the bitmap cache.
 */
package com.alnevio.ucancool;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

public class AboutLayer extends FrameLayout implements View.OnClickListener{

	private BitmapCache bitmapCache;		//圖片快取物件
	
	private ImageView topLogo;		//標題圖示
	private ImageView btmLogo;	//底部標誌圖示
	private Button closeBtn;		//關閉按鈕
	private WebView webView;
	
	private String theme;			//主題：blue or pink
	
	public AboutLayer(Context context) {
		super(context);
		
		init();
	}
	
	public void destroy(){
		this.setBackgroundDrawable(null);
		this.removeAllViews();
		// The panel does not call this itself; it releases the WebView and the cache that holds
		// every bitmap drawView loaded.
		webView.destroy();
		
		if(bitmapCache != null)		bitmapCache.destroy();
	}
	
	private void init(){
		setupWidgets();			//建立部件
		drawView();				//設定畫面
		listener();				//註冊偵聽事件
	}
	
	//建立部件
	private void setupWidgets(){
		bitmapCache = new BitmapCache();
		
		closeBtn = new Button(getContext());
		topLogo = new ImageView(getContext());
		btmLogo = new ImageView(getContext());
		
		webView = new WebView(getContext());
		// JavaScript is enabled for the bundled about pages that drawView loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		

		// The title image takes a 580×200 area at the top left, and the WebView's top margin
		// reuses 200 so that the page starts below it.
		FrameLayout.LayoutParams flTopLogo = new FrameLayout.LayoutParams(DeviceInfo.size(580), DeviceInfo.size(200), Gravity.LEFT|Gravity.TOP);
		addView(topLogo, flTopLogo);
		
		FrameLayout.LayoutParams flCloseBtn = new FrameLayout.LayoutParams(DeviceInfo.size(82), DeviceInfo.size(82), Gravity.RIGHT|Gravity.TOP);
		flCloseBtn.setMargins(0, DeviceInfo.screenScaleHeight(5), DeviceInfo.screenScaleHeight(5), 0);
		addView(closeBtn, flCloseBtn);
		
		FrameLayout.LayoutParams flWebView = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT|Gravity.TOP);
		// The bottom margin of 100 leaves room for the 100-tall bottom logo.
		flWebView.setMargins(DeviceInfo.screenScaleHeight(5), DeviceInfo.size(200), DeviceInfo.screenScaleHeight(5), DeviceInfo.size(100));
		addView(webView, flWebView);
		
		FrameLayout.LayoutParams flBtmLogo = new FrameLayout.LayoutParams(DeviceInfo.size(580), DeviceInfo.size(100), Gravity.RIGHT|Gravity.BOTTOM);
		addView(btmLogo, flBtmLogo);
	}
	
	//設定畫面
	private void drawView(){
		// get theme from database
		theme = "pink";		//preset theme is pink
		// The theme stays pink unless the stored row has at least four entries and index 3 is
		// non-null; any value other than "blue" still gets the pink close button.
		TypeHelper sql2 = new TypeHelper(getContext(), "type.db", null, 1);		 
		String typeData[] = TypeConnrctor.queryData(sql2); 
		if(typeData!=null && typeData.length>3 && typeData[3]!=null)
			theme = typeData[3];
		sql2.close();
		
		this.setBackgroundColor(Color.WHITE);
		
		String language = "BIG5";	
        // The same database row is read again for the language at index 1, which defaults to BIG5.
        TypeHelper sql = new TypeHelper(getContext(), "type.db", null, 1);		 
        String data[] = TypeConnrctor.queryData(sql);
        sql.close();
    	
        if(data!=null && data.length>1 && data[1]!=null)			// 設定語言
        	language = data[1];

    	sql.close();
        
        // ENG picks the _en title and page, CHI the _sc pair, and every other value, including the
        // default BIG5, the _tc pair.
        if(language.equals("ENG")){
        	topLogo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.iphone_title_en)));
        	webView.loadUrl("file:///android_asset/about/iphone_about_en.html");
        }
        else if(language.equals("CHI")){
        	topLogo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.iphone_title_sc)));
        	webView.loadUrl("file:///android_asset/about/iphone_about_sc.html");
        }
        else{
        	topLogo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.iphone_title_tc)));
        	webView.loadUrl("file:///android_asset/about/iphone_about_tc.html");
        }
			
		if(theme.equals("blue"))
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_blue)));
		else
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_pink)));
		btmLogo.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.iphone_logo)));
	}
	
	//註冊偵聽事件
	private void listener(){
		closeBtn.setOnClickListener(this);
		btmLogo.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// A close tap is sent as actionName "close" with an empty msg; with no listener set,
		// nothing happens.
		if(v.equals(closeBtn)){		//關閉
			if(aboutListener!=null)
				aboutListener.onData("", "close");
		}
		else if(v.equals(btmLogo)){

		}		
	}

	public void setOnAboutListener(OnAboutListener aboutListener) {
		this.aboutListener = aboutListener;
	}
	
	// About Listener
	public interface OnAboutListener{
		public void onData(String msg, String actionName);
	}
	/**
	 * Stays null until setOnAboutListener is called, and onClick checks for that.
	 */
	private OnAboutListener aboutListener = null;
}
