/*
 * Shows the user's call records in a list, with an on-screen dialpad above it for typing and
 * calling a number. Digits typed on the pad go into the number field, and its TextWatcher
 * re-filters the list on every change. The filter tries three things in turn: a "00"+code country
 * switch, then a contact search, then a search of the records. Records are reloaded from
 * DatabaseHelper into contactList, which the adapter shares, and then notifyDataSetChanged redraws
 * the list. Calls go through callPhone, which checks the number, may ask how to dial, and hands
 * off to Common.makePhone only when the phone service state is 3 or more.
 */
package com.velberen.vvipphone;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberen.vvipphone.adapter.CallRecordsAdapter;
import com.velberen.vvipphone.bean.CountryCode;
import com.vv.common.Common;
import com.vv.common.Constants;
import com.vv.common.MyActivity;
import com.vv.db.DatabaseHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Listens for list item clicks itself, and dialpad, tab and edit buttons use inner listener
 * classes that all edit the same fields.
 */
public class CallRecordsActivity extends MyActivity implements
		OnItemClickListener {
	private CallRecordsAdapter adapter;
	/**
	 * Shared with the adapter, so getRecords and getSearchContacts clear and refill it in place
	 * rather than replacing it.
	 */
	private ArrayList<HashMap<String, Object>> contactList;
	private Button btnAllRecords, btnMissRecords, btn_edit, btn_complete,
			btn_empty;
	private ListView contactLisView;
	private ImageButton imgbtn_one, imgbtn_two, imgbtn_three, imgbtn_four,
			imgbtn_five, imgbtn_six, imgbtn_seven, imgbtn_eight, imgbtn_nine,
			imgbtn_star, imgbtn_zero, imgbtn_shape;
	private ImageButton btn_back;
	private LinearLayout btnCall;
	private String cc;
	private String countryName;
	private ProgressBar progress = null;

	private TextView tvw_cc;
	private TextView tvw_ccStr;
	private EditText tvw_number;
	private HorizontalScrollView hsv_text;
	/**
	 * Static because the static showKeyboardHandler reads it; it is only set in init, so that
	 * handler must not get a message before onCreate has run.
	 */
	private static LinearLayout dialpad;
	private static RelativeLayout rlt_head;
	private String strNumber = "";
	private static Animation mShowAction = null;
	/**
	 * Vibrator pattern of off/on durations in milliseconds: wait 10, then vibrate 30, for every
	 * keypress.
	 */
	private static long pattern[] = { 10, 30 };
	private Vibrator vibrator;

	private Cursor phoneCursor;
	private String user = null;

	/**
	 * Stays false until the startup message 101 is handled, so text changes before then do not
	 * query or redraw the list.
	 */
	private boolean isLoadFinished = false;

	/**
	 * Maps the last 8 characters of a number to its index in contactList, so getRecords keeps one
	 * row per number.
	 */
	private HashMap<String, Integer> numberMap;

	private int status = 0; // 0 : All 2:Miss

	/**
	 * Toggles between the header and the dialpad; showing the pad plays mShowAction so it slides
	 * up.
	 */
	public static Handler showKeyboardHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialpad.getVisibility() == View.VISIBLE) {
				rlt_head.setVisibility(View.VISIBLE);
				dialpad.setVisibility(View.GONE);
			} else {
				rlt_head.setVisibility(View.GONE);
				dialpad.startAnimation(mShowAction);
				dialpad.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * arg1 100 reloads the records; arg1 101 ends startup by enabling the call button, hiding the
	 * progress bar and filling in any "number" extra. Any other message goes to the base class.
	 */
	protected void dealWithHandler(Message msg) {
		if (msg.arg1 == 100) {
			getRecords("");
			adapter.notifyDataSetChanged();
		} else if (msg.arg1 == 101) {
			isLoadFinished = true;
			btnCall.setClickable(true);
			progress.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			String number = getIntent().getStringExtra("number");
			if (number != null) {
				strNumber = number;
				tvw_number.setText(strNumber);
			}
			tvw_number.requestFocus();
			// Puts the cursor at the end of the prefilled number so the next dialpad press
			// appends.
			tvw_number.setSelection(strNumber.length());
		} else {
			super.dealWithHandler(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must come first, because getRecords fills numberMap and calls the adapter, both of
		// which it creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callrecords);
		init();
		getRecords("");
		// Posted instead of called directly, so startup finishes on a later pass of the message
		// loop, after onCreate returns.
		handler.obtainMessage(0, 101, 0)
				.sendToTarget();
	}

	private void init() {
		user = sp.getString("USER_USERNAME", null);
		// Falls back to "+86" and the china string when no country has been chosen yet.
		cc = sp.getString("CC_COUNTRYCODE", "+86");
		countryName = sp.getString("CC_COUNTRYNAME",
				getResources().getString(R.string.china));

		contactList = new ArrayList<HashMap<String, Object>>();
		numberMap = new HashMap<String, Integer>();

		btnAllRecords = (Button) findViewById(R.id.radio_records_all);
		btnMissRecords = (Button) findViewById(R.id.radio_records_miss);
		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_complete = (Button) findViewById(R.id.btn_complete);
		btn_empty = (Button) findViewById(R.id.btn_empty);
		btnAllRecords.setOnClickListener(new btnallRecordsOnClickListener());
		btnMissRecords.setOnClickListener(new btnMissRecordsOnClickListener());
		btn_edit.setOnClickListener(onClick());
		btn_complete.setOnClickListener(onClick());
		btn_empty.setOnClickListener(onClick());

		contactLisView = (ListView) findViewById(R.id.list_call_all);

		rlt_head = (RelativeLayout) findViewById(R.id.rlt_head);

		dialpad = (LinearLayout) findViewById(R.id.bottom_panel);
		imgbtn_zero = (ImageButton) findViewById(R.id.btn_dial_zero);
		imgbtn_one = (ImageButton) findViewById(R.id.btn_dial_one);
		imgbtn_two = (ImageButton) findViewById(R.id.btn_dial_two);
		imgbtn_three = (ImageButton) findViewById(R.id.btn_dial_three);
		imgbtn_four = (ImageButton) findViewById(R.id.btn_dial_four);
		imgbtn_five = (ImageButton) findViewById(R.id.btn_dial_five);
		imgbtn_six = (ImageButton) findViewById(R.id.btn_dial_six);
		imgbtn_seven = (ImageButton) findViewById(R.id.btn_dial_seven);
		imgbtn_eight = (ImageButton) findViewById(R.id.btn_dial_eight);
		imgbtn_nine = (ImageButton) findViewById(R.id.btn_dial_nine);
		imgbtn_star = (ImageButton) findViewById(R.id.btn_dial_star);
		imgbtn_shape = (ImageButton) findViewById(R.id.btn_dial_sharp);
		btnCall = (LinearLayout) findViewById(R.id.btn_dial_call);
		// Kept unclickable until message 101 sets it clickable again.
		btnCall.setClickable(false);

		tvw_number = (EditText) findViewById(R.id.txt_dial_text);
		hsv_text = (HorizontalScrollView) findViewById(R.id.hsv_text);
		// Returns false so the scroll view still scrolls, while a touch also moves focus and the
		// cursor to the end of the number.
		hsv_text.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tvw_number.requestFocus();
				tvw_number.setSelection(strNumber.length());
				return false;
			}
		});
		btn_back = (ImageButton) findViewById(R.id.activity_callrecords_btn_back);
		progress = (ProgressBar) findViewById(R.id.call_pb);
		// Moves from one full view height below its place (y 1.0) to its place (y 0.0) in 300 ms,
		// so the dialpad slides up from the bottom.
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(300);
		dialpad.startAnimation(mShowAction);
		dialpad.setVisibility(View.VISIBLE);

		ButtonOnClickListener btnListener = new ButtonOnClickListener();

		btnCall.setOnClickListener(btnListener);
		imgbtn_zero.setOnClickListener(btnListener);
		imgbtn_one.setOnClickListener(btnListener);
		imgbtn_two.setOnClickListener(btnListener);
		imgbtn_three.setOnClickListener(btnListener);
		imgbtn_four.setOnClickListener(btnListener);
		imgbtn_five.setOnClickListener(btnListener);
		imgbtn_six.setOnClickListener(btnListener);
		imgbtn_seven.setOnClickListener(btnListener);
		imgbtn_eight.setOnClickListener(btnListener);
		imgbtn_nine.setOnClickListener(btnListener);
		imgbtn_star.setOnClickListener(btnListener);
		imgbtn_shape.setOnClickListener(btnListener);
		btn_back.setOnClickListener(btnListener);
		btn_back.setOnLongClickListener(new deleteOnLongClickListener());

		tvw_number.addTextChangedListener(watcher);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Keep the system keyboard hidden while the number field has focus
		try {
			// getMethod throws when the platform has no such method; the catch lets init carry on
			// in that case.
			Class<EditText> cls = EditText.class;
			Method setShowSoftInputOnFocus = cls.getMethod(
					"setShowSoftInputOnFocus", boolean.class);
			setShowSoftInputOnFocus.setAccessible(true);
			setShowSoftInputOnFocus.invoke(tvw_number, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		// contactList is still empty here, and the adapter is filled by the getRecords call in
		// onCreate.
		adapter = new CallRecordsAdapter(this, contactList);
		contactLisView.setAdapter(adapter);
		contactLisView.setOnItemClickListener(this);

		contactLisView.setOnTouchListener(new ItemTouchEvent());
		tvw_cc = (TextView) findViewById(R.id.tvw_cc);
		tvw_ccStr = (TextView) findViewById(R.id.tvw_ccStr);
		tvw_cc.setOnClickListener(onClick());
		tvw_ccStr.setOnClickListener(onClick());

		tvw_cc.setText(cc);
		tvw_ccStr.setText(countryName + "(" + cc + ")");
	}

	@Override
	protected void onResume() {
		// Clearing the field goes through the watcher, which reloads the full records once loading
		// has finished.
		strNumber = "";
		tvw_number.setText(strNumber);
		super.onResume();
	}

	@Override
	protected void onPause() {
		btnDisplayMode(false);
		super.onPause();
	}

	/**
	 * Replaces the selection with text and puts the cursor after it. For example, "123" with the
	 * cursor at 1 and text "9" gives "1923" with the cursor at 2.
	 */
	private void textInput(String text) {
		strNumber = tvw_number.getText().toString();
		int start = tvw_number.getSelectionStart();
		int end = tvw_number.getSelectionEnd();

		String str1 = strNumber.substring(0, start);
		String str2 = strNumber.substring(end);

		strNumber = str1 + text + str2;
		tvw_number.setText(strNumber);
		// start is within the old text and text here is one character long, so the new cursor
		// position start + 1 fits in the new string.
		if (strNumber.length() >= start + 1) {
			tvw_number.requestFocus();
			tvw_number.setSelection(start + 1);
		}
	}

	/**
	 * Backspace for the number field. With no selection it deletes the character before the
	 * cursor: "1234" with the cursor at 2 becomes "134" with the cursor at 1. With a selection it
	 * deletes the selection: "1234" with 1..3 selected becomes "14". A cursor at 0 with no
	 * selection does nothing.
	 */
	private void subStringStr() {
		strNumber = tvw_number.getText().toString();
		if (tvw_number.length() > 0) {
			int start = tvw_number.getSelectionStart();
			int end = tvw_number.getSelectionEnd();
			if (start == end) {
				if (start != 0) {
					String str1 = strNumber.substring(0, start - 1);
					String str2 = strNumber.substring(end);

					strNumber = str1 + str2;
					tvw_number.setText(strNumber);
					tvw_number.requestFocus();
					tvw_number.setSelection(start - 1);
				}
			} else {
				String str1 = strNumber.substring(0, start);
				String str2 = strNumber.substring(end);

				strNumber = str1 + str2;
				tvw_number.setText(strNumber);
				tvw_number.requestFocus();
				tvw_number.setSelection(start);
			}
		}
	}

	/**
	 * Hides the dialpad once a finger moves more than 20 px along either axis from where it went
	 * down. Returns false so the list still scrolls and item clicks still fire.
	 */
	class ItemTouchEvent implements OnTouchListener {
		private float x, y;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x = event.getX();
				y = event.getY();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (Math.abs(event.getX() - x) > 20
						|| Math.abs(event.getY() - y) > 20) {
					if (dialpad.getVisibility() == View.VISIBLE) {
						rlt_head.setVisibility(View.VISIBLE);
						dialpad.setVisibility(View.GONE);
					}
				}
			}
			return false;
		}
	}

	/**
	 * Builds a new listener on each call and picks the action by view id. Adapter status 2 is used
	 * while editing and 0 in normal view; getSearchContacts sets 1 for contact results.
	 */
	private OnClickListener onClick() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_empty:
					deleteAll(v);
					break;
				case R.id.btn_edit:
					btnDisplayMode(true);
					adapter.setStatus(2);
					adapter.notifyDataSetChanged();
					break;
				case R.id.btn_complete:
					btnDisplayMode(false);
					adapter.setStatus(0);
					adapter.notifyDataSetChanged();
					break;

				case R.id.tvw_cc:
					startCountryCodeListActivity();
					break;
				case R.id.tvw_ccStr:
					startCountryCodeListActivity();
					break;
				default:
					break;
				}
			}
		};
	}

	private void startCountryCodeListActivity() {
		Intent intent = new Intent(this, CountryCodeListActivity.class);

		// Request code 1; onActivityResult checks only the result code.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 must carry "cc" and "countryName" extras; the choice is saved to
		// preferences so init picks it up next time.
		if (resultCode == 1) {
			cc = data.getStringExtra("cc");
			countryName = data.getStringExtra("countryName");
			tvw_cc.setText(cc);
			tvw_ccStr.setText(countryName + "(" + cc + ")");
			editor.putString("CC_COUNTRYCODE", cc);
			editor.putString("CC_COUNTRYNAME", countryName);
			editor.commit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty argument means the dialpad button: the typed number is used with the current cc in
	 * front. A number from the list is dialled as given, and noCcPhoneNum then holds that same
	 * number.
	 */
	private void callPhone(String noCcPhoneNum) {
		String phoneNb;
		if ("".equals(noCcPhoneNum)) {
			noCcPhoneNum = tvw_number.getText().toString();
			if (TextUtils.isEmpty(noCcPhoneNum)) {
				Toast.makeText(this, R.string.empty_number, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			phoneNb = cc + noCcPhoneNum;
		} else {
			phoneNb = noCcPhoneNum;
		}
		// Allows one optional leading "+", then only digits, ',', '*' and '#'. "+12*3" passes,
		// "12a" fails. It is applied to the number without cc.
		String REG = "^\\+?[0-9,*,#]*$";
		if (!noCcPhoneNum.matches(REG)) {
			Toast.makeText(this, getString(R.string.number_format_error),
					Toast.LENGTH_SHORT).show();
		} else {
			String phoneName = DatabaseHelper.getInstance().getNameByNumber(
					noCcPhoneNum);
			// Falls back to the number itself when the database has no name for it.
			if (phoneName == null || "".equals(phoneName))
				phoneName = noCcPhoneNum;
			int numberType = DatabaseHelper.getInstance().isVVNumber(
					noCcPhoneNum);
			// For numbers where isVVNumber gives 1, the user chooses. The positive button uses
			// phoneNb, which carries the cc prefix for typed numbers. The negative button uses the
			// plain number with the free-call flag set.
			if (numberType == 1) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.dialog_message)
						.setPositiveButton(
								R.string.make_money_phone,
								onAlertDialogClick(phoneName, phoneNb,
										false))
						.setNegativeButton(
								R.string.make_free_phone,
								onAlertDialogClick(phoneName, noCcPhoneNum,
										true)).show();

			} else {
				int state = Constants.phoneService.getPhoneState();
				// A state below 3 means no call: the user gets a busy toast and setVoiceServerInfo
				// is called with the preferences.
				if (state >= 3) {
					Common.makePhone(this, state, phoneNb, phoneName, user);
				} else {
					Toast.makeText(this, R.string.network_busy,
							Toast.LENGTH_SHORT).show();
					Common.setVoiceServerInfo(sp);
				}
			}
		}
	}

	/**
	 * Checks the service state again at click time, since the dialog may have been open a while.
	 * For a free call a leading "+86" is removed and "10001" put in front: "+86123" becomes
	 * "10001123".
	 */
	private DialogInterface.OnClickListener onAlertDialogClick(
			final String name, final String number, final Boolean isFree) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Constants.phoneService.getPhoneState() >= 3) {
					String strNumber = number;
					if (isFree) {
						if (strNumber.startsWith("+86"))
							strNumber = strNumber.substring(3);
						strNumber = "10001" + strNumber;
					}
					int state = Constants.phoneService.getPhoneState();
					Common.makePhone(CallRecordsActivity.this, state,
							strNumber, name, user);
				} else {
					Toast.makeText(CallRecordsActivity.this,
							R.string.network_busy, Toast.LENGTH_SHORT).show();
					Common.setVoiceServerInfo(sp);
				}
			}
		};
	}

	/**
	 * Only acts after loading finishes. Empty text leaves edit mode and lists all records. Other
	 * text hides the edit buttons and tries the country-code switch, then a contact search, then a
	 * record search when no contacts were added.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (isLoadFinished) {
				if ((s.toString().length()) == 0) {
					btnDisplayMode(false);
					getRecords("");
				} else {
					btn_edit.setVisibility(View.GONE);
					btn_complete.setVisibility(View.GONE);
					btn_empty.setVisibility(View.GONE);
					// When the switch succeeds it sets the field to "", which runs this watcher
					// again through its empty-text branch and reloads the records.
					if (!changeIntoCountryCode(s.toString())) {
						getSearchContacts(s.toString());
						if (contactList.size() == 0) {
							getRecords(s.toString());
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Loads records for the current status and user, keeping only the first row for each
	 * last-8-character key. For example, "+8612345678901" and "12345678901" both end in "45678901"
	 * and show as one entry, so the query's row order decides which one is kept.
	 */
	private void getRecords(String txtSearch) {
		Cursor cursor = DatabaseHelper.getInstance().getRecords(txtSearch,
				user, status);
		contactList.clear();
		numberMap.clear();
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor
					.getColumnIndex("phonenumber"));
			String temp;
			if (number.length() > 8) {
				temp = number.substring(number.length() - 8, number.length());
			} else {
				temp = number;
			}
			// Show only one entry per number, matched on its last 8 digits
			if (numberMap.get(temp) == null) {
				int id = cursor.getInt(cursor
						.getColumnIndex("id"));
				// Row status from the cursor; this local hides the tab field of the same name
				// inside the block.
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				String name = DatabaseHelper.getInstance()
						.getNameByNumber(number);
				String calltime = cursor
						.getString(cursor
								.getColumnIndex("calltime"));
				String endtime = cursor
						.getString(cursor
								.getColumnIndex("endtime"));
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("id", id);
				map.put("name", name);
				map.put("number", number);
				map.put("status", status);
				map.put("calltime", calltime);
				map.put("endtime", endtime);
				contactList.add(map);
				numberMap.put(temp, contactList.size() - 1);
			}
		}
		cursor.close();
		// Tells the adapter to draw record rows, not contact rows or edit mode.
		adapter.setStatus(0);
	}

	class zeroOnLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Inserts "+" at the cursor through textInput, replacing any selection.
			textInput("+");
			return true;
		}
	}

	/**
	 * Sets the tab before clearing the field, because the watcher's empty-text branch calls
	 * getRecords, which reads status.
	 */
	class btnallRecordsOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			btnDisplayMode(false);
			status = 0;
			strNumber = "";
			tvw_number.setText(strNumber);
		}
	}

	class btnMissRecordsOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			btnDisplayMode(false);
			// Status 2 selects missed calls, and the field is cleared so the watcher reloads with
			// that filter.
			status = 2;
			strNumber = "";
			tvw_number.setText(strNumber);
		}
	}

	/**
	 * Reads column 0 as the name and column 1 as the number, and skips rows with no number. A null
	 * cursor leaves the list as it was. numberMap is not changed here.
	 */
	private void getSearchContacts(String txtSearch) {
		phoneCursor = DatabaseHelper.getInstance().getSearchContacts(txtSearch);
		if (null == phoneCursor) {
			return;
		} else {
			contactList.clear();
			while (phoneCursor.moveToNext()) {
				String phoneNumber = phoneCursor.getString(1);
				if (TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor.getString(0);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", contactName);
				map.put("number", phoneNumber);
				contactList.add(map);
			}
			phoneCursor.close();
			adapter.setStatus(1);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes a non-empty number, so callPhone dials it without adding cc.
		String phoneNb = contactList.get(position).get("number").toString();
		callPhone(phoneNb);
	}

	/**
	 * Asks for confirmation, then deletes all records, reloads, and leaves edit mode.
	 */
	public void deleteAll(View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.warning)
				.setMessage(R.string.delete_all_records)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DatabaseHelper.getInstance().deleteRecords(
										"ALL");
								getRecords("");
								adapter.notifyDataSetChanged();
								btnDisplayMode(false);
							}
						}).setNegativeButton(R.string.cancer, null).show();
	}

	/**
	 * Long-pressing backspace deletes everything before the selection end: "12345" with the cursor
	 * at 3 becomes "45" with the cursor at 0.
	 */
	class deleteOnLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			strNumber = tvw_number.getText().toString();
			int end = tvw_number.getSelectionEnd();
			strNumber = strNumber.substring(end);

			tvw_number.setText(strNumber);
			tvw_number.requestFocus();
			tvw_number.setSelection(0);
			return true;
		}
	}

	/**
	 * Every press vibrates first, the call and backspace buttons included. Afterwards the scroll
	 * view moves to the right end so the latest digits stay in view.
	 */
	class ButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			int btnid = v.getId();
			vibrator.vibrate(pattern, -1);
			switch (btnid) {
			case R.id.btn_dial_zero:
				textInput("0");
				break;
			case R.id.btn_dial_one:
				textInput("1");
				break;
			case R.id.btn_dial_two:
				textInput("2");
				break;
			case R.id.btn_dial_three:
				textInput("3");
				break;
			case R.id.btn_dial_four:
				textInput("4");
				break;
			case R.id.btn_dial_five:
				textInput("5");
				break;
			case R.id.btn_dial_six:
				textInput("6");
				break;
			case R.id.btn_dial_seven:
				textInput("7");
				break;
			case R.id.btn_dial_eight:
				textInput("8");
				break;
			case R.id.btn_dial_nine:
				textInput("9");
				break;
			case R.id.btn_dial_star:
				textInput("*");
				break;
			case R.id.btn_dial_sharp:
				textInput("#");
				break;
			case R.id.btn_dial_call:
				callPhone("");
				break;
			case R.id.activity_callrecords_btn_back:
				subStringStr();
				break;
			default:
				break;
			}
			hsv_text.scrollTo(tvw_number.getMeasuredWidth(), 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Repeat count 0 ignores auto-repeats from a held key. The first press hides the dialpad;
		// with the pad hidden, the press goes to the home screen and the activity keeps running.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (dialpad.getVisibility() == View.VISIBLE) {
				rlt_head.setVisibility(View.VISIBLE);
				dialpad.setVisibility(View.GONE);
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		}
		// Back is always consumed; other keys, such as volume, go on to the system.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * true shows the complete and empty buttons in place of edit; false switches back.
	 */
	private void btnDisplayMode(Boolean isEdit) {
		if (isEdit) {
			btn_edit.setVisibility(View.GONE);
			btn_complete.setVisibility(View.VISIBLE);
			btn_empty.setVisibility(View.VISIBLE);
		} else {
			btn_edit.setVisibility(View.VISIBLE);
			btn_complete.setVisibility(View.GONE);
			btn_empty.setVisibility(View.GONE);
		}
	}

	private Boolean changeIntoCountryCode(String str) {
		// Only 3 to 5 characters are checked, which is "00" plus a code of 1 to 3 digits.
		if (str.length() < 3 || str.length() > 5) {
			return false;
		}
		// "00" followed by a known country code switches the selected country
		if (str.startsWith("00")) {
			String temp = str.substring(2);
			CountryCode countryCodeBean = ((MyApplication) getApplication())
					.getCountryCodeIndex(temp);
			if (countryCodeBean != null) {
				// Drops the first character of the stored code, the "+" in "+86", so "0086"
				// matches with temp "86". The match switches the country, clears the field and
				// saves the choice.
				String countryCode = countryCodeBean.getCc().substring(1);
				if (temp.equals(countryCode)) {
					strNumber = "";
					tvw_number.setText(strNumber);
					cc = countryCodeBean.getCc();
					// The language key defaults to "zh-rCN" when no language has been stored.
					countryName = countryCodeBean.getCountryName(sp.getString(
							"language", "zh-rCN"));
					tvw_cc.setText(cc);
					tvw_ccStr.setText(countryName + "(" + cc + ")");
					editor.putString("CC_COUNTRYCODE", cc);
					editor.putString("CC_COUNTRYNAME", countryName);
					editor.commit();
					return true;
				}
			}
		}
		return false;
	}
}
