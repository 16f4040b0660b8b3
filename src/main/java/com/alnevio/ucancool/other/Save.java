/*
 * Downloads URL contents into local files, either raw, gunzipped or read line by line as text, and
 * writes strings, PNG-encoded bitmaps, streams and byte arrays to paths. Most methods swallow
 * their exceptions, so callers learn nothing of a failure and may be left with a partial file.
 * Both bitmap savers encode into memory and then pass the bytes to saveBytesToFile. setAuth
 * installs a process-wide default Authenticator that URL connections consult when a server asks
 * for credentials.
 */
package com.alnevio.ucancool.other;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;

public class Save {
	
	/**
	 * Copies the response bytes to toFile in 1 KB chunks, overwriting the file; any failure is
	 * silently dropped.
	 */
	public static void saveFiles(String fromUrl, String toFile){
		try{
			URL url = new URL(fromUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			InputStream is = url.openStream();
			FileOutputStream fos = new FileOutputStream(toFile);
			byte data[] = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1){
				fos.write(data,0,count);
			}
			is.close();
			fos.close();
		}catch(Exception e) {
			
		}
	}
	
	public static void gzipSaveFiles(String fromUrl, String toFile){
		try{
			URL url = new URL(fromUrl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			
			InputStream is = conexion.getInputStream();
			// The body is gunzipped as it is read, so the file receives the decompressed bytes;
			// InputSource only wraps the same stream and hands it back.
			InputStream is2 = new GZIPInputStream(is);
			
			InputSource source = new InputSource(is2);			
			InputStream inputStream = new BufferedInputStream(source.getByteStream());
			
			FileOutputStream fos = new FileOutputStream(toFile);
			byte data[] = new byte[1024];
			int count;
			while ((count = inputStream.read(data)) != -1){
				fos.write(data,0,count);
			}
			is2.close();
			inputStream.close();
			fos.flush();
			fos.close();
		}catch(Exception e) {
			
		}
	}
	
	public static void saveHtmlToText(String fromUrl, String toFile){

		try{
			URL url = new URL(fromUrl); 

			URLConnection conexion = url.openConnection(); 
			conexion.connect(); 
			// Both the reader and the later getBytes use the platform default charset.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conexion.getInputStream())); 
			String line ="";
			String data = "";
			while ((line= rd.readLine()) != null) { //将字符串读取到 line 中,如果为空则跳出循环
				// Each line is rejoined with "\n", so CRLF endings become LF and the text always
				// ends with a newline.
				data+= line + "\n"; //保存到字符串
			}
			rd.close();

			FileOutputStream fos = new FileOutputStream(toFile);
			fos.write(data.getBytes());
			fos.close();

		}catch(Exception ex) {
			

		}catch(OutOfMemoryError err){
			Log.v("out of momory", "out of momory");
		}
	}

	public static void saveJsonToText(String fromUrl, String toFile){

	    	try{
	    		URL url = new URL(fromUrl); 

	    		URLConnection conexion = url.openConnection(); 
	    		conexion.connect(); 
	    		BufferedReader rd = new BufferedReader(new InputStreamReader(conexion.getInputStream())); 
	    		String line ="";
	    		String data = "";
	    		while ((line= rd.readLine()) != null) { //将字符串读取到 line 中,如果为空则跳出循环
	    			// For example, [{"a":1},{"b":2}] is stored as [{"a":1},, a line break, then
	    			// {"b":2}] and a final newline.
	    			data+= line.replaceAll("},", "},\n")+		"\n"; //保存到字符串
	    		}
	    		rd.close();

	    		FileOutputStream fos = new FileOutputStream(toFile);
	    		fos.write(data.getBytes());
	    		fos.close();

	    	}catch(Exception ex) {

	    	}catch(OutOfMemoryError err){
	    		Log.v("out of momory", "out of momory");
	    	}
	    }
	
	/**
	 * @param FileName filename
	 * @param FilePath File Path
	 * @param Content	content
	 */
	public static void SaveTextToFile(String FileName,String FilePath, String Content) {
		// mkdir creates only the last directory level, so parent directories must already exist;
		// the file is then overwritten with Content.
		try {
			File file = new File(FilePath);
			if (!file.exists()) {
				file.mkdir();
			}

			FileOutputStream fos = new FileOutputStream(FilePath + "/" + FileName);
			fos.flush();
			fos.write(Content.getBytes());
			fos.close();

		} catch (IOException e) {

		}
	}

	/**
	 * Overwrites filePath with content in the default charset, and ignores IO errors.
	 */
	public static void saveTextToFile(String filePath, String content) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(content.getBytes());
			fos.close();
		} catch (IOException e) {
		}
	}

	public static void saveThumbBitmapToFile(String FilePath, Bitmap bm) {
		try {
			Matrix mtx = new Matrix();
			// Scales each axis separately to exactly 192x256, without keeping the aspect ratio:
			// 384x256 uses factors 0.5 and 1.0.
			mtx.postScale((float)192/bm.getWidth(), (float)256/bm.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] baos_bytes = baos.toByteArray();
			
			saveBytesToFile(FilePath, baos_bytes);
			
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void saveBitmapToFile(String FilePath, Bitmap bm) {
		try {			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The quality value is ignored for PNG, which is lossless.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] baos_bytes = baos.toByteArray();
			
			saveBytesToFile(FilePath, baos_bytes);
			
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Fonction pour sauvegarder des flux inputStream dans un fichier
	 */
	public static void saveInputStreamToFile(String FilePath, InputStream in) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(FilePath);
			byte buffer[] = new byte[512 * 1024];
			int b;

			// The loop copies in 512 KB chunks until read returns -1.
			while ((b = in.read(buffer)) > 0) {
				fos.write(buffer, 0, b);
			}
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void saveBytesToFile(String filePath, byte[] bytes){
		// An empty array makes read return -1 at once, which leaves an empty file.
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath);			
			byte buffer[] = new byte[512 * 1024];
			int b;

			while ((b = in.read(buffer)) > 0) {
				fos.write(buffer, 0, b);
			}
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Each credential request made by any connection in the process gets this same pair, and
	 * userPw is converted only when a request is made.
	 */
	public static void setAuth(final String userId,final String userPw){
		Authenticator.setDefault(
  	          new Authenticator() {
  	          protected PasswordAuthentication getPasswordAuthentication() {
  	          return new PasswordAuthentication(userId, userPw.toCharArray());
  	          } 
  	          });
	}
	
}
