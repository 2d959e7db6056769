/*
 * Lists the phone's contacts under three tabs chosen by type (all, VV friends, favorites), with a
 * search box, a letter index bar and long-press desktop shortcuts. Each tab switch, sync or search
 * builds a new list on a background thread, which sorts it and posts it through handler.
 * dealWithHandler then copies the list into contactList, which the adapter renders, and rebuilds
 * alphaIndexer for the letter bar. While a load runs the buttons are unclickable, and the tab
 * currently shown stays unclickable afterwards. Tapping a row opens the detail screen, and some
 * result codes from started screens drop the cached list and reload it.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.adapter.AllFriendsAdapter;
import com.velberen.vvipphone.bean.Contact;
import com.velberen.vvipphone.widget.WidgetToCallActivity;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;
import com.vv.util.contact.ContactList;
import com.vv.util.contact.ContactListFilter;
import com.vv.util.contact.SortKeyComparator;
import com.vv.view.MyLetterListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AllFriendsActivity extends MyActivity { 
	
	//0所有好友，1VV好友，2收藏的电话
	private int type = 0;	
	private ListView listView;
	private Button syn_contacts;  //同步电话本
	private Button add_contacts;   //添加好友
	private RadioButton vv_contacts;    //VV好友
	private RadioButton all_contacts;   //所有好友
	private RadioButton collect_contents;   //收藏的电话
	/**
	 * Created once in initView and kept, so loads change contactList's contents in place and then
	 * call notifyDataSetChanged.
	 */
	private AllFriendsAdapter adapter;
	private ProgressBar myDialog;
	private EditText et_search;   //搜索框
	/**
	 * The list the adapter shows; it is only cleared and refilled, never reassigned, because the
	 * adapter holds this same instance.
	 */
	private ArrayList<Contact> contactList;
	// The list the latest load or search fills; dealWithHandler shows only this one.
	private ArrayList<Contact> newList;
	
	private MyLetterListView letterListView;// 字母索引
    private HashMap<String, Integer> alphaIndexer; // 存存放存在的汉语拼音首字母和与之对应的列表位置
    private Handler overlayHandler;
    private OverlayThread overlayThread; // 隐藏首字母对话框
    private TextView overlay; // 对话框首字母textview

    //避免联系人搜索和重新获取列表的冲突
    private Boolean isLoading = false;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_allfriends);
		// initView must run before initData, because getContact uses the adapter, progress bar and
		// buttons it sets up.
		initView();
		
		initData();
		
		// Runs after the first load has started; it may offer a full sync that starts a second,
		// refreshing load.
		synTips();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRestart() {
		// Redraws the current rows when the activity returns to the foreground; the list itself is
		// not reloaded here.
		adapter.notifyDataSetChanged();
		super.onRestart();
	}
	
	private void initView() {
		
		myDialog = (ProgressBar)findViewById(R.id.contact_progress);
		listView = (ListView)findViewById(R.id.contact_listView);
		contactList = new ArrayList<Contact>(); 
		adapter = new AllFriendsAdapter(this, contactList, sp);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClick);
		listView.setOnScrollListener(onScroll());
		listView.setOnItemLongClickListener(onItemLongClick());
		
		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		overlayHandler = new Handler();
		// One Runnable is reused so that removeCallbacks can cancel a pending hide before a new
		// one is posted.
		overlayThread = new OverlayThread();
		initOverlay();
		
		et_search = (EditText)findViewById(R.id.contactconte_et_search);
		et_search.addTextChangedListener(watcher);
		
		add_contacts = (Button)findViewById(R.id.contactcontents_add);  //添加按钮
		vv_contacts = (RadioButton)findViewById(R.id.contactcontents_vv);   // VV联系人
		all_contacts = (RadioButton)findViewById(R.id.contactcontents_all); // 所有通讯录
		collect_contents = (RadioButton)findViewById(R.id.contactcontents_collect);   //收藏的电话
		syn_contacts = (Button)findViewById(R.id.contactcontents_syn);     //同步通讯录
		// Each call makes a new listener; they all dispatch on the view id.
		add_contacts.setOnClickListener(onClick());
		vv_contacts.setOnClickListener(onClick());
		all_contacts.setOnClickListener(onClick());
		collect_contents.setOnClickListener(onClick());
		syn_contacts.setOnClickListener(onClick());
	}
	
	private void initData(){
		getContact(false);
	}
	
	private View.OnClickListener onClick(){
		return new View.OnClickListener() {
			public void onClick(View v) {		
				// Raised so that et_search.setText("") below, which fires the TextWatcher during
				// the call, does not start a search over the tab's list while it loads.
				isLoading = true;
				
				switch (v.getId()) {
				case R.id.contactcontents_syn:
					// Sync keeps the current tab and asks getContact for a refreshed list.
					getContact(true);
					break;
				case R.id.contactcontents_all:	
					type = 0;
					// The add button is shown only on the VV friends tab.
					add_contacts.setVisibility(View.GONE);	
					getContact(false);
					break;
				case R.id.contactcontents_vv:		
					type = 1;
					add_contacts.setVisibility(View.VISIBLE);
					getContact(false);
					break;
				case R.id.contactcontents_collect:	
					type = 2;
					add_contacts.setVisibility(View.GONE);
					getContact(false);
					break;
				case R.id.contactcontents_add:	//添加好友
					Intent intent = new Intent(AllFriendsActivity.this,AddContactActivity.class);
					// Request code 1; onActivityResult looks only at the result code.
					startActivityForResult(intent, 1);
					
					break;
				}
			
				et_search.setText("");
				
				// Cleared after setText, so later typing searches again.
				isLoading = false;
			}
		};
	}
	
	/**
	 * Clears the list and disables the buttons on the UI thread. The worker then fills and sorts
	 * a new list and posts it with arg1 100; dealWithHandler shows and indexes it, hides the
	 * progress bar and re-enables the buttons. refresh is true only from the sync button and the
	 * sync prompt.
	 */
	private void getContact(final Boolean refresh){
		contactList.clear();
		adapter.notifyDataSetChanged();
		if(myDialog != null){
			myDialog.setVisibility(View.VISIBLE);
		}
		setClickable(false);
		// Assigned on the UI thread before the worker starts, so a slower earlier worker's list
		// fails the identity check in dealWithHandler.
		final ArrayList<Contact> list = newList = new ArrayList<Contact>();
		new Thread(){
			public void run() {
				synchronized (ContactList.class) { // copied before another tab's load refills it
					list.addAll(ContactList.getConctList(AllFriendsActivity.this,type,refresh));
				}
				
				SortKeyComparator myComparator = new SortKeyComparator(); 
				// Sorting by sort key keeps equal keys next to each other, which getAlphaIndexer
				// relies on.
				Collections.sort(list, myComparator);
				// what 0, arg1 100, arg2 0 and the list as obj; dealWithHandler matches on arg1
				// and on obj's identity.
				handler.obtainMessage(0,100,0,list).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Filters the current tab's cached list by the search text on a worker, then posts the result
	 * the same way getContact does. When the tab has no cached list yet, it returns at once and
	 * leaves the buttons as they are.
	 */
	private void getSearchContact(final String search){
		
		// Fetched on the UI thread; the filter reads this same object later, inside the lock.
		final ArrayList<Contact> oldList = ContactList.getConctList(type);	
		
		if(oldList == null) return;
		setClickable(false);
		final ArrayList<Contact> list = newList = new ArrayList<Contact>();
		new Thread() {	
			public void run() {
				synchronized (ContactList.class) { // not while a load refills the cached list
					list.addAll(ContactListFilter.filter(oldList, search));
				}
				SortKeyComparator myComparator = new SortKeyComparator(); 
				Collections.sort(list, myComparator);
				handler.obtainMessage(0,100,0,list).sendToTarget();
			}
		}.start();
	}
	
	 
	private TextWatcher watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {	
			// Only text the user types reaches here while isLoading is false; the clearing done by
			// the tab buttons is skipped.
			if(!isLoading){
				getSearchContact(s.toString());
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		public void afterTextChanged(Editable s) {
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row position indexes contactList, the list the adapter was given.
			Contact contact = contactList.get(position);
			String contactId = contact.getId();
			String name = contact.getName();
			ArrayList<String> numbers = contact.getNumbers();
			Intent intent = new Intent(AllFriendsActivity.this,ContactDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", contactId);
			bundle.putSerializable("numbers", numbers);
			bundle.putString("name", name);
			intent.putExtras(bundle);
			
			// Request code 1, like the add button; a result code of 1 from the detail screen
			// reloads the list.
			AllFriendsActivity.this.startActivityForResult(intent, 1);
		} 
	};
	
	/**
	 * 获得汉语拼音首字母出现的位置
	 */
	public void getAlphaIndexer() {
		// Rebuilt from scratch after each load, so no letter keeps pointing at a row of an earlier
		// list.
		alphaIndexer = new HashMap<String, Integer>();
		for (int i = 0; i < contactList.size(); i++) {
			
			Contact info = contactList.get(i);
			String sortkey = info.getSortKey();
		
			String previewStr = " ";
			if (i - 1 >= 0) {
				Contact previewInfo = contactList.get(i - 1);
				previewStr = previewInfo.getSortKey();
			}
			
			// A key is stored only where it differs from the previous row's key. With the list
			// sorted, each key maps to its first row: keys A, A, B, C give A→0, B→2, C→3. Row 0 is
			// compared with a single space, so it is stored unless its key is a space.
			if (!previewStr.equals(sortkey)) {
				alphaIndexer.put(sortkey, i);
			}
		}
	}
  
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.letterlistview_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let touches and key input pass through the
		// overlay window to the activity under it.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// Added on top of the activity's own window; it stays attached until onDestroy removes it.
		windowManager.addView(overlay, lp);
	}
	
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

		/**
		 * 通过手势滑动首字母列表的某项，查找到列表中第一个与该项的拼音字母匹配的列表项，
		 * 并且让它显示在列表的最上端
		 * @param s
		 */
		public void onTouchingLetterChanged(String s) {
			// Touches are ignored until the first load has finished and built the index.
			if(alphaIndexer == null || contactList == null){
				return;
			}
			// A letter with no contacts leaves the scroll position unchanged but is still shown in
			// the overlay.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				listView.setSelection(position);
			}
			overlay.setText(s);
			overlay.setVisibility(View.VISIBLE);
			overlayHandler.removeCallbacks(overlayThread);
			// Cancelling the pending hide first means the overlay disappears 500 ms after the last
			// touch rather than after the first one.
			overlayHandler.postDelayed(overlayThread, 500);
		}

	}
	
	private class OverlayThread implements Runnable {
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
	protected void dealWithHandler(Message msg) {
		// 100 is the completion code both loaders send with their list; every other message goes
		// to the base class. Only the list of the latest load or search is shown; any other 100,
		// such as a list a later one overtook, is dropped.
		if(msg.arg1 == 100){
			if(msg.obj != newList){
				return;
			}
			contactList.clear();
			contactList.addAll(newList);
			// Runs only after contactList is refilled, because getAlphaIndexer reads it.
			getAlphaIndexer();
			if(myDialog != null){
				myDialog.setVisibility(View.GONE);
			}	
			setClickable(true);
			adapter.notifyDataSetChanged();
		}
		else{
			super.dealWithHandler(msg);
		}
	}
	
	protected int dealWithQueryNumberStatusResult(JSONObject jsonObj) throws JSONException{
		// Returns the base class's result unchanged; the only addition is the redraw, which the
		// null check skips if it comes before initView.
		int result = super.dealWithQueryNumberStatusResult(jsonObj);
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code 1 drops the cached list and reloads the current tab; result code 2 does
		// so only on the favorites tab.
		if(resultCode == 1 || (resultCode == 2 && type ==2)){
			ContactList.setContactListNull();
			getContact(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private AbsListView.OnScrollListener onScroll(){
		return new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Buttons are disabled while a finger drags the list and re-enabled when scrolling
				// stops; a fling state changes neither.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					setClickable(false);
				}
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					setClickable(true);
				}
			}	
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		};
	}
	
	private void setClickable(Boolean bClickable){
		add_contacts.setClickable(bClickable);
		all_contacts.setClickable(bClickable);
		vv_contacts.setClickable(bClickable);
		collect_contents.setClickable(bClickable);
		syn_contacts.setClickable(bClickable);
		// The current tab stays unclickable even when the others are enabled, so tapping it again
		// does not reload. With type 1, for example, every button except vv_contacts becomes
		// clickable.
		if(type == 0){
			all_contacts.setClickable(false);
		}
		else if(type == 1){
			vv_contacts.setClickable(false);
		}
		else if(type  ==2){
			collect_contents.setClickable(false);
		}
	}
	
	private void synTips(){
		// When no time is stored, or it does not match the pattern below, parse throws
		// ParseException and no prompt is shown.
		String synTime = this.sp.getString("synTime", "");
		try {
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
            "yyyyMMdd HH:mm:ss");
			java.util.Date synDate = sdf.parse(synTime);
			java.util.Date now = new java.util.Date(System.currentTimeMillis());
			long diff = now.getTime()-synDate.getTime();
			//15*24*60*60*1000
			if(diff >= 1296000000)
			{
				// Called before the dialog appears, so it runs whether the user confirms or
				// cancels.
				ContactList.saveSynTime(this);
				MessageBox();
			}	
		}
		catch (ParseException e) {
				e.printStackTrace();
		}
	}
	
	private void MessageBox() {
		new AlertDialog.Builder(AllFriendsActivity.this)
				.setTitle(R.string.warning)
				.setMessage(R.string.syn_text)
				.setPositiveButton(R.string.modify_sure,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Confirming deletes the stored contacts, then starts a refreshing
								// load of the current tab.
								DatabaseHelper.getInstance().deleteAllContact();
								getContact(true);
							}
						}).setNegativeButton(R.string.cancel, null)
				.show();
	}
	
	@Override
	protected void onDestroy(){
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Detaches the overlay window that initOverlay added.
		windowManager.removeView(overlay);
		super.onDestroy();
	}
	
	private AdapterView.OnItemLongClickListener onItemLongClick(){
		
		return new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				Contact contact = contactList.get(position);
				ArrayList<HashMap<String, String>> numberData = new ArrayList<HashMap<String,String>>();
				
				for(int i=0; i< contact.getNumbers().size();i++){
					
					String number = contact.getNumbers().get(i);
					// Every number gets a paid-call entry, and a VV number also gets a free-call
					// entry right after it. Numbers X (VV) and Y give: paid X, free X, paid Y.
					makeItem(numberData,number,false);
					
					// This local type hides the field, so the tab selection is untouched.
					int type = DatabaseHelper.getInstance().isVVNumber(number);
					if(type == 1){
						makeItem(numberData,number,true);
					}
				}
				
				showListDialog(contact.getName(),numberData);
				
				return true;
			}
			
		};
	}
	
	private void makeItem(ArrayList<HashMap<String, String>> numberData,String number,Boolean isFree){
		HashMap<String, String> map = new HashMap<String, String>();
		
		String titleStr;
		if(isFree){
			titleStr = getResources().getText(R.string.call_the_free_phone).toString();
			// The free entry dials the number with 10001 in front, so 123 becomes 10001123, while
			// its title shows the bare number.
			map.put("number", "10001"+number);
		}
		else{
			titleStr = getResources().getText(R.string.call_the_pay_phone).toString();
			map.put("number", number);
		}
		
		map.put("title", titleStr+number);
		
		numberData.add(map);
	}
	
	private void showListDialog(final String name,final ArrayList<HashMap<String, String>> numberData){
		
		String[] titles = new String[numberData.size()];
		for(int i=0; i< numberData.size(); i++){
			titles[i] = numberData.get(i).get("title");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = getResources().getText(R.string.add_desktop_contacts).toString();
		builder.setTitle(title);
		builder.setItems(titles,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// titles was built from numberData in the same order, so the chosen row's
					// index which selects its map.
					String number = numberData.get(which).get("number");
					addShortcut(name,number);
				}
			});
	    builder.create().show();
	}
	
	private void addShortcut(String name,String number) {
		Intent addShortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// duplicate true lets the launcher add another shortcut even when one with this name
		// already exists.
		addShortCutIntent.putExtra("duplicate", true);

		Parcelable icon = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.icon_desktopcontacts);

		// The shortcut opens WidgetToCallActivity with type 0 and the chosen name and number; for
		// a free entry the number carries the 10001 prefix.
		Intent startIntent = new Intent(this, WidgetToCallActivity.class);
		startIntent.putExtra("type",0);
		startIntent.putExtra("name",name);
		startIntent.putExtra("phoneNumber",number);
	
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		addShortCutIntent
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startIntent);
		
		// The launcher handles the broadcast; the toast below is shown right after sending it,
		// without waiting for any reply.
		sendBroadcast(addShortCutIntent);

		String text = getString(R.string.successfully_added);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
}
