/*
 * Shows the country codes sorted by their letter index in the saved language, and returns the one
 * the user taps. Up to three recently chosen countries are repeated at the top under #. A
 * background thread builds the list and alphaIndexer, then messages listHandler, which hides the
 * spinner and attaches the adapter. Tapping a row finishes the activity. finish puts the code and
 * country name into result 1 and records the choice through saveCC in the preferences, where the
 * loader reads the recent entries next time. The letter bar jumps the list through alphaIndexer
 * and shows the touched letter in an overlay window that onDestroy removes.
 */
package com.velberen.vvipphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberen.vvipphone.adapter.CountryCodeListAdapter;
import com.velberen.vvipphone.bean.CountryCode;
import com.vv.common.MyActivity;
import com.vv.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CountryCodeListActivity extends MyActivity {

    private ListView listView;
    private ProgressBar myDialog;// 数据加载中窗口
    private CountryCodeListAdapter adapter;// 数据Adaper
    /**
     * A row of list, not of the sorted country list: the first rows are the recent copies, so
     * saveCC subtracts their count to get the sorted index back. -1 means nothing was picked.
     */
    private int selectId = -1;// 选中的列表位置

    private ArrayList<CountryCode> list;
    private HashMap<String, Integer> alphaIndexer; // 存放存在的汉语拼音首字母和与之对应的列表位置
    private MyLetterListView letterListView; // 快速索引
    private TextView overlay; // 对话框首字母TextView
    private OverlayThread overlayThread; // 隐藏首字母对话框
    private Handler overlayHandler; // 延时隐藏首字母对话框
    /**
     * Defaults to zh-rCN when no language is saved; it selects the index each entry is sorted and
     * grouped by and the name that is returned.
     */
    private String language;// 语言

    /**
     * Created while the activity is constructed, so it runs on the UI thread; it ignores the
     * message contents and treats any message as the loader having finished.
     */
    private Handler listHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (myDialog != null) {
                myDialog.setVisibility(View.GONE);
            }

            adapter = new CountryCodeListAdapter(CountryCodeListActivity.this,
                    list, language);
            listView.setAdapter(adapter);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cclist);
        language = sp.getString("language", "zh-rCN");
        initView();
        getListData();
    }

    private void initView() {
        myDialog = (ProgressBar) findViewById(R.id.progress);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClick());// 点击事件

        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView);
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListViewListener());

        // 初始化显示按住字母的对话框
        overlayHandler = new Handler();
        overlayThread = new OverlayThread();
        initOverlay();

        // Created here, before getListData starts the loader thread that adds to it.
        list = new ArrayList<CountryCode>();
    }

    private AdapterView.OnItemClickListener onItemClick() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                view.findViewById(R.id.img_select).setVisibility(View.VISIBLE);
                if (selectId != -1 && selectId != position) {
                    parent.getChildAt(selectId).findViewById(R.id.img_select)
                            .setVisibility(View.GONE);
                }
                // finish reads selectId to build the result, so it has to be set before the call.
                selectId = position;
                finish();
            }
        };
    }

    /**
     * Maps each index key to the first row that carries it, using getIndex for the current
     * language; equal keys must be adjacent. With two recent countries, # maps to 0 and the first
     * sorted letter to 2.
     */
    public void getAlphaIndexer() {
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < list.size(); i++) {
            String sortkey = list.get(i).getIndex(language);
            String previewStr = (i - 1) >= 0 ? list.get(i - 1)
                    .getIndex(language) : " "; // 获取前一个sortKey
            if (!previewStr.equals(sortkey)) { // 判断是否同一个sortKey
                alphaIndexer.put(sortkey, i); // 存入map中

            }
        }
    }

    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView) inflater.inflate(R.layout.letterlistview_overlay,
                null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Before the loader has built the index, the list stays where it is.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                listView.setSelection(position);
            }
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            overlayHandler.removeCallbacks(overlayThread);
            // 延迟500毫秒后执行，让overlay为不可见
            overlayHandler.postDelayed(overlayThread, 500);
        }

    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }

    private void getListData() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Sorted before the recent ids are resolved, because the saved ids are positions
                // in this sorted order.
                ArrayList<CountryCode> cclist = ((MyApplication) getApplication())
                        .getCountryCodeList();

                MyComparator myComparator = new MyComparator();

                Collections.sort(cclist, myComparator);// 对list进行排序

                int count = sp.getInt("CC_COMMON_COUNT",
                        0);
                int i;
                // 常用国家按最近选择的顺序排在最前
                for (i = 0; i < count; i++) {
                    // Slots are read from the highest down. Example: count 3 with slots 0 to 2
                    // holding 9, 12 and 7 puts the countries at sorted positions 7, 12 and 9 at
                    // the top.
                    int id = sp.getInt("CC_COMMON_ID" + (count - i - 1),
                            0);
                    // A copy is added so that setting its index to # does not move the original,
                    // which still appears in its own letter group.
                    CountryCode cc = new CountryCode(cclist.get(id).getCc(),
                            cclist.get(id).getCountryNameEN(), cclist.get(id)
                            .getCountryNameCN(), cclist.get(id)
                            .getCountryNameTW());
                    cc.setIndex("#");
                    list.add(cc);
                }
                for (i = 0; i < cclist.size(); i++) {
                    list.add(cclist.get(i));
                }
                getAlphaIndexer();
                listHandler.obtainMessage(1).sendToTarget();
            }
        }).start();

    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public void finish() {
        // Only a tapped row produces a result; leaving through goBack sets none.
        if (selectId != -1) {
            Intent intent = new Intent();
            CountryCode cc = list.get(selectId);
            intent.putExtra("cc", cc.getCc());
            intent.putExtra("countryName", cc.getCountryName(language));
            setResult(1, intent);
            saveCC();
        }

        // Without an adapter the loader thread is still filling both, so they are left to it.
        if (list != null && adapter != null) {
            list = null;
        }
        if (alphaIndexer != null && adapter != null) {
            alphaIndexer = null;
        }
        super.finish();// 返回到上一个界面
    }

    @Override
    protected void onDestroy() {
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(overlay);
        super.onDestroy();
    }

    private void saveCC() {
        // Converts selectId to a sorted-list index by subtracting the recent rows and keeps at
        // most three saved ids, the oldest in slot 0. A choice already stored, or a tap on a
        // recent row (a negative index), changes nothing. Example: count 3 with slots 5, 9 and 12;
        // tapping row 10 gives index 7, and the slots become 9, 12 and 7.
        int count = sp.getInt("CC_COMMON_COUNT", 0);
        for (int i = 0; i < count; i++) {
            int id = sp.getInt("CC_COMMON_ID" + i, 0);
            if (id == selectId - count) {
                return;
            }
        }
        if (selectId - count >= 0) {
            // Below three entries the new one is appended and the count grows; at three the slots
            // shift down and slot 0's id is dropped.
            if (count < 3) {
                editor.putInt("CC_COMMON_ID" + count, selectId
                        - count);
                editor.putInt("CC_COMMON_COUNT", count + 1);
            } else {
                editor.putInt("CC_COMMON_ID" + 0,
                        sp.getInt("CC_COMMON_ID" + 1, 0));
                editor.putInt("CC_COMMON_ID" + 1,
                        sp.getInt("CC_COMMON_ID" + 2, 0));
                editor.putInt("CC_COMMON_ID" + 2, selectId - count);
            }
            editor.commit();
        }
    }

    /**
     * Compares entries by their index string for the current language, and puts a left operand
     * whose index is # first.
     */
    class MyComparator implements Comparator<CountryCode> {
        public int compare(CountryCode e1, CountryCode e2) {
            return e1.getIndex(language).equals("#") ? -1
                    : e1.getIndex(language).equals("#") ? 1 : e1.getIndex(
                    language).compareTo(e2.getIndex(language));
        }
    }
}
