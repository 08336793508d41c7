/*
 * Gets a picture from the camera (cameraGet) or the gallery (albumGet), with imgpath as the file
 * path that every later step reads and writes. onActivityResult decodes the picture and either
 * starts a crop app, whose result comes back under CUT_PICTURE, or calls selPicCallback straight
 * away. doSubmit shows a loading dialog and runs UploadPic off the UI thread. UploadPic posts
 * values and the picture file or files to uploadUrl as multipart data through NetUtil, then reads
 * a flag from the protobuf reply. setUploadUrl must be called before doSubmit, because a null URL
 * makes the task end with the generic failure "2".
 */
package com.taldario.framework.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// 获取系统拍照及相册图片
public abstract class BaseCamera extends TaldarioActivity {
	public final static int TAKE_PICTURE = 6;// 拍照
	public final static int ALBUM_PICTURE = 7;//相册图片获取
	public final static int CUT_PICTURE = 8;//剪切图片获取
	/**
	 * Folder that the camera fallback copies the newest DCIM picture into, under the name
	 * upload.jpg.
	 */
	public static String CAMERA_IMG = "/sdcard/taldario/";
	
	ProgressDialog progressDialog;
	protected Map<String, String> values = new HashMap<String, String>();
	String BOUNDARY = UUID.randomUUID().toString();
	String PREFIX = "--";
	String LINEND = "\r\n";
	String MULTIPART_FROM_DATA = "multipart/form-data";
	String CHARSET = "UTF-8";
	/**
	 * Set by cameraGet and albumGet and replaced by the album copy's path; decoding, cropping,
	 * re-saving and the single-file upload all read it.
	 */
	protected String imgpath = "";
	protected boolean isNeedCut=false;//是否需要剪切图片
	/**
	 * When greater than 1, the upload sends the files upload1.jpg to uploadN.jpg from imgpath's
	 * folder instead of imgpath itself.
	 */
	public int picnum = 1;
	public int picSize = 2;
	/**
	 * Path of the album picture's uploadTemp.jpg copy, or the picked file itself when copying
	 * throws.
	 */
	public String dealPath = "";

	public int getPicnum() {
		return picnum;
	}

	public void setPicnum(int picnum) {
		this.picnum = picnum;
	}

	public boolean isNeedCut() {
		return isNeedCut;
	}

	public void setNeedCut(boolean isNeedCut) {
		this.isNeedCut = isNeedCut;
	}

	// 压缩为jpg后保存到文件
	public String SaveStream(Bitmap b, String fileName) {
		byte[] by = toStream(b, true);

		return SaveStream(by, fileName);
	}

