/*
 * Downloads a book or magazine delivered as several URL parts and joins them into one zip archive
 * in the dpa folder under AppConfig.SDCARD_PATH. It then extracts the archive into a folder named
 * zipName and, for comics, builds thumbnails of the pages listed in data.txt. Part files are named
 * after the item and the part index, so an interrupted run resumes from the highest part found;
 * the parts and the joined archive are deleted after extraction. Progress and outcome reach the
 * optional listener as onData calls tagged "start", "progress", "end" or "error". After success, a
 * GET request carries a device identifier and the book id; all of this work blocks the calling
 * thread.
 */
package com.alnevio.ucancool.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.Save;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BookDownload {

	/**
	 * Optional; every callback is guarded by a null check, so without a listener the download runs
	 * silently.
	 */
	private OnBookDownloadListener bookDownloadListener = null;

	@SuppressWarnings({ "rawtypes", "unused" })
	public void startDownload(Context context, String[] urlList, String zipName, String password,
			String bookid, String mainType) {
		// The folder is created with mkdir, not mkdirs, so its parent must already exist.
		File dpaDirectory = new File(AppConfig.SDCARD_PATH + "/dpa");

		if (!dpaDirectory.exists()) {
			dpaDirectory.mkdir();
		}

		InputStream is = null;
		BufferedReader br;
		String name;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		long mb = 0, file_size = 0, total = 0, lenghtOfFile = 0;
		boolean isfirstTime = true;
		int count, progress_temp, progress_count = 0;
		// max_length is the 512 KiB read buffer, and SampleSize is replaced once the first
		// thumbnail is decoded.
		int SampleSize = 10, max_length = 524288, progress_backup = 0;

		try {
			// Any mainType other than "BOOK" gets the "mag_" prefix, "COMIC" included.
			if (mainType.equals("BOOK")) {
				name = "book_" + bookid;
			} else {
				name = "mag_" + bookid;
			}

			// This first pass only connects to each part to add up the Content-Length values;
			// getContentLength returns -1 when the size is unknown, which lowers the sum.
			for (int i = 0; i < urlList.length; i++) {
				if (bookDownloadListener != null) {
					bookDownloadListener.onData("Loading...", "", bookid, "start");
				}

				URL url_temp = new URL(urlList[i]);

				URLConnection conexion = url_temp.openConnection();
				conexion.connect();
				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				file_size = conexion.getContentLength();
				lenghtOfFile = lenghtOfFile + file_size;
			}

			// Fall back to an estimated size when the server reports none
			if (lenghtOfFile < 500000) {
				// For example, three parts whose reported total is under 500000 bytes get an
				// assumed total of 27,000,000 bytes, so the percentages and MB figures are
				// estimates.
				lenghtOfFile = 9000000L * urlList.length;
			}

			// Find the last part already present so the download can resume from it
			int check_count = 0;
			// Part i counts as present when a file named name_i exists. For example, book_42_0 and
			// book_42_2 give check_count 2, and the loop below downloads part 2 again from the
			// start.
			String[] check_file = dpaDirectory.list();
			if (check_file != null) {
				for (int i = 0; i < urlList.length; i++) {

					for (int j = 0; j < check_file.length; j++) {
						if (check_file[j].equals(name + "_" + i)) {
							if (check_count < i) {
								check_count = i;
							}
							// Setting j to the array length ends the inner scan once a match is
							// found.
							j = check_file.length;
						}
					}
				}
			}

			if (check_count != 0) {
				// Resumed progress assumes each earlier part held 9,000,000 bytes; check_count 2
				// with a 27,000,000 byte total gives mb 18,000,000 and progress_backup 66.
				mb = 9000000L * check_count;
				progress_backup = (int) (mb * 100 / lenghtOfFile);
			}

			for (int i = check_count; i < urlList.length; i++) {
				try {
					// Opening the stream truncates any existing file for this part, so a partial
					// part is rewritten whole.
					fos = new FileOutputStream(dpaDirectory + "/"
							+ name + "_" + i);

					URL url = new URL(urlList[i]);
					URLConnection conexion = url.openConnection();
					conexion.connect();

					is = url.openStream();
					byte data[] = new byte[max_length];
					total = 0;
					progress_count = 0;

					while ((count = is.read(data)) != -1) {
						total = total + count;
						mb = mb + count;
						// progress_temp measures this part's bytes against the whole total; adding
						// progress_backup, carried from earlier parts, gives the overall
						// percentage, capped at 100 below.
						progress_temp = (int) (total * 100 / lenghtOfFile);
						progress_count = progress_backup + progress_temp;

						if (progress_count > 100) {
							progress_count = 100;
						}

						if (bookDownloadListener != null) {
							// The size text divides bytes by 10240 and then by 100, so 5,242,880
							// bytes shows as "5.12MB".
							bookDownloadListener.onData(progress_count + "%", (float) ((int) mb / 10240) / 100 + "MB/"
									+ (float) ((int) lenghtOfFile / 10240) / 100 + "MB", bookid, "progress");
						}
						fos.write(data, 0, count);
					}
					// Carries this part's final percentage forward so the next part continues from
					// it.
					progress_backup = progress_count;

					fos.flush();
					is.close();
					fos.close();
				} catch (SocketTimeoutException e) {
					// A timeout, like any other failure here, leaves the loop and reaches the
					// outer catch, which closes the streams and reports "error"; finished part
					// files remain for the next resume.
					throw e;
				}
			}

			// Join the downloaded parts into one archive
			fos = new FileOutputStream(dpaDirectory + "/"
					+ name);
			// Progress restarts at zero for the join phase, which is reported on the "init data"
			// scale as half of progress_count, or a quarter for comics.
			progress_backup = 0;
			mb = 0;
			for (int i = 0; i < urlList.length; i++) {
				fis = new FileInputStream(dpaDirectory + "/"
						+ name + "_" + i);

				total = 0;
				progress_count = 0;
				byte data[] = new byte[max_length];
				while ((count = fis.read(data)) != -1) {

					total = total + count;
					mb = mb + count;
					progress_temp = (int) (total * 100 / lenghtOfFile);
					progress_count = progress_backup + progress_temp;

					// For "COMIC" the join maps to 0–25% and extraction to 25–50%; other types map
					// the join to 0–50% and extraction to 50–100%.
					if (mainType.equals("COMIC")) {
						if (bookDownloadListener != null) {
							bookDownloadListener.onData("init data",
									String.valueOf(progress_count / 4) + "%",
									bookid, "progress");
						}
					} else {
						if (bookDownloadListener != null) {
							bookDownloadListener.onData("init data",
									String.valueOf(progress_count / 2) + "%",
									bookid, "progress");
						}
					}

					fos.write(data, 0, count);

				}

				System.gc();
				progress_backup = progress_count;
				fis.close();
			}

			fos.flush();
			fos.close();

			// This is the joined archive written just above.
			File f = new File(AppConfig.SDCARD_PATH + "/dpa/"
					+ name);
			ZipFile zipFile;
			try {
				zipFile = new ZipFile(f);
				/* If zip file is password protected then set the password */
				if (zipFile.isEncrypted()) {
					// The password is applied only to an encrypted archive; otherwise it is not
					// used.
					zipFile.setPassword(password);
				}

				/*
				 * Get a list of FileHeader. FileHeader is the header
				 * information for all the
				 * files in the ZipFile
				 */
				List fileHeaderList = zipFile.getFileHeaders();

				/* Loop through all the fileHeaders */
				for (int i = 0; i < fileHeaderList.size(); i++) {
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);

						try
						{
							// Entries ending in ":encryptable" are skipped, and isInside rejects
							// any entry whose resolved path would leave the zipName folder. A
							// failing entry is logged and the loop moves to the next one.
							if (!fileHeader.getFileName().endsWith(":encryptable")
									&& isInside(new File(AppConfig.SDCARD_PATH + "/" + zipName),
											fileHeader.getFileName()))
								zipFile.extractFile(fileHeader, AppConfig.SDCARD_PATH
									+ "/" + zipName);
						} catch (ZipException e) {
							e.printStackTrace();
						}

					// For example, entry 3 of 10 gives 30, reported as 32% for comics (30/4+25)
					// and 65% otherwise (30/2+50).
					int percentage = (int) (((float) (i + 1) / fileHeaderList.size()) * 100);
					if (mainType.equals("COMIC")) {
						if (bookDownloadListener != null) {
							bookDownloadListener.onData("init data",
									String.valueOf(percentage / 4 + 25) + "%",
									bookid, "progress");
						}
					} else {
						if (bookDownloadListener != null) {
							bookDownloadListener.onData("init data",
									String.valueOf(percentage / 2 + 50) + "%",
									bookid, "progress");
						}
					}

				}
			} catch (ZipException e) {
				e.printStackTrace();
				// Rethrowing sends the failure to the outer catch and its "error" report; the part
				// files and joined archive are left in place.
				throw e;
			}

			boolean isComicForBook = false;
			// A BOOK whose extracted folder contains data.txt gets the same thumbnail processing
			// as a comic.
			if (mainType.equals("BOOK")) {
				// check for the comic
				File comic_file = new File(AppConfig.SDCARD_PATH + "/" + zipName + "/"
						+ "data.txt");
				if (comic_file.exists()) {
					isComicForBook = true;
				}
			}

			if (mainType.equals("COMIC") || isComicForBook) {
				FileInputStream f_comic;
				BitmapFactory.Options options;
				Bitmap bm;
				// Build encrypted thumbnails for the pages listed in data.txt
				boolean isEncrypted = false;
				String comic_path = AppConfig.SDCARD_PATH + "/" + zipName + "/";
				// The presence of encrypt.txt decides whether page files go through
				// Encrypt.decrypt before decoding.
				File check_encrypted = new File(comic_path + "encrypt.txt");
				if (check_encrypted.exists()) {
					isEncrypted = true;
				}
				String checkImgPath = AppConfig.SDCARD_PATH + "/" + zipName + "/" + "index";
				File imgFile = new File(checkImgPath);
				if (!imgFile.exists()) {
					imgFile.mkdir();
				}
				File list_txt = new File(AppConfig.SDCARD_PATH + "/" + zipName + "/"
						+ "data.txt");
				StringBuilder text = new StringBuilder();
				String line;
				try {
					// A missing or unreadable data.txt ends in the empty IOException catch, so no
					// thumbnails are made but the run still finishes normally.
					br = new BufferedReader(new FileReader(list_txt));
					int line_count = 0;
					while ((line = br.readLine()) != null) {
						text.append(line);
						text.append("&&");
						line_count += 1;
					}
					br.close();

					// Lines are joined with "&&" and split on it again, giving one array entry per
					// line of data.txt.
					String[] file_str = text.toString().split("&&");
					String file_str_new = "";

					for (int i = 0; i < file_str.length; i++) {
						// Entries look like "file|flag"; '|' is turned into '&' before splitting
						file_str_new = "";
						for (int j = 0; j < file_str[i].length(); j++) {
							if (file_str[i].codePointAt(j) == '|') {
								file_str_new = file_str_new + "&";
							} else {
								file_str_new = file_str_new + file_str[i].charAt(j);
							}
						}
						// "a.png|1" becomes ["a.png", "1"]; a line without a second field is
						// skipped.
						String[] file_name_str = file_str_new.split("&");
						if (file_name_str.length <= 1)
							continue;

						// Only pages flagged "1" get a thumbnail.
						if (file_name_str[1].equals("1")) {
							try {
								// Both checks keep the source page and the thumbnail written under
								// index inside their folders.
								if (!isInside(new File(comic_path), file_name_str[0])
										|| !isInside(imgFile, file_name_str[0])) {
									continue;
								}
								// A failure on one page, including OutOfMemoryError, is caught
								// below, so that page gets no thumbnail and the loop continues.
								f_comic = new FileInputStream(comic_path + file_name_str[0]);
								options = new BitmapFactory.Options();
								options.inPurgeable = true;

								BufferedInputStream bis;

								// An encrypted page is read fully into memory and decoded from a
								// byte array; closing a ByteArrayInputStream has no effect, so bis
								// stays readable.
								if (isEncrypted) {
									byte[] b1 = Encrypt.decrypt(Encrypt.StreamToBytes(f_comic));
									ByteArrayInputStream in = new ByteArrayInputStream(b1);
									bis = new BufferedInputStream(in);
									in.close();
								} else {
									bis = new BufferedInputStream(f_comic);
								}

								// The first page is decoded at 1/8 scale, and its width times 8
								// estimates the full width. SampleSize then doubles until that
								// width is at most 140; a 150 px decode gives 1200, then 600, 300,
								// 150 and 75, so SampleSize is 16 for all later pages.
								if (isfirstTime) {
									isfirstTime = false;
									options.inSampleSize = 8;
									bm = BitmapFactory.decodeStream(bis, null, options);

									// Pick a sample size that brings the width down to at most 140 px
									float width_img = bm.getWidth() * 8;
									SampleSize = 1;
									while (width_img > 140) {
										width_img = width_img / 2;
										SampleSize *= 2;
									}
								} else {
									options.inSampleSize = SampleSize;
									// reduce memory usage
									bm = BitmapFactory.decodeStream(bis, null, options);
								}
								f_comic.close();
								ByteArrayOutputStream baos = new ByteArrayOutputStream();

								// The thumbnail is PNG-encoded, passed through
								// Encrypt.encrypt_data, and saved under index with the page's own
								// file name.
								bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

								byte[] b = baos.toByteArray();
								b = Encrypt.encrypt_data(b);
								Save.saveBytesToFile(checkImgPath + "/" + file_name_str[0], b);
								if (bm != null && !bm.isRecycled()) {
									bm.recycle();
								}
								baos.close();

								// Progress uses the line index over all lines of data.txt, so
								// skipped lines still advance the percentage.
								int percentage = (int) (((float) (i + 1) / file_str.length) * 100);
								if (bookDownloadListener != null) {
									bookDownloadListener.onData("init data",
											String.valueOf(percentage / 2 + 50) + "%",
											bookid, "progress");
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} catch (java.lang.OutOfMemoryError e) {
							}
						}

					}
				} catch (IOException e) {

				}

			}

			/* Delete temp file */
			final File[] todel = dpaDirectory.listFiles();
			// Removes the joined archive and files starting with name plus "_"; the underscore
			// keeps book_4 from deleting book_42's parts.
			if (todel != null) {
				for (int i = 0; i < todel.length; i++) {
					if (todel[i].getName().equals(name) || todel[i].getName().startsWith(name + "_")) {
						todel[i].delete();
					}
				}
			}

			// The "e" marker is written after every successful run, comic or not.
			Save.saveTextToFile(AppConfig.SDCARD_PATH + "/" + zipName + "/" + "index"
					+ "/encrypt_index", "e");

			if (bookDownloadListener != null) {
				// "end" is sent before the request below, so a failed request is then reported as
				// "error" as well.
				bookDownloadListener.onData("", "", bookid, "end");
			}

			String url = "http://store.example/jmbookstore/connecter/open_magazine.php?"
					+ getUserInfo(context) + "&magazineid=" + bookid + "&device=android";
			sendRequest(url);

		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
			if (bookDownloadListener != null) {
				bookDownloadListener.onData("", "", bookid, "error");
			}
		}

	}

	/* Get user infomation */
	private String getUserInfo(Context context) {
		// Uses getDeviceId when it is non-null; otherwise reads ro.serialno through reflection,
		// defaulting to "unknown". If the reflection fails, uid stays empty and the result is just
		// "hwid=".
		StringBuilder sb = new StringBuilder();
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String uid = "";
		if (tManager.getDeviceId() == null) {
			// Fall back to the hardware serial number
			try {
				Class<?> cl = Class.forName("android.os.SystemProperties");
				Method get = cl.getMethod("get", new Class[] { String.class, String.class });

				// get is static, so invoke ignores the receiver argument cl.
				uid = (String) (get.invoke(cl, "ro.serialno", "unknown"));

			} catch (Exception ex) {

			}

		} else {
			uid = tManager.getDeviceId();
		}

		sb.append("hwid=" + uid);
		return sb.toString();
	}

	private void sendRequest(String url) throws IOException {
		// The response is not read; ClientProtocolException is only logged, while other
		// IOExceptions propagate to startDownload's catch. The connection manager is shut down in
		// every case.
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			httpClient.execute(httpGet).getEntity();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw e;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Resolves both paths canonically, following ".." segments and symbolic links, and accepts the
	 * child only when its path begins with the base path plus a separator. With base /sd/book, the
	 * child "../x" resolves to /sd/x and is rejected; an IOException during resolution also counts
	 * as outside.
	 */
	private static boolean isInside(File base, String child) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = new File(base, child).getCanonicalPath();
			return childPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the stream to its end in 1 MiB chunks and returns only the number of bytes read, not
	 * the data.
	 */
	private int readBytes(InputStream inputStream) throws IOException {
		int BUFFER_SIZE = 1024 * 1024;
		byte[] buffer = new byte[BUFFER_SIZE];

		int totalBytes = 0;
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			totalBytes += len;
		}
		return totalBytes;
	}

	/* Listener process */
	public interface OnBookDownloadListener {
		/**
		 * type is "start", "progress", "end" or "error". During download the first two arguments
		 * are a percentage and MB text; during joining, extraction and thumbnails the first is
		 * "init data" and the second holds the percentage.
		 */
		public void onData(String progress_count, String mb, String bookid, String type);
	}

	/**
	 * Set this before startDownload to receive the "start" event; the field is read at each
	 * callback.
	 */
	public void setOnBookDownloadListener(OnBookDownloadListener bookDownloadListener) {
		this.bookDownloadListener = bookDownloadListener;
	}

}
