/*
 * Edits a merchant's brand profile: shop name, phone, a logo picture, a licence picture and the
 * list of linked shops picked in another screen. initMain fills the form from the user's stored
 * values, where "-1" marks a value as unset. Picture picks go through the inherited camera/album
 * flow and come back in selPicCallback, which sets the change flags and bitmaps; the shared
 * imgtype field tells it which picture was being picked. The submit button compares the form with
 * the stored values and calls doSubmit, which fills the inherited values map and starts UploadPic.
 * On a reply with flag "1", refMain logs in again and reruns initMain.
 */
package com.taldario.ugc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.BaseCamera;
import com.taldario.framework.activity.BaseWebView;
import com.taldario.framework.entity.CommonProtoBufResult;
import com.taldario.framework.image.ImageDownloader;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.service.DDS;
import com.taldario.ugc.user.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BrandActivity extends BaseCamera {
    private ImageView imgUser;
    Button btnOk;
    private TextView tvLogo;
    EditText etShopName, etPhone;
    CheckBox brand_det_cb;
    String uploadUrl;
    /**
     * Each flag starts false and is set only by the shown code when a new logo, a licence picture
     * or a shop selection arrives; the submit button counts any true flag as a change even when
     * the text fields match the stored values.
     */
    boolean hasLogo = false;
    boolean haszhizhao = false;
    boolean hasnewshop = false;
    TextView tvNum, tvUp;
    RelativeLayout rlpoizhi;
    RelativeLayout rlmendian;
    ImageDownloader imageDownloader;
    /**
     * 1 means the licence picture and 2 means the logo. The click handlers set it before
     * dealPhoto, and it must still hold when selPicCallback runs, because both the dialog and the
     * callback branch on it.
     */
    int imgtype = 1;

    /**
     * bmp1 is the licence bitmap and bmp2 the logo bitmap. Whether each is non-null decides which
     * files UploadPic attaches and which multipart mode it uses.
     */
    Bitmap bmp1, bmp2;
    /**
     * Shop ids returned by ShopActivity under the "data" extra; doSubmit joins them into the
     * comma-separated poi_ids value.
     */
    ArrayList mydata;
    TextView tvzhizhao;
    ImageView myiv;

    /**
     * The shop list is recognised by response code 1000, not by request code. The catch covers a
     * missing intent or extra. For example, three returned ids show "3家". super runs in every case
     * so the base class can still handle its own photo results.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode,
            Intent data) {
        // 返回店铺
        if (responseCode == 1000) {
            try {
                mydata = data.getStringArrayListExtra("data");
                int count = mydata.size();
                hasnewshop = true;
                tvNum.setText(count + "家");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brand);
        DDS.getInstance().setTitle(mthis, "品牌信息", "帮助",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent it1 = new Intent(mthis, BaseWebView.class);
                        it1.putExtra("url",
                                "http://help.example/ugc/help/upload.html");
                        it1.putExtra("title", "帮助");
                        startActivity(it1);
                    }
                });
        // picnum is an inherited field and is set before any picture can be picked.
        picnum = 2;
        // The same set_shop service URL is rebuilt in UploadPic when the plain request path is
        // used.
        uploadUrl = DDS.getInstance().getServiceUrl(mthis, R.string.set_shop);
        imageDownloader = DDUtil.getImageDownloader(mthis,
                "/taldario/cache/ddcouponugc/images/");
        btnOk = (Button) findViewById(R.id.btnOk);
        brand_det_cb = (CheckBox) findViewById(R.id.brand_det_cb);
        rlpoizhi = (RelativeLayout) findViewById(R.id.poizhe);
        rlmendian = (RelativeLayout) findViewById(R.id.rlmendian);
        tvLogo = (TextView) findViewById(R.id.tvLogo);
        imgUser = (ImageView) findViewById(R.id.ivIco);
        tvzhizhao = (TextView) findViewById(R.id.tvzhizhao);
        etShopName = (EditText) findViewById(R.id.etShopName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        tvNum = (TextView) findViewById(R.id.tvNum);
        tvUp = (TextView) findViewById(R.id.tvUp);
        TextView txtContract = (TextView) findViewById(R.id.rel_det_contract);
        txtContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it1 = new Intent(mthis, AgreementAct.class);
                it1.putExtra("url", getResources().getString(
                        R.string.rel_det_contract));
                it1.putExtra("title", "优惠券协议");
                startActivity(it1);
            }
        });
        rlpoizhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Status "2" is the approved state (see the comment in initMain), so an approved
                // user cannot replace the licence. The ImageView passed to dealPhoto is not used
                // by it.
                if ("2".equals(DDUtil.getUserStatus(mthis))) {
                    DDUtil.showDialog(mthis, "执照不能更改", null);
                } else {
                    myiv = new ImageView(mthis);
                    imgtype = 1;
                    dealPhoto(myiv);
                }

            }
        });
        // 更改门店
        rlmendian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Shop id "-1" means no brand has been saved yet, so no shops can be linked.
                // Approved users open OnLineShopActivity without waiting for a result. Others open
                // ShopActivity, whose list comes back through onActivityResult with code 1000.
                if ("-1".equals(DDUtil.getUserShopid(mthis))) {
                    DDUtil.showDialog(mthis, "请先保存品牌信息，然后在关联门店!", null);
                } else {
                    if ("2".equals(DDUtil.getUserStatus(mthis))) {
                        Intent intent = new Intent(mthis,
                                OnLineShopActivity.class);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(mthis, ShopActivity.class);
                        startActivityForResult(i, 1000);
                    }
                }

            }
        });
        // 上传照片
        imgUser = (ImageView) findViewById(R.id.ivIco);
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                imgtype = 2;
                dealPhoto(imgUser);
            }
        });
        // 提交
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stored and typed values are compared after trimming. For example, a stored name
                // "A" and a typed " A " count as unchanged, so with no flag set the "no change"
                // dialog shows. Approved users skip the field checks. Others need a name, a phone
                // and the agreement box ticked.
                String oldphone = DDUtil.getUserPhone(mthis).trim();
                String newphone = etPhone.getText().toString().trim();
                String oldname = DDUtil.getUserName(mthis).trim();
                String newname = etShopName.getText().toString().trim();
                if (hasLogo || haszhizhao || !(oldphone.equals(newphone))
                        || hasnewshop || !(oldname.equals(newname))) {
                    if ("2".equals(DDUtil.getUserStatus(mthis))) {
                        doSubmit(100, "1", "2");
                    } else {
                        if ("".equals(etShopName.getText().toString()))
                            DDUtil.showDialog(mthis, "商户名必须填写", null);
                        else if ("".equals(etPhone.getText().toString()))
                            DDUtil.showDialog(mthis, "电话必须填写", null);
                        else if (!brand_det_cb.isChecked())
                            DDUtil.showDialog(mthis, "必须接受商户合作协议", null);
                        else {
                            doSubmit(100, "1", "1");
                        }
                    }
                } else {
                    DDUtil.showDialog(mthis, "你没有做任何修改！", null);
                }

            }
        });
        initMain();

    }

    /**
     * Each stored value is applied only when it is not "-1". The logo downloads asynchronously
     * into imgUser, and its placeholder label is hidden. Runs once at creation and again after
     * refMain's login returns "1", so the form shows the refreshed stored values.
     */
    private void initMain() {
        if (!"-1".equals(DDUtil.getUserImglog(mthis))) {
            imageDownloader.downloadAsync(DDUtil.getUserImglog(mthis), imgUser);
            tvLogo.setVisibility(View.GONE);
        }
        if (!"-1".equals(DDUtil.getUserPhone(mthis))) {
            etPhone.setText(DDUtil.getUserPhone(mthis));
        }
        if (!"-1".equals(DDUtil.getUserName(mthis))) {
            etShopName.setText(DDUtil.getUserName(mthis));
        }
        if ("2".equals(DDUtil.getUserStatus(mthis))) {// 审核成功不可修改门店名称
            tvzhizhao.setText("营业执照");
            etShopName.setEnabled(false);
        }
        // A stored licence turns the upload label into a preview link to ZhiZhaoActivity.
        if (!"-1".equals(DDUtil.getUserZhizhao(mthis))) {
            tvUp.setText("预览");
            tvUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(mthis, ZhiZhaoActivity.class);
                    startActivity(i);
                }
            });
        }
        // "-1" clears the count label instead of showing "-1家".
        if (!"-1".equals(DDUtil.getUserShopNum(mthis))) {
            tvNum.setText(DDUtil.getUserShopNum(mthis) + "家");
        } else
            tvNum.setText("");
    }

    /**
     * Reads the inherited result rs_2. Missing name or phone fields become empty strings, and a
     * non-empty name locks the name field, as for approved users. Then hands control back to the
     * base class.
     */
    @Override
    public void OnGetJson() {
        CommonProtoBufResult.Map map = rs_2.getInfoMap();
        if (map != null) {
            String name;
            if (map.get("merchant_name") == null) {
                name = "";
            } else
                name = map.get("merchant_name");
            etShopName.setText(name);
            etPhone.setText(map.get("mobile_number") == null ? "" : map
                    .get("mobile_number"));
            if (!"".equals(name))
                etShopName.setEnabled(false);

        }

        super.OnGetJson();
    }

    /**
     * isblank is always true, so the source dialog always shows. Item 0 picks from the album and
     * item 1 uses the camera. imgtype picks the target: upload2.jpg for the licence and
     * upload1.jpg for the logo. imgpath is always set to the upload1.jpg path, whichever picture
     * is chosen.
     */
    private void dealPhoto(View view) {
        boolean isblank = true;
        if (isblank) {
            String[] menu = { "从相册选择", "拍照上传" };
            new AlertDialog.Builder(mthis).setTitle("请选择上传方式").setItems(menu,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both files are written to the same directory, where UploadPic
                            // reads them from.
                            imgpath = Tools.getSysPath(mthis) + "/upload1.jpg";
                            String zhiimgpath = Tools.getSysPath(mthis)
                                    + "/upload2.jpg";
                            if (which == 0) {
                                if (imgtype == 1) {
                                    albumGet(zhiimgpath);
                                } else {
                                    albumGet(imgpath);
                                }
                            } else if (which == 1) {
                                if (imgtype == 1) {
                                    cameraGet(zhiimgpath);
                                } else {
                                    cameraGet(imgpath);
                                }
                            }
                        }
                    }).create().show();
        }
    }

    /**
     * Both branches load the picture from imgpath, round it with Tools.bmpRounded, keep it in bmp1
     * or bmp2, and save it under the fixed name UploadPic looks for. A null bitmap leaves the
     * matching flag false.
     */
    @Override
    public void selPicCallback() {
        if (imgtype == 1) {
            Bitmap bmp = Tools.bmpRounded(Tools.bmpFromLocal(imgpath));
            bmp1 = bmp;
            if (bmp1 != null) {
                haszhizhao = true;
                tvUp.setText("预览");
                // The static field hands the licence bitmap to ZhiZhaoActivity, whose preview is
                // opened from tvUp.
                ZhiZhaoActivity.bmp = bmp1;
                tvUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent i = new Intent(mthis, ZhiZhaoActivity.class);
                        startActivity(i);
                    }
                });
            }
            // Saved as upload2.jpg, the name UploadPic attaches when bmp1 is non-null.
            Tools.bmpSave(mthis, Tools.getSysPath(mthis) + "/", "upload2.jpg",
                    bmp);
        } else {
            Bitmap bmp = Tools.bmpRounded(Tools.bmpFromLocal(imgpath));
            bmp2 = bmp;
            // Saved as upload1.jpg, the name UploadPic attaches when bmp2 is non-null.
            Tools.bmpSave(mthis, Tools.getSysPath(mthis) + "/", "upload1.jpg",
                    bmp);
            if (bmp2 != null) {
                hasLogo = true;
            }
            imgUser.setImageBitmap(bmp);
            tvLogo.setVisibility(View.GONE);
        }
    }

    @Override
    public void selPicCallbackError() {
    }

    @Override
    public void submitFinishCallback(int requestCode) {

    }

    /**
     * values is the inherited parameter map that the multipart path posts. The shop ids are joined
     * with a comma after each one: ["11","22"] becomes "11,22,", and cutting at the last comma
     * leaves "11,22". With no selection, poi_ids is "".
     */
    @Override
    protected void doSubmit(int requestCode, String type, String msg) {
        values.put("merchant_name", etShopName.getText().toString());
        values.put("mobile_number", etPhone.getText().toString());
        values.put("user_id", DDUtil.getUserId(mthis));

        StringBuffer post = new StringBuffer();
        String postdata = "";
        if (mydata != null) {
            for (int i = 0; i < mydata.size(); i++) {
                post.append(mydata.get(i));
                post.append(",");
            }
            postdata = post.toString();
            // 去掉末尾的逗号
            if (postdata.length() > 0)
                postdata = postdata.substring(0, postdata.lastIndexOf(","));
        }

        values.put("poi_ids", postdata);
        // The loading text tells a text-only change ("正在修改") apart from one that uploads pictures.
        if (!hasLogo && !haszhizhao) {
            loadingOn("正在修改");
        } else
            loadingOn("正在上传");
        // postdata goes to the task as params[0] and is read only by the plain request path; the
        // multipart path takes poi_ids from values.
        UploadPic up = new UploadPic(100, "1");
        up.execute(postdata);
    }

    /**
     * Acts only on the first back press, where the repeat count is 0. A non-empty static shop list
     * in ConfirmShopActivity triggers a confirm dialog, and confirming clears that shared list
     * before finishing. Otherwise MainActivity is opened and this screen finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            // 门店不为空；
            if (ConfirmShopActivity.mylist != null
                    && ConfirmShopActivity.mylist.size() > 0) {
                AlertDialog.Builder b = new AlertDialog.Builder(mthis)
                        .setTitle("提示：")
                        .setMessage("您确定要离开吗，如果未上传成功，您的操作信息将不会保留。如果已经成功上传，请稍后，工作人员会尽快对您的信息进行审核!");
                b.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        ConfirmShopActivity.mylist
                                                .clear();
                                        finish();
                                    }
                                }).setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                b.show();
                return false;
            } else {
                Intent i = new Intent(mthis, MainActivity.class);
                startActivity(i);
                finish();
            }

        }
        super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * Runs the save off the UI thread and returns the reply's info map, or null on any failure,
     * which onPostExecute shows as "提交失败".
     */
    public class UploadPic extends AsyncTask<String, Void, CommonProtoBufResult.Map> {
        int requestCode;
        String type;

        public UploadPic(int requestCode, String type) {
            this.requestCode = requestCode;
            this.type = type;
        }

        @Override
        protected CommonProtoBufResult.Map doInBackground(String... params) {
            CommonProtoBufResult.Map rs = null;
            CommonProtoBufResult.Map tmp = null;
            try {
                if (uploadUrl != null) {
                    // selPicCallback saves both pictures here, whether they came from the album
                    // or the camera.
                    String path = Tools.getSysPath(mthis) + "/";
                    // LinkedHashMap keeps insertion order, so the logo file comes before the
                    // licence file. A file is added only when its bitmap is set and the saved file
                    // exists.
                    Map<String, File> files = new LinkedHashMap<String, File>();
                    if (bmp2 != null) {
                        File fl = new File(path + "upload1" + ".jpg");
                        if (fl.exists()) {
                            files.put("upload1.jpg", fl);
                        }
                    }

                    // 执照
                    if (bmp1 != null) {
                        File fl = new File(path + "upload2" + ".jpg");
                        if (fl.exists()) {
                            files.put("upload2.jpg", fl);
                        }
                    }

                    // With neither bitmap set, the form fields go out as a plain request with the
                    // typed values percent-encoded into the query string.
                    if (bmp1 == null && bmp2 == null) {
                        files = null;
                    }
                    if (files == null) {// 直接提交
                        String merchant_name = etShopName.getText().toString();
                        String mobile_number = etPhone.getText().toString();
                        String user_id = DDUtil.getUserId(mthis);
                        String url = DDS.getInstance().getServiceUrl(mthis,
                                R.string.set_shop)
                                + "?merchant_name="
                                + NetUtil.encodeParam(merchant_name)
                                + "&mobile_number="
                                + NetUtil.encodeParam(mobile_number)
                                + "&user_id="
                                + user_id
                                + "&poi_ids=" + params[0];
                        rs = null;
                        CommonProtoBufResult.rs rs1 = NetUtil.getCommonJsonResult(mthis, url);
                        if (rs1 != null) {
                            rs = rs1.getInfoMap();
                        }
                        return rs;
                    } else {
                        byte[] bt = null;
                        // Only a licence picture posts with "file2" and 2. A logo alone, or both
                        // pictures, post with "file" and 1.
                        if (bmp1 != null && bmp2 == null) {
                            bt = NetUtil.postMultiParams(
                                    mthis,
                                    uploadUrl,
                                    values,
                                    files,
                                    "file2",
                                    2);
                        } else {
                            bt = NetUtil.postMultiParams(mthis, uploadUrl,
                                    values, files, "file", 1);

                        }

                        // The multipart reply is parsed as a protobuf result. An exception here or
                        // anywhere above is logged, and the task returns null.
                        CommonProtoBufResult.rs uploadRs = CommonProtoBufResult.rs.parseFrom(bt);
                        tmp = uploadRs.getInfoMap();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Eorry", e.toString());
            }
            // rs is only filled by the plain path, which already returned, so this returns tmp, or
            // null after an error.
            return rs != null ? rs : tmp;
        }

        @Override
        protected void onPostExecute(CommonProtoBufResult.Map data) {
            loadingOff();
            if (data == null) {
                DDUtil.showDialog(mthis, "提交失败", null);
            } else {
                String flag = data.get("flag");
                String reason = data.get("reason") == null ? "" : data.get(
                        "reason").toString();
                if ("1".equals(flag)) {
                    DDUtil.showDialog(mthis, "提交成功",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0,
                                        int arg1) {
                                    refMain refmain = new refMain();
                                    refmain.execute();

                                }
                            });
                } else
                    DDUtil.showDialog(mthis, reason, null);
            }
            super.onPostExecute(data);
        }
    }

    // 刷新userif
    class refMain extends AsyncTask<String, Void, String> {

        /**
         * Turns the loading indicator on when the task is built, so it must be created on the UI
         * thread, as onPostExecute does.
         */
        public refMain() {
            loadingOn("刷新中...");
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Logs in again with the stored phone and password, not the newly typed phone, so the
            // stored user values are refreshed before initMain reads them.
            UserManager user = UserManager.getInstance(mthis);
            String loginResult = user.loginUser(DDUtil.getUserPhone(mthis),
                    DDUtil.getUserPass(mthis), mthis);
            return loginResult;
        }

        @Override
        protected void onPostExecute(String result) {
            loadingOff();
            if ("1".equals(result)) {
                initMain();
            }
        }
    }
}
