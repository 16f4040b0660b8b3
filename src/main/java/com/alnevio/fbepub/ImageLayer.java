/*
 * A full-screen overlay that shows one kind of media over a translucent black background: a
 * swipeable photo list with captions, an ad slider whose pages open links, a video in a web view,
 * or audio played through a MediaPlayer. Callers pick the mode through setPath, setAdPath,
 * setAudioPath or addVideoView. The view-building modes each create a fresh BitmapCache, and the
 * slider modes start their slider through the shared Handler 500 ms later. Close taps from a
 * slider, the close button or an image gesture all reach the single OnImageViewListener as type
 * "close", and destroy tears everything down.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnevio.fbepub.imagezoom.ImageViewTouch;
import com.alnevio.ucancool.R;
import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageLayer extends FrameLayout {
	
	// webview
	private WebView webView;
	// medio player
	private MediaPlayer player;
	// slider view
	private SliderView sliderView;
	// slider view for ad
	private SliderViewForAd sliderViewForAd;
	// image cache
	private BitmapCache bitmapCache;
	// path cache
	private ArrayList<HashMap<String, String>> pathCache = new ArrayList<HashMap<String,String>>();
	// delay hander
	private Handler handler = new Handler();
	// cur page
	private int curPage = 0;
	// filePath
	private String filePath = "";
	// subFilePath
	private String subFilePath = "";
	// caption text
	private TextView captionTxt;
	// close button
	private Button closeBtn;
	// theme
	private String theme = "pink";
	//////////////////////////////////////////////////////////////////////////////////
	
	public ImageLayer(Context context) {
		super(context);
		// Marking the layer clickable makes it consume taps, so views underneath the overlay do
		// not receive them.
		setClickable(true);
		// theme check
		TypeHelper helper = new TypeHelper(getContext(), "type.db", null, 1);
        // Index 3 of the stored type settings holds the theme name. If fewer than four entries
        // come back, or that entry is null, theme stays "pink"; only "blue" changes the
        // close-button image.
        String[] typeList = TypeConnrctor.queryData(helper);
        if(typeList != null && typeList.length > 3 && typeList[3] != null) {
        	theme = typeList[3];
        }
        // The helper is only needed for this one query, so it is closed right away.
        helper.close();
	}
	
	/**
	 * Detaches all children, drops the pending slider starts, releases the player, blanks and
	 * destroys the web view and destroys both sliders. The path cache is cleared, so a later
	 * setPath starts from an empty list.
	 */
	public void destroy() {
		setBackgroundColor(0);
		removeAllViews();
		// Passing null removes every pending post, so a slider start queued 500 ms earlier cannot
		// run after the sliders below are destroyed and set to null.
		handler.removeCallbacksAndMessages(null);
		if(player != null) {
			player.release();
			player = null;
		}
		
		if(webView != null) {
			webView.clearHistory();
			webView.stopLoading();
			// onPause is looked up and invoked by reflection, and any exception is ignored, so
			// teardown continues either way.
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", null).invoke(webView, (Object[]) null);
			} catch(Exception e) {
			
			}
			webView.loadData("<html></html>", "text/html", "utf-8");
			webView.destroy();
		}
		
		pathCache.clear();
		
		if(sliderView != null) {
			sliderView.destroy();
			sliderView = null;
		}
		
		if(sliderViewForAd != null) {
			sliderViewForAd.destroy();
			sliderViewForAd = null;
		}
		
		if(bitmapCache != null) {
			bitmapCache.destroy();
		}

	}
	
	public void setPath(String[] contentPath, String path) {
		if(contentPath != null) {
			filePath = contentPath[0];
			if(contentPath.length > 1 && contentPath[1] != null) {
				subFilePath = contentPath[1];
			}
		}
		
		if(path.contains("photolist://")) {
			String[] pathlist = path.split("==");
			if(pathlist != null) {
				String[] curPageStr = pathlist[0].split("://");
				if(curPageStr != null && curPageStr.length > 1){
					try {
						// If the page number does not parse, curPage keeps its current value; on a
						// fresh layer that is 0, which addPhotoListView turns into page 1.
						curPage = Integer.parseInt(curPageStr[1]);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				// Without "==", only the page is set, and the slider is built from whatever
				// pathCache already holds.
				if(pathlist.length > 1) {
					parsePhotoList(pathlist[1]);
				}
				addPhotoListView();
			}
		} else {
			HashMap<String, String> pathData = new HashMap<String, String>();
			pathData.put("caption", "");
			pathData.put("path", path);
			pathCache.add(pathData);
			addPhotoListView();
		}
	}
	
	/**
	 * The ad list is handed straight to the slider builder; it is not stored in pathCache.
	 */
	public void setAdPath(ArrayList<HashMap<String, String>> adData) {
		addAdListView(adData);
	}
	
	public void setAudioPath(String path) {
		if(!path.contains("video://")) {
			startAudioView(path);
		}
	}
	
	/**
	 * Appends one map per ";;"-separated entry, where each entry is "path::caption" and the
	 * caption is URL-decoded as UTF-8. Entries are added to what pathCache already holds, so
	 * repeated calls make the list longer. Example: "a.jpg::Hello%20there;;b.jpg" gives
	 * {path=a.jpg, caption="Hello there"} and {path=b.jpg} with no caption key.
	 */
	public void parsePhotoList(String pathStr) {
        String[] strList = pathStr.split(";;");
        if(strList != null && strList.length > 0) {
            //path 전체 중에서 들고올 수있는 사진의 전체파일수는 strlist.length 이다.
            for(int i = 0; i < strList.length; i++) {
                 String[] dataList = strList[i].split("::");
                 if(dataList != null) {
                     HashMap<String, String> pathData = new HashMap<String, String>();
                     if(dataList.length > 1) {
                         try {
                             // If decoding fails, the entry has no caption key; the slide listener
                             // treats a missing caption the same as an empty one.
                             pathData.put("caption", URLDecoder.decode(dataList[1], "UTF-8"));
                         } catch(Exception e) {
                             e.printStackTrace();
                         }
                     }
                     pathData.put("path", dataList[0]);
                     pathCache.add(pathData);
                 }
            }
        }
    }
	
	/**
	 * Builds the photo slider, the close button and the caption bar from pathCache. Each slide
	 * path is subFilePath followed by the cached path, so "img/" and "a.jpg" give "img/a.jpg";
	 * filePath is passed to startSlider separately.
	 */
	private void addPhotoListView() {
		
		// bitmapCache
		bitmapCache = new BitmapCache();
		// set Backgound
		setBackgroundColor(Color.parseColor("#a0000000"));
		// path check
		final String[] pathList = new String[pathCache.size()];
		for(int i = 0; i < pathList.length; i++) {
			pathList[i] = subFilePath + pathCache.get(i).get("path");
		}

		// A curPage of 0 means no page was given. The slider takes a 0-based index, so page 1
		// becomes index 0.
		if(curPage == 0) {
			curPage = 1;
		}
		
		// slider view
		sliderView = new SliderView(getContext());
		sliderView.setOnSliderListener(new SliderView.OnSliderListener() {
			@Override
			public void onData(int data, String type) {
				// A "slide" event carries the 0-based index now shown. Indexes outside pathCache
				// are ignored, so pathCache.get cannot throw.
				if(type.equals("slide") && (pathCache.size() > data) && (data >= 0)) {
					String captionStr = pathCache.get(data).get("caption");
					if(captionStr != null && !captionStr.equals("")) {
						// Only one trailing "\n" or "\n\r" is removed. A "\r\n" ending matches the
						// first test and loses only its "\n".
						if(captionStr.endsWith("\n")) {
							captionStr = captionStr.substring(0, captionStr.length() - 1);
						} else if(captionStr.endsWith("\n\r")) {
							captionStr = captionStr.substring(0, captionStr.length() - 2);
						}
						captionTxt.setText(captionStr);
						captionTxt.setVisibility(View.VISIBLE);
					} else {
						captionTxt.setText("");
						captionTxt.setVisibility(View.GONE);
					}
				} else if(type.equals("close") && imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
			}
		});
		addView(sliderView);
		
		// start
		// The start is posted 500 ms later, after this method has returned. By then captionTxt and
		// the close button, created below, already exist.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sliderView.startSlider(filePath, pathList, curPage - 1);
			}
		}, 500); 
		
		// close button
		closeBtn = new Button(getContext());
		FrameLayout.LayoutParams flCloseBtn = new FrameLayout.LayoutParams(DeviceInfo.size(70), DeviceInfo.size(70), Gravity.RIGHT | Gravity.TOP);
		flCloseBtn.setMargins(0, DeviceInfo.size(20), DeviceInfo.size(10), 0);
		addView(closeBtn, flCloseBtn);
		// Only the theme "blue" picks the blue close image; any other stored value falls back to
		// pink.
		if(theme.equals("blue")) {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_blue)));
		} else {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_pink)));
		}
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
			}
		});
		
		// caption text view
		captionTxt = new TextView(getContext());
		// The caption bar is a half-transparent black strip across the bottom. It stays visible
		// until the first slide event hides or fills it.
		captionTxt.setBackgroundColor(Color.parseColor("#80000000"));
		txtSetting(captionTxt, DeviceInfo.size(25), Color.WHITE);
		FrameLayout.LayoutParams flCaptionTxt = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER | Gravity.BOTTOM);
		addView(captionTxt, flCaptionTxt);
		
		System.gc(); 
		System.gc();
		System.gc();
	}
	
	/**
	 * Builds the ad slider. Each map's "image" value is appended to a fixed server base URL to
	 * form the slide list. A "click" event opens that map's "link" with ACTION_VIEW when the link
	 * is non-empty, and "close" goes to the listener. curPage is normalised here, but no start
	 * page is passed to this slider.
	 */
	private void addAdListView(final ArrayList<HashMap<String, String>> adData) {
		
		// bitmapCache
		bitmapCache = new BitmapCache();
		// set Backgound
		setBackgroundColor(Color.parseColor("#a0000000"));
		// path check
		final String[] pathList = new String[adData.size()];
		for(int i = 0; i < pathList.length; i++) {
			pathList[i] = "http://store.adserver.example/joy/ad_data/" + adData.get(i).get("image");
		}

		if(curPage == 0) {
			curPage = 1;
		}
		
		// slider view
		sliderViewForAd = new SliderViewForAd(getContext());
		sliderViewForAd.setOnSliderForAdListener(new SliderViewForAd.OnSliderForAdListener() {
			@Override
			public void onData(int data, String type) {
				if(type.equals("click")) {
					String link = adData.get(data).get("link");
					if(link != null && !link.equals("")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link));
						getContext().startActivity(intent);
					}
				} else if(type.equals("slide") && (pathCache.size() > data) && (data >= 0)) {
					
				} else if(type.equals("close") && imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
			}
		});
		addView(sliderViewForAd);
		
		// start
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sliderViewForAd.startSlider(pathList);
			}
		}, 500); 
				
		System.gc(); 
		System.gc();
		System.gc();
		
	}
	
	private void addPhotoView(String filepath, final String path) {
		
		// bitmapCache
		bitmapCache = new BitmapCache();
		// set Backgound
		setBackgroundColor(Color.parseColor("#a0000000"));
		
		final ImageViewTouch img = new ImageViewTouch(getContext());
		addView(img);
		img.setOnImgListener(new ImageViewTouch.OnImgListener() {
			@Override
			public boolean onData(MotionEvent event, String data, int type) {
				if(type == -1 && imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
				return false;
			}
		});
		
		// close button
		closeBtn = new Button(getContext());
		FrameLayout.LayoutParams flCloseBtn = new FrameLayout.LayoutParams(DeviceInfo.size(70), DeviceInfo.size(70), Gravity.RIGHT | Gravity.TOP);
		flCloseBtn.setMargins(0, DeviceInfo.size(20), DeviceInfo.size(10), 0);
		addView(closeBtn, flCloseBtn);
		if(theme.equals("blue")) {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_blue)));
		} else {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_pink)));
		}
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
			}
		});
		
		new Thread() {
			public void run() {
				try {
					this.sleep(200);
					final Bitmap bm = bitmapCache.getBitmapFromAsset(getContext(), path);
					handler.post(new Runnable() {
						public void run() {
							img.setImageBitmapReset(bm, true);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		
		System.gc(); 
		System.gc();
		System.gc();
	}
	
	
	private void startAudioView(String path) {
		File newfile = new File(path);
		Uri mUri = Uri.fromFile(newfile);
		
		// Any earlier player is released first. MediaPlayer.create then prepares the file from its
		// Uri, and start plays it at once.
		if(player == null) {
			player = new MediaPlayer();
		} else {
			player.release();
			player = null;
		}
		player = MediaPlayer.create(getContext(), mUri);
		player.start();
	}
	
	private void stopAudioView(String path) {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	
	/////////////////////////////// webview video view //////////////////////////////
	public void addVideoView(String path) {
		// bitmapCache
		bitmapCache = new BitmapCache();
		// set Backgound
		setBackgroundColor(Color.parseColor("#a0000000"));
		
		// Builds a full-size web view with JavaScript and file access on, then picks a handler by
		// the path: youtube.com links are rewritten to an embed URL, tudou.com links load as
		// given, and ".mp4" paths open in an external video app. Any other path leaves the web
		// view empty, and the close button is added in every case.
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(myWebClient);
		webView.setWebChromeClient(new WebChromeClient());
		// layer set
		FrameLayout.LayoutParams flWebView = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		addView(webView, flWebView);
		
		// path set
		if(path.contains("youtube.com")) {
			String[] youTubeLink = path.replaceAll("&", "\\?").split("\\?");
			if(youTubeLink.length > 1) {
				String[] youTubeLinkList = youTubeLink[0].split("/v/");
				if(youTubeLinkList.length > 1) {
					String newPath = null;
					// Android releases starting with "4." get the html5 query string; all others
					// get the shorter one.
					if(Build.VERSION.RELEASE.startsWith("4.")) {
						newPath = "http://m.youtube.com/embed/" + youTubeLinkList[1] + "?html5=1&showinfo=0&autoplay=1&rel=0";
						webView.loadUrl(newPath);
					} else {
						newPath = "http://m.youtube.com/embed/" + youTubeLinkList[1] + "?fs=0&autoplay=1";
						webView.loadUrl(newPath);
					}
				}
			}
		} else if(path.contains("tudou.com")) {
			webView.loadUrl(path);
		} else if(path.endsWith(".mp4")) {
			Intent viewIntent =  new Intent("android.intent.action.VIEW");  
			Uri uri = Uri.parse(path);  
			viewIntent.setDataAndType(uri, "video/*"); 
			getContext().startActivity(viewIntent);
		}
		
		// close button
		closeBtn = new Button(getContext());
		FrameLayout.LayoutParams flCloseBtn = new FrameLayout.LayoutParams(DeviceInfo.size(70), DeviceInfo.size(70), Gravity.RIGHT | Gravity.TOP);
		flCloseBtn.setMargins(0, DeviceInfo.size(20), DeviceInfo.size(10), 0);
		addView(closeBtn, flCloseBtn);
		if(theme.equals("blue")) {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_blue)));
		} else {
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.close_btn_pink)));
		}
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(imageViewListener != null) {
					imageViewListener.onData("", "close");
				}
			}
		});
	}
	
	/**
	 * Returning false keeps every link inside this web view. On any load error, the page is
	 * replaced with an empty document.
	 */
	WebViewClient myWebClient =new WebViewClient() { 
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {        
            return false;
        }
        
        @Override 
        public void onLoadResource(WebView view, String url) 
        { // 리소스를 로드할때
        } 
        
        @Override 
        public void onPageStarted(WebView view, String url, Bitmap favicon) 
        { 
        }              
          
        @Override 
        public void onPageFinished(WebView view, String url)    {
        	
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webView.loadData("<html></html>","text/html", "utf-8");
        }
    };
	
	
	/////////////////// common ///////////////////////
	private void txtSetting(TextView txt, int size, int txtColor) {
		txt.setTextColor(txtColor);
		txt.setPadding(DeviceInfo.size(20), DeviceInfo.size(10), DeviceInfo.size(20), DeviceInfo.size(10));
		txt.setGravity(Gravity.CENTER);
		Paint txtPaint = txt.getPaint(); 
		// The size is set on the Paint in raw pixels, so the value already scaled by DeviceInfo is
		// not scaled again. STROKE draws outlined glyphs.
		txtPaint.setTextSize(size); 
		txtPaint.setStyle(Paint.Style.STROKE);
	}
	
	// ui touch listener
	private OnImageViewListener imageViewListener = null;
	/**
	 * Each close path sends data "" and type "close". The listener is null until set, and every
	 * sender checks for null first.
	 */
	public interface OnImageViewListener {
		void onData(String data, String type);
	}
	public void setOnImageViewListener(OnImageViewListener imageViewListener) {
		this.imageViewListener = imageViewListener;
	}
}
