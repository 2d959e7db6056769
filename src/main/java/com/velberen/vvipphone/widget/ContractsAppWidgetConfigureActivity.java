/*
 * Lets the user pick a contact, and one of its numbers, for a newly placed contact widget.
 * onCreate first reports cancellation, builds the list and letter bar, and starts a background
 * load. The sorted result of that load arrives through dealWithHandler, which fills the adapter's
 * list and rebuilds the sort-key index. Tapping a contact builds one entry per number, plus a
 * free-call entry for numbers the database flags, and either asks in a dialog or takes the single
 * entry. onCompletedConfigure then stores the choice under the widget's id, draws the widget the
 * way ContactsAppWidgetProvider.onUpdate does, and returns RESULT_OK.
 */
package com.velberen.vvipphone.widget;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velberen.vvipphone.R;
import com.velberen.vvipphone.adapter.ContractsAppWidgetConfigureAdapter;
import com.velberen.vvipphone.bean.Contact;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;
import com.vv.util.contact.ContactList;
import com.vv.util.contact.SortKeyComparator;
import com.vv.view.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ContractsAppWidgetConfigureActivity extends MyActivity {

	/**
	 * The adapter is given this same list object, so it is filled in place and never replaced.
	 * Assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<Contact> contactList;
	private ContractsAppWidgetConfigureAdapter adapter;
	private ListView listView;
	private MyLetterListView letterListView;
	private Handler overlayHandler;
	private OverlayThread overlayThread;
	/**
	 * Maps a sort key to the list position where its run of contacts starts, and the letter bar
	 * uses it to jump. getAlphaIndexer rebuilds it from scratch after each load.
	 */
	private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
	private TextView overlay;
	private ProgressBar progress;
	
	AdapterView.OnItemClickListener onItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            
            Contact contact = contactList.get(position);
            ArrayList<HashMap<String, String>> numberData = new ArrayList<HashMap<String, String>>();
            for(int i=0; i<contact.getNumbers().size(); i++){
                String number = contact.getNumbers().get(i);
                // Every number gets a paid-call entry. A number for which isVVNumber returns 1
                // also gets a second, free-call entry right after it, so a contact with one such
                // number yields two choices.
                makeItem(numberData, number, false);
                
                int type = DatabaseHelper.getInstance().isVVNumber(number);
                if(type==1)
                    makeItem(numberData, number, true);
            }
            // With more than one entry the user chooses in a dialog; a single entry is used
            // directly without asking.
            if(numberData.size()>1){
                showListDialog(contact.getName(), numberData);
            } else {
                onCompletedConfigure(contact.getName(), numberData.get(0).get("number"));
            }
            
        }
        
    };
    
    @Override
    protected void dealWithHandler(Message message) {
        // arg1 of 100 is the load-finished message posted by the worker thread in initData, with
        // the sorted contacts, which the adapter's list takes here on the UI thread.
        if(message.arg1==100){
            if(progress!=null)
                progress.setVisibility(View.GONE);
            contactList.addAll((ArrayList<Contact>) message.obj);
            getAlphaIndexer();
            adapter.notifyDataSetChanged();
        } else {
            super.dealWithHandler(message);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int widgetid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Intent reslut = new Intent();
            reslut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
            // Setting RESULT_CANCELED first means that leaving without a choice, by the back
            // button or goBack, reports a canceled configuration to the widget host.
            // onCompletedConfigure replaces this with RESULT_OK.
            setResult(RESULT_CANCELED, reslut);
            System.out.println("result cancel");
        }
        setContentView(R.layout.activity_contracts_appwidgetconfigure);
        
        initView();
        initData();
    }
    
    private void initView(){
        
        contactList = new ArrayList<Contact>();
        
        listView = (ListView) findViewById(R.id.contracts_appwidgetconfigure_listView);
        
        adapter = new ContractsAppWidgetConfigureAdapter(this,
                contactList);
        listView.setOnItemClickListener(onItem);
        listView.setAdapter(adapter);
        
        letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView02);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        overlayHandler = new Handler();
        overlayThread = new OverlayThread();
        initOverlay();
        
        progress = (ProgressBar) findViewById(R.id.contracts_appwidgetconfigure_progress);
    }
    
    private void initData(){
        // The list is cleared before the load starts and the loaded contacts are appended later in
        // dealWithHandler, so calling initData again does not duplicate entries.
        contactList.clear();
        if(progress!=null)
            progress.setVisibility(View.VISIBLE);
        
        // Loading and sorting run off the UI thread, on a list of the thread's own. The adapter's
        // list and the index change only once the message reaches dealWithHandler.
        new Thread(){
            public void run() {
              ArrayList<Contact> list;
              synchronized (ContactList.class) { // copied before another load refills it
                  list = new ArrayList<Contact>(ContactList.getConctList(ContractsAppWidgetConfigureActivity.this,0,false));
              }
              SortKeyComparator myComparator = new SortKeyComparator();
              Collections.sort(list, myComparator);
              handler.obtainMessage(0,100,0,list).sendToTarget();
            }
        }.start();
        
    }
    
    /**
     * Adds one choice holding the dialed "number" and a "title" made of a localized label followed
     * by the plain number. For the free variant, the dialed number is the fixed prefix "10001"
     * joined to the number: "5551234" dials "100015551234", while the title still shows "5551234".
     */
    private void makeItem(ArrayList<HashMap<String, String>> data, String number, Boolean isFree){
        HashMap<String, String> map = new HashMap<String, String>();
        String titleStr = null;
        if(isFree)
        {
            titleStr = getResources().getText(R.string.call_the_free_phone).toString();
            map.put("number", "10001"+number);
        }
        else
        {
            titleStr = getResources().getText(R.string.call_the_pay_phone).toString();
            map.put("number", number);
        }
        map.put("title", titleStr+number);
        data.add(map);
    }
    
  /**
   * Dialog items are the entries' titles in list order, so the index which passed to onClick
   * selects the matching entry in numberData.
   */
  private void showListDialog(final String name, final ArrayList<HashMap<String, String>> numberData) {     
      String[] titles = new String[numberData.size()];
      for(int i=0; i<numberData.size();i++){
          titles[i] = numberData.get(i).get("title");
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(ContractsAppWidgetConfigureActivity.this);
      String title = getResources().getText(R.string.add_desktop_contacts).toString();
      builder.setTitle(title);
      builder.setItems(titles, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {  
              onCompletedConfigure(name, numberData.get(which).get("number"));
          }
      });
      builder.create().show(); 
  }
    
    private void onCompletedConfigure(String name, String number){
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Acts only when the launching intent has extras. Without them the activity stays open and
        // keeps the result set in onCreate.
        if (extras != null) {
            int widgetid = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_contacts);
            views.setTextViewText(R.id.widget_contacts_name, name);
            Intent startActivityIntent = new Intent();
            startActivityIntent.putExtra("type", 0);
            startActivityIntent.putExtra("name", name);
            startActivityIntent.putExtra("phoneNumber", number);
            startActivityIntent.setClass(this, WidgetToCallActivity.class);
            // This uses the same intent, extras and per-widget request code as
            // ContactsAppWidgetProvider.onUpdate, so the tap target is the same whether the widget
            // was drawn here or by a later update.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, widgetid, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            SharedPreferences sp = getSharedPreferences("SETTING_PREFERENCE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("APPWIDGET_NAME"+widgetid, name);
            editor.putString("APPWIDGET_NUMBER"+widgetid, number);
            // The preferences are written before the widget is updated, so a later onUpdate for
            // this id reads the same name and number. commit writes synchronously.
            editor.commit();
            views.setOnClickPendingIntent(R.id.widget_contacts_layout, pendingIntent);
            appWidgetManager.updateAppWidget(widgetid, views);
            
            Intent reslut = new Intent();
            reslut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
            // RESULT_OK, returned with the widget id, tells the host to keep the widget.
            setResult(RESULT_OK, reslut);
            finish();
        }
    }
    
    /**
     * Scans the list once and records the index of each contact whose sort key differs from the
     * previous contact's key. For keys A, A, B, C, C it stores A→0, B→2, C→3. The first contact is
     * compared against " ", so it is always recorded unless its key is itself " ". If equal keys
     * were not adjacent, the start of the later run would overwrite the earlier one.
     */
    public void getAlphaIndexer() {
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < contactList.size(); i++) {
            Contact info = contactList.get(i);
            String sortkey = info.getSortKey();
            String previewStr = " ";
            if ((i - 1) >= 0) {
                Contact preInfo = contactList.get(i - 1);
                previewStr = preInfo.getSortKey();
            }

            if (!previewStr.equals(sortkey)) {
                alphaIndexer.put(sortkey, i);
            }
        }
    }
    
    /**
     * The overlay is added directly to the window manager, so onDestroy must remove it.
     */
    private void initOverlay() {
        // Inflated without a parent and placed in its own window that takes neither touches nor
        // focus, so it floats over the list without blocking the letter bar.
        overlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.letterlistview_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }
    
    /**
     * Called as the finger moves over the letter bar. A letter with no contacts still shows in the
     * overlay but leaves the list where it is.
     */
    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                listView.setSelection(position);
            }
            overlay.setText(s);
            overlay.setVisibility(View.VISIBLE);
            // Dropping the pending hide first keeps the overlay visible while letters keep
            // changing. It hides only once no new letter arrives within the delay.
            overlayHandler.removeCallbacks(overlayThread);
            // 延迟半秒后执行，让overlay为不可见
            overlayHandler.postDelayed(overlayThread, 500);
        }

    }
    
    /**
     * A Runnable posted to overlayHandler, so it runs on the UI thread, not on a separate thread.
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlay.setVisibility(View.GONE);
        }

    }
    
    public void goBack(View v){
        finish();
    }
    
    @Override
    protected void onDestroy() {
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // Removes the window added by initOverlay, which runs during onCreate, so the view is
        // attached by the time this runs.
        windowManager.removeView(overlay);
        super.onDestroy();
    }

}
