/*
 * Shows an overlay that absorbs clicks and holds a book cover, an archive/delete button and a
 * close button, themed from settings stored in type.db. setPathAndImage re-reads the theme, sets
 * the book's file path and loads the cover on a background thread, posting the bitmap back through
 * the handler. The delete button opens a localized confirmation dialog; confirming removes the
 * file through BookGridLayer.delItem and reports magId with "del", while the close button reports
 * "close". Both buttons do nothing until an OnDelMaskListener is set.
 */
package com.alnevio.ucancool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.ImageBitmap;
import com.alnevio.ucancool.other.Save;

import java.io.File;

public class DelMaskLayer extends FrameLayout implements View.OnClickListener {

	private ImageView delCoverImg;
	private Button delBtn;
	private Button closeBtn;
	/**
	 * Path of the book file to delete; stays empty until setPathAndImage builds it from magId.
	 */
	private String filePath="";
	private String magId="";
	private OnDelMaskListener delMaskListener=null;
	private BitmapCache bitmapCache;
	/**
	 * Created on the thread that constructs the layer, so that must be the UI thread: the loader
	 * threads post their cover updates through it to change views there.
	 */
	private Handler handler = new Handler();
	/**
	 * Falls back to "pink" whenever type.db holds no theme value; drawView treats any value other
	 * than "blue" as pink.
	 */
	private String theme="pink";
	
	public DelMaskLayer(Context context) {
		super(context);
		theme="pink";
		TypeHelper sql = new TypeHelper(this.getContext(),"type.db",null,1);
		String[] typeData=TypeConnrctor.queryData(sql);
		// The theme is the fourth stored setting; it is read only when the row has more than three
		// entries and that entry is not null.
		if(typeData!=null&&typeData.length>3){
			if(typeData[3]!=null){
				theme = typeData[3];
			}
		}
		sql.close();
		init();
	}
	
	/**
	 * Clears every background built from cache bitmaps before destroying the cache; the child
	 * views stay attached.
	 */
	public void destroy(){
		setBackgroundDrawable(null);
		delCoverImg.setBackgroundDrawable(null);
		delBtn.setBackgroundDrawable(null);
		closeBtn.setBackgroundDrawable(null);
		if (bitmapCache != null) bitmapCache.destroy();
	}
	
	/**
	 * Redraws the buttons with the current theme, since the setting may have changed after
	 * construction, then derives both file names from MD5 hashes: the book file from magId and the
	 * cached cover from path. For example, a magId of "42" gives SDCARD_PATH + "/" + MD5("42") +
	 * ".epub".
	 */
	public void setPathAndImage(final String path,String magId){
		theme="pink";
		TypeHelper sql = new TypeHelper(this.getContext(),"type.db",null,1);
		String[] typeData=TypeConnrctor.queryData(sql);
		if(typeData!=null&&typeData.length>3){
			if(typeData[3]!=null){
				theme = typeData[3];
			}
		}
		sql.close();
		drawView();
		this.magId=magId;
		filePath=AppConfig.SDCARD_PATH+"/"+Encrypt.getMD5(magId)+".epub";
		final File file = new File(AppConfig.SDCARD_THUMB+"/"+Encrypt.getMD5(path));
		// A missing cover is first saved into the cache file and then rewritten as a thumbnail; an
		// existing one is only decoded.
		if(!file.exists()){
			new Thread(){
				public void run(){
					try {
					Save.saveFiles(path,file.getPath());
					if(file.exists()){
						// Decodes the freshly saved file at factor 1, rewrites it as a thumbnail
						// and recycles that bitmap, because the bitmap shown is decoded again from
						// the rewritten file at factor 3.
						Bitmap cache_bm=ImageBitmap.bitmapFromFile(file.getPath(), 1);
						if(cache_bm!=null){
							Save.saveThumbBitmapToFile(file.getPath(), cache_bm);
							cache_bm.recycle();
						}
					}
							final Bitmap bm=bitmapCache.getBitmapFromFile(file.getPath(),3);
							// Views may only be changed on the UI thread, so the decoded bitmap is
							// handed over through the handler.
							handler.post(new Runnable() {
                            	@Override
                            	public void run() {
                            		if(delCoverImg!=null){
                            			delCoverImg.setBackgroundDrawable(new BitmapDrawable(bm));		
                            		}}});    
					}catch(Exception e){
						// A failure while saving or decoding is only printed; the cover then keeps
						// its previous background.
						e.printStackTrace();
					}
				};
			}.start();
		}else{
			new Thread(){
				public void run(){
					try {
						final Bitmap bm=bitmapCache.getBitmapFromFile(file.getPath(),3);
						handler.post(new Runnable() {
		                    	@Override
		                    	public void run() {
		                    		// A cached file that cannot be decoded is deleted, so the next
		                    		// call to setPathAndImage fetches it again instead of reusing
		                    		// it.
		                    		if(bm==null){
		                    			file.delete();
		                    		}else{
		                    			if(delCoverImg!=null){
		                    				delCoverImg.setBackgroundDrawable(new BitmapDrawable(bm));		
		                    			}
		                    		}
		                          }   
		                      }); 
					}catch(Exception e){
						e.printStackTrace();
					}
				};
			}.start();
			
		}
		
	}
	
	private void init() {

		// setupWidgets must run first because drawView and listener both use the buttons it
		// creates.
		setupWidgets();
		drawView();
		listener();
	}

