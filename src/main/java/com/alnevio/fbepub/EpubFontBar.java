/*
 * A floating bar for picking a font-size step from 0 to 64, with a seek bar between a smaller and
 * a larger button. Every change, by drag or button, is reported to the OnEpubFontBarListener as
 * onData(step, "font"). The bar hides itself delayedTime milliseconds after the last interaction:
 * closeRun is posted on handler, cancelled while the thumb is held, and reports onData(0, "close")
 * when it fires.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.alnevio.ucancool.R;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class EpubFontBar extends FrameLayout implements OnClickListener {
	
	private Button smBtn, lgBtn;
	private SeekBar seekBar;
	private boolean isTouch = false;
	/**
	 * selectSize mirrors the seek bar's position so the buttons step from wherever a drag left it;
	 * delayedTime is the auto-hide delay in milliseconds.
	 */
	private int selectSize = 3, delayedTime = 3500;
	private Handler handler = new Handler();
	private BitmapCache bitmapCache;
	
	public EpubFontBar(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Cancelling closeRun keeps a pending hide from firing on a bar that has been torn down.
	 */
	public void destroy() {
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setBackgroundDrawable(null);
		smBtn.setBackgroundDrawable(null);
		lgBtn.setBackgroundDrawable(null);
		handler.removeCallbacks(closeRun);
		if(bitmapCache != null) {
			bitmapCache.destroy();	
		}		
	}
	
	/**
	 * Does nothing until setupWidgets has created the seek bar.
	 */
	public void setSelected(int select) {
		if(seekBar != null) {
			this.selectSize = select;
			seekBar.setProgress(select);
		}
	}
	
	public void setShowFontBar(boolean isShow) {
		if(seekBar != null) {
			if(isShow) {
				setVisibility(View.VISIBLE);
				handler.removeCallbacks(closeRun);
				// Removing first leaves exactly one pending hide, so repeated shows restart the
				// countdown instead of stacking timers.
				handler.postDelayed(closeRun, delayedTime);	
			} else {	
				setVisibility(View.GONE);	
				handler.removeCallbacks(closeRun);	
			}	
		}
	}
	
	private void init() {
		this.setClickable(true);
		setupWidgets();
		drawView();
		listener();
	}
	
	private void setupWidgets() {
		bitmapCache = new BitmapCache();
				
		smBtn = new Button(getContext());	
		lgBtn = new Button(getContext());
		
		FrameLayout.LayoutParams flSmBtn = new FrameLayout.LayoutParams(DeviceInfo.convertToPx(70), DeviceInfo.convertToPx(70), Gravity.LEFT);
		addView(smBtn, flSmBtn);
		
		FrameLayout.LayoutParams flLgBtn = new FrameLayout.LayoutParams(DeviceInfo.convertToPx(70), DeviceInfo.convertToPx(70), Gravity.RIGHT);
		addView(lgBtn, flLgBtn);
		
		seekBar = new SeekBar(getContext());
		seekBar.setMax(64);				
		FrameLayout.LayoutParams flSeekBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Side margins equal the button size, so the seek bar fills the space between the two
		// buttons.
		flSeekBar.setMargins(DeviceInfo.convertToPx(70), 0, DeviceInfo.convertToPx(70), 0);
		addView(seekBar, flSeekBar);
			
		ZLIntegerRangeOption  option = ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
		// Maps the stored font size to a step: 21 gives (21-15)/2 = 3, and 22 also gives 3 because
		// integer division drops the half.
		setSelected((option.getValue()-15)/2);	
	}
	
	private void drawView() {
		this.setBackgroundColor(Color.rgb(66, 66, 66));
				
		smBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.reader_btn_font_sm)));
		lgBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(getContext(), R.raw.reader_btn_font_lg)));		
	}
	
	private void listener() {
		smBtn.setOnClickListener(this);
		lgBtn.setOnClickListener(this);
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				isTouch = false;
				// Re-arms the hide timer that was cancelled when the drag began, then reports the
				// final position.
				handler.postDelayed(closeRun, delayedTime);	
				if(epubFontBarListener != null) {
					epubFontBarListener.onData(seekBar.getProgress(), "font");	
				}		
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouch = true;
				handler.removeCallbacks(closeRun);			
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				selectSize = progress;
			}
		});			
	}
	
	/**
	 * Steps are clamped to the seek bar's 0..64 range, so pressing smaller at 0 still reports 0.
	 * With no listener set the step is left alone, but the hide timer is restarted either way.
	 */
	@Override
	public void onClick(View v) {
		if(epubFontBarListener != null) {
			if(v.equals(smBtn)) {
				selectSize--;
				if(selectSize < 0) {
					selectSize = 0;
				}
				setSelected(selectSize);
				
				epubFontBarListener.onData(selectSize, "font");
			} else if(v.equals(lgBtn)) {
				selectSize++;
				if(selectSize > 64) {
					selectSize = 64;
				}
				setSelected(selectSize);
				
				epubFontBarListener.onData(selectSize, "font");
			}			
		}
		
		handler.removeCallbacks(closeRun);		
		handler.postDelayed(closeRun, delayedTime);	
	}
	
	private Runnable closeRun = new Runnable()
    {
        public void run ()
        {        
        	setVisibility(View.GONE);
        	if(epubFontBarListener != null) {
				epubFontBarListener.onData(0, "close");	
			}
        }
    };
    
	/**
	 * value is the step for tag "font" and always 0 for "close".
	 */
	public interface OnEpubFontBarListener {
		public void onData(int value, String tag);		
	}	
		
	private OnEpubFontBarListener epubFontBarListener = null;	
				
	public void setOnEpubFontBarListener(OnEpubFontBarListener epubFontBarListener) {
		this.epubFontBarListener = epubFontBarListener;
	}
}
