/*
 * Shows a four-column grid of magazine covers built from a list of string maps, and drives
 * downloading, updating and opening each book as an epub file under the app's storage directory.
 * refreshLayer tears down the old grid and builds a new MyGridView whose cells come from getView;
 * each cell loads its thumbnail on a background thread and registers its download mask, message
 * labels and progress bar in maps keyed by magazine id. A tap either offers to download a missing
 * book or checks its patch and sound files before opening the reader, and a long tap passes the id
 * and thumbnail URL to the registered listener. The two shared download objects report start,
 * progress, end and error events through listeners that find those keyed views and update them on
 * the UI thread through the shared Handler.
 */
package com.alnevio.ucancool;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.download.BookDownload;
import com.alnevio.ucancool.download.PatchDownload;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.ImageBitmap;
import com.alnevio.ucancool.other.Save;
import com.alnevio.ucancool.other.log;
import com.alnevio.ucancool.widgets.MyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BookGridLayer extends FrameLayout {
	/**
	 * Rows of the current grid, one per cell position; the keys read here are magazine_id,
	 * magazine_thumb, magazine_name, magazine_type_name, zip, password, sound and patch.
	 * refreshLayer replaces the list with a copy rather than filling it.
	 */
	private ArrayList<HashMap<String, String>> dataCache = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Views keyed by magazine id, so download events, which carry only a book id, can reach the
	 * right cell; entries are only added or overwritten, so a later cell with the same id replaces
	 * the earlier one.
	 */
	private HashMap<String, FrameLayout> maskLayerCache = new HashMap<String, FrameLayout>();
	private HashMap<String, TextView> msg1Cache = new HashMap<String, TextView>();
	private HashMap<String, TextView> msg2Cache = new HashMap<String, TextView>();
	private HashMap<String, ProgressBar> progressBarCache = new HashMap<String, ProgressBar>();
	
	/**
	 * Created on the constructing thread, which for a view is the UI thread; background threads
	 * post every view change through it.
	 */
	private Handler handler = new Handler();	
	private IndexLanguageString str;
	/**
	 * Picks the progress bar drawable: "blue" selects the blue one and any other value the pink
	 * one; setupWidgets resets it and then reads it from the database.
	 */
	private String theme = "pink";
	private OnBookGridListener bookGridListener = null;
	
	private MyGridView myGridView;
	private BitmapCache bitmapCache;
	/**
	 * Static, so every BookGridLayer shares one book downloader and one patch downloader, created
	 * by the first constructor to find them null; each constructor's listener() installs its own
	 * listeners on these shared objects.
	 */
	private static BookDownload bookDownload;
	private static PatchDownload patchDownload;
	
	/**
	 * Prepares the bitmap cache, the localized strings and the shared downloaders; no grid exists
	 * until refreshLayer is called.
	 */
	public BookGridLayer(Context context) {
		super(context);
		
		setBackgroundColor(Color.WHITE);
		bitmapCache = new BitmapCache();
		str = new IndexLanguageString();
		str.language(getContext());
		
		if(bookDownload == null) {
			bookDownload = new BookDownload();
		}
		if(patchDownload == null) {
			patchDownload = new PatchDownload();
		}
		
		// Must come after the null checks above, since listener() calls methods on both
		// downloaders.
		listener();
	}
	
	/**
	 * Releases the grid view, the bitmap cache and the rows; the keyed view maps are left
	 * untouched, and refreshLayer relies on this to clear the old grid before building a new one.
	 */
	public void destroy() {
		setBackgroundDrawable(null);
		removeAllViews();
		if(myGridView != null) {
			myGridView.destroy();
		}
		if(bitmapCache != null) {
			bitmapCache.destroy();
		}
		dataCache.clear();	
		
	}
	
	/**
	 * Copies the caller's list so later changes to it do not alter the rows behind the grid;
	 * destroy runs first so the old MyGridView is released before a new one is added.
	 */
	public void refreshLayer(ArrayList<HashMap<String, String>> dataCache) {	
		destroy();
		this.dataCache = new ArrayList<HashMap<String, String>>(dataCache);
		setupWidgets();
	}
	
	private void setupWidgets() {
		theme = "pink";
		// The theme comes from the fourth value returned by TypeConnrctor.queryData; with fewer
		// than four values or a null there, it stays "pink". The helper is closed once the value
		// is read.
		TypeHelper sql = new TypeHelper(getContext(), "type.db", null, 1);
		String[] typeData = TypeConnrctor.queryData(sql);
		if(typeData != null && typeData.length > 3) {
			if(typeData[3] != null) {
				theme = typeData[3];
			}			
		}		
		sql.close();
		
		myGridView = new MyGridView(getContext());
		addView(myGridView);
		myGridView.setOnMyGridListener(new MyGridView.OnMyGridListener() {
			public void gridClicked(MyGridView v, int position) {
			}
			
			public void removeView(int position) {
			}
			
			// Builds one cell on demand; a position past the end of the rows gets an empty frame,
			// so the grid never indexes beyond dataCache.
			public FrameLayout getView(final int position) {
				final FrameLayout layer = new FrameLayout(getContext());
				if(dataCache == null || dataCache.size() <= position) {
					return layer;
				}
				
				// Overlay that covers the cover only while its thumbnail is being fetched; it is
				// attached further down only when the thumbnail file is missing.
				final FrameLayout loadingMask = new FrameLayout(getContext());
				loadingMask.setBackgroundColor(Color.parseColor("#a0000000"));				
				FrameLayout.LayoutParams flprogressBar = new FrameLayout.LayoutParams(DeviceInfo.size(70), DeviceInfo.size(70), Gravity.CENTER);				
				final ProgressBar progressBar = new ProgressBar(getContext());
				progressBar.setScrollBarStyle(android.R.style.Widget_ProgressBar_Small);
				loadingMask.addView(progressBar, flprogressBar);
				
				// The magazine id is the key for every per-cell map and for the book file name.
				final String magId = dataCache.get(position).get("magazine_id");
				final ImageView img = new ImageView(getContext());
				img.setOnClickListener(new OnClickListener() {					
					public void onClick(View v) {
						clickImgEvent(position);						
					}
				});
				img.setOnLongClickListener(new OnLongClickListener() {					
					public boolean onLongClick(View v) {
						longclickImgEvent(position);
						return true;
					}
				});
				
				final String path = "http://store.example/joy/_datas/magazine_thumb/" + dataCache.get(position).get("magazine_thumb");
				// The local thumbnail name is the MD5 of the full URL, so a given URL maps to one
				// file; selectReader rebuilds the same name to pass as the cover path.
				final File thumbFile = new File(AppConfig.SDCARD_THUMB + "/" + Encrypt.getMD5(path));
				if(!thumbFile.exists()) {
					// Runs off the UI thread: it downloads the image, rewrites it through
					// ImageBitmap and Save, then decodes it through the bitmap cache, and posts
					// the result back through the handler because views may only be changed on the
					// UI thread.
					new Thread() {
						public void run() {
							try {
								Save.saveFiles(path, thumbFile.getPath());
								if(thumbFile.exists()) {
									// The freshly saved file is decoded, written back with
									// saveThumbBitmapToFile, and the intermediate bitmap is
									// recycled once written, before the cache decodes the final
									// copy.
									Bitmap cache_bm = ImageBitmap.bitmapFromFile(thumbFile.getPath(), 1);
									if(cache_bm != null) {
										Save.saveThumbBitmapToFile(thumbFile.getPath(), cache_bm);
										cache_bm.recycle();
									}									
								}
								final Bitmap bm = bitmapCache.getBitmapFromFile(thumbFile.getPath(), 3);
								
								handler.post(new Runnable() {
									public void run() {
										// isShown is false when the mask was never attached or is
										// already hidden, in which case the mask is left as it is.
										if(loadingMask.isShown()) {
											loadingMask.removeAllViews();
											loadingMask.setVisibility(View.GONE);
										}
										img.setBackgroundDrawable(new BitmapDrawable(bm));
									}
								});								
							}
							catch(Exception e) {
								// A failed download or decode is only printed; the mask then stays
								// over the cover.
								e.printStackTrace();
							}
						}
					}.start();
				}
				else {
					// With a cached thumbnail, decoding still happens off the UI thread, and no
					// loading mask is attached.
					new Thread() {
						public void run(){
							try {
								final Bitmap bm = bitmapCache.getBitmapFromFile(thumbFile.getPath(), 3);
								
								handler.post(new Runnable() {
									public void run() {
										if(loadingMask.isShown()) {
											loadingMask.removeAllViews();
											loadingMask.setVisibility(View.GONE);
										}
										// A file that fails to decode is deleted, so the next
										// getView for this cell downloads it again.
										if(bm == null) {
											thumbFile.delete();
										}
										else {
											img.setBackgroundDrawable(new BitmapDrawable(bm));												
										}
									}
								});								
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
				   }.start();
				}
							
				// The margins keep the bottom of the cell free for the progress bar and the two
				// text lines; the same params are reused for downloadLayer so the download mask
				// covers exactly the cover image.
				FrameLayout.LayoutParams flImg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flImg.setMargins(DeviceInfo.size(15), DeviceInfo.size(24), DeviceInfo.size(15), DeviceInfo.size(65));
				layer.addView(img, flImg);
				
				FrameLayout downloadLayer = new FrameLayout(getContext());
				layer.addView(downloadLayer, flImg);
				// downloadMask registers the overlay and its labels under magId as a side effect;
				// it starts hidden.
				downloadLayer.addView(downloadMask(magId));
				
				FrameLayout.LayoutParams flLoadingMask = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				flLoadingMask.setMargins(DeviceInfo.size(15), 0, DeviceInfo.size(15), DeviceInfo.size(75));
				// The file is checked again here, so if the background thread above has already
				// saved it, the loading mask is not attached at all.
				if(!thumbFile.exists()) {
					layer.addView(loadingMask, flLoadingMask);
				}
						
				ProgressBar downloadProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
				if(theme.equals("blue")) {
					downloadProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.pro_setting_blue));	
				}
				else {
					downloadProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.pro_setting_pink));
				}	
				// Registered under magId so checkFlagImg and the progress events can set this bar
				// later.
				progressBarCache.put(magId, downloadProgressBar);
        		downloadProgressBar.setIndeterminate(false);
        		downloadProgressBar.setMax(100);		
        		downloadProgressBar.setProgress(0);
        		// A bar six scaled units tall with a bottom margin of 55 sits in the gap between
        		// the cover, whose bottom margin is 65, and the text lines below.
        		FrameLayout.LayoutParams flDownloadProgressBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceInfo.size(6), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				flDownloadProgressBar.setMargins(DeviceInfo.size(15), 0, DeviceInfo.size(15), DeviceInfo.size(55));
				layer.addView(downloadProgressBar, flDownloadProgressBar);
				
				final TextView titleTxt = new TextView(getContext());
				// The type name is set but hidden; only the issue name below is shown.
				titleTxt.setVisibility(View.GONE);
				txtSetting(titleTxt, DeviceInfo.size(20), Color.parseColor("#606060"));
				FrameLayout.LayoutParams flTitleTxt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				flTitleTxt.bottomMargin = DeviceInfo.size(30);
				layer.addView(titleTxt, flTitleTxt);
				String titleStr = dataCache.get(position).get("magazine_type_name");
				if(titleStr != null) {
					titleTxt.setText(titleStr);
				}
				
				TextView issueTxt = new TextView(getContext());
				txtSetting(issueTxt, DeviceInfo.size(20), Color.parseColor("#606060"));
				FrameLayout.LayoutParams flIssueTxt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				flIssueTxt.bottomMargin = DeviceInfo.size(20);
				layer.addView(issueTxt, flIssueTxt);
				String magazineName = dataCache.get(position).get("magazine_name");
				if(magazineName != null) {
					issueTxt.setText(magazineName);
				}
				
				// The downloaded book lives at SDCARD_PATH plus the MD5 of the id plus ".epub";
				// clickImgEvent, checkFlagImg, selectReader and startDownload build the same name.
				// A full bar marks a downloaded book and an empty bar a missing one.
				String bookPath = AppConfig.SDCARD_PATH + "/" + Encrypt.getMD5(magId) + ".epub";
				File bookFile = new File(bookPath);
				if(bookFile.exists())
				{	
					downloadProgressBar.setProgress(100);										
				}
				else 
				{
					downloadProgressBar.setProgress(0);					
				}
				
				return layer;
			}
		});		
		
        int columnCount = 4;
        int gridWidth = DeviceInfo.SCREEN_WIDTH / columnCount;
        // Cell height keeps the cover area at a 108 to 156 width-to-height ratio and adds 75
        // scaled units for the bar and text; with a 1200 pixel screen and DeviceInfo.size
        // returning its argument, gridWidth is 300, the cover is (300 - 30) * 156 / 108 = 390, and
        // the cell is 465.
        int gridHeight = (int)((gridWidth - (DeviceInfo.size(15) * 2)) * 156f / 108f) + DeviceInfo.size(75);
        myGridView.setGridSize(columnCount, dataCache.size(), DeviceInfo.SCREEN_WIDTH, gridHeight);
	}
	
	/**
	 * Sets the text size straight on the Paint, so the value is in raw pixels; callers pass
	 * DeviceInfo.size values for the cell labels but plain 25 and 20 for the mask labels.
	 */
	private void txtSetting(TextView txt, int size, int txtColor) {
		txt.setSingleLine();
		txt.setEllipsize(TextUtils.TruncateAt.END);		
		txt.setTextColor(txtColor);
		txt.setPadding(0, 0, 0, 0);
		txt.setGravity(Gravity.CENTER);
		Paint txtPaint = txt.getPaint();
		txtPaint.setTextSize(size);
		txtPaint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Builds the hidden overlay that download events show and hide; being clickable, it takes the
	 * taps while visible, so the cover underneath cannot start a second download or open the book
	 * mid-download.
	 */
	private FrameLayout downloadMask(String bookid) {
		FrameLayout loadingMask = new FrameLayout(getContext());
		maskLayerCache.put(bookid, loadingMask);
		loadingMask.setClickable(true);
		loadingMask.setVisibility(View.GONE);
		loadingMask.setBackgroundColor(Color.parseColor("#a0000000"));				
		FrameLayout.LayoutParams flprogressBar = new FrameLayout.LayoutParams(DeviceInfo.size(70), DeviceInfo.size(70), Gravity.CENTER);
		flprogressBar.bottomMargin = DeviceInfo.size(50);
		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setScrollBarStyle(android.R.style.Widget_ProgressBar_Small);			
		loadingMask.addView(progressBar, flprogressBar);			
		
		TextView loadMsg1 = new TextView(getContext());
		TextView loadMsg2 = new TextView(getContext());
		txtSetting(loadMsg1, 25, Color.WHITE);
		txtSetting(loadMsg2, 20, Color.WHITE);
		msg1Cache.put(bookid, loadMsg1);
		msg2Cache.put(bookid, loadMsg2);
		FrameLayout.LayoutParams flLoadMsg1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);			
		FrameLayout.LayoutParams flLoadMsg2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		flLoadMsg2.topMargin = DeviceInfo.size(40);
		loadingMask.addView(loadMsg1, flLoadMsg1);
		loadingMask.addView(loadMsg2, flLoadMsg2);			
		// The start text is set once here; progress events overwrite both labels with the text
		// they carry.
		loadMsg1.setText("Loading...");
		loadMsg2.setText("");
		
		return loadingMask;
	}

	/**
	 * A downloaded book goes through checkUpdate, which may offer missing patch or sound files
	 * before opening; a missing book asks to be downloaded.
	 */
	private void clickImgEvent(int position) {
		String magId = dataCache.get(position).get("magazine_id");
		String bookPath = AppConfig.SDCARD_PATH + "/" + Encrypt.getMD5(magId) + ".epub";
		File bookFile = new File(bookPath);
		if(bookFile.exists())
		{
			checkUpdate(position);
		}
		else 
		{
			confirmDownloadAlert(position);			
		}
	}

	/**
	 * Nothing is deleted here; the id and thumbnail URL are handed to the listener with the "del"
	 * action, and nothing happens if no listener is set.
	 */
	private void longclickImgEvent(int position) {
		String magId = dataCache.get(position).get("magazine_id");
		final String path = "http://store.example/joy/_datas/magazine_thumb/" + dataCache.get(position).get("magazine_thumb");
		
		if(bookGridListener != null) {
			// id and thumbnail url are joined with "&#&"
			bookGridListener.onData(magId + "&#&" + path, "del");
		}
	}
		
	/**
	 * Only the OK button starts a download; the other button just closes the dialog.
	 */
	private void confirmDownloadAlert(final int position) {
		AlertDialog alert = new AlertDialog.Builder(getContext()).create();						
		alert.setMessage(str.download_book_msg);
		alert.setButton(str.ok_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startDownload(position);							
			}
		});
		alert.setButton2(str.no_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {							
			}
		});
		alert.show();	
	}
	
	/**
	 * On OK the given file or folder is removed recursively and the cell's progress bar is then
	 * reset from the file's existence, which drops it to empty.
	 */
	private void confirmDeleteAlert(final File delFile, final String magId) {
		AlertDialog alert = new AlertDialog.Builder(getContext()).create();						
		alert.setMessage(str.del_book_msg);
		alert.setButton(str.ok_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				delItem(delFile); 
				checkFlagImg(magId);
			}
		});
		alert.setButton2(str.no_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {							
			}
		});
		alert.show();	
	}
	
	/**
	 * OK fetches the missing patch and sound files through checkPatchFile, whose completion event
	 * refreshes the bar; the other button opens the book as it is.
	 */
	private void confirmUpdateAlert(final int position, final String bookid) {		
		AlertDialog alert = new AlertDialog.Builder(getContext()).create();						
		alert.setMessage(str.dl_patch_txt);			
		alert.setButton(str.ok_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				checkPatchFile(bookid);
			}
		});			
		alert.setButton2(str.no_txt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectReader(position);		
			}
		});
		alert.show();		
	}
	
	/**
	 * Runs off the UI thread; the zip field is split on CRLF into the list of parts, and the
	 * result is saved as the MD5 of the id plus ".epub" with type "BOOK". A missing zip entry
	 * throws inside the try and is only printed, so no download starts.
	 */
	private void startDownload(final int position) {
		new Thread() {
			public void run() {
				try {					
					String[] zipList = dataCache.get(position).get("zip").split("\r\n");
					String password = dataCache.get(position).get("password");
					String bookId = dataCache.get(position).get("magazine_id");
					String zipName = Encrypt.getMD5(bookId) + ".epub";
					
					bookDownload.startDownload(getContext(), zipList, zipName, password, bookId, "BOOK");					
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();						
	}
	
	/**
	 * Deletes recursively: a folder with children is descended into, while files and empty folders
	 * are deleted directly, and f itself is deleted last. A missing f returns at once, and failed
	 * deletes are ignored.
	 */
	public static void delItem(File f) {
		if (!f.exists()) {
			return;
		}
		
		File[] files = f.listFiles();			
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File[] subFiles = files[i].listFiles();
				if (subFiles != null && subFiles.length > 0){
					delItem(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		f.delete();
	}
			
	/**
	 * Both listeners first check that the event's book id is among the current rows and drop
	 * events for any other book; all view updates are posted to the UI thread.
	 */
	private void listener() {
		bookDownload.setOnBookDownloadListener(new BookDownload.OnBookDownloadListener() {			
			public void onData(final String data, final String data2, final String bookid, String type) {
				boolean isThis = false;
				for(int i = 0; i < dataCache.size(); i++) {
					String checkBookId = dataCache.get(i).get("magazine_id");
					if(checkBookId != null && checkBookId.equals(bookid)) {
						isThis = true;
						break;
					}
				}
				if(!isThis) {
					return;
				}
				if(type.equals("start")) {
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				else if(type.equals("progress")) {					
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							TextView msg1Txt = msg1Cache.get(bookid);
							TextView msg2Txt = msg2Cache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.VISIBLE);
							}
							if(msg1Txt != null) {
								msg1Txt.setText(data);
							}
							if(msg2Txt != null) {
								msg2Txt.setText(data2);
							}
							
							ProgressBar progressBar = progressBarCache.get(bookid);
							try {
								if(progressBar != null) {
									// Progress is read from the text before the first "%", trying
									// data first and then data2: "45%" sets the bar to 45, while
									// text such as "got 45%" fails to parse, the exception is
									// swallowed and the bar keeps its value, though the labels are
									// still updated.
									if(data.contains("%")) {
										progressBar.setProgress(Integer.parseInt(data.split("%")[0]));
									}
									else if(data2.contains("%")) {
										progressBar.setProgress(Integer.parseInt(data2.split("%")[0]));
									}
								}
							}
							catch(Exception e) {								
							}
						}
					});
				}
				else if(type.equals("end") || type.equals("error")) {
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.GONE);
							}
							// After the book itself finishes, its patch and sound files are
							// fetched next, and the patch download's "end" or "error" event
							// refreshes the progress flag. A failed book refreshes it at once.
							if(type.equals("end"))
								checkPatchFile(bookid);
							else
								checkFlagImg(bookid);
						}
					});
				}								
			}
		});
		
		// Mirrors the book listener, except that both end and error refresh the progress flag
		// straight away, since nothing is chained after the patch step.
		patchDownload.setOnPatchDownloadListener(new PatchDownload.OnPatchDownloadListener() {
					
			public void onData(final String data, final String data2, final String bookid, String type) {
				boolean isThis = false;
				for(int i = 0; i < dataCache.size(); i++) {
					String checkBookId = dataCache.get(i).get("magazine_id");
					if(checkBookId != null && checkBookId.equals(bookid)) {
						isThis = true;
						break;
					}
				}
				if(!isThis) {
					return;
				}
				if(type.equals("start")) {
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				else if(type.equals("progress")) {					
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							TextView msg1Txt = msg1Cache.get(bookid);
							TextView msg2Txt = msg2Cache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.VISIBLE);
							}
							if(msg1Txt != null) {
								msg1Txt.setText(data);
							}
							if(msg2Txt != null) {
								msg2Txt.setText(data2);
							}
							
							ProgressBar progressBar = progressBarCache.get(bookid);
							try {
								if(progressBar != null) {
									if(data.contains("%")) {
										progressBar.setProgress(Integer.parseInt(data.split("%")[0]));
									}
									else if(data2.contains("%")) {
										progressBar.setProgress(Integer.parseInt(data2.split("%")[0]));
									}
								}
							}
							catch(Exception e) {
								
							}
						}
					});
				}
				else if(type.equals("end") || type.equals("error")) {
					handler.post(new Runnable() {
						public void run() {
							FrameLayout maskLayer = maskLayerCache.get(bookid);
							if(maskLayer != null) {
								maskLayer.setVisibility(View.GONE);
							}
							checkFlagImg(bookid);								
						}
					});
				}								
			}
		});		
	}
	
	/**
	 * Treats the book as up to date only if every listed patch file exists inside a folder named
	 * after the book's epub name, and every listed sound file exists in the shared comic_sound
	 * folder. For example, a patch field "a\r\nb" where only the file for "a" exists makes
	 * isUpdated false and brings up the update dialog.
	 */
	private void checkUpdate(int position) {
		boolean isUpdated = true;
		String bookId = dataCache.get(position).get("magazine_id");
		String zipName = Encrypt.getMD5(bookId) + ".epub";			
		
		String soundStr = dataCache.get(position).get("sound");
		String patchStr = dataCache.get(position).get("patch");
		String[] soundList = null;
		String[] patchList = null;	
		if(soundStr != null) {
			soundList = soundStr.split("\r\n");
		}	
		if(patchStr != null) {
			patchList = patchStr.split("\r\n");
		}
		
		// An empty field splits to a single empty string, so a first element of "" means the list
		// is treated as absent; empty entries inside the loop are skipped too.
		if(patchList != null && patchList.length > 0 && !patchList[0].equals("")) {
			for(int i = 0; i < patchList.length; i++) {							
				if(patchList[i] != null && !patchList[i].equals("")) {
					File updatefile = new File(AppConfig.SDCARD_PATH + "/" + zipName + "/" + Encrypt.getMD5(patchList[i]));
					if(!updatefile.exists()) {
						isUpdated = false;
					}
				}
			}			
		}
		
		if(soundList != null && soundList.length > 0 && !soundList[0].equals("")) {
			for(int i = 0; i < soundList.length; i++) {
				if(soundList[i] != null && !soundList[i].equals("")) {
					File updatefile = new File(AppConfig.SDCARD_PATH + "/comic_sound/" + Encrypt.getMD5(soundList[i]));
					if(!updatefile.exists()) 
					{
						isUpdated = false;
					}
				}
			}			
		}
				
		if(!isUpdated)
		{
			confirmUpdateAlert(position, bookId);
		}
		else {
			selectReader(position);
		}
	}
	
	/**
	 * Off the UI thread, finds the row for bookId and starts one patch download: with both lists,
	 * sound entries come first and patch entries follow; with one list, only that one; with
	 * neither, it just refreshes the progress flag on the UI thread. A book not in the rows does
	 * nothing.
	 */
	private void checkPatchFile(final String bookId) {
		new Thread() {
			public void run() {
				try {
					int position = -1;
					for(int i = 0; i < dataCache.size(); i++) {
						String checkBookId = dataCache.get(i).get("magazine_id");
						if(checkBookId != null && checkBookId.equals(bookId)) {
							position = i;
							break;
						}
					}	
					if(position != -1) {
						String password = dataCache.get(position).get("password");
						String zipName = Encrypt.getMD5(bookId) + ".epub";
						
						String soundStr = dataCache.get(position).get("sound");
						String patchStr = dataCache.get(position).get("patch");
						String[] soundList = null;
						String[] patchList = null;	
						if(soundStr != null) {
							soundList = soundStr.split("\r\n");
						}	
						if(patchStr != null) {
							patchList = patchStr.split("\r\n");						
						}
						if(soundList != null && soundList.length > 0 && !soundList[0].equals("") && patchList != null && patchList.length > 0 && !patchList[0].equals("")) {
							ArrayList<String> patchArray = new ArrayList<String>(Arrays.asList(soundList));
							patchArray.addAll(Arrays.asList(patchList));
							String[] newPatchList = patchArray.toArray(new String[patchArray.size()]);
							patchDownload.startDownload(getContext(), newPatchList, zipName, password, bookId, "BOOK");
							return;
						}
						if(patchList != null && patchList.length > 0 && !patchList[0].equals("")) {
							patchDownload.startDownload(getContext(), patchList, zipName, password, bookId, "BOOK");
							return;
						}
						if(soundList != null && soundList.length > 0 && !soundList[0].equals("")) {
							patchDownload.startDownload(getContext(), soundList, zipName, password, bookId, "BOOK");
							return;
						}
						handler.post(new Runnable() {
							public void run() {
								checkFlagImg(bookId);
							}
						});
					}								
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Sets the cell's bar to 100 when the epub file exists and to 0 otherwise; it does nothing if
	 * no bar was registered for the id, and callers reach it on the UI thread.
	 */
	public void checkFlagImg(String mid) {
		String bookPath = AppConfig.SDCARD_PATH + "/" + Encrypt.getMD5(mid) + ".epub";		
		File bookFile = new File(bookPath);
		ProgressBar progressBar = progressBarCache.get(mid);
		if(bookFile.exists())
		{
			if(progressBar != null) {
				progressBar.setProgress(100);
			}
		}
		else
		{
			if(progressBar != null) {
				progressBar.setProgress(0);
			}
		}
	}

	/**
	 * Rebuilds the same book and thumbnail paths that getView used, so the reader gets the cached
	 * cover file.
	 */
	private void selectReader(int position) {
		String magId = dataCache.get(position).get("magazine_id");
		String path = "http://store.example/joy/_datas/magazine_thumb/" + dataCache.get(position).get("magazine_thumb");	
		File thumbFile = new File(AppConfig.SDCARD_THUMB + "/" + Encrypt.getMD5(path));
		String bookPath = AppConfig.SDCARD_PATH + "/" + Encrypt.getMD5(magId) + ".epub";
		String magazineName = dataCache.get(position).get("magazine_name");
		goToEpubReader(bookPath, magId, thumbFile.getPath(), magazineName);		
	}
			
	/**
	 * Records the opening on IndexActivity, makes sure the path ends in ".epub" (renaming the file
	 * to match if needed), opens the reader activity, then plays the slide animation and finishes
	 * IndexActivity. The context must be an IndexActivity, or the casts throw.
	 */
	private void goToEpubReader(String filePath, String bookid, String coverPath, String coverTitle)
	{			
		log.v("bookid:" + bookid + " coverTitle:" + coverTitle);	
		
		((IndexActivity)getContext()).setTrackOpenMag(bookid, coverTitle);
		
		String path = filePath;
		if(!filePath.endsWith(".epub")) {
			try {
				File file = new File(filePath);
				File file2 = new File(filePath + ".epub");								
				file.renameTo(file2);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			path += ".epub";
		}
		
		File file = new File(path);
		if(file.getName().endsWith(".epub") ||
				file.getName().endsWith(".txt") ||
				file.getName().endsWith(".doc") ||
				file.getName().endsWith(".rtf") ||
				file.getName().endsWith(".fb2"))
		{					    
			Intent intent = new Intent();											
			intent.setDataAndType(Uri.fromFile(file),
					"application/epub OR application/txt OR application/doc OR application/rtf OR application/fb2");							
			// The explicit component sends the intent to the reader activity inside this app's
			// package instead of letting the system choose; the MIME string is passed exactly as
			// written.
			ComponentName cn = new ComponentName("com.alnevio.ucancool", "org.geometerplus.android.fbreader.FBReader");
			intent.setComponent(cn);
			getContext().startActivity(intent);
		}		
		((IndexActivity)getContext()).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
		((IndexActivity)getContext()).finish();			
	}
	
	/**
	 * Receives requests from the grid; the only call here is a long tap sending the joined id and
	 * thumbnail URL with the action "del".
	 */
	public interface OnBookGridListener {
		public void onData(String data, String data2);
	}

	/**
	 * Holds a single listener; a new call replaces the previous one, and null turns long-tap
	 * requests off.
	 */
	public void setOnBookGridListener(OnBookGridListener bookGridListener) {
		this.bookGridListener = bookGridListener;
	}		
}
