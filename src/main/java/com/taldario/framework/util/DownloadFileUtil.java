/*
 * Downloads a URL to a local file on a background AsyncTask while a horizontal progress dialog
 * tracks the percent done. The dialog is created before the transfer, updated from published
 * progress and dismissed at the end. Dismissing it early cancels the task. On success the user is
 * told, and if asked, the saved file is handed to the package installer.
 */
package com.taldario.framework.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载文件工具
 */
public class DownloadFileUtil {
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;

	/**
	 * 下载文件
	 * 
	 * @param mthis
	 * @param url 下载路径
	 * @param path 保存路径
	 * @param filename 文件名
	 */
	public static void download(Activity mthis, String url, String path,
			String filename) {
		// With this overload isOpen stays false, so no installer is launched after the download.
		new DownloadFileAsync(mthis).execute(url, path, filename);
	}

	/**
	 * 下载文件
	 * 
	 * @param mthis
	 * @param url 下载路径
	 * @param path 保存路径
	 * @param filename 文件名
	 * @param isOpen 下载成功后是否打开安装
	 */
	public static void download(Activity mthis, String url, String path,
			String filename, boolean isOpen) {
		new DownloadFileAsync(mthis, isOpen).execute(url, path, filename);
	}

	static class DownloadFileAsync extends AsyncTask<String, String, Integer> {
		ProgressDialog mProgressDialog;
		Activity mthis;
		boolean isOpen;// 是否打开
		String path, filename;

		public DownloadFileAsync(Activity mthis) {
			this.mthis = mthis;
		}

		public DownloadFileAsync(Activity mthis, boolean isOpen) {
			this.isOpen = isOpen;
			this.mthis = mthis;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the transfer starts. Closing the dialog for any reason
			// cancels the task with interruption.
			mProgressDialog = new ProgressDialog(mthis);
			mProgressDialog.setMessage("下载文件中......");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.show();
			mProgressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							cancel(true);
						}
					});
		}

		@Override
		protected Integer doInBackground(String... aurl) {
			int count;
			path = aurl[1].replace("file:///", "");
			filename = aurl[2];
			try {
				FileUtils.createSDDir(path);
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int lenghtOfFile = conexion.getContentLength();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(path + filename);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (lenghtOfFile > 0)
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception thrown in the try above ends here and returns -1.
			return -1;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onCancelled() {
			mProgressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer rs) {
			try {
				mProgressDialog.dismiss();
				switch (rs) {
				case 1:
					DDUtil.showTip(mthis, "下载成功!");
					if (isOpen) {
						File file = new File(path + filename);
						Uri uri = Uri.fromFile(file);
						Intent apkintent = new Intent(Intent.ACTION_VIEW);
						apkintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						apkintent.setDataAndType(uri,
								"application/vnd.android.package-archive");
						mthis.startActivity(apkintent);
					}
					break;
				case -1:
					DDUtil.showTip(mthis, "下载失败!");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
