/*
 * Downloads every URL in order and appends their bytes into one output file on a background thread
 * that the constructor starts, then reports progress, completion or failure to an
 * OnDownloadListener. The listener field is read on the worker thread, but each callback is posted
 * through a Handler created with the object, so callbacks run on the constructing thread's looper.
 * Progress messages carry the prefix "zip:", and the last message is "finish" on success or
 * "error" on any exception.
 */
package com.alnevio.ucancool.download;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadZipFile {
	OnDownloadListener listener;
	Handler handler = new Handler();

	public DownloadZipFile(final String[] urlPath, final String password,
			final String filePath)

	{
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// The 200 ms pause gives the caller time to call setOnDownloadListener after
					// construction; messages that come while listener is still null are never
					// sent.
					sleep(200);
					startDownloadAndUnZip(urlPath, password, filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		thread.start();
	}

	public void setOnDownloadListener(final OnDownloadListener listener) {
		this.listener = listener;
	}

	private void startDownloadAndUnZip(String[] urlPath, String password,
			String filePath) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);

			long lenghtOfFile = 0;
			int i;
			for (i = 0; i < urlPath.length; i++) {
				URLConnection conexion = new URL(urlPath[i]).openConnection();
				conexion.connect();
				long file_size = conexion.getContentLength();
				lenghtOfFile += file_size;
			}

			// getContentLength gives -1 when the length is unknown, so a sum under 10 falls back
			// to 8,000,000 bytes per URL, which keeps the percentage divisor positive.
			if (lenghtOfFile < 10)
				lenghtOfFile = 8000000 * urlPath.length;
			int progress_backup = 0;
			long mb = 0;
			for (i = 0; i < urlPath.length; i++) {
				try {
					URL url = new URL(urlPath[i]);
					URLConnection conexion = url.openConnection();

					conexion.connect();
					InputStream is = url.openStream();

					byte data[] = new byte[512 * 1024];
					int count;
					long total = 0;
					int progress_num = 0;
					while ((count = is.read(data)) != -1) {
						total += count;
						mb = mb + count;
						// The percentage is this URL's bytes over the overall size, plus the
						// percentage reached when the previous URL finished; two 1000-byte URLs
						// give 50 after the first and 50+50=100 at the end.
						progress_num = (int) ((total * 100) / lenghtOfFile);

						progress_num = progress_backup + progress_num;

						// Sizes print as bytes/1024/10 truncated to an int, then divided by 100:
						// 5,242,880 bytes gives 512, then 5.12MB.
						final String progressMsg = "mbData="
								+ ((float) ((int) mb / 1024 / 10)) / 100 + "MB/"
								+ ((float) ((int) lenghtOfFile / 1024 / 10))
								/ 100 + "MB&" + "percentage=" + progress_num;

						// update progress bar
						if (listener != null) {
							handler.post(new Runnable() {
								public void run() {
									listener.progressMsg("zip:" + progressMsg);
								}
							});
						}

						fos.write(data, 0, count);
					}
					progress_backup = progress_num;
					fos.flush();
					is.close();
				} catch (SocketTimeoutException e) {
					throw e;
				}
			}

			fos.close();

			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						listener.progressMsg("finish");
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						listener.progressMsg("error");
					}
				});
			}
		}
	}

	public interface OnDownloadListener {
		public void progressMsg(String msg);
	}
}
