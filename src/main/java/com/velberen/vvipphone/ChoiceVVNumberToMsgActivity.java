/*
 * Lists the contacts that the local database holds as VV contacts, sorted by a letter key, and
 * opens a chat with the one the user taps. onCreate binds the views and starts a background
 * thread. That thread fills vvList, sorts it, builds alphaIndexer from it and posts a message.
 * dealWithHandler then hides the spinner and attaches the adapter. The letter bar at the side
 * jumps the list through alphaIndexer and briefly shows the touched letter in an overlay window.
 */
package com.velberen.vvipphone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.velberen.vvipphone.adapter.ChoiceVVNumberToMsgAdapter;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.Common;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;
import com.vv.util.contact.SortKeyComparator;
import com.vv.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ChoiceVVNumberToMsgActivity extends MyActivity {

    private ListView listView;

    private ChoiceVVNumberToMsgAdapter adapter;// 数据Adaper

    /**
     * Written by the loader thread and read on the UI thread once the 101 message has arrived;
     * getContact adds exactly one number to each entry it creates.
     */
    private ArrayList<Contact> vvList = new ArrayList<Contact>();

    private ProgressBar progress;

    /**
     * Stays null until the loader thread has sorted vvList and indexed it, which is why the letter
     * listener checks it before jumping.
     */
    private HashMap<String, Integer> alphaIndexer; // 存放存在的汉语拼音首字母和与之对应的列表位置
    private MyLetterListView letterListView; // 快速索引
    private TextView overlay; // 对话框首字母TextView
    private OverlayThread overlayThread; // 隐藏首字母对话框
    private Handler overlayHandler; // 延时隐藏首字母对话框

    /**
     * 消息处理
     *
     * @param msg
     */
    @Override
    protected void dealWithHandler(Message msg) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // Only the loader's message carries 101 in arg1; any other message goes to the base class,
        // after the spinner has already been hidden.
        if (msg.arg1 == 101) {
            adapter = new ChoiceVVNumberToMsgAdapter(this
                    , vvList);
            listView.setAdapter(adapter);
        } else {
            super.dealWithHandler(msg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choicevvnumbertomsg);

        initView();
        initData();
    }

    public void goBack(View v) {
        finish();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.choice_number_vv_listView);
        listView.setOnItemClickListener(onItem);// 点击事件

        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView02);
        letterListView
                .setOnTouchingLetterChangedListener(new LetterListViewListener());

        // 初始化显示按住字母的对话框
        overlayHandler = new Handler();
        // OverlayThread is a Runnable posted on overlayHandler, not a thread of its own; keeping a
        // single instance lets each letter touch cancel the pending hide before posting it again.
        overlayThread = new OverlayThread();
        initOverlay();

        progress = (ProgressBar) findViewById(R.id.choice_number_progress);
    }

    private void initData() {
        // The spinner is shown here and hidden in dealWithHandler when the loader's message comes
        // back.
        progress.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {

                // The order matters: getAlphaIndexer records the first row of each key, which is
                // only right once the list is sorted by that same key.
                getContact();
                SortKeyComparator myComparator = new SortKeyComparator();
                Collections.sort(vvList, myComparator);// 对list进行排序
                getAlphaIndexer();
                // obtainMessage(what, arg1, arg2) puts 101 in arg1, the value dealWithHandler
                // looks for.
                handler.obtainMessage(0, 101, 0)
                        .sendToTarget();

            }
        }.start();

    }

    AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // position is a row of the adapter built over vvList, so it indexes vvList directly;
            // the contact's first number is passed to ChatActivity as the number extra.
            Contact friend = vvList.get(position);
            String phoneNumber = friend.getNumbers().get(0);

            Intent intent = new Intent(ChoiceVVNumberToMsgActivity.this,
                    ChatActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("number", phoneNumber);
            intent.putExtras(bundle);
            startActivity(intent);
            // finish removes the picker from the back stack, so leaving the chat returns to the
            // screen that opened it.
            finish();
        }
    };

    /**
     * Reads each entry's number from cursor column 1 and looks up a name for it; numbers without a
     * name are skipped, so vvList can be shorter than the cursor. The sort key is the name passed
     * through Common.toPinYin and then Common.getAlpha.
     */
    private void getContact() {
        Cursor phoneCursor = DatabaseHelper.getInstance().getVVContact();
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                Contact infoCell = new Contact();
                String number = phoneCursor.getString(1);
                String name = DatabaseHelper.getInstance().getNameByNumber(
                        number);
                if (name != null) {
                    String sortKey = Common.getAlpha(Common.toPinYin(name));
                    infoCell.setName(name);
                    infoCell.getNumbers().add(number);
                    infoCell.setSortKey(sortKey);
                    vvList.add(infoCell);
                }
            }
            phoneCursor.close();
        }
    }

    private void initOverlay() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlay = (TextView) inflater.inflate(R.layout.letterlistview_overlay,
                null);
        overlay.setVisibility(View.INVISIBLE);
        // Not focusable and not touchable, so the overlay never takes input from the list or
        // letter bar beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added straight to the window manager, outside the activity layout, so
        // onDestroy has to remove it.
        windowManager.addView(overlay, lp);
    }

    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // A letter with no contacts, or one touched before the loader has built the index,
            // leaves the list where it is but still shows the overlay.
            if (alphaIndexer != null && alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                listView.setSelection(position);
            }
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Cancelling the pending hide first means that sliding across letters keeps the
            // overlay up until 500 ms after the last letter change.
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

    /**
     * Maps each sort key to the row where it first appears, which needs equal keys to sit next to
     * each other in vvList. Row 0 is compared against a single space, so it is recorded unless its
     * key is a space. Example: keys A, A, B, D give A→0, B→2, D→3; touching C finds no entry.
     */
    public void getAlphaIndexer() {
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < vvList.size(); i++) {
            Contact info = vvList.get(i);
            String sortkey = info.getSortKey();
            String previewStr = (i - 1) >= 0 ? vvList.get(i - 1).getSortKey()
                    : " "; // 获取前一个sortKey
            if (!previewStr.equals(sortkey)) { // 判断是否同一个sortKey
                alphaIndexer.put(sortkey, i); // 存入map中
            }
        }
    }

    @Override
    protected void onDestroy() {
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.removeView(overlay);
        // Without an adapter the loader thread is still filling both, so they are left to it.
        if (vvList != null && adapter != null) {
            vvList = null;
        }
        if (alphaIndexer != null && adapter != null) {
            alphaIndexer = null;
        }
        super.onDestroy();
    }

}