	private void setupWidgets() {
		
		bitmapCache=new BitmapCache();
		delCoverImg=new ImageView(this.getContext());
		delBtn=new Button(this.getContext());
		closeBtn=new Button(this.getContext());
		txtSetting(delBtn,DeviceInfo.size(25),Color.parseColor("#ffffff"));
		delBtn.setPadding(DeviceInfo.size(30), 0, 0, 0);
		delBtn.setText(this.getContext().getString(R.string.sc_Archive));
		
		// Making the overlay clickable keeps taps from reaching the views beneath it.
		this.setClickable(true);
		this.setBackgroundColor(Color.parseColor("#b0000000"));
		
		
		LayoutParams flCloseBtn = new LayoutParams(DeviceInfo.size(80), DeviceInfo.size(80), Gravity.TOP|Gravity.RIGHT);
		flCloseBtn.setMargins(0, DeviceInfo.size(20), DeviceInfo.size(10), 0);
		this.addView(closeBtn, flCloseBtn);
		
		// Keeps the cover at a 108:156 width-to-height ratio; for example, if DeviceInfo.size(250)
		// returns 250, the height is 250 * 156 / 108 = 361.1, truncated to 361.
		int iHeight = (int) (DeviceInfo.size(250) * 156 / 108f);

		LayoutParams flDelCoverImg = new LayoutParams(DeviceInfo.size(250), iHeight,Gravity.CENTER);
		// Shifts the centered cover upward so it sits above the centered delete button.
		flDelCoverImg.bottomMargin = DeviceInfo.size(200);
		this.addView(delCoverImg, flDelCoverImg);
		
		// Button height follows a 468:120 width-to-height ratio with integer division; with a
		// width of 250 the height is 30000 / 468 = 64.
		LayoutParams flDelBtn = new LayoutParams(DeviceInfo.size(250), DeviceInfo.size(250)*120/468,Gravity.CENTER);
		flDelBtn.topMargin = DeviceInfo.size(20);
		this.addView(delBtn, flDelBtn);
		
	}
	
	/**
	 * size goes to the paint unchanged, so callers pass an already scaled value such as
	 * DeviceInfo.size(25).
	 */
	private void txtSetting(TextView txt,int size,int txtColor){
		
		txt.setTextColor(txtColor);
		txt.setPadding(0, 0, 0, 0);
		Paint txtPaint = txt.getPaint();
		txtPaint.setTextSize(size);
		txtPaint.setStyle(Paint.Style.STROKE);
	}
	
	private void drawView() {
		
		// Only the exact value "blue" selects the blue images; any other theme uses the pink ones.
		if(theme.equals("blue")){
			delBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_menu_btn_archive_blue)));
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_ov_btn_close_blue)));
		}else{
			delBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_menu_btn_archive_pink)));
			closeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(this.getContext(),R.raw.android_reader_ov_btn_close_pink)));
		}
		
	}

	private void listener() {

		delBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
	}

	/**
	 * The language is the second stored setting and defaults to "BIG5"; "BIG5" and "CHI" each
	 * select their own string set, and any other value falls back to the en_ strings.
	 */
	private void confirmDeleteAlert(final File delFile){
		
		String ok_txt,no_txt,del_book_msg;
		String language="BIG5";
		TypeHelper sql=new TypeHelper(this.getContext(),"type.db",null,1);
		String[] typeData=TypeConnrctor.queryData(sql);
		if(typeData!=null&&typeData.length>1){
			if(typeData[1]!=null){
				language = typeData[1];
			}
		}
		sql.close();
		
		if(language.equals("BIG5")){
			ok_txt=this.getContext().getString(R.string.tc_ok);
			no_txt=this.getContext().getString(R.string.tc_no);
			del_book_msg=this.getContext().getString(R.string.tc_ConfirmDel);
		}else{
			if(language.equals("CHI")){
				ok_txt=this.getContext().getString(R.string.sc_ok);
				no_txt=this.getContext().getString(R.string.sc_no);
				del_book_msg=this.getContext().getString(R.string.sc_ConfirmDel);
			}else{
				ok_txt=this.getContext().getString(R.string.en_ok);
				no_txt=this.getContext().getString(R.string.en_no);
				del_book_msg=this.getContext().getString(R.string.en_ConfirmDel);
			}
		}
        AlertDialog alert = new AlertDialog.Builder(this.getContext()).create();
    	alert.setMessage(del_book_msg);
    	alert.setButton(ok_txt,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
				// Deletion runs before the listener is told, and the listener receives magId
				// rather than the file path.
				BookGridLayer.delItem(delFile);
				if(delMaskListener!=null){
					delMaskListener.onData(magId,"del");
				}
				}
			});
    	// The negative button's handler is empty, so choosing it just closes the dialog.
    	alert.setButton2(no_txt, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    				
				}
			});
        alert.show();
	}
	
	@Override
	public void onClick(View v) {

		// Both buttons are inert until a listener is set, so the delete dialog never opens without
		// one to report to.
		if(delMaskListener!=null){
			if(v.equals(delBtn)){
				// Uses filePath from the last setPathAndImage call; before that call it is empty.
				final File file = new File(filePath);
				confirmDeleteAlert(file);
			}else{
				if(v.equals(closeBtn)){
					// Close sends an empty first argument; the listener tells the two events apart
					// by the second.
					delMaskListener.onData("","close");
				}
			}
		}
		
	}

	public void setOnDelMaskListener(OnDelMaskListener delMaskListener) {
		this.delMaskListener = delMaskListener;
	}

	/**
	 * Receives magId with "del" after a confirmed delete, or an empty string with "close".
	 */
	public interface OnDelMaskListener {
		public void onData(String filepath, String param);
	}
}
