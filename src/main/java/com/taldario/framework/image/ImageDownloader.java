/*
 * Loads a bitmap for a URL into an ImageView. It looks first in a memory cache, then in a
 * directory of saved files, and last downloads the image on a background task that also saves and
 * caches it. downloadAsync starts each request. While a task runs, the view shows a
 * DownloadedDrawable placeholder that points back to the task, so a repeat call for the same view
 * either skips the request or cancels the earlier task. ImageFile keeps the set of file names on
 * disk, and only names in that set are read from disk. readCache decides whether loaded bitmaps
 * enter the memory cache, and isRelease decides whether a disk read may happen on the calling
 * thread.
 */
package com.taldario.framework.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.taldario.framework.activity.BaseAsyncTask;
import com.taldario.framework.util.Tools;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * 
 * @Description: 图片缓存机制，图片异步更新，使用遍历文件方式加载机制 从手机sdcard和内存缓存中取图片
 * @FileName: ImageDownloader.java
 * @Package: com.taldario.framework.image
 */
public class ImageDownloader {

	private Activity mthis;
	private ImageCache imageCache;
	private ImageFile imageFile;

	/**
	 * When false, bitmaps read from disk or downloaded are still returned but are not added to the
	 * memory cache.
	 */
	public boolean readCache = true;
	/**
	 * When true, a memory-cache miss goes straight to a background task, which reads disk there;
	 * when false, disk is read on the calling thread first.
	 */
	public boolean isRelease = true;
	private String path;

	/**
	 * 自定义Builder
	 * 
	 * @Fields: @param activity
	 * @Fields: @param dir
	 * @throws
	 */
	public ImageDownloader(Activity activity, String dir) {
		this.mthis = activity;
		// A directory that already contains this fragment is taken as a full path; any other value
		// is appended to the path from Tools.getSysPath.
		if (dir.contains("mnt/sdcard")) {
			this.path = dir;
		} else {
			this.path = Tools.getSysPath(activity) + dir;
		}
		imageCache = ImageCache.getInstance();
		// Building ImageFile lists the directory into its name set and trims the cache, so this
		// constructor does disk work on the calling thread.
		imageFile = new ImageFile(path);
	}

	/**
	 * 
	 * @Description: 从内存或Sd卡中取图片，如果在指定路径不存在，才进行获取网络图片
	 * @Notes:
	 * @param url
	 * @param imageView
	 * @return: void
	 * @throws
	 */
	public void downloadAsync(String url, final ImageView imageView) {
		// A null view is replaced by an unattached ImageView, so the image is still downloaded and
		// saved even though nothing shows it.
		downloadAsync(url, imageView == null ? new ImageView(mthis) : imageView, null);
	}

