/*
 * Fetches a list of patch archives for a book, unpacks each into the book folder or a shared
 * comic_sound folder, and leaves an empty marker file named by the MD5 of the URL, so later calls
 * skip finished URLs. startDownload runs synchronously on the caller's thread. A first pass sums
 * the sizes of URLs that still lack a marker. A second pass downloads each one into a single
 * scratch file "data", extracts it through extractWithin and writes its marker. The listener is
 * called directly with type "progress", "end" or "error".
 */
package com.alnevio.ucancool.download;

import android.content.Context;

import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.Save;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class PatchDownload 
{
	
	private OnPatchDownloadListener patchDownloadListener = null;
	
	public void startDownload(Context context, String[] urlList, String zipName, String password,String bookid ,String mainType)
	{
		try 
		{	
			try  
			{
				File sdcardDirectory = new File(AppConfig.SDCARD_PATH+"/");
				
				long lenghtOfFile = 0;
				long mb = 0;
				for(int i=0;i<urlList.length;i++)
				{	
					File updateFile=null;
					// URLs containing "tinha" belong to comic_sound and all others go under
					// zipName; the same rule picks the marker, the extract target and the final
					// marker write.
					if(urlList[i].contains("tinha"))
						updateFile = new File(AppConfig.SDCARD_PATH+"/comic_sound/"+Encrypt.getMD5(urlList[i]));
					else
						updateFile = new File(AppConfig.SDCARD_PATH+"/"+zipName+"/"+Encrypt.getMD5(urlList[i]));
					if(!updateFile.exists())
					{
						URLConnection conexion = new URL(urlList[i]).openConnection();
						conexion.connect();
						long file_size = conexion.getContentLength();		
						// Unknown or tiny lengths count as 9,000,000 bytes, so every counted URL
						// adds at least 100 and the divisor below is non-zero whenever a download
						// runs.
						if(file_size < 100)
							file_size = 9000000;
						lenghtOfFile += file_size;
					}
				}
				
	            for(int i=0;i<urlList.length;i++)
	            {
	            	// These three archives are never downloaded; only their marker is written, so
	            	// later calls skip them too.
	            	if(urlList[i].endsWith("tinha.b2.zip") ||
	            	   urlList[i].endsWith("tinha.v1.zip") ||
	            	   urlList[i].endsWith("tinha.e3.zip")
	            	  )
	            	{
	            		Save.saveTextToFile(AppConfig.SDCARD_PATH+"/comic_sound/"+Encrypt.getMD5(urlList[i]), "");
	            		continue;
	            	}
	            	
	            	File updateFile = null;
	            	if(urlList[i].contains("tinha"))
	            		updateFile = new File(AppConfig.SDCARD_PATH+"/comic_sound/"+Encrypt.getMD5(urlList[i]));
	            	else
	            		updateFile = new File(AppConfig.SDCARD_PATH+"/"+zipName+"/"+Encrypt.getMD5(urlList[i]));
	            	
					if(!updateFile.exists())
					{
						
						URL url = new URL(urlList[i]);
						URLConnection conexion = url.openConnection();
						conexion.connect();
						// Every archive reuses the same scratch file, overwritten here; it is the
						// same path that is reopened as f once the stream is closed.
						FileOutputStream fos = new FileOutputStream(sdcardDirectory+"/"+"data");
						
						InputStream is = url.openStream();
						
			            byte data[] = new byte[512 * 1024]; //512 kilobytes
			            long total = 0;
			            int progress_percentage = 0;
			            int count=0;
			            while ((count = is.read(data)) != -1) {
			            	total += count;
			            	
			            	mb += count;
			            	// The percentage only decides when to notify, so a message goes out
			            	// each time its integer value changes rather than for every 512 KB
			            	// chunk. The text shows bytes summed across URLs: 5,242,880 of
			            	// 10,485,760 gives "5.12MB/10.24MB".
			            	int progress_temp      = (int)(((total * 100)) / lenghtOfFile);
			            	if(progress_percentage!=progress_temp){
			            		progress_percentage = progress_temp; 
			            		
			            		final String progressMsg = ""+((float) ((int) mb / 1024/10)) / 100+ "MB/"+ ((float) ((int) lenghtOfFile/1024/10))/ 100+ "MB";
			            		if(patchDownloadListener!=null)
			            		{
			            			patchDownloadListener.onData("update data", progressMsg, bookid, "progress");
			            		}
			            	}
			                fos.write(data, 0, count);
			            }
			            
			            is.close();
			            fos.close();
			            
			            File f = new File(AppConfig.SDCARD_PATH+"/"+"data");
					    try {
					        ZipFile zipFile = new ZipFile(f);
					        if (zipFile.isEncrypted()) {
					            zipFile.setPassword(password);
					        }

					        if(urlList[i].contains("tinha"))
					        	extractWithin(zipFile, AppConfig.SDCARD_PATH+"/comic_sound");
					        else
					        	extractWithin(zipFile, AppConfig.SDCARD_PATH+"/"+zipName);
					        
					    } catch (ZipException e) {
					        e.printStackTrace();
					        // A corrupt archive or a wrong password skips the marker write, so
					        // this URL is fetched again on the next call.
					        continue;
					    }
					    
					    if(urlList[i].contains("tinha"))
					    	Save.saveTextToFile(AppConfig.SDCARD_PATH+"/comic_sound/"+Encrypt.getMD5(urlList[i]), "");
					    else
					    	Save.saveTextToFile(AppConfig.SDCARD_PATH+"/"+zipName+"/"+Encrypt.getMD5(urlList[i]), "");
					    
					}
				}
				

		
				// These config files are removed from the book folder after every run, even when
				// nothing was downloaded, and only then is "end" reported.
				new File(AppConfig.SDCARD_PATH+"/"+zipName+"/action_v3.txt").delete();
				new File(AppConfig.SDCARD_PATH+"/"+zipName+"/data2.txt").delete();
				//delete conf
				new File(AppConfig.SDCARD_PATH+"/"+zipName+"/action_v2").delete();
				new File(AppConfig.SDCARD_PATH+"/"+zipName+"/data_effect2.txt").delete();
				new File(AppConfig.SDCARD_PATH+"/"+zipName+"/action_v3").delete();

					if(patchDownloadListener!=null)
					{
						patchDownloadListener.onData("", "", bookid, "end");
					}
			}
			catch(SocketTimeoutException e) { throw e; }
		} catch (IOException e) {
			e.printStackTrace();
			if(patchDownloadListener!=null)
			{
				patchDownloadListener.onData("", "", bookid, "error");
			}
		}
	}

	
	/**
	 * Checks every entry before any is extracted. Each name is resolved against the canonical
	 * destination; if one lands outside it, such as "../a.txt" under /sd/book resolving to
	 * /sd/a.txt, a ZipException is thrown and nothing is extracted. The trailing separator in base
	 * stops a sibling such as /sd/bookX from passing the prefix test.
	 */
	private static void extractWithin(ZipFile zipFile, String destPath) throws ZipException
	{
		try
		{
			File dest = new File(destPath).getCanonicalFile();
			String base = dest.getPath() + File.separator;
			java.util.List<?> headers = zipFile.getFileHeaders();
			if (headers != null)
			{
				for (Object o : headers)
				{
					FileHeader header = (FileHeader) o;
					File target = new File(dest, header.getFileName()).getCanonicalFile();
					if (!target.equals(dest) && !target.getPath().startsWith(base))
						throw new ZipException("entry outside of target directory: " + header.getFileName());
				}
			}
		}
		catch (IOException e)
		{
			// Canonicalization failures are rethrown as ZipException, so the caller deals with one
			// exception type.
			throw new ZipException(e);
		}
		zipFile.extractAll(destPath);
	}

	public void setOnPatchDownloadListener(final OnPatchDownloadListener patchDownloadListener)
	{
		this.patchDownloadListener = patchDownloadListener;
	}
	
	public interface OnPatchDownloadListener
	{
		public void onData(String title,String content,String bookid,String type);
	}

}
