/*
 * Pairs each loaded bitmap with its ImageView, so one callback instance can place the results for
 * several views.
 */
package com.taldario.framework.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface IdownloadAsyncCallBack {
	/**
	 * 图片加载完成后回调，返回图片及对应的ImageView
	 */
	public void getCallBackImage(Bitmap result,ImageView Img);
}
