/*
 * Robolectric tests that drive the app's dial pad, call records, country-code list, call details
 * and call screens from start to finish. Each test gets a fresh user number and a fresh phone
 * book. It logs in through AppHost and waits until the VoIP phone has registered and the import
 * has stored exactly `contacts` numbers. It then taps views by id and checks text, dialogs,
 * toasts, started intents and call-record rows. A Peer plays the far end: it can dial, answer and
 * hang up, and it reports the VoIP messages it received. The helpers at the end read rows by
 * building adapter views, and count records by number and status.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberen.vvipphone.bean.CountryCode;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import vvstubs.PhoneBook;

/** Dial pad and call records, country codes, call details, outgoing and incoming calls, missed-call notices. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Password for the user `me`, shared by every login in this class.
	 */
	private static final String PW = "pass1234";
	/**
	 * Indexed by digit value, so `type` turns the character '0'..'9' into that key's id; any other
	 * character gives a wrong index.
	 */
	private static final int[] DIGITS = {R.id.btn_dial_zero, R.id.btn_dial_one, R.id.btn_dial_two, R.id.btn_dial_three,
			R.id.btn_dial_four, R.id.btn_dial_five, R.id.btn_dial_six, R.id.btn_dial_seven, R.id.btn_dial_eight, R.id.btn_dial_nine};
	private AppHost host;
	/**
	 * A new phone book is installed for each test. Every entry added before login must also
	 * increment `contacts`.
	 */
	private PhoneBook book;
	/**
	 * Set by `login`. Tab activities live inside it, so clicks on the tab bar go to it.
	 */
	private MainActivity main;
	/**
	 * A fresh number from AppHost for each test, used as the logged-in user and as the owner of
	 * every call record.
	 */
	private String me;
	/**
	 * How many numbers the phone-book import must store before `login` returns. It starts at zero
	 * because JUnit builds a new instance for each test.
	 */
	private int contacts;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		book = PhoneBook.install();
		me = AppHost.number();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	@Test
	public void dialPadEditsAtTheCursorSwitchesCountryAndCallsWithTheCode() throws Exception {
		login();
		CallRecordsActivity cr = dialTab();
		EditText field = cr.findViewById(R.id.txt_dial_text);
		// With "1234" typed and the cursor moved to just after "12", the next key is inserted
		// there, so "9" gives "12934" rather than being appended.
		type(cr, "1234");
		field.setSelection(2);
		type(cr, "9");
		assertEquals("12934", field.getText().toString());
		// Back deletes the character before the cursor, which is the 9 just typed. The cursor is
		// then at 2, between "12" and "34".
		click(cr, R.id.activity_callrecords_btn_back);
		assertEquals("1234", field.getText().toString());
		cr.findViewById(R.id.activity_callrecords_btn_back).performLongClick(); // clears before the cursor
		assertEquals("34", field.getText().toString());
		// The long press left the cursor at the start, so back has nothing before it and "34"
		// stays.
		click(cr, R.id.activity_callrecords_btn_back);
		assertEquals("34", field.getText().toString());
		field.setText("");

		// Before any code is typed, the country display shows China with +86.
		assertEquals(cr.getString(R.string.china) + "(+86)", text(cr, R.id.tvw_ccStr));
		// Typing 00 followed by a code is treated as an international prefix. The field is emptied
		// and the code moves to the country labels, so "0044" gives "+44" and the UK label.
		type(cr, "0044");
		assertEquals("", field.getText().toString());
		assertEquals("+44", text(cr, R.id.tvw_cc));
		assertEquals("英国(+44)", text(cr, R.id.tvw_ccStr));
		type(cr, "2071234567");
		click(cr, R.id.btn_dial_call);
		CallingActivity calling = on(CallingActivity.class);
		// The number in the call intent is the chosen code joined to the typed digits: "+44" +
		// "2071234567".
		assertEquals("+442071234567", calling.getIntent().getStringExtra("phoneNumber"));
		click(calling, R.id.btn_calling_endcall);
		on(MainActivity.class);
		// A call placed as a paid call from the dial pad leaves exactly one record, with status 3,
		// under the full number.
		assertEquals(1, records("+442071234567", 3));
	}

	@Test
	public void dialPadRefusesEmptyMalformedAndUnregisteredAndOffersPaidOrFreeToVVUsers() throws Exception {
		// The friend is created before login so that the import already counts it.
		Peer peer = friend();
		login();
		// The free-or-paid choice below appears only once the local database marks the number as a
		// VV user.
		knownAsVV(peer);
		CallRecordsActivity cr = dialTab();
		click(cr, R.id.btn_dial_call);
		assertEquals(cr.getString(R.string.empty_number), ShadowToast.getTextOfLatestToast());
		((EditText) cr.findViewById(R.id.txt_dial_text)).setText("12-34");
		click(cr, R.id.btn_dial_call);
		assertEquals(cr.getString(R.string.number_format_error), ShadowToast.getTextOfLatestToast());

		((EditText) cr.findViewById(R.id.txt_dial_text)).setText(peer.number);
		click(cr, R.id.btn_dial_call);
		// For a VV number the call button opens a choice dialog: the negative button is the free
		// call and the positive one the paid call.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cr.getString(R.string.dialog_message), shadowOf(d).getMessage());
		assertEquals(cr.getString(R.string.make_free_phone), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // paid: with the country code
		CallingActivity calling = on(CallingActivity.class);
		// The paid call puts the default country code +86 in front of the number.
		assertEquals("+86" + peer.number, calling.getIntent().getStringExtra("phoneNumber"));
		click(calling, R.id.btn_calling_endcall);
		on(MainActivity.class);

		Constants.phoneService.close(false); // the phone drops off the VoIP server
		type(cr, "13800000001");
		click(cr, R.id.btn_dial_call);
		// With the VoIP service closed, a call is refused with the busy toast and no activity is
		// started.
		assertEquals(cr.getString(R.string.network_busy), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void callRecordsShowOneRowANumberFilterSearchOpenDetailsAndDelete() throws Exception {
		// This contact is added before login, so `contacts` becomes 1 and `login` waits for it.
		book.addPhone("Alice", "13700000003");
		contacts++;
		login();
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Three records for two numbers. 13800000001 appears both bare (status 3) and with +86
		// (status 1); 13900000002 has status 2.
		db.InsertRecords("13800000001", 3, "2024-01-02 10:00:00", "01:00", me);
		db.InsertRecords("+8613800000001", 1, "2024-01-03 10:00:00", "00:30", me);
		db.InsertRecords("13900000002", 2, "2024-01-01 09:00:00", "00:00", me);
		host.until("the phone book imported", () -> db.getNumberCount() == 1, 20000);
		CallRecordsActivity cr = dialTab();
		ListView lv = cr.findViewById(R.id.list_call_all);
		// Both forms of 13800000001 share one row, so three records give two rows. That row shows
		// its newest record, the +86 one, with its date cut to yy-MM-dd.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("+8613800000001", rowText(lv, 0, R.id.tv_recordlist_name));
		assertEquals("24-01-03", rowText(lv, 0, R.id.txt_recordlist_time));
		type(cr, "0003"); // contacts first
		// "0003" matches only Alice's number, so the contact is the one row.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Alice", rowText(lv, 0, R.id.tv_recordlist_name));
		assertEquals("13700000003", rowText(lv, 0, R.id.tvw_number));
		// A long press on back clears everything before the cursor. The cursor is at the end, so
		// the whole field is emptied.
		cr.findViewById(R.id.activity_callrecords_btn_back).performLongClick();
		type(cr, "0002"); // then the records
		assertEquals("13900000002", rowText(lv, 0, R.id.tv_recordlist_name));
		cr.findViewById(R.id.activity_callrecords_btn_back).performLongClick();

		// Digits are left in the field before the dial pad is swapped out.
		type(cr, "12");
		click(main, R.id.radio_button1); // a second tap swaps the dial pad for the header
		// `step` lets the tab switch finish before the filter is tapped.
		host.step();
		click(cr, R.id.radio_records_miss);
		View numberArea = cr.findViewById(R.id.hsv_text);
		shadowOf(numberArea).getOnTouchListener().onTouch(numberArea, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The missed filter lists only the status 2 record, 13900000002, even with digits left in
		// the field.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("13900000002", rowText(lv, 0, R.id.tv_recordlist_name));
		click(cr, R.id.radio_records_all);
		assertEquals(2, lv.getAdapter().getCount());
		// Details opened from the merged row show the +86 form of the number.
		assertEquals("+8613800000001", text(details(lv, "+8613800000001"), R.id.tvw_number));
		host.top().finish();
		on(MainActivity.class);

		click(cr, R.id.btn_edit);
		// In edit mode every row has a delete button. Row 1 is the 13900000002 row after the all
		// filter.
		click(row(lv, 1), R.id.ibn_delete);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, lv.getAdapter().getCount());
		// Deleting a row removes that number's records from the database, not only from the list.
		assertEquals(0, records("13900000002", 2));
		click(cr, R.id.btn_empty);
		assertEquals(cr.getString(R.string.delete_all_records), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(0, records("13800000001", 3));
		// Once every record is gone, the empty-all button hides.
		assertEquals(View.GONE, cr.findViewById(R.id.btn_empty).getVisibility());
	}

	@Test
	public void countryCodeListIsSortedIndexedAndPutsTheThreeLatestFirst() throws Exception {
		login();
		CallRecordsActivity cr = dialTab();
		click(cr, R.id.tvw_cc);
		// The SharedPreferences instance's private `mLock` is looked up so the test can hold it.
		Field settings = host.sp.getClass().getDeclaredField("mLock");
		settings.setAccessible(true);
		// While the test holds this lock, any thread that reads the settings blocks. The country
		// list's loader is therefore held back while the letter bar is touched.
		synchronized (settings.get(host.sp)) { // the list's loader waits for the settings: touched before it has indexed
			host.step();
			View bar = host.top().findViewById(R.id.MyLetterListView);
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f, 0));
		}
		Thread.sleep(1000); // loaded, not yet shown: back
		((CountryCodeListActivity) host.top()).goBack(null);
		on(MainActivity.class);
		// Opening the list again after leaving it early must give a full, sorted list.
		ListView lv = openCountries(cr);
		// Adjacent rows are compared by their zh-rCN index letter, so the whole list is in
		// non-decreasing index order.
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			assertTrue(index(lv, i - 1).compareTo(index(lv, i)) <= 0);
		}
		View letters = host.top().findViewById(R.id.MyLetterListView);
		// The touch is at the centre of slot 13 of 27 equal slots down the bar (13.5 / 27 of the
		// height), which the next assertion expects to be M.
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 13.5f / 27, 0));
		host.step();
		assertEquals("美国", rowText(lv, lv.getSelectedItemPosition(), R.id.tvw_name)); // the first under M
		// A country picked from the list sets both the code and the label on the dial pad.
		pick(lv, "英国");
		assertEquals("+44", text(cr, R.id.tvw_cc));
		assertEquals("英国(+44)", text(cr, R.id.tvw_ccStr));
		lv = openCountries(cr);
		// After one pick, the chosen country heads the list under the 常用 (recent) index.
		assertEquals("常用", rowText(lv, 0, R.id.tvw_index));
		assertEquals("英国", rowText(lv, 0, R.id.tvw_name));
		pick(lv, "美国");
		pick(openCountries(cr), "日本");
		pick(openCountries(cr), "德国");
		// After four picks only the three latest stay at the top, newest first. The fourth row
		// already belongs to the sorted list, so its index is not "#".
		lv = openCountries(cr);
		assertEquals("德国", rowText(lv, 0, R.id.tvw_name));
		assertEquals("日本", rowText(lv, 1, R.id.tvw_name));
		assertEquals("美国", rowText(lv, 2, R.id.tvw_name));
		assertFalse("#".equals(index(lv, 3)));
	}

	@Test
	public void callDetailsShowHistoryAndOnlineStateAndCallMessageOrInvite() throws Exception {
		Peer peer = friend();
		login();
		DatabaseHelper db = DatabaseHelper.getInstance();
		// Two records for the peer (status 2, then status 4 lasting 01:05) and one for a number
		// outside the phone book.
		db.InsertRecords(peer.number, 2, "2024-01-01 09:00:00", "00:00", me);
		db.InsertRecords(peer.number, 4, "2024-01-02 10:00:00", "01:05", me);
		db.InsertRecords("13800000001", 3, "2024-01-03 10:00:00", "00:00", me);
		// The details screen reads the online state from `Constants.numberStatus`, where 1 means
		// online. The test waits for it before opening the screen.
		host.until("the friend's online state", () -> Integer.valueOf(1).equals(Constants.numberStatus.get(peer.number)), 30000);
		ListView lv = dialTab().findViewById(R.id.list_call_all);
		// The peer's row is found by its phone-book name.
		CallDetailsActivity d = details(lv, "Peer");
		assertEquals(peer.number, text(d, R.id.tvw_number));
		assertEquals(d.getString(R.string.friend_online), text(d, R.id.tvw_status));
		ListView history = d.findViewById(R.id.listView);
		// Only the peer's two records are listed, newest first. The status 4 record is an outgoing
		// free call, and 01:05 is shown as 2 minutes, rounded up.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals(d.getString(R.string.str_outgoingcall), rowText(history, 0, R.id.tvw_status));
		assertEquals(d.getString(R.string.freephone), rowText(history, 0, R.id.tvw_fee));
		assertEquals("2" + d.getString(R.string.minutes), rowText(history, 0, R.id.tvw_length));
		assertEquals(d.getString(R.string.str_missedcall), rowText(history, 1, R.id.tvw_status));
		// A VV user gets free-call and message buttons instead of an invite.
		assertEquals(View.GONE, d.findViewById(R.id.btn_invite).getVisibility());

		click(d, R.id.btn_freephone);
		// The free call carries the number after the prefix 10001, and the peer receives it as
		// INCOMING.
		assertEquals("10001" + peer.number, on(CallingActivity.class).getIntent().getStringExtra("phoneNumber"));
		assertNotNull(peer.awaitVoip("INCOMING", 10000));
		click(host.top(), R.id.btn_calling_endcall);
		click(on(CallDetailsActivity.class), R.id.btn_payPhone);
		// The paid call from the details screen carries the bare number.
		assertEquals(peer.number, on(CallingActivity.class).getIntent().getStringExtra("phoneNumber"));
		click(host.top(), R.id.btn_calling_endcall);
		click(on(CallDetailsActivity.class), R.id.btn_message);
		assertEquals(peer.number, on(ChatActivity.class).getIntent().getStringExtra("number"));
		host.top().finish();
		on(CallDetailsActivity.class).finish();
		on(MainActivity.class);

		d = details(lv, "13800000001"); // not a VV user: invite instead of a free call
		// A number with no known state shows an empty status, and the free-call button is hidden.
		assertEquals("", text(d, R.id.tvw_status));
		assertEquals(View.GONE, d.findViewById(R.id.btn_freephone).getVisibility());
		click(d, R.id.btn_invite);
		// The invite is an SMS intent to the number, and its body contains the user's own number.
		Intent sms = shadowOf(host.app).peekNextStartedActivity();
		assertEquals("smsto:13800000001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(me));
	}

	@Test
	public void outgoingCallTimesFromConnectSendsKeysMutesUsesSpeakerAndIsRecordedOnce() throws Exception {
		Peer peer = friend();
		login();
		knownAsVV(peer);
		CallRecordsActivity cr = dialTab();
		type(cr, peer.number);
		click(cr, R.id.btn_dial_call);
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // free
		CallingActivity calling = on(CallingActivity.class);
		// The window manager's part: the screen is shown, so its timer ticks.
		calling.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Choosing the free call puts 10001 in the intent, while the screen shows the plain
		// number.
		assertEquals("10001" + peer.number, calling.getIntent().getStringExtra("phoneNumber"));
		assertEquals(peer.number, text(calling, R.id.txt_calling_contactNumber));
		assertNotNull(peer.awaitVoip("INCOMING", 10000));
		// The call rings for 1.5 seconds before it is answered. The timer must still start at
		// 00:00, which shows it counts from connect, not from dialling.
		host.run(1500);
		TextView timer = calling.findViewById(R.id.chronometer);
		peer.answer();
		// The timer appears only once the peer answers.
		host.until("connected", () -> timer.getVisibility() == View.VISIBLE, 10000);
		assertEquals("00:00", timer.getText().toString());
		assertEquals(calling.getString(R.string.calling), text(calling, R.id.textview_top_title));
		// A plain string comparison works because the timer text always has fixed-width mm:ss.
		host.until("the timer runs", () -> timer.getText().toString().compareTo("00:02") >= 0, 10000);

		// The keypad is opened first. Each key is added to the number line and sent to the peer as
		// its own DTMF message, in the order pressed.
		click(calling, R.id.btn_calling_updown);
		click(calling, R.id.btn_calling_one);
		click(calling, R.id.btn_calling_sharp);
		assertEquals("1#", text(calling, R.id.txt_calling_contactNumber));
		assertEquals("1", peer.awaitVoip("DTMF", 10000).getString("Key"));
		assertEquals("#", peer.awaitVoip("DTMF", 10000).getString("Key"));
		// Each press toggles the VoIP service's mute flag.
		click(calling, R.id.btn_calling_soundoff);
		assertTrue(Constants.phoneService.getMute());
		click(calling, R.id.btn_calling_soundoff);
		assertFalse(Constants.phoneService.getMute());
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Each press toggles the system speakerphone.
		click(calling, R.id.btn_calling_handfree);
		assertTrue(audio.isSpeakerphoneOn());
		click(calling, R.id.btn_calling_handfree);
		assertFalse(audio.isSpeakerphoneOn());

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.start(LogActivity.class, null); // another screen hides the call
		// While another screen covers the call, notification 1 is titled with the peer's number.
		// It is cancelled once the call screen is back on top.
		assertEquals(peer.number, shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		host.top().finish();
		on(CallingActivity.class);
		assertNull(shadowOf(nm).getNotification(1));

		click(calling, R.id.btn_calling_endcall);
		on(MainActivity.class);
		// Ending the call reaches the peer as ENDED. The 1.5 second run gives the app time to
		// write the record.
		assertNotNull(peer.awaitVoip("ENDED", 10000));
		host.run(1500);
		// A free outgoing call is recorded once, with status 4 and no status 3 record.
		assertEquals(1, records(peer.number, 4));
		assertEquals(0, records(peer.number, 3));
	}

	@Test
	public void incomingCallRingsOnceAndIsAnsweredDeclinedOrMissed() throws Exception {
		Peer peer = friend();
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created is collected, so the ringtone can be checked.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		login();
		// The peer calls the user with the 10001 prefix, which opens the ringing screen.
		peer.dial("10001" + me);
		CalledActivity called = on(CalledActivity.class);
		// The wake lock taken while ringing is kept so that its release can be checked after
		// answering.
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertEquals(peer.number, text(called, R.id.txt_called_contactNumber));
		assertEquals("Peer", text(called, R.id.txt_called_contactName));
		// The first player created is the ringtone, and it is playing while the phone rings.
		assertTrue(players.get(0).isPlaying());
		host.run(2500); // PhoneStateService sees the ringing on several passes
		// However many passes see the ringing, the show-called broadcast is sent exactly once.
		assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> "com.uhuibao.vv.SHOW_CALLED".equals(i.getAction())).count());
		click(called, R.id.btn_called_turnon);
		CallingActivity answered = on(CallingActivity.class);
		assertFalse(bright.isHeld()); // the ringing screen lets the screen and the lock go
		// The keyguard lock is enabled again once the call is answered.
		assertTrue(shadowOf(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
		assertNotNull(peer.awaitVoip("CONNECTED", 10000));
		host.until("in call", () -> answered.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE, 10000);
		answered.recreate(); // turned during the call
		CallingActivity calling = on(CallingActivity.class);
		host.until("in call again", () -> calling.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE, 10000);
		// The ringtone has stopped during the call, even after the screen was rebuilt.
		assertFalse(players.get(0).isPlaying());
		peer.hangup();
		on(MainActivity.class);
		// An answered incoming call is recorded once, with status 1, under the +86 form.
		assertEquals(1, records("+86" + peer.number, 1));

		peer.dial("10001" + me); // at once: declined
		// Declining ends the call at the peer and is recorded as missed.
		click(on(CalledActivity.class), R.id.btn_called_turnoff);
		assertNotNull(peer.awaitVoip("ENDED", 10000));
		// After a decline the app returns to the records tab with one status 2 record.
		missedAndRecordsTab(peer.number, 1);
		peer.dial("10001" + me); // the caller gives up first
		on(CalledActivity.class);
		peer.hangup();
		// A caller hanging up first is also missed, so the count rises to 2.
		missedAndRecordsTab(peer.number, 2);
	}

	@Test
	public void missedCallsWhileOfflineComeAfterLoginAsRecordsAndBadgeAndAreAcknowledgedOnce() throws Exception {
		host.register(me, PW).close(); // the app's user exists but is offline
		// The caller is registered on the VoIP server while the app's user is not.
		Peer caller = host.register(AppHost.number(), "peer1234");
		assertTrue(caller.voipRegister());
		// Two calls to the offline user, each waited for until it ends.
		for (int i = 0; i < 2; i++) {
			caller.dial("10001" + me);
			assertNotNull(caller.awaitVoip("ENDED", 10000));
		}
		// The shared log is cleared so that only messages from this login are counted.
		LogActivity.logList.clear();
		main = host.login(me, PW);
		TextView badge = main.findViewById(R.id.main_tab_unread_call);
		// Each missed-call notice is acknowledged with a result message, two in all.
		host.until("both acknowledged", () -> logged("NotifMissedCallResult") == 2, 20000);
		assertEquals("2", badge.getText().toString());
		host.run(1000);
		// The count is taken after things settle, then checked again after the wait: no new notice
		// arrives once both are acknowledged.
		long received = logged("NotifMissedCall");
		host.run(4000); // longer than the back end waits before it sends again
		assertEquals(received, logged("NotifMissedCall"));
		assertEquals(2, records(caller.number, 2)); // resends before the acknowledgement add nothing

		ListView lv = dialTab().findViewById(R.id.list_call_all);
		// Opening the records tab hides the badge and stores 0 as MISSED_CALLS. The caller's
		// number is the top row.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, host.sp.getInt("MISSED_CALLS", -1));
		assertEquals(caller.number, rowText(lv, 0, R.id.tv_recordlist_name));
	}

	@Test
	public void aMainScreenRebuiltOnRotationShowsTheNextMissedCall() throws Exception {
		main = host.login(me, PW);
		// `recreate` rebuilds the screen as a rotation would, so `main` is taken again from the
		// new instance.
		main.recreate();
		main = on(MainActivity.class);
		// A notice as MyActivity queues it when the server pushes one.
		Constants.JsonQueue.offer("{\"Common\":{\"MsgName\":\"NotifMissedCall\",\"Serial\":990001},"
				+ "\"Detail\":{\"CallTime\":\"20240101 09:00:00\",\"MONbr\":\"+8613800000009\",\"MTNbr\":\"+86" + me + "\"}}");
		TextView badge = main.findViewById(R.id.main_tab_unread_call);
		// The badge must reach 1 on the rebuilt screen, which shows that it, and not the dropped
		// one, reads the queue.
		host.until("the missed call on the rebuilt screen", () -> "1".equals(badge.getText().toString()), 10000);
	}

	/**
	 * Phone state 3 is what this code waits for as "registered".
	 */
	private void login() throws Exception {
		main = host.login(me, PW);
		host.until("the phone registered", () -> Constants.phoneService.getPhoneState() == 3, 30000);
		// The import must reach exactly `contacts` numbers, so tests that add phone-book entries
		// must increment `contacts` before calling this.
		host.until("the phone book imported", () -> DatabaseHelper.getInstance().getNumberCount() == contacts, 20000);
	}

	/** A VV user in the phone book, registered with the VoIP server. */
	private Peer friend() throws Exception {
		// Each friend gets a fresh number and is registered both as a user and with the VoIP
		// server.
		Peer p = host.register(AppHost.number(), "peer1234");
		assertTrue(p.voipRegister());
		book.addPhone("Peer", p.number);
		contacts++;
		return p;
	}

	private <T extends Activity> T on(Class<T> cls) throws Exception {
		// Waits up to 20 seconds for an activity of that class to be on top, and returns it.
		return host.await(cls, 20000);
	}

	private void knownAsVV(Peer p) throws Exception {
		// `isVVNumber` returns 1 once the server lookup has marked the number.
		host.until("the friend known as a VV user", () -> DatabaseHelper.getInstance().isVVNumber(p.number) == 1, 20000);
	}

	/**
	 * The same tab button toggles the dial pad on a second tap. `step` runs the tab switch, and
	 * the tab's activity is taken from the local activity manager.
	 */
	private CallRecordsActivity dialTab() throws Exception {
		click(main, R.id.radio_button1);
		host.step();
		return (CallRecordsActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Scans the rows from the top until one has this name. The name must be among the rows. The
	 * row's info button then opens its details screen.
	 */
	private CallDetailsActivity details(ListView lv, String name) throws Exception {
		int i = 0;
		while (!name.equals(rowText(lv, i, R.id.tv_recordlist_name))) {
			i++;
		}
		click(row(lv, i), R.id.btn_info);
		return on(CallDetailsActivity.class);
	}

	private void missedAndRecordsTab(String number, int missed) throws Exception {
		// The app must show the main screen on the records tab. The 1.5 second run then lets the
		// record be written before counting.
		host.until("the records tab", () -> host.top() instanceof MainActivity
				&& "tab_tag_callrecords".equals(((MainActivity) host.top()).getTabHost().getCurrentTabTag()), 10000);
		host.run(1500);
		assertEquals(missed, records(number, 2));
	}

	private ListView openCountries(CallRecordsActivity cr) throws Exception {
		click(cr, R.id.tvw_cc);
		ListView lv = on(CountryCodeListActivity.class).findViewById(R.id.listView);
		// The adapter is set only once loading has finished, so the list is returned after that.
		host.until("the country list", () -> lv.getAdapter() != null, 10000);
		return lv;
	}

	/** Taps the country's row in its letter group and hands the result to the dial pad as the system does. */
	private void pick(ListView lv, String name) throws Exception {
		// The list activity is kept before the click because its intent and result are handed back
		// afterwards.
		Activity list = host.top();
		// The scan starts at the bottom, so a country also shown among the recent rows at the top
		// is found in its letter group instead.
		int pos = lv.getAdapter().getCount() - 1;
		while (!name.equals(rowText(lv, pos, R.id.tvw_name))) {
			pos--;
		}
		lv.performItemClick(row(lv, pos), pos, pos);
		// Robolectric does not deliver the result of a finished activity, so it is handed to the
		// dial-pad tab directly.
		shadowOf(main.getLocalActivityManager().getCurrentActivity()).receiveResult(list.getIntent(),
				shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		on(MainActivity.class);
	}

	private static String index(ListView lv, int i) {
		// Reads the row's index letter under the zh-rCN locale, the same locale the sort check
		// uses.
		return ((CountryCode) lv.getAdapter().getItem(i)).getIndex("zh-rCN");
	}

	/**
	 * `step` lets the click's effects run before the caller checks them.
	 */
	private void dialogButton(int which) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		host.step();
	}

	/**
	 * Only the digits 0 to 9 are allowed, one key tap each, in order.
	 */
	private void type(Activity a, String keys) {
		for (char c : keys.toCharArray()) {
			click(a, DIGITS[c - '0']);
		}
	}

	private int records(String number, int status) {
		int n = 0;
		// Counts the user's call-detail rows for the number whose column 2 (the status) equals
		// `status`. The cursor is closed by try-with-resources.
		try (Cursor c = DatabaseHelper.getInstance().getCallDetails(number, me)) {
			while (c.moveToNext()) {
				n += c.getInt(2) == status ? 1 : 0;
			}
		}
		return n;
	}

	private static long logged(String msgName) {
		// The name is matched with its quotes, so "NotifMissedCall" does not also count lines with
		// "NotifMissedCallResult".
		return LogActivity.logList.stream().filter(l -> l.contains("\"" + msgName + "\"")).count();
	}

	private static void click(Activity a, int id) {
		// Searches from the window's decor view, so any view in the activity's window can be
		// clicked.
		click(a.getWindow().getDecorView(), id);
	}

	private static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	private static View row(ListView lv, int i) {
		// Builds a fresh row view from the adapter rather than using an on-screen child, so rows
		// that are not laid out can be read too.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String rowText(ListView lv, int i, int id) {
		return ((TextView) row(lv, i).findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