	/**
	 * A null array writes nothing, and write errors are only printed; the return value is the
	 * current imgpath, not fileName.
	 */
	public String SaveStream(byte[] by, String fileName) {
		try {
			if (by != null) {
				try (FileOutputStream fout = new FileOutputStream(fileName)) {
					fout.write(by);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return imgpath;
	}



	// 处理Bitmap流
	public byte[] toStream(Bitmap b, boolean isCompress) {
		byte[] bs = null;
		if (isCompress) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			bs = baos.toByteArray();
		} else {
			bs = Bitmap2Bytes(b);
		}

		return bs;
	}

	Bitmap bitmap;

	
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		switch (requestCode) {
		case TAKE_PICTURE:// 拍照获取图片
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// inSampleSize 8 decodes at one eighth of the width and height, for example 3264x2448
			// becomes 408x306, which keeps memory low for a preview.
			opts.inSampleSize = 8;
			opts.inPurgeable = true;
			bitmap = BitmapFactory.decodeFile(imgpath, opts);
			// Fallback when nothing decodes at imgpath: the newest file in /sdcard/DCIM/100ANDRO/
			// is copied to CAMERA_IMG/upload.jpg and imgpath is decoded again. An empty or missing
			// folder throws on files[0] or the loop, and the exception is only printed.
			if (bitmap == null) {
				try {
					File dir = new File("/sdcard/DCIM/100ANDRO/");
					File[] files = dir.listFiles();
					File latestFile = files[0];
					for (File f : files) {
						if (f.lastModified() > latestFile.lastModified())
							latestFile = f;
					}
					Tools
							.copyFile(latestFile.getAbsolutePath(), CAMERA_IMG,
									"upload.jpg");
					bitmap = BitmapFactory.decodeFile(imgpath, opts);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// If no bitmap could be decoded, neither selPicCallback nor selPicCallbackError is
			// called for a camera result.
			if (bitmap != null) {
				if (isNeedCut) {
					//裁剪
					try {
						File mFile=new File(imgpath);
						toCrop(mFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					selPicCallback();
				}

			}
			break;
		case ALBUM_PICTURE:// 相册获取图片
			if (data != null) {
				try {
					Uri originalUri = data.getData();// 获得图片的uri

					String[] proj = { MediaStore.Images.Media.DATA };
					// Looks up the file path behind the content Uri through its MediaStore DATA
					// column.
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					if (cursor != null) {
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
				        String path = cursor.getString(column_index);
				        try {
				        // Copies the picked file next to itself, for example /sdcard/DCIM/a.jpg to
				        // /sdcard/DCIM/uploadTemp.jpg, so that later re-saving and uploading work
				        // on the copy and leave the original alone.
				        Tools
							.copyFile(path, path.substring(0, path
									.lastIndexOf("/") + 1), "uploadTemp.jpg");
					dealPath = path.substring(0, path.lastIndexOf("/") + 1)
							+ "uploadTemp.jpg";
				} catch (Exception e) {
					dealPath = path;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				Tools.dealImgOpt(options);
				options.inSampleSize = picSize;
				options.inPurgeable = true;
				bitmap = Tools.bmpFromLocal2(dealPath);
				// From here on imgpath points at the copy, so cropping and uploading use it.
				imgpath = dealPath;
					} else {
						// A failed lookup clears the bitmap and reports through
						// selPicCallbackError instead of selPicCallback.
						bitmap = null;
						selPicCallbackError();
					}

					if (bitmap != null) {
						if (isNeedCut()) {
							//裁剪
							try {
								File mFile=new File(imgpath);
								toCrop(mFile);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							selPicCallback();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case CUT_PICTURE://图片剪切返回的数据
			if (data != null) {
				// Keeps the crop result so that setImage can save its bitmap to upload2.jpg under
				// Tools.getSysPath and fire selPicCallback before the steps below run.
				iImage = data;
				System.out.println("我执行了");
				setImage();
				// When the crop app also returned a data bitmap, that bitmap replaces the field,
				// and the file at imgpath is decoded, re-encoded as JPEG at quality 50 and written
				// back over itself.
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = extras.get("data") != null ? (Bitmap) data
							.getExtras().get("data") : null;
					if (photo != null) {
						this.bitmap = (Bitmap) data.getExtras().get("data");
						Bitmap newBm=Tools.bmpFromLocal2(imgpath);
						byte[] by = toStream(newBm, true);
						SaveStream(by, imgpath);
						newBm.recycle();
					}
				}
				
			}
			break;
		default:
			break;
		}
	}

	Intent iImage;

	/**
	 * 打开一个裁剪程序
	 * 
	 * @param mFile
	 *            需要裁剪的文件
	 */
	private void toCrop(File mFile) {
		// Asks a crop app for a 1:1 selection with the picture returned in the result extras
		// ("return-data"); px2dip with scale 1 leaves 250 and 300 unchanged.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(mFile), "image/*");
		
		int outPutDpX = px2dip(250, 1);
		int outPutDpY = px2dip(300, 1);
		intent.putExtra("crop", "true");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outPutDpX);
		intent.putExtra("outputY", outPutDpY);
		intent.putExtra("return-data", true);
		this.startActivityForResult(intent, CUT_PICTURE);
	}
	
	
	
	
	/**
	 * Same kind of crop request aimed at an explicit component; its Uri is built from imgpath and
	 * its output size is 150 by 150.
	 */
	private void toCut(Intent intent, File mFile, String packageName,
			String className) {
		intent.setClassName(packageName, className);
		Uri uri = Uri.fromFile(new File(imgpath));
		intent.setData(uri);
		int outPutDpX = px2dip(150, 1);
		int outPutDpY = px2dip(150, 1);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outPutDpX);
		intent.putExtra("outputY", outPutDpY);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		this.startActivityForResult(intent, CUT_PICTURE);
	}

	private void setImage() {
		if (iImage != null) {
			Bundle extras = iImage.getExtras();
			if (extras != null && extras.get("data") != null) {
				// Prefers the bitmap returned by the crop; otherwise the bitmap already held is
				// the one saved.
				bitmap = (Bitmap) iImage.getExtras().get("data");
			}
			byte[] by = BaseCamera.this.toStream(bitmap, true);
			BaseCamera.this.SaveStream(by, Tools.getSysPath(mthis)
					+ "/upload2.jpg");
			// bitmap is cleared but not recycled: it may be the crop's picture, which the caller
			// keeps in the field afterwards for getB.
			bitmap = null;
			selPicCallback();
		}
	}

	/**
	 * 父Activity操作结束页面 requestCode:请求编码
	 */
	public abstract void submitFinishCallback(int requestCode);

	/**
	 * 消息意外 错误处理
	 */
	public abstract void selPicCallbackError();

	/**
	 * 二次处理图片正常回调
	 */
	public abstract void selPicCallback();

	protected void doSubmit(int requestCode, String type,String Message) {
		// An empty message shows loadingOn's default text; the upload itself runs in UploadPic's
		// background thread.
		if("".equals(Message)){
			loadingOn(null);
		}else{
			loadingOn(Message);
		}
		
		new UploadPic(requestCode, type).execute(null, null, null);
	}

	public class UploadPic extends AsyncTask<Void, Void, String> {
		Bitmap mBitmap;
		Camera mCamera;
		int requestCode;
		String type;

		public UploadPic(int requestCode, String type) {
			this.requestCode = requestCode;
			this.type = type;
		}

		public void takePicture() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String rs_success = "";
			// The task returns "1" on success, "2" when there is no URL or anything throws, and
			// otherwise the server's reason text, or "" when there is none.
			if (uploadUrl != null) {
				Map<String, File> files = null;
				try {
					// Example: picnum 3 and imgpath /sdcard/taldario/x.jpg give
					// /sdcard/taldario/upload1.jpg to upload3.jpg. Missing files are skipped, and
					// LinkedHashMap keeps them in order.
					if (picnum > 1) {
						String path = imgpath.substring(0, imgpath
								.lastIndexOf("/") + 1);
						files = new LinkedHashMap<String, File>();
						for (int i = 0; i < picnum; i++) {
							File fl = new File(path + "upload" + (i + 1)
									+ ".jpg");
							if (fl.exists()) {
								files.put("upload" + (i + 1) + ".jpg", fl);
							}
						}
					} else {
						// Single-file case: the map key is the name including its leading slash,
						// for example "/x.jpg". A missing file leaves files null.
						File fl = new File(imgpath);
						if (fl.exists()) {
							files = new HashMap<String, File>();
							files.put(imgpath.substring(imgpath
									.lastIndexOf("/")), fl);
						}
					}
					
					String fileField = "file";
					// Type "2" sends the file under the form field "file2" instead of "file".
					if ("2".equals(type)) {
						fileField = "file2";
					}
					// The raw reply bytes are kept in the result field and parsed as a
					// CommonProtoBufResult.rs; only the info map's "flag" and "reason" are read.
					result = NetUtil.postMultiParams(mthis, uploadUrl, values,
							files, fileField, 2);
					CommonProtoBufResult.rs my = CommonProtoBufResult.rs.parseFrom(result);

					CommonProtoBufResult.Map map = my.getInfoMap();
					
					String success = map.get("flag") == null ? ""
							: map.get("flag").toString();
					if ("1".equals(success)) {
						rs_success = "1";
					} else {
						rs_success = map.get("reason") == null ? "" : map.get(
								"reason").toString();

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Eorry", e.toString());
					rs_success = "2";
				}
			} else {
				rs_success = "2";
			}
			return rs_success;
		}

		@Override
		protected void onPostExecute(String result) {
			loadingOff();
			// Runs on the UI thread after the dialog is closed; "2" shows a generic failure toast,
			// and any other text is shown as it stands.
			if (result != null && result.equals("1")) {
				System.out.println(result);
				submitFinishCallback(requestCode);
			} else {
				if (result.equals("2")) {
					Toast.makeText(BaseCamera.this, "操作失败，请稍后再试!",
							2).show();
				} else {
					Toast.makeText(BaseCamera.this, result, 2)
							.show();
				}
			}
			super.onPostExecute(result);
		}

	}

	String uploadUrl;
	private String imageUrl;

	/**
	 * Must be set before doSubmit; while it is null every upload ends with "2".
	 */
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	protected byte[] result;

	// 将Bitmap 转换成byte
	protected byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		return baos.toByteArray();
	}

	/**
	 * Returns the last picture decoded from the camera or album, or the one returned by the crop.
	 */
	public Bitmap getB() {
		return bitmap;
	}





	public String getResult() {
		return "";
	}

	protected void onActivityResultCamera(int requestCode, int responseCode,
			Intent data) {

	}

	/**
	 * 系统拍照 图库照片获取
	 * 
	 * @param img
	 */

	public void cameraGet(String img) {
		try {
			// Any existing file at the target path is deleted first, so that an old picture is not
			// decoded as the new shot; the camera app writes its picture there through
			// EXTRA_OUTPUT.
			this.imgpath = img;

			Tools.delFile(imgpath);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					imgpath)));
			this.startActivityForResult(intent, TAKE_PICTURE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void albumGet(String img) {
		try {
			// Also deletes the file at img before opening the image picker; the picked image's own
			// path later replaces imgpath.
			this.imgpath = img;
			Tools.delFile(imgpath);
			Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
			mIntent.addCategory(Intent.CATEGORY_OPENABLE);
			mIntent.setType("image/*");
			this.startActivityForResult(mIntent, ALBUM_PICTURE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据手机的分辩率从 px(像素) 的单位 转成为 dp
	 */
	public static int px2dip(float pxValue, float scale) {
		// Divides by scale and rounds half up, for example 250 at scale 1.5 gives 166.67 + 0.5 =
		// 167; with scale 1 the value is unchanged.
		return (int) (pxValue / scale + 0.5f);
	}

}
