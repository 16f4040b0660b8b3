/*
 * Decodes bitmaps from files, assets, raw resources and URLs with memory-saving options, and crops
 * or slices bitmaps into fixed shapes. The decoders set the bitmap as purgeable and
 * input-shareable, and when check_version holds they also set inNativeAlloc through reflection.
 * The thumbnail loaders decode twice: a bounds-only pass feeds calculateInSampleSize with a
 * 100x100 target, then a real decode. Loaders that catch errors return null on failure, and they
 * swallow OutOfMemoryError silently, except the two-argument bitmapFromFile, which retries at half
 * size. The crop helpers cut a centered region at a fixed aspect ratio, while BitmapToGrid and
 * BitmapToFour split a bitmap into halves or quarters.
 */
package com.alnevio.ucancool.other;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ImageBitmap{

	// on 2.x releases inNativeAlloc is set through reflection
    public static boolean check_version() {
		// True when the release string begins with "2.", so "2.3.7" passes and "4.4" does not; the
		// decoders use it to decide whether to set inNativeAlloc.
		return Build.VERSION.RELEASE.startsWith("2.");
    }
	
	/**
	 * get bitmap from local file
	 * @param bitmapSizeType  input 1 2 3 4
	 */
	public static Bitmap bitmapFromFile(String imgPath, float scale, int bitmapSizeType) {
	    // Decodes the file with options chosen by bitmapSizeType, then scales both axes by scale;
	    // a type outside 1 to 4 decodes with defaults, like type 1.
	    try {
			FileInputStream f = new FileInputStream(imgPath);
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPurgeable = true;
			options.inInputShareable = true;
			
			if (check_version()) {
				// getField needs a public field of that name; if it is missing,
				// NoSuchFieldException reaches the generic catch and the method returns null.
				BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true); 
			}
			
			if (bitmapSizeType==1){
				//system default BitmapSize
			} else if(bitmapSizeType==2){
				//size is 1/2
				options.inSampleSize=2;
			} else if(bitmapSizeType==3){
				//format RGB_565
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			} else if(bitmapSizeType==4){
				//format ARGB_4444
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			}
			
			// If the data can't be decoded, bm is null, bm.getWidth() throws NullPointerException,
			// and the generic catch turns this into a null return.
			Bitmap bm = BitmapFactory.decodeStream(f, null, options);
			f.close();

			Matrix mtx = new Matrix();
			// With scale 0.5, an 800x600 decode becomes 400x300; filtering is on, so the downscale
			// is smoothed.
			mtx.postScale(scale, scale);
		    bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
		    return bm;
	    
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		 } catch (OutOfMemoryError err) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
		 }
	    // Every caught failure ends here, including a missing file and a silently swallowed
	    // OutOfMemoryError.
	    return null;
	}
	
	
	/**
	 * Builds a thumbnail by decoding the file twice: first for its size only, then with a sample
	 * size that brings it near 100x100.
	 */
	public static Bitmap thumbFromFile(String imgPath) {
		Bitmap bm = null;
	    try {
	        FileInputStream f = new FileInputStream(imgPath);
	        BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPurgeable = true;
			options.inInputShareable = true;
			// In bounds-only mode the first decode fills only outWidth and outHeight and allocates
			// no pixels, so its return value is ignored.
			options.inJustDecodeBounds = true;

	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
	        if (check_version()) {
				BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
			}
	        
	    	BitmapFactory.decodeStream(f, null, options);
	        // For a 1600x1200 file the ratios are 12 and 16, so the smaller, 12, is used and the
	        // decode is about 133x100.
	        options.inSampleSize = calculateInSampleSize(options, 100, 100);
	        f.close();
					
			// A fresh stream is opened because the bounds pass has already read through the first
			// one.
			FileInputStream	contentis = new FileInputStream(imgPath);
			// Must be reset, or the second decode would again return only bounds and no bitmap.
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeStream(contentis, null, options);
			contentis.close();
	        
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
	    } catch (OutOfMemoryError err) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	    return bm;
	}
	
	/**
	 * Same two-pass thumbnail decode as thumbFromFile, but it reads a file from the app's assets.
	 */
	public static Bitmap thumbFromAsset(Context context, String res) {
		Bitmap bm = null;
	    try {
	    	AssetManager assetManager = context.getAssets();
			InputStream istr = null;
			try {
				// If opening fails, istr stays null and the later istr.close() throws
				// NullPointerException, which the generic catch turns into a null return.
				istr = assetManager.open(res);
			} catch (IOException e) {
				e.printStackTrace();
			}

	        BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inJustDecodeBounds = true;

	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
	        if (check_version()) {
				BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
			}
	        
	    	BitmapFactory.decodeStream(istr, null, options);
	        options.inSampleSize = calculateInSampleSize(options, 100, 100);

	        // the bounds pass consumed the stream, so open the asset again
	        istr.close();
	        istr = assetManager.open(res);
	        
			// Reset so that the decode of the reopened stream returns pixels, not only bounds.
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeStream(istr, null, options);
			istr.close();
	        
	    } catch (OutOfMemoryError err) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	    return bm;
	}

	/**
	 * Decodes at full size in RGB_565, then scales to a width of 100 with no sample size.
	 */
	public static Bitmap thumbFromFile2(String imgPath) {
	    try {
	        FileInputStream f = new FileInputStream(imgPath);
	        BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPurgeable = true;
			options.inInputShareable = true;

			if (check_version()) {
				BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
			}
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        
	        Bitmap bm = BitmapFactory.decodeStream(f, null, options);
	        f.close();

			Matrix matrix = new Matrix();
			// Both axes use 100 divided by the width, so the aspect ratio is kept: 400x300 becomes
			// 100x75.
			matrix.postScale(100f/bm.getWidth(), 100f/bm.getWidth());
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			
	        return bm;
	        
	    } catch (FileNotFoundException e) {
			e.printStackTrace();
	    } catch (OutOfMemoryError err) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	    return null;
	}
	
	
	/**
	 * Unlike the scale overload, type 4 here halves the size and uses RGB_565 rather than
	 * ARGB_4444, about a quarter of the default memory.
	 */
	public static Bitmap bitmapFromFile(String imgPath, int bitmapSizeType) {
		Bitmap bm = null;
		FileInputStream f = null;
	    try {
			f = new FileInputStream(imgPath);
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inPurgeable = true;
			options.inInputShareable = true;
			if (check_version()) {
				BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(options, true);
			}
			if (bitmapSizeType==1){
				//system default BitmapSize
			} else if(bitmapSizeType==2){
				//size is 1/2
				options.inSampleSize=2;
			} else if(bitmapSizeType==3){
				//format RGB_565
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			} else if(bitmapSizeType==4){
				//size is 1/2, mem=1/4
				options.inSampleSize=2;
				//format RGB_565
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			bm = BitmapFactory.decodeStream(f, null, options);
			f.close();

	    } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			// The stream is closed before the retry, since that call opens its own stream.
			IOUtils.closeQuietly(f);
			// Only type 1 retries; the retry uses type 2, which has no retry of its own, so
			// recursion stops after one level, and other types leave bm null.
			if (bitmapSizeType==1){
				//retry at half size
				bm = bitmapFromFile(imgPath,2);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	    return bm;
	}
	
	/**
	 * Center-crops to a 640:360 aspect, keeping the full width or the full height, whichever fits.
	 */
	static public Bitmap PartOfBitmap(Bitmap mainBm){
		System.gc();
		try {
			int h = mainBm.getHeight();
			int w = mainBm.getWidth();
			float bm_b = (float)w/h;
			float stand_b = 640f/360f;
			Bitmap bm;
			// A shape as wide as 16:9 or narrower keeps its width: 1000x1000 gives new_h 562.5, a
			// top offset of 218 and a height of 562. A wider shape keeps its height: 1920x800
			// gives new_w 1422.2, a left offset of 248 and a width of 1422.
			if (bm_b <= stand_b) {
				float new_h = w*360f/640f;
				bm = Bitmap.createBitmap(mainBm, 0, (int)((h - new_h)/2), w, (int)new_h);
			} else {
				float new_w = h*640f/360f;
				bm = Bitmap.createBitmap(mainBm, (int)((w - new_w)/2), 0, (int)new_w, h);
			}
			return bm;
		} catch (OutOfMemoryError e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Center-crops to a square whose side is the shorter dimension: 800x600 starts at x 100 and is
	 * 600x600.
	 */
	static public Bitmap PartOfBitmap1_1(Bitmap mainBm){
		System.gc();
		try {
			int h = mainBm.getHeight();
			int w = mainBm.getWidth();
			Bitmap bm;
			if (w >= h) {
				bm = Bitmap.createBitmap(mainBm, (w - h)/2, 0, h, h);
			} else {
				bm = Bitmap.createBitmap(mainBm, 0, (h - w)/2, w, w);
			}
			return bm;
		} catch (OutOfMemoryError e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Center-crops to a 3:4 portrait shape. A taller image keeps its width, so 300x600 gets height
	 * 400 at y offset 100. A wider one keeps its height, so 800x600 gets width 450 at x offset
	 * 175.
	 */
	static public Bitmap PartOfBitmap3_4(Bitmap mainBm){
		System.gc();
		try {
			int h = mainBm.getHeight();
			int w = mainBm.getWidth();
			float bm_b = (float)w/h;
			float stand_b = 3f/4f;
			Bitmap bm;
			if (bm_b <= stand_b) {
				bm = Bitmap.createBitmap(mainBm, 0, (int)((h - (int)(w*4f/3f))/2f), w, (int)(w*4f/3f));
			} else {
				bm = Bitmap.createBitmap(mainBm, (w - (int)(h*3f/4f))/2, 0, (int)(h*3f/4f), h);
			}
			return bm;
		} catch (OutOfMemoryError e) {
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Cuts the bitmap into left and right halves and stacks them in a new bitmap, left on top:
	 * 400x100 becomes 200x200; with an odd width the last column is dropped.
	 */
	static public Bitmap BitmapToGrid(Bitmap mainBm){
		Bitmap newb = Bitmap.createBitmap(mainBm.getWidth()/2, mainBm.getHeight()*2, Bitmap.Config.ARGB_8888);  
        Canvas cv = new Canvas(newb);  
          
        Bitmap bm1 = Bitmap.createBitmap(mainBm, 0, 0, mainBm.getWidth()/2, mainBm.getHeight());
		cv.drawBitmap(bm1, 0, 0, null); 
		
		Bitmap bm2 = Bitmap.createBitmap(mainBm, mainBm.getWidth()/2, 0, mainBm.getWidth()/2, mainBm.getHeight());
		cv.drawBitmap(bm2, 0, mainBm.getHeight(), null); 
		
        cv.save(Canvas.ALL_SAVE_FLAG);    
        cv.restore(); 
        
        // The halves are temporary copies whose pixels are already drawn onto newb, so they are
        // recycled; mainBm is left for the caller.
        if (bm1!=null && !bm1.isRecycled()){
        	bm1.recycle();
        }
		if (bm2!=null && !bm2.isRecycled()){
			bm2.recycle();
		}
		
        return newb; 
	}
	
	/**
	 * Splits the bitmap into four side-by-side strips, each w/4 wide, and scales each uniformly to
	 * a height of (int)(size*1.8). With size 100 and an 800x360 source, the factor is 0.5 and each
	 * strip is 100x180; columns beyond 4*(w/4) are dropped.
	 */
	static public Bitmap[] BitmapToFour(Bitmap mainBm,int size){
		Bitmap[] bmList = new Bitmap[4];
				
		int i = (int)(size*1.8f);
		
		Matrix mtx = new Matrix();
		mtx.postScale((float)i/mainBm.getHeight(), (float)i/mainBm.getHeight());

		bmList[0]= Bitmap.createBitmap(mainBm, 0, 0, mainBm.getWidth()/4, mainBm.getHeight(), mtx, true);
		bmList[1]= Bitmap.createBitmap(mainBm, mainBm.getWidth()/4*1, 0, mainBm.getWidth()/4, mainBm.getHeight(), mtx, true);
		bmList[2]= Bitmap.createBitmap(mainBm, mainBm.getWidth()/4*2, 0, mainBm.getWidth()/4, mainBm.getHeight(), mtx, true);
		bmList[3]= Bitmap.createBitmap(mainBm, mainBm.getWidth()/4*3, 0, mainBm.getWidth()/4, mainBm.getHeight(), mtx, true);
		
		return bmList;
	}
	
    /**
     * Reads the URL's stream into a Drawable and returns null on IO or URL failure; other runtime
     * exceptions are not caught.
     */
    static public Drawable drawableFromNetwork(String img_url){
    	System.gc();
    	try {
			URL url = new URL(img_url);
		    InputStream in = url.openStream();
		    
			Drawable d = Drawable.createFromStream(in, "src");
			in.close();
			return d;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Decodes a raw resource at full size; nothing is caught, and closeQuietly ignores close
     * errors.
     */
    static public Bitmap getBitmapFromRaw(Context context,int res){
		InputStream is = context.getResources().openRawResource(res);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		Bitmap resBm = BitmapFactory.decodeStream(is, null, options);
		IOUtils.closeQuietly(is);
		return resBm;
	}
    
    /**
     * Decodes a raw resource, then scales it to a width of 150 with the aspect ratio kept: 600x400
     * becomes 150x100.
     */
    static public Bitmap getThumbFromRaw(Context context,int res){
		InputStream is = context.getResources().openRawResource(res);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		
		Bitmap resBm = BitmapFactory.decodeStream(is, null, options);
		IOUtils.closeQuietly(is);

		Matrix matrix = new Matrix();
		matrix.postScale(150f/resBm.getWidth(), 150f/resBm.getWidth());
		resBm = Bitmap.createBitmap(resBm, 0, 0, resBm.getWidth(), resBm.getHeight(), matrix, false);
		
		return resBm;
	}
    
    
    /**
     * If the asset can't be opened, istr stays null; closeQuietly does nothing on null.
     */
    static public Bitmap getBitmapFromAsset(Context context,String res){
    	AssetManager assetManager = context.getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap b = BitmapFactory.decodeStream(istr);
		IOUtils.closeQuietly(istr);
		return b;
	}
	
	/**
	 * Reads outWidth and outHeight from a bounds-only decode and returns the sample size to decode
	 * with.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 图片原始尺寸
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Returns 1 when both sides already fit; otherwise it takes the smaller rounded ratio, so
		// the other side stays at least near its target. For 150x120 against 100x100, the ratios
		// round to 2 and 1, so the result is 1.
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smaller ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}
    
    
}
