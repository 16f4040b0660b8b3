/*
 * Decides on a worker thread whether this device's hardware id is allowed, and reports the result
 * through OnImeiListener.onData with the tag "imei". ImeiCheck accepts ids in a built-in list
 * first. Otherwise it checks a locally cached AES-encrypted JSON file whose "imei" array lists
 * ids. The cache is deleted when stale and downloaded again when missing or when it lacks the id.
 * The listener must be set before ImeiCheck, since onData runs on the worker thread and is skipped
 * while null.
 */
package com.alnevio.ucancool;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class ImeiChecking {
	/**
	 * Remote source of the encrypted id list, written over the cache file by saveFiles.
	 */
	private final String URL_CHECK_IMEI = "http://www.imei-list.example/android_imei/com.alnevio.ucancool.json";
	
	/**
	 * Age after which the cached list is deleted while a network interface is up.
	 */
	private final long updateTime = 2592000000L;	// 30 days
	/**
	 * Ids accepted without consulting the cached or remote list.
	 */
	private final String[] imeiList = new String[]{
			"0a685911"
	};
	
	/**
	 * Rebuilt from iv on every encryptData and decryptData call.
	 */
	private IvParameterSpec ivspec;	// for data encrypt/decrypt
	private String iv="IV_PLACEHOLDER16";// Dummy iv (CHANGE IT!)
	private String skeySpec="AES_KEY_PLACEHOLDER_0123456789AB";// Dummy secret key(CHANGE IT!)
	
	private OnImeiListener imeiListener = null;	
	
	public interface OnImeiListener {
        public void onData(boolean isSuccess, String strData);
	}

	/**
	 * Runs the whole check off the calling thread. Every path ends in exactly one onData call,
	 * unless no listener is set.
	 */
	public void ImeiCheck( final Context context, final String file, final boolean isDebug ){
		new Thread() {
			public void run() {
				// a potentially time consuming task
				try{
					// A full check happens only when the id is not built in and isDebug is true;
					// with isDebug false the result is immediately true.
					if( !Arrays.asList(imeiList).contains(getHWID(context)) && isDebug ){
						if( checkNetwork() ) {
							// Drops a cache older than 30 days, so the branch below downloads a
							// fresh copy.
							delOldFile(file);
						}
						
						File ImeiFile = new File(file);
						if( ImeiFile.exists() ){
							String[] imeiList = getImeiData(file);
							
							// An unreadable cache (null) or one without this id triggers one
							// re-download and a second lookup before answering.
							if( imeiList == null || !Arrays.asList(imeiList).contains(getHWID(context)) ){
								if( checkNetwork() ) {
									saveFiles(URL_CHECK_IMEI, file);
								}
								
								imeiList = getImeiData(file);
								if( Arrays.asList(imeiList).contains(getHWID(context)) ){
									if( imeiListener != null ){
										imeiListener.onData(true, "imei");
									}
								} else {
									if( imeiListener != null ){
										imeiListener.onData(false, "imei");
									}
								}
							} else {
								if( imeiListener != null ){
									imeiListener.onData(true, "imei");
								}
							}
						} else {
							// With no cache at all, the list is downloaded first and then checked.
							if( checkNetwork() ) {
								saveFiles(URL_CHECK_IMEI, file);
							}
							
							String[] imeiList = getImeiData(file);
							if( Arrays.asList(imeiList).contains(getHWID(context)) ){
								if( imeiListener != null ){
									imeiListener.onData(true, "imei");
								}
							} else {
								if( imeiListener != null ){
									imeiListener.onData(false, "imei");
								}
							}
						}
					} else {
						if( imeiListener != null ){
							imeiListener.onData(true, "imei");
						}
					}
				} catch (Exception e) {
					if( imeiListener != null ){
						imeiListener.onData(false, "imei");
					}
				}
			}
		}.start();
	}
	
	/**
	 * The cutoff is now minus 30 days when online, and now minus 604800000 ms (7 days) otherwise.
	 * For example, a file last modified 31 days ago is deleted while online.
	 */
	private void delOldFile(String ImeiFile){
		if( checkNetwork() ) {
			Date date = new Date();
			long dateTime = date.getTime() - updateTime;
			File imeiData = new File(ImeiFile);
			if( imeiData.exists() ){
				if( imeiData.lastModified() < dateTime ){
					imeiData.delete();
				}
			}
		} else {
			Date date = new Date();
			long dateTime = date.getTime() - 604800000;
			File imeiData = new File(ImeiFile);
			if( imeiData.exists() ){
				if( imeiData.lastModified() < dateTime ){
					imeiData.delete();
				}
			}
		}
	}
	
	/**
	 * Decrypts the whole file, parses it as a JSON object and copies its "imei" array as strings.
	 * Returns null if the file is missing, decryption or parsing fails, or the key is absent or
	 * not an array.
	 */
	private String[] getImeiData( String path ){
		String[] imeiList = null;
		
		try{
			FileInputStream is = new FileInputStream(path);
			byte[] imeiData = decryptData(IOUtils.toByteArray(is));
			String strData = IOUtils.toString(imeiData);
			
			JsonParser jsonParser = new JsonParser();
			JsonElement parsedJson = jsonParser.parse(strData);
			JsonElement jsonImeiList = parsedJson.getAsJsonObject().get("imei");
			if( jsonImeiList != null && jsonImeiList.isJsonArray() ){
				JsonArray jsonArray = jsonImeiList.getAsJsonArray();
				
				imeiList = new String[jsonArray.size()];
				for( int i=0; i<jsonArray.size(); i++ ){
					imeiList[i] = jsonArray.get(i).getAsString();
				}
			}
		} catch (Exception e){
		}
		
		return imeiList;
	}
	
	/**
	 * True when any interface has a non-loopback address; this shows a link exists, not that the
	 * server can be reached.
	 */
	public boolean checkNetwork() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return true;
					}
				}
			}
		} catch (SocketException ex) {	      
		}
	
		return false;
	}
	
	/**
	 * Uses TelephonyManager's device id, and falls back to the ro.serialno system property when
	 * that id is null.
	 */
	public String getHWID(Context context) {
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String hwid = null;
		
		if (tManager.getDeviceId()==null){
		    try {
			    final Class<?> c = Class.forName("android.os.SystemProperties");
			    final Method get = c.getMethod("get", String.class, String.class );
			    // SystemProperties is reached through reflection with "unknown" as its default; if
			    // reflection throws, hwid stays null.
			    hwid = (String) get.invoke(c, "ro.serialno", "unknown" );
		    } catch (final Exception ignore) {
		    }
			
		} else {
			String strOrgHWID = tManager.getDeviceId();
			hwid = strOrgHWID;
		}
		
		return hwid;
	}
	
	/**
	 * Reads the whole response into memory, then writes it to the file. All errors are swallowed,
	 * so callers only see a failure when the file reads back as missing or unusable.
	 */
	public void saveFiles(String FromUrl, String ToFile) {
		try {
	        URL url = new URL(FromUrl);
	        URLConnection conexion = url.openConnection();
	        conexion.connect();
	
			InputStream is = url.openStream();
		    byte[] value = IOUtils.toByteArray(is);
	
		    FileOutputStream fos = new FileOutputStream(ToFile);
		    IOUtils.write(value, fos);
		        
		    is.close();
		    fos.close();
	    } catch (Exception e){}
	}
	
	/**
	 * Mirrors decryptData with the same key and IV bytes, so data it encrypts can be read by
	 * getImeiData.
	 */
	private byte[] encryptData(byte[] clear) throws Exception {
		Key key=new SecretKeySpec(skeySpec.getBytes(), "AES");
		ivspec=new IvParameterSpec(iv.getBytes());
		Cipher cipher=Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key,ivspec);
		byte[] encrypted=cipher.doFinal(clear);
		
		return encrypted;
	}
	
	/**
	 * Key and IV are the raw bytes of the configured strings; the transformation is plain "AES",
	 * so the provider's default mode and padding apply.
	 */
	private byte[] decryptData(byte[] encrypted) throws Exception {
	    ivspec=new IvParameterSpec(iv.getBytes());
	    
	    Key key=new SecretKeySpec(skeySpec.getBytes(), "AES");
	    Cipher cipher=Cipher.getInstance("AES");
	    cipher.init(Cipher.DECRYPT_MODE, key,ivspec);
	    byte[] decrypted=cipher.doFinal(encrypted);
	    return decrypted;
	}
	
	public void setOnImeiListener(OnImeiListener listener){
		imeiListener = listener;
	}
}
