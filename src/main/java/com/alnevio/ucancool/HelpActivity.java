/*
 * Shows a full-screen help manual as a slider of pages. onCreate prepares a progress dialog, then
 * a worker thread downloads a language-specific page list, and each page it names, into a help
 * folder on external storage. The worker then posts back to the main thread to build the layout.
 * The stored language (typeData[1]) picks the list file, and the stored theme (typeData[3]) picks
 * the top-bar and back-button images. The widgets exist only after setupWidgets runs, so drawView
 * and listener must follow it. The back button and the back key both return to IndexActivity.
 */
package com.alnevio.ucancool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Save;
import com.alnevio.ucancool.widgets.SliderView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class HelpActivity extends Activity {
	private Button topTitle;
	private Button backBtn;
	
	/**
	 * Root layout, created only in setupWidgets, so it stays null until the worker thread posts
	 * back.
	 */
	private FrameLayout bgLayer;

	/**
	 * Holds the theme bitmaps loaded in drawView, so onDestroy can release them with one call.
	 */
	private BitmapCache bitmapCache;

	private SliderView sliderView;

	private IndexLanguageString languageString;

	private ProgressDialog progressBar;
	
	/**
	 * Built during construction on the main thread, so runnables posted from the download thread
	 * run where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * 1.BIG5: 繁體中文版
	 * 2.CHI : 簡體中文版
	 * 3.其他 : 英文版
	 * */
	private String language = "BIG5";

	/**
	 * requestWindowFeature must come before any setContentView; the content view is set later, in
	 * setupWidgets.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The dialog is created before init because getInfo replaces its message with localized
		// text and shows it.
		progressBar = new ProgressDialog(this);
		progressBar.setMessage("Loading...");
		progressBar.setCanceledOnTouchOutside(false);
		
		init();
	}
	
	/**
	 * Each field is null-checked because the activity can be destroyed before the download thread
	 * has posted setupWidgets.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		if(bgLayer != null)
			bgLayer.removeAllViews();

		if(bitmapCache != null)
			bitmapCache.destroy();

		if(sliderView != null)
			sliderView.destroy();
	}

	
	private void init(){
		getInfo();
	}
	
	/**
	 * Reads the saved language, localizes the loading text, makes sure the help folder exists,
	 * then downloads on a separate thread so network I/O stays off the main thread.
	 */
	private void getInfo(){
		DeviceInfo.getDeviceSize(HelpActivity.this);
	
		TypeHelper sql = new TypeHelper(HelpActivity.this, "type.db", null, 1);
		String[] typeData = TypeConnrctor.queryData(sql);
		// The language keeps its "BIG5" default unless the stored row has a non-null second
		// column.
		if( typeData != null && typeData.length > 1 && typeData[1] != null){
			language = typeData[1];
		}
		sql.close();
		
		languageString = new IndexLanguageString();
		languageString.language(HelpActivity.this);
		progressBar.setMessage(languageString.loading_txt);
		
		/**
			download List
		 */
		final File helpFile = new File( AppConfig.SDCARD_PATH + "/help");
		// The folder must exist before any downloaded file can be written into it.
		if( !helpFile.exists() ){
			helpFile.mkdirs();
		}
		progressBar.show();
	    new Thread() {
	    public void run() {
	        try{
	        	String listName = "list_en.txt";
				// For example, "BIG5" selects list_tc.txt, "CHI" selects list_sc.txt, and any
				// other value falls back to list_en.txt.
				if( language.equals("BIG5") ){
					listName = "list_tc.txt";
				} else if( language.equals("CHI") ){
					listName = "list_sc.txt";
				}
	        	
	    		final File helpListFile = new File( helpFile.getPath() + "/" + listName );
	            // The list itself is fetched on every open, while pages are fetched only when
	            // missing (see below).
	            Save.saveFiles("http://store.example/joy/help_manual_uc/android/" +  listName, helpListFile.getPath());
	            try{
		            String helpStr = FileUtils.readFileToString(helpListFile);
		            if( helpStr != null ){
		            	// Normalizes CRLF so that splitting leaves no trailing carriage return;
		            	// "a.jpg\r\nb.jpg" becomes ["a.jpg", "b.jpg"].
		            	helpStr = helpStr.replaceAll("\r\n", "\n");
		            	final String[] helpList = helpStr.split("\n");
		            	if( helpList != null && helpList.length > 0 ){
	            			for( int i=0; i<helpList.length; i++ ){
	            				File helpPage = new File( helpFile.getPath() + "/" + helpList[i]);
	            				// Entries that resolve outside the help folder, such as "../x",
	            				// are skipped, and pages already on disk are not downloaded again.
	            				if( isInsideFolder(helpFile, helpPage) && !helpPage.exists() ){
	            					Save.saveFiles("http://store.example/joy/help_manual_uc/android/" + helpList[i], helpPage.getPath());
	            				}
	            			}
			            	// The views must be created on the main thread, so the whole UI setup
			            	// and the dialog dismissal are posted through the handler.
			            	handler.post(new Runnable(){
		            			public void run(){
		            				setupWidgets(helpList);
		    						drawView();
		    						listener();
		    						progressBar.cancel();
		            			}
		            		});
			            	return;
		            	}
		            }
	            } catch(Exception e){
	            	// If reading the list fails, the slider is still built, with a single empty
	            	// entry, so the screen and back button appear.
	            	handler.post(new Runnable(){
            			public void run(){
            				 // Fall back to an empty page list
            				String[] list = new String[]{""};
            				setupWidgets(list);
    						drawView();
    						listener();
    						progressBar.cancel();
            			}
            		});
	            }
	        } catch (Exception e) {
        		// The same fallback applies when the list download itself throws.
        		handler.post(new Runnable(){
        			public void run(){
        				 // Fall back to an empty page list
        				String[] list = new String[]{""};
        				setupWidgets(list);
						drawView();
						listener();
						progressBar.cancel();
        			}
        		});
	        }
	    }
	    }.start();
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing; the appended separator stops a
	 * sibling such as "help2" from matching "help".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	/**
	 * Title bar is 76 scaled units tall across the top. The square back button sits at the top
	 * right, added after the title so it draws above it. The slider fills the rest, with a top
	 * margin equal to the bar height.
	 */
	private void setupWidgets(String[] pathList) {
	    bgLayer = new FrameLayout(this);	
		bgLayer.setBackgroundColor(Color.WHITE);
		setContentView(bgLayer);
		
		bitmapCache = new BitmapCache();
		
		topTitle = new Button(this);
		backBtn = new Button(this);
		
		LayoutParams flTopTitle = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceInfo.size(76), Gravity.TOP);
		bgLayer.addView(topTitle, flTopTitle);
		
		LayoutParams flTopBackBtn = new LayoutParams(DeviceInfo.size(76), DeviceInfo.size(76), Gravity.TOP | Gravity.RIGHT);
		txtSetting(backBtn, DeviceInfo.size(30), Color.parseColor("#606060"));
		bgLayer.addView(backBtn, flTopBackBtn);
		
		// The slider receives the folder and the page names, which are relative to that folder as
		// in the download loop.
		sliderView = new SliderView(HelpActivity.this, AppConfig.SDCARD_PATH + "/help", pathList);
		LayoutParams flSliderView = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP);
		flSliderView.setMargins(0, DeviceInfo.size(76), 0,0);
		bgLayer.addView(sliderView, flSliderView);
	}
	
	/**
	 * Sets colour and zero padding, and sets text size and stroke style directly on the view's
	 * TextPaint.
	 */
	private void txtSetting(TextView txt, int size, int txtColor) {
		txt.setTextColor(txtColor);
		txt.setPadding(0, 0, 0, 0);
		
		TextPaint txtPaint = txt.getPaint();
		txtPaint.setTextSize(size);
		txtPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Theme comes from the fourth stored column and defaults to "pink"; any value other than
	 * "blue" uses the pink images.
	 */
	private void drawView(){
		String theme = "pink";
		TypeHelper sql = new TypeHelper(this, "type.db", null, 1);
		String[] typeData = TypeConnrctor.queryData(sql);
		if( typeData != null && typeData.length > 3 && typeData[3] != null){
			theme = typeData[3];
		}
		sql.close();
		
		if(theme.equals("blue")){
			bgLayer.setBackgroundColor(Color.WHITE);

			// Images are loaded through bitmapCache so they are released when the activity is
			// destroyed.
			topTitle.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this, R.raw.android_reader_top_bg_blue)));
			backBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this, R.raw.btn_magazine_back_blue)));
			
		} else {
			bgLayer.setBackgroundColor(Color.WHITE);
			
			topTitle.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this, R.raw.android_reader_top_bg_pink)));
			backBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this, R.raw.btn_magazine_back_pink)));

		}
	}
	
	private void listener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backEvent();
			}
		});
	}
	
	/**
	 * Opens IndexActivity with a slide animation and finishes this activity, so it does not stay
	 * on the back stack.
	 */
	private void backEvent(){
		Intent intent = new Intent();
		intent.setClass(HelpActivity.this, IndexActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_left);
		finish();
	}
	
	/**
	 * The back key is consumed and routed through backEvent, so it behaves like the on-screen back
	 * button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			backEvent();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
