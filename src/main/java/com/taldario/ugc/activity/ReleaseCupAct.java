/*
 * Runs the screen for composing a coupon: title, content, note, start and end dates and a store
 * selection, plus a merchant-name label. onCreate reads the intent extras and wires every
 * listener. It then fills the form in one of three ways: from a stored draft (setDBdate), from an
 * existing coupon (setEditDate), or empty with a new random cupKey. Most edits call saveEdit,
 * which on tabs 0 and 3 writes the form to DBS under cupKey as a draft. The submit button runs
 * checkTxt, then saveEdit, then passes the fields and the getUrl request to ReleaseCupDetAct.
 */
package com.taldario.ugc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.framework.activity.TaldarioActivity;
import com.taldario.framework.util.DDUtil;
import com.taldario.framework.util.NetUtil;
import com.taldario.framework.util.StrUtil;
import com.taldario.framework.util.Tools;
import com.taldario.ugc.R;
import com.taldario.ugc.application.DDApplication;
import com.taldario.ugc.service.DBS;
import com.taldario.ugc.service.DDS;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 发布优惠活动
 */
public class ReleaseCupAct extends TaldarioActivity {
    /**
     * Label that shows "商户名:" followed by the merchant name; null until onCreate looks it up just
     * before wiring the date rows.
     */
    private TextView relTxt1;
    /**
     * Title field. Its watcher caps it at 17 characters and reports the count in txtSize1.
     */
    private EditText relEdit2;
    /**
     * Content field. Its length shares a 108-character budget with the note field.
     */
    private EditText relEdit3;
    /**
     * Note field. saveEdit appends it to the content after a "##" separator.
     */
    private EditText relEdit4;
    private TextView txtStart;
    private TextView txtEnd;
    private TextView txtPoi;
    /**
     * Counter labels for the title and for the content/note pair. Both watchers on the content and
     * note fields write to txtSize2.
     */
    private TextView txtSize1, txtSize2;
    private String name;
    private String cupId;
    /**
     * Coupon title; it is refreshed from relEdit2 by checkTxt and saveEdit.
     */
    private String cupInfo = "";
    /**
     * Content text. checkTxt sets it to the content alone, but saveEdit replaces it with content +
     * "##" + note when a note exists, so later readers see the joined form.
     */
    private String explain = "";
    private String note = "";
    /**
     * Machine dates in year-month-day form with dashes, built by the date dialogs or read from the
     * intent or the draft; checkTxt requires both to be non-empty.
     */
    private String startDate = "";
    private String endDate = "";
    /**
     * Display forms of startDate and endDate, produced by DDS.getDateChinese; the submit button
     * joins them with "-".
     */
    private String strSDate = "";
    private String strEDate = "";
    /**
     * Comma-separated keys of the selected stores, e.g. "3,7,9" for three stores.
     */
    private String poiList = "";
    /**
     * Key of the local draft row. It comes from the intent in draft mode and from
     * Tools.getRandomNbr otherwise, and it is also passed to the store and detail pages.
     */
    private String cupKey;
    /**
     * List handed to and returned from the store page; the element at index 0 is read as a
     * store-key-to-checked map.
     */
    private ArrayList itArray;
    private RelativeLayout startRL;
    private RelativeLayout endRL;
    private RelativeLayout poiListRL;
    private boolean edit;
    private String url;
    private ArrayList<Activity> activities;
    /**
     * Tab 0 or 3 enables draft saving and the Back handling in onKeyDown. getUrl reads tabs 1, 2
     * and 4.
     */
    private int tabId;// 面板ID
    /**
     * Kept current by the text watchers. checkTxt refuses to submit while either flag is false.
     */
    private boolean txt1Size = true;// 标题字数
    private boolean txt2Size = true;// 内容字数
    // 日期
    private int eYear = 0;
    /**
     * Picker state for the date dialogs. A zero year or day counts as unset, and initDate and
     * initEndFirst also replace a zero month.
     */
    private int eMonth = 0;
    private int eDay = 0;
    private int sYear = 0;
    private int sMonth = 0;
    private int sDay = 0;
    /**
     * Intent flags that choose draft mode (isDB) or edit mode (isEdit); when both are set, draft
     * mode wins.
     */
    private boolean isDB;
    private boolean isEdit;
    /**
     * Existing coupon period from the intent, parsed by setEditDate.
     */
    private String date;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code, not the request code.
        switch (resultCode) {
            case 11:
                // Result code 11 carries the store selection.
                itArray = data.getParcelableArrayListExtra("itArray");
                HashMap<String, Boolean> checkboxMap = (HashMap<String, Boolean>) itArray.get(0);
                String poiMap = "";
                int poiCount = 0;
                // Joins the keys of checked entries with commas and counts them. {a:true, b:false,
                // c:true} gives "a,c" and "(2家)", and the key order follows HashMap iteration.
                for (String key : checkboxMap.keySet()) {
                    if (checkboxMap.get(key)) {
                        if (poiMap.length() > 0) {
                            poiMap += ",";
                        }
                        poiMap += key;
                        poiCount++;
                    }
                }
                poiList = poiMap;
                // An empty selection clears the store label.
                if (poiList.length() > 0) {
                    txtPoi.setText("(" + poiCount + "家)");
                } else {
                    txtPoi.setText("");
                }
                // Persists the new store list into the draft right away.
                saveEdit();
                break;
            // Result code 12 comes back from the detail page and closes this page too.
            case 12:
                finish();
                break;
        }
    }

    /**
     * 焦点改变监听
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Any focus gain or loss on the three text fields saves a draft. Exceptions are only
            // printed, so a save failure never interrupts typing.
            try {
                saveEdit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_cup);
        DDS.getInstance().setTitle(mthis, "发布优惠券");
        Tools.keyboardOff(mthis);
        if (null != getApplication()) {
            activities = ((DDApplication) getApplication()).mActivities;
        }
        // Mode flags default to false, so an intent without them opens an empty form.
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        isDB = getIntent().getBooleanExtra("isDB", false);
        cupId = getIntent().getStringExtra("cupId");
        cupInfo = getIntent().getStringExtra("cupInfo");
        explain = getIntent().getStringExtra("explain");
        tabId = getIntent().getIntExtra("tab", 0);
        date = getIntent().getStringExtra("date");
        relEdit2 = (EditText) findViewById(R.id.rel_edit2);
        relEdit3 = (EditText) findViewById(R.id.rel_edit3);
        relEdit4 = (EditText) findViewById(R.id.rel_edit4);
        startRL = (RelativeLayout) findViewById(R.id.rel_rl_but1);
        endRL = (RelativeLayout) findViewById(R.id.rel_rl_but2);
        poiListRL = (RelativeLayout) findViewById(R.id.rel_rl_but3);
        Button relBtn = (Button) findViewById(R.id.rel_btn);
        txtEnd = (TextView) findViewById(R.id.rel_txt_end);
        txtStart = (TextView) findViewById(R.id.rel_txt_start);
        txtPoi = (TextView) findViewById(R.id.rel_txt_poi);
        txtSize1 = (TextView) findViewById(R.id.rel_et2size_tv);
        txtSize2 = (TextView) findViewById(R.id.rel_et3size_tv);
        // Title watcher with a 17-character cap.
        edit2MaxSize(mthis, relEdit2, 17, txtSize1);
        // Each call watches the second field and subtracts the first field's length from 108.
        // Wired both ways, content and note share one budget and one counter label.
        edit3MaxSize(mthis, relEdit4, relEdit3, txtSize2);
        edit3MaxSize(mthis, relEdit3, relEdit4, txtSize2);
        relEdit2.setText(cupInfo);//title
        // 拆分内容与备注
        if (!TextUtils.isEmpty(explain)) {
            // A stored content may carry its note after "__" or "##". "A__B" gives content "A" and
            // note "B", and "A__" splits to one piece, which leaves the note empty.
            if (explain.contains("__")){
                String[] tmp = explain.split("__");
                if (tmp.length>0) {
                    explain=tmp[0];
                }
                if (tmp.length>1) {
                    note=tmp[1];
                } else {
                    note="";
                }
            } else if (explain.contains("##")) {
                String[] tmp = explain.split("##");
                if (tmp.length>0) {
                    explain=tmp[0];
                }
                if (tmp.length>1) {
                    note=tmp[1];
                } else {
                    note="";
                }
            }
        }
        // Without either separator, the whole text stays as content and the note keeps its initial
        // empty value.
        relEdit3.setText(explain);
        relEdit4.setText(note);//备注信息
        if (null !=startDate && "null".equals(startDate)) {
            txtStart.setText(startDate);
        }
        if (null !=endDate && "null".equals(endDate)) {
            txtEnd.setText(endDate);
        }
        relEdit2.setOnFocusChangeListener(onFocusChangeListener);
        relEdit3.setOnFocusChangeListener(onFocusChangeListener);
        relEdit4.setOnFocusChangeListener(onFocusChangeListener);
        relBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens unless every check in checkTxt passes.
                if (checkTxt()) {
                    // Runs after checkTxt so explain is rebuilt with "##" and the note before it
                    // is sent in the extras and in getUrl.
                    saveEdit();
                    Intent it = new Intent(mthis, ReleaseCupDetAct.class);
                    it.putExtra("name", name);
                    it.putExtra("cupInfo", cupInfo);
                    it.putExtra("explain", explain);
                    it.putExtra("cupKey", cupKey);
                    it.putExtra("poiList", poiList);
                    it.putExtra("url", getUrl());
                    it.putExtra("strDate", strSDate + "-" + strEDate);
                    // Registers this page in the application-wide activity list before the detail
                    // page opens.
                    if (null != activities) {
                        activities.add(ReleaseCupAct.this);
                    }
                    // Request code 12; the detail page answering with result code 12 finishes this
                    // page in onActivityResult.
                    ReleaseCupAct.this.startActivityForResult(it, 12);
                }
            }
        });
        name = DDUtil.getUserName(mthis);
        relTxt1 = (TextView) findViewById(R.id.rel_txt1);
        if (null != relTxt1 && null != name) {
            relTxt1.setText("商户名:" + name);
        }
        startRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar startCal = Calendar.getInstance();
                // Calendar months are zero-based (January is 0), so a zero year or day marks an
                // unset start, which is replaced by today's value.
                if (sYear == 0) {
                    sYear = startCal.get(Calendar.YEAR);
                }
                if (sDay == 0) {
                    sMonth = startCal.get(Calendar.MONTH);
                }
                if (sDay == 0) {
                    sDay = startCal.get(Calendar.DATE);
                }
                DDS.getInstance().showSDateDialog(mthis, sYear, sMonth, sDay, new DDS.IDialogCallBack() {
                    public void IDateCallBack(int year, int month, int day) {
                        sYear = year;
                        sMonth = month;
                        sDay = day;
                        // The +1 turns the dialog's zero-based month into a calendar month number
                        // for the stored string.
                        startDate = year + "-" + StrUtil.formatDate(month + 1) + "-" + StrUtil.formatDate(day);
                        strSDate = DDS.getInstance().getDateChinese(startDate);
                        txtStart.setText(strSDate);
                        saveEdit();//保存开始时间
                    }
                });
            }
        });
        endRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar endCal = Calendar.getInstance();
                eYear = sYear;
                // A zero year or day marks an unset start (a zero month is January). A complete
                // start date drives the default end. Otherwise initDate or initEndFirst fills in today.
                if (sYear != 0 && sDay != 0) {
                    endCal.set(sYear, sMonth, sDay);
                    // The default end is the start plus seven days. If the start is after day 24
                    // of December, one more day is added, so a start of the 26th ends on the
                    // 3rd of January.
                    endCal.add(Calendar.DAY_OF_MONTH, 7);
                    if (sMonth == Calendar.DECEMBER && sDay > 24) {
                        endCal.add(Calendar.DAY_OF_YEAR, 1);
                        eYear = endCal.get(Calendar.YEAR);
                    }
                    eYear = endCal.get(Calendar.YEAR);
                    eMonth = endCal.get(Calendar.MONTH);
                    eDay = endCal.get(Calendar.DATE);
                } else if (eYear != 0 && eMonth != 0 && eDay != 0) {
                    initDate();
                } else {
                    initEndFirst();
                }
                
                // The chosen end date is stored only as endDate and strEDate, not in eYear, eMonth
                // or eDay, so the default is computed again the next time the dialog opens.
                DDS.getInstance().showEDateDialog(mthis, eYear, eMonth, eDay, new DDS.IDialogCallBack() {
                    public void IDateCallBack(int year, int month, int day) {
                        endDate = year + "-" + StrUtil.formatDate(month + 1) + "-" + StrUtil.formatDate(day);
                        strEDate = DDS.getInstance().getDateChinese(endDate);
                        //结束时间
                        txtEnd = (TextView) findViewById(R.id.rel_txt_end);
                        txtEnd.setText(strEDate);
                        saveEdit();//保存结束时间
                    }
                });
            }
        });
        poiListRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent it = new Intent(mthis, ManageCupPoiAct.class);
                // On any tab other than 0, the checkbox list is rebuilt from the current poiList
                // string. On tab 0 the last returned itArray is reused, and it is null before the
                // first selection.
                if (tabId != 0) {
                    itArray = DDS.getInstance().getPoiCheckBox(poiList);
                }
                // Request code 10; the store page's answer arrives as result code 11.
                it.putExtra("itArray", itArray);
                it.putExtra("cupKey", cupKey);
                ReleaseCupAct.this.startActivityForResult(it, 10);
            }
        });
        // 读取本地保存、修改或新建
        if (isDB) {
            cupKey = getIntent().getStringExtra("cupKey");
            // This runs last in onCreate because setDBdate writes to relTxt1 and the text fields,
            // which must already be looked up.
            setDBdate();
        } else if (isEdit){
            DDS.getInstance().setTitle(mthis, "修改优惠券");
            // Edit mode gets a fresh draft key, so drafts saved while editing don't overwrite the
            // draft that was loaded.
            cupKey = Tools.getRandomNbr(100000);
            setEditDate();
        } else {
            cupKey = Tools.getRandomNbr(100000);
        }
    }

    /**
     * Replaces each zero start field with today's value and copies the same value into the
     * matching end field, so both dialogs open on today.
     */
    private void initDate() {
        Calendar startCal = Calendar.getInstance();
        if (sYear == 0) {
            sYear = startCal.get(Calendar.YEAR);
            eYear = startCal.get(Calendar.YEAR);
        }
        if (sMonth == 0) {
            sMonth = startCal.get(Calendar.MONTH);
            eMonth = startCal.get(Calendar.MONTH);
        }
        if (sDay == 0) {
            sDay = startCal.get(Calendar.DATE);
            eDay = startCal.get(Calendar.DATE);
        }
    }

    /**
     * Fills any zero start field with today, then sets the end to the start plus seven days, plus
     * one more day for starts after December 24, the same rule the end-row click applies.
     */
    private void initEndFirst() {
        Calendar startCal = Calendar.getInstance();
        if (sYear == 0) {
            sYear = startCal.get(Calendar.YEAR);
        }
        if (sMonth == 0) {
            sMonth = startCal.get(Calendar.MONTH);
        }
        if (sDay == 0) {
            sDay = startCal.get(Calendar.DATE);
        }
        Calendar endCal = Calendar.getInstance();
        endCal.set(sYear, sMonth, sDay);
        endCal.add(Calendar.DAY_OF_MONTH, 7);
        if (sMonth == Calendar.DECEMBER && sDay > 24) {
            endCal.add(Calendar.DAY_OF_YEAR, 1);
        }
        eYear = endCal.get(Calendar.YEAR);
        eMonth = endCal.get(Calendar.MONTH);
        eDay = endCal.get(Calendar.DATE);
    }
    
    /**
     * 设置修改的日期
     */
    private void setEditDate() {
        // The date extra is split on "-": the first piece becomes the start and the second the
        // end, with dots turned into dashes. It needs at least one "-", or newDate[1] throws
        // ArrayIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(date)) {
            String[] newDate = date.split("-");
            startDate = newDate[0].replace(".", "-");
            endDate = newDate[1].replace(".", "-");
            strSDate = DDS.getInstance().getDateChinese(startDate);
            strEDate = DDS.getInstance().getDateChinese(endDate);
        }
        if (null !=strSDate && !"null".equals(strSDate)) {
            txtStart.setText(strSDate);
        }
        if (null !=strEDate && !"null".equals(strEDate)) {
            txtEnd.setText(strEDate);
        }
        // 去除标题中的[...]前缀
        if (cupInfo.contains("[") && cupInfo.contains("]")) {
            // Keeps everything after the first "]", so "[A]Title" becomes "Title".
            cupInfo = cupInfo.substring(cupInfo.indexOf("]") + 1, cupInfo.length());
            relEdit2.setText(cupInfo);
        }
        // 查询门店数
        poiList = getIntent().getStringExtra("poiList");
        // Counts stores by comma-separated pieces; "3,7,9" shows "(3家)".
        if (!TextUtils.isEmpty(poiList) && !"null".equals(poiList)) {
            int poiCount = poiList.split(",").length;
            txtPoi.setText("(" + poiCount + "家)");
        }
    }

    /**
     * 读取数据库数据
     */
    private void setDBdate() {
        // Loads the saved draft row for the current user and cupKey, then fills the labels, fields
        // and store count from it.
        DDS.getInstance().setTitle(mthis, "修改优惠券");
        HashMap hmap = DBS.getInstance(mthis).getCupHistory(DDUtil.getUserName(mthis), cupKey);
        // Fields are filled only when the stored record has an "info" value. The note is split off
        // at the "##" that saveEdit writes.
        if (hmap.get("info") != null) {
            startDate = hmap.get("stat_date").toString();
            endDate = hmap.get("end_date").toString();
            strSDate = DDS.getInstance().getDateChinese(startDate);
            strEDate = DDS.getInstance().getDateChinese(endDate);
            name = hmap.get("name").toString();
            cupInfo = hmap.get("info").toString();
            explain = hmap.get("explain").toString();
            // Unlike onCreate, this only splits on "##" and only when both parts exist; otherwise
            // the whole text stays as content.
            if (!TextUtils.isEmpty(explain) && explain.contains("##")) {
                String[] tmp = explain.split("##");
                if (tmp.length>1) {
                    explain=tmp[0];
                    note=tmp[1];
                }
            }
            poiList = DBS.getInstance(mthis).getPoiList(cupKey);
            relTxt1.setText("商户名：" + name);
            relEdit2.setText(cupInfo);
            relEdit3.setText(explain);
            relEdit4.setText(note);
            if (!TextUtils.isEmpty(strSDate) && !"null".equals(strSDate)) {
                txtStart.setText(strSDate);
            }
            if (!TextUtils.isEmpty(strEDate) && !"null".equals(strEDate)) {
                txtEnd.setText(strEDate);
            }
            if (!TextUtils.isEmpty(poiList) && !"null".equals(poiList)) {
                // Here the store count comes from DBS.countPoi rather than from splitting poiList.
                int poiCount = DBS.getInstance(mthis).countPoi(cupKey);
                txtPoi.setText("(" + poiCount + "家)");
            }
        }
    }

    /**
     *  判断输入合法性
     */
    private boolean checkTxt() {
        // Returns true only when both length flags hold, every required field is filled, neither
        // title nor content has "#" or "%", and DDS.checkDate returns false. The first failing
        // check shows its tip and stops.
        boolean flag = false;
        // Reads the fields again, so validation uses what is on screen; explain here excludes the
        // note.
        cupInfo = relEdit2.getText().toString().trim();
        explain = relEdit3.getText().toString().trim();
        if (txt1Size && txt2Size) {
            if (TextUtils.isEmpty(name)) {
                Tools.showTip(mthis, "商户名不能为空");
            } else if (TextUtils.isEmpty(cupInfo)) {
                Tools.showTip(mthis, "优惠标题不能为空");
            } else if (null != cupInfo && (cupInfo.contains("#") || cupInfo.contains("%"))) {
                Tools.showTip(mthis, "优惠标题中不能为出现#或者%字符");
            } else if (TextUtils.isEmpty(explain)) {
                Tools.showTip(mthis, "优惠内容不能为空");
            } else if (null != explain && (explain.contains("#") || explain.contains("%"))) {
                Tools.showTip(mthis, "优惠内容中不能为出现#或者%字符");
            } else if (TextUtils.isEmpty(startDate)) {
                Tools.showTip(mthis, "起始时间不能为空");
            } else if (TextUtils.isEmpty(endDate)) {
                Tools.showTip(mthis, "结束时间不能为空");
            } else if (TextUtils.isEmpty(poiList)) {
                Tools.showTip(mthis, "门店不能为空");
            } else if (!DDS.getInstance().checkDate(mthis, startDate, endDate)) {
                flag = true;
            }
        } else {
            Tools.showTip(mthis, "输入内容文字超过最大长度");
        }
        return flag;
    }

    /**
     * 请求地址
     */
    private String getUrl() {
        // Edit mode targets the edit endpoint with coupon_id. Tab 1 adds type=1 and tab 2 adds
        // type=0. Tab 4 switches to the update endpoint with the current city id and type=2. New
        // coupons use the release endpoint.
        if (isEdit) {// 编辑
            url = DDS.getInstance().getServiceUrl(mthis, R.string.rel_det_edit);
            url += "?coupon_id=" + cupId + "&";
            if (tabId == 1) {
                url += "type=1&";
            } else if (tabId == 2) {
                url += "type=0&";
            } else if (tabId == 4) {
                url = DDS.getInstance().getServiceUrl(mthis, R.string.manage_det_update);
                url +="?coupon_id=" + cupId +
                        "&g_mapid=" + DDS.getInstance().getCurrentCityId(mthis);
                url += "&type=2&";
            }
        } else {// 新建
            url = DDS.getInstance().getServiceUrl(mthis, R.string.rel_cup);
            url += "?";
        }
        // Tab 4 sends no merchant fields. Every other case appends them after the trailing "&" or
        // "?", the typed texts percent-encoded, and then the whole URL goes through urlFormat.
        if (tabId != 4) {
            url += "merchant_name=" + NetUtil.encodeParam(name) + "&coupon_info=" + NetUtil.encodeParam(cupInfo) + "&explain=" + NetUtil.encodeParam(explain)
                    + "&start_date=" + startDate + "&end_date=" + endDate + "&choose_poi_list=" +
                    poiList + "&merchant_id=" + DDUtil.getUserShopid(mthis) + "&x=" + DDS.getXy(mthis)[0] + "&y=" + DDS.getXy(mthis)[1];
        }
        // Every branch ends with "&" or "?" or the merchant fields, and urlFormat sees the
        // complete string. The result is also kept in the url field.
        url = Tools.urlFormat(url);
        return url;
    }

    /**
     *  保存字段
     */
    private void saveEdit() {
        // Reads the on-screen text, so the draft reflects the latest typing even before the fields
        // lose focus.
        cupInfo = relEdit2.getText().toString().trim();
        explain = relEdit3.getText().toString().trim();
        // A non-empty note is joined to the content as content + "##" + note; setDBdate and
        // onCreate split on that same separator.
        if (!"".equals(relEdit4.getText().toString().trim()) && relEdit4.getText().toString().trim().length() > 0) {
            explain=relEdit3.getText().toString().trim() + "##" + relEdit4.getText().toString().trim();
        }
        // Only tabs 0 and 3 keep drafts, and only once a title exists; the row is keyed by user
        // name and cupKey.
        if (!TextUtils.isEmpty(cupInfo) && (tabId == 0 || tabId == 3)) {
            DBS.getInstance(mthis).setCupHistory(DDUtil.getUserName(mthis), cupId, name, cupInfo, explain,
                    startDate, endDate, poiList, cupKey);
        }
    }

    /**
     * 标题字数限制
     */
    private void edit2MaxSize(final Context mthis, final EditText editTxt, final int max,
                                 final TextView tip) {
        // The watcher stores the new text in onTextChanged and evaluates it in afterTextChanged.
        editTxt.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                int edSize = editTxt.getText().length();
                // A "#" or "%" only shows a warning and leaves txt1Size as it was; checkTxt
                // rejects those characters separately.
                if (null != temp && (temp.toString().contains("#") || temp.toString().contains("%"))) {
                    tip.setTextColor(ColorStateList.valueOf(Color.RED));
                    tip.setText("优惠标题中不能包含#或者%字符");
                } else if (null != temp && !temp.toString().contains("#") && temp.length() > max && !temp.toString().contains("%")) {
                    txt1Size = false;
                    tip.setTextColor(Color.RED);
                    // Over the cap shows the excess: 20 characters against 17 shows "超3字".
                    // Otherwise the remainder shows, e.g. 12 characters shows "剩5字".
                    int txtsize = Math.abs(max - edSize);
                    tip.setText("超" + txtsize + "字");
                } else {
                    txt1Size = true;
                    tip.setTextColor(Color.GRAY);
                    tip.setText("剩" + (max - edSize) + "字");
                }
            }
        });
    }

    /**
     * 内容字数限制
     */
    private void edit3MaxSize(final Context mthis, final EditText editTxt1, final EditText editTxt2,
                                 final TextView tip) {
        // Only editTxt2 gets the listener; editTxt1 is read for its length on every change.
        editTxt2.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // The cap is recomputed on every edit from the other field's length: an
                // 8-character note leaves 100 for the content.
                final int max = 108 - editTxt1.length();
                final int edSize = editTxt2.getText().length();
                if (null != temp && temp.toString().contains("#") || (temp.toString().contains("%"))) {
                    tip.setTextColor(ColorStateList.valueOf(Color.RED));
                    tip.setText("优惠内容中不能包含#或者%字符");
                } else if (null != temp && !temp.toString().contains("#") && temp.length() > max && !temp.toString().contains("%")) {
                    txt2Size = false;
                    tip.setTextColor(Color.RED);
                    int txtsize = Math.abs(max - edSize);
                    tip.setText("超" + txtsize + "字");
                } else {
                    txt2Size = true;
                    tip.setTextColor(Color.GRAY);
                    tip.setText("剩" + (max - edSize) + "字");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        setPageRef();
        // Tabs 0 and 3 save a draft on any key, and Back closes the page. On other tabs Back
        // closes it. The method always returns false.
        if (tabId == 0 || tabId == 3) {
            cupInfo = relEdit2.getText().toString().trim();
            saveEdit();
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                this.finish();
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
}
