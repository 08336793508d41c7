/*
 * Shows one image in a single ImageView. If a stored user image URL exists, meaning it is not
 * "-1", it is downloaded asynchronously into the view through an ImageDownloader backed by a cache
 * directory. Otherwise the static bmp is shown when it is set.
 */
package com.taldario.ugc.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;

public class ZhiZhaoActivity extends TaldarioActivity{

	ImageView ivzhizhao;
	/**
	 * Shared by every instance; while it is null, the fallback branch leaves the view empty.
	 */
	public static Bitmap bmp = null;
	ImageDownloader imageDownloader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhizhao);
		imageDownloader = DDUtil.getImageDownloader(mthis, "/taldario/cache/ddcouponugc/images/");
		ivzhizhao = (ImageView) findViewById(R.id.ivzhizhao);
		if(!"-1".equals(DDUtil.getUserZhizhao(mthis))){
				imageDownloader.downloadAsync(DDUtil.getUserZhizhao(mthis),
						ivzhizhao);
		}else{
			String url = Tools.getSysPath(mthis)+"/" + "upload2.jpg";
			if(bmp!=null){
				ivzhizhao.setImageBitmap(bmp);
			}
		}
	}
}
