/*
 * Tracks image files kept in one directory. On construction it records the names already there
 * and, when the directory is too large or free space is low, deletes the least recently used part
 * of them. getImage decodes a file by name, deletes it if it cannot be decoded, and stamps the
 * current time on it when it can, so files in use sort as newest. FileLastModifSort orders files
 * by that time, oldest first, for removeCache.
 */
package com.taldario.framework.image;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.taldario.framework.util.Tools;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * @Description: sd卡图片处理类
 * @FileName: ImageFile.java
 * @Package: com.taldario.framework.image
 */
public class ImageFile {

	// sd卡剩余空间低于此值(MB)时进行清理
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
	// 缓存目录的最大大小(MB)
	private static final int CACHE_SIZE = 5;
	/**
	 * Read only by removeExpiredCache, which deletes the named file once it is older than this.
	 */
	private static final long mTimeDiff = 5 * 24 * 60 * 60 * 1000; //文件的过期时间5天

	public Boolean isClear = true;

	/**
	 * Filled by getDirList and by ImageDownloader after each download.
	 */
	public Set<String> mFileNameSet = new HashSet<String>();
	private int MB = 1024 * 1024;

	public ImageFile(String path) {
		// 检查是否是第一次打开，是的话新建文件夹 否的话遍历文件名
		// 顺便就清理了侧面垃圾
		getDirList(path);
		// Runs after the listing, so names of files deleted here stay in mFileNameSet; getImage
		// then finds no file and returns null, and the caller downloads again.
		removeCache(path);
	}

	/**
	 * 
	 * 
	 * @Description: 获得指定文件夹下的文件名
	 */
	public Set<String> getDirList(String path) {
		File mDir = new File(path);
		try {
			if (!mDir.exists()) {
				// A newly created directory has no files, so the set stays empty.
				mDir.mkdirs();
			} else {
				String[] fileNameList = mDir.list();
				for (String fileName : fileNameList) {
					mFileNameSet.add(fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mFileNameSet;
	}

	/**
	 * 
	 * @Description: 获得图片
	 * @param imgName
	 * @return: Bitmap
	 */
	public Bitmap getImage(String path, String imgName) {
		File file = new File(path, imgName);
		if (file.exists()) {
			Bitmap bmp = Tools.bmpFromLocal(file.getAbsolutePath());
			if (bmp != null) {
				// Touching the time keeps recently read images out of the oldest group that
				// removeCache deletes.
				updateFileTime(file.getAbsolutePath());
				return bmp;
			} else {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * 
	 * 清理本地文件
	 * 
	 * @Description: 缓存过大或sd卡空间不足时删除最旧的一部分文件
	 * @return: boolean sd卡不可用或剩余空间不足时返回false
	 * @throws
	 */
	public boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		boolean isRemove = true;
		if (files != null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				int dirSize = 0;

				for (int i = 0; i < files.length; i++) {
					dirSize += files[i].length();
				}

				try {
					if (dirSize > MB * CACHE_SIZE || FREE_SD_SPACE_NEEDED_TO_CACHE > Tools.getFreeSpaceOnSd()) {
						// Deletes about 40% of the files plus one; with 10 files, (int)(4.0 + 1)
						// gives 5.
						int removeFactor = (int) ((0.4 * files.length) + 1);

						Arrays.sort(files,
								new ImageFile.FileLastModifSort() );
						
						Log.i("ImageFileCache", "清理缓存文件");

						for (int i = 0; i < removeFactor; i++) {
							files[i].delete();
						}
					}
				} catch (Exception e) {
					// 清理失败时忽略
				}

				// Free space at or below CACHE_SIZE, in getFreeSpaceOnSd's units, makes the result
				// false even after deleting.
				if (Tools.getFreeSpaceOnSd() <= CACHE_SIZE) {
					isRemove = false;
				}
			} else {
				isRemove = false;
			}
		}
		return isRemove;
	}

	public void removeExpiredCache(String dirPath, String filename) {
		File file = new File(dirPath, filename);
		if (System.currentTimeMillis() - file.lastModified() > mTimeDiff) {
			Log.i("ImageFileCache", "Clear some expiredcache files " );
			file.delete();
		}
	}

	/**
	 * 
	 * 修改文件的最后修改时间
	 * 
	 * @Notes:
	 * @param path
	 * @return: void
	 * @throws
	 */
	public void updateFileTime(String path) {
		File file = new File(path);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}

	/**
	 * 时间比较器
	 */
	private class FileLastModifSort implements Comparator<File> {
		/**
		 * Sorts ascending by lastModified, so index 0 is the oldest file.
		 */
		public int compare(File arg0, File arg1) {
			if (arg0.lastModified() > arg1.lastModified()) {
				return 1;
			} else if (arg0.lastModified() == arg1.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