	public void downloadAsync(String url, ImageView imageView,
			IdownloadAsyncCallBack idownloadAsyncCallBack) {
		Bitmap bitmap = imageCache.getBitmapFromCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (idownloadAsyncCallBack != null) {
				idownloadAsyncCallBack.getCallBackImage(bitmap, imageView);
			}
		} else if (isRelease) {
			// Skips starting a second task when the view's placeholder already belongs to a task
			// for this URL.
			if (cancelPotentialDownload(url, imageView)) {
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, idownloadAsyncCallBack);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
						task);
				// The placeholder must be set before execute so that onPostExecute and later calls
				// can find this task through the view.
				imageView.setImageDrawable(downloadedDrawable);
				task.execute(url);
			}
		} else {
			bitmap = getLocalBitMap(url);
			// The local variable still holds the bitmap strongly, so get() is null here only when
			// the disk read found nothing.
			SoftReference<Bitmap> rbmap = new SoftReference<Bitmap>(bitmap);
			if (rbmap.get() != null) {
				if (imageView != null) {
					imageView.setImageBitmap(rbmap.get());
					if (idownloadAsyncCallBack != null) {
						idownloadAsyncCallBack.getCallBackImage(rbmap.get(), imageView);
					}
				}
			} else {
				if (cancelPotentialDownload(url, imageView)) {
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, idownloadAsyncCallBack);
					DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
							task);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(url);
				}
			}
		}

	}

	/**
	 * Returns the ImageFile set itself, so changes made by the caller affect which names are
	 * looked up on disk.
	 */
	public Set<String> getmFileNameSet() {
		return imageFile.mFileNameSet;
	}

	/**
	 * 
	 * @Description: 如果一个下载任务已经为特定的imageview启动,决定它是否继续
	 * @Notes:
	 * @param url
	 * @param imageView
	 * @return: boolean
	 * @throws
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;

			// The task's url is set only once doInBackground starts, so a task still waiting is
			// seen as null and cancelled. For example, two calls for the same URL made before the
			// first task runs cancel the first task and start the second.
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * 从sd卡中或网络中获取图片
	 * 
	 * @param url
	 * @return
	 */
	private Bitmap getBitmap(String url) {
		// Runs on the background thread; the file name derived from the URL is the key for the
		// disk copy.
		String imgName = Tools.getFileName(url);
		Bitmap bitmap = getLocalBitMap(url);
		if (bitmap == null) {
			bitmap = Tools.bmpDownload(url);
			if (bitmap != null) {
				// 如果存到sd卡中失败没关系，手机还有内存缓存在
				Tools.bmpSave(mthis, path, imgName, bitmap);
				if (readCache) {
					imageCache.addBitmapToCache(url, bitmap);
				}
				// Recording the name lets getLocalBitMap find the saved file on later calls.
				imageFile.mFileNameSet.add(imgName);
			}
		}
		return bitmap;
	}

	/**
	 * 
	 * 从Sd卡中获取本地图片，并放入内存缓存
	 * 
	 * @Notes:
	 * @param url
	 * @return: Bitmap
	 * @throws
	 */
	public Bitmap getLocalBitMap(String url) {
		String imgName = Tools.getFileName(url);
		Bitmap bitmap = null;
		// A name missing from the set yields null without touching the file system.
		if (bitmap == null && imageFile.mFileNameSet.contains(imgName)) {
			bitmap = imageFile.getImage(path, imgName);
			if (bitmap != null && readCache) {
				imageCache.addBitmapToCache(url, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 
	 * @Description: 异步下载图片
	 */
	class BitmapDownloaderTask extends BaseAsyncTask<String, Void, Bitmap> {

		private String url;
		private IdownloadAsyncCallBack idownloadAsyncCallBack;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView, IdownloadAsyncCallBack idownloadAsyncCallBack) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.idownloadAsyncCallBack = idownloadAsyncCallBack;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept so that cancelPotentialDownload can compare it with a new request's URL.
			url = params[0];
			Bitmap bmp = null;
			try {
				bmp = getBitmap(params[0]);
			} catch (Exception e) {
				// Any failure yields null, which onPostExecute ignores, leaving the placeholder in
				// place.
				e.printStackTrace();
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never sets its bitmap.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageViewReference != null) {
				ImageView wImageView = imageViewReference.get();
				if (wImageView != null) {
					BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(wImageView);
					// Change bitmap only if this process is still associated
					// with it
					if (this == bitmapDownloaderTask && bitmap != null) {
						wImageView.setImageBitmap(bitmap);
						if (idownloadAsyncCallBack != null) {
							idownloadAsyncCallBack.getCallBackImage(bitmap, wImageView);
						}
					}
				}
			}
		}
	}

	/**
	 * 下载进行中的占位图，持有下载任务的弱引用
	 */
	static class DownloadedDrawable extends ColorDrawable {
		/**
		 * The reference is weak so the placeholder does not keep the task alive; a collected task
		 * reads as null, which cancelPotentialDownload treats as no task.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/**
	 * 
	 * @Description: 当网络异步加载完图片后回调的接口
	 * @FileName: IdownloadAsyncCallBack.java
	 * @Package: com.taldario.framework.image
	 */
	public interface IdownloadAsyncCallBack {
		/**
		 * Called after the bitmap is set on the view, either straight from downloadAsync on a
		 * cache hit or from onPostExecute when a task finishes for a view it still owns.
		 */
		public void getCallBackImage(Bitmap bitmap, ImageView imageView);
	}
}
