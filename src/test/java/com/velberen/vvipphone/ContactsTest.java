/*
 * Robolectric tests of the contacts side of the app: importing the phone book into the
 * address-book tab, finding VV friends, search and the tab filters, adding a friend, the
 * contact-detail actions, the home-screen widget and tel: links. Each test builds a fresh AppHost
 * and PhoneBook, registers some numbers as users and fills the phone book before logging in.
 * Import, server lookups and online state arrive asynchronously, so the tests poll with
 * `host.until`. Rows are read from the laid-out children, so only visible rows can be checked.
 * Started activities are taken from the application shadow without launching them.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velberen.vvipphone.bean.Contact;
import com.velberen.vvipphone.service.PhoneService;
import com.velberen.vvipphone.widget.ContactsAppWidgetProvider;
import com.velberen.vvipphone.widget.ContractsAppWidgetConfigureActivity;
import com.velberen.vvipphone.widget.WidgetToCallActivity;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import vvstubs.PhoneBook;

/** Address book, add VV friend, contact detail, contacts widget and tel: links. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private AppHost host;
	private PhoneBook book;
	/**
	 * Four distinct numbers for each test, because JUnit builds a new instance for each one. `me`
	 * logs in, vv1 and vv2 are registered as users by the tests, and `plain` never is.
	 */
	private final String me = AppHost.number(), vv1 = AppHost.number(), vv2 = AppHost.number(), plain = AppHost.number();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		book = PhoneBook.install();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/** 张三 with two numbers, written with +86, spaces and dashes. */
	private void zhang() {
		ContentValues v = new ContentValues();
		// The first number is written as "+86 ", then the digits split after the third and
		// seventh, joined by dashes. `addPhone` returns the raw-contact id that the second number
		// is attached to.
		v.put("raw_contact_id", book.addPhone("张三", "+86 " + vv1.substring(0, 3) + "-" + vv1.substring(3, 7) + "-" + vv1.substring(7)));
		v.put("mimetype", "vnd.android.cursor.item/phone_v2");
		// The second number, split by spaces, goes into another data row of the same raw contact,
		// so the import sees one contact with two numbers.
		v.put("data1", plain.substring(0, 3) + " " + plain.substring(3, 7) + " " + plain.substring(7));
		host.app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
	}

	/** Chinese and Latin names; Zoe in the second batch of ten. */
	private void fillBook() {
		zhang();
		String[] fill = {"Alice", "Bob", "Carl", "陈东", "David", "Eve", "Frank", "Grace", "黄河", "Ivan"};
		for (int i = 0; i < fill.length; i++) {
			// Each name gets the number "135123400" followed by its index twice: index 3 gives
			// 13512340033. With the two-number contact and Zoe this makes 12 contacts.
			book.addPhone(fill[i], "135123400" + i + i);
		}
		book.addPhone("Zoe", "+86" + vv2);
	}

	private static AllFriendsActivity tab(MainActivity main) {
		// After login the current tab is the address book.
		return (AllFriendsActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static List<String> names(ListView l) {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			n.add(((Contact) l.getAdapter().getItem(i)).getName());
		}
		return n;
	}

	/** The row laid out on the screen for position pos. */
	private static View child(ListView l, int pos) {
		// Child views exist only for laid-out rows, so a position off screen gives null.
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	private static String text(ListView l, int pos, int id) {
		View v = child(l, pos);
		// Gives null for a row that is not on screen.
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks a row's button and takes the screen it starts, unopened. */
	private static Intent click(ListView l, int pos, int id) {
		child(l, pos).findViewById(id).performClick();
		// `getNextStartedActivity` takes the intent off the queue, so each call returns the next
		// started screen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private String s(int id) {
		return host.app.getString(id);
	}

	/** The intent of the last desktop shortcut asked of the launcher. */
	private Intent shortcut() {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		// `getBroadcastIntents` does not remove intents, so this can be called again for the same
		// shortcut.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", last.getAction());
		return last.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	/** The system's part when a screen the tab started for a result closes: the result reaches the tab. */
	private void returnTo(Activity tab, Activity finished) throws Exception {
		// Waits until the finished screen has left the top before its result is delivered.
		host.until("back", () -> host.top() != finished, 10000);
		shadowOf(tab).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void addressBookImportsThePhoneBookAndListsVVFriends() throws Exception {
		host.register(vv1, "pw1234");
		host.register(vv2, "pw1234");
		fillBook();
		AllFriendsActivity tab = tab(host.login(me, "pw1234"));
		ListView l = list(tab, R.id.contact_listView);
		// Twelve contacts: the two-number one, ten from the array and Zoe.
		host.until("contacts", () -> l.getAdapter().getCount() == 12, 20000);
		// One row a contact, sorted by pinyin initial, numbers stored bare.
		assertEquals("[Alice, Bob, Carl, 陈东, David, Eve, Frank, Grace, 黄河, Ivan]", names(l).subList(0, 10).toString());
		// The stored numbers lose the +86 prefix, spaces and dashes, and keep the phone book's
		// order.
		Contact zhang = (Contact) l.getAdapter().getItem(names(l).indexOf("张三"));
		assertEquals("Z", zhang.getSortKey());
		assertEquals(Arrays.asList(vv1, plain), zhang.getNumbers());
		// Only vv1 and vv2 are registered, so exactly two VV numbers are found.
		host.until("VV numbers", () -> DatabaseHelper.getInstance().getAllVVNumber().size() == 2, 20000);
		tab.findViewById(R.id.contactcontents_vv).performClick();
		host.until("VV tab", () -> l.getAdapter().getCount() == 2, 20000);
		assertTrue(names(l).containsAll(Arrays.asList("Zoe", "张三")));
		TextView search = (TextView) tab.findViewById(R.id.contactconte_et_search);
		search.setText("zo");
		host.until("name search", () -> names(l).equals(Arrays.asList("Zoe")), 20000);
		// Digits from the middle of a number find its contact.
		search.setText(vv1.substring(5));
		host.until("number search", () -> names(l).equals(Arrays.asList("张三")), 20000);
		tab.findViewById(R.id.contactcontents_collect).performClick();
		host.until("collected tab", () -> l.getAdapter().getCount() == 0, 20000);
		tab.findViewById(R.id.contactcontents_all).performClick();
		host.until("all tab", () -> l.getAdapter().getCount() == 12, 20000);
		// A contact added after login appears only once the sync button reads the phone book
		// again.
		book.addPhone("Henry", "13612345678");
		tab.findViewById(R.id.contactcontents_syn).performClick();
		l.scrollListBy(l.getHeight()); // scrolled while the phone book is read again
		host.until("synced", () -> names(l).contains("Henry"), 20000);
		// The letter bar's D brings David to the top.
		View bar = tab.findViewById(R.id.MyLetterListView01);
		// The touch is at the centre of slot 4 of 27 equal slots (4.5 / 27 of the height), which
		// the check below expects to be D.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 4.5f / 27, 0));
		// David is at position 4, after the three Latin names and one Chinese name sorted before
		// it.
		host.until("D at the top", () -> l.getFirstVisiblePosition() == 4 && names(l).get(4).equals("David"), 5000);
	}

	@Test
	public void addressBookPromptsCallsMarksOnlineAndAddsShortcuts() throws Exception {
		host.register(vv1, "pw1234");
		book.addPhone("张三", "+86 " + vv1);
		book.addPhone("Bob", plain.substring(0, 3) + "-" + plain.substring(3));
		// The last sync time, in the format yyyyMMdd HH:mm:ss, is set 16 days back. The assertions
		// below expect this to make the app show the sync prompt at login.
		host.sp.edit().putString("synTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date(System.currentTimeMillis() - 16 * DateUtils.DAY_IN_MILLIS))).commit();
		AllFriendsActivity tab = tab(host.login(me, "pw1234"));
		ListView l = list(tab, R.id.contact_listView);
		// Synced 16 days ago: the prompt, and yes reads the phone book again.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.syn_text), shadowOf(prompt).getMessage().toString());
		host.until("contacts", () -> l.getAdapter().getCount() == 2, 20000);
		book.addPhone("Carl", "13612345678");
		// The contact added after the first import shows up only once the prompt's yes button
		// starts a new read.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until("synced", () -> names(l).contains("Carl"), 20000);
		host.until("VV number", () -> DatabaseHelper.getInstance().isVVNumber(vv1) == 1, 20000);
		tab.findViewById(R.id.contactcontents_vv).performClick();
		host.until("VV tab", () -> names(l).equals(Arrays.asList("张三")), 20000);
		// MsgStateService asks the VV friends' state: online.
		host.until("online mark", () -> s(R.string.friend_online).equals(text(l, 0, R.id.list_item_tvw_status)), 30000);
		host.until("phone registered", () -> Constants.phoneService.getPhoneState() == 3, 20000);
		// The call button in the VV list starts a paid call with the bare number.
		Intent call = click(l, 0, R.id.list_item_btn_callphone);
		assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(vv1, call.getStringExtra("phoneNumber"));
		// Long press: a paid or free call put on the desktop as WidgetToCallActivity's intent.
		l.getOnItemLongClickListener().onItemLongClick(l, child(l, 0), 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Two choices for one VV number. Item 1 puts a free call, with the 10001 prefix, on the
		// desktop.
		assertEquals(2, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(1);
		assertEquals(WidgetToCallActivity.class.getName(), shortcut().getComponent().getClassName());
		assertEquals("10001" + vv1, shortcut().getStringExtra("phoneNumber"));
		assertEquals(s(R.string.successfully_added), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addVVFriendChecksTheNumberAndSavesIt() throws Exception {
		host.register(vv1, "pw1234");
		AllFriendsActivity tab = tab(host.login(me, "pw1234"));
		ListView l = list(tab, R.id.contact_listView);
		tab.findViewById(R.id.contactcontents_vv).performClick();
		tab.findViewById(R.id.contactcontents_add).performClick();
		AddContactActivity add = host.await(AddContactActivity.class, 10000);
		EditText number = (EditText) add.findViewById(R.id.add_friend_number);
		((EditText) add.findViewById(R.id.add_friend_name)).setText("王五");
		// With only a name filled in, saving gives the empty-field toast and nothing is sent.
		add.findViewById(R.id.add_friend_save).performClick();
		assertEquals(s(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		number.setText(plain);
		add.findViewById(R.id.add_friend_save).performClick();
		// The number is checked with the server asynchronously, so the toast is polled for.
		host.until("not VV", () -> s(R.string.not_vv_number).equals(ShadowToast.getTextOfLatestToast()), 20000);
		number.setText(vv1);
		add.findViewById(R.id.add_friend_save).performClick();
		host.until("added", () -> s(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()), 20000);
		// The tab gets the add screen's result, so its list is reloaded.
		returnTo(tab, add);
		// In the phone book and the local tables, and listed on return.
		try (Cursor c = host.app.getContentResolver().query(Phone.CONTENT_URI, new String[] {"display_name"}, "data1=?", new String[] {vv1}, null)) {
			assertTrue(c.moveToNext());
			assertEquals("王五", c.getString(0));
		}
		assertEquals(1, DatabaseHelper.getInstance().isVVNumber(vv1));
		host.until("listed", () -> names(l).equals(Arrays.asList("王五")), 20000);
	}

	@Test
	public void contactDetailCallsMessagesInvitesCollectsAndAddsShortcut() throws Exception {
		host.register(vv1, "pw1234");
		zhang();
		AllFriendsActivity tab = tab(host.login(me, "pw1234"));
		ListView l = list(tab, R.id.contact_listView);
		host.until("VV number", () -> DatabaseHelper.getInstance().isVVNumber(vv1) == 1, 20000);
		host.until("contacts", () -> l.getAdapter().getCount() == 1, 20000);
		// The row is clicked by position only. No row view is needed.
		l.performItemClick(null, 0, 0);
		ContactDetailActivity detail = host.await(ContactDetailActivity.class, 10000);
		assertEquals("张三", ((TextView) detail.findViewById(R.id.contacts_details_name)).getText().toString());
		ListView numbers = list(detail, R.id.listView);
		// The numbers are listed in the contact's stored order, the VV one first.
		assertEquals(vv1, text(numbers, 0, R.id.tvw_number));
		assertEquals(plain, text(numbers, 1, R.id.tvw_number));
		host.until("online", () -> s(R.string.friend_online).equals(text(numbers, 0, R.id.tvw_status)), 20000);
		// VV number: free call and message; any: paid call; not VV: invite by SMS.
		host.until("phone registered", () -> Constants.phoneService.getPhoneState() == 3, 20000);
		assertEquals("10001" + vv1, click(numbers, 0, R.id.btn_freephone).getStringExtra("phoneNumber"));
		assertEquals(plain, click(numbers, 1, R.id.btn_payPhone).getStringExtra("phoneNumber"));
		assertEquals(vv1, click(numbers, 0, R.id.btn_message).getStringExtra("number"));
		// The VV number has no invite button, while the plain one has one.
		assertEquals(View.GONE, child(numbers, 0).findViewById(R.id.btn_invite).getVisibility());
		Intent invite = click(numbers, 1, R.id.btn_invite);
		assertEquals("smsto:" + plain, invite.getDataString());
		assertTrue(invite.getStringExtra("sms_body").contains(me));
		// Shortcut: paid and free for the VV number, paid for the other.
		detail.findViewById(R.id.contacts_details_add_desktop_collect).performClick();
		// Item 2 is the paid call for the plain number.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(plain, shortcut().getStringExtra("phoneNumber"));
		// Collected: in the collected tab; uncollected: out of it.
		detail.findViewById(R.id.contacts_details_add_collect).performClick();
		detail.findViewById(R.id.btn_contactsdetails_goback).performClick();
		returnTo(tab, detail);
		tab.findViewById(R.id.contactcontents_collect).performClick();
		host.until("collected", () -> names(l).equals(Arrays.asList("张三")), 20000);
		l.performItemClick(null, 0, 0);
		ContactDetailActivity again = host.await(ContactDetailActivity.class, 10000);
		// Once the contact is collected, only the remove-from-collection button is shown.
		assertEquals(View.GONE, again.findViewById(R.id.contacts_details_add_collect).getVisibility());
		again.findViewById(R.id.contacts_details_remove_collect).performClick();
		again.findViewById(R.id.btn_contactsdetails_goback).performClick();
		returnTo(tab, again);
		// The collected tab is empty again after removal.
		host.until("uncollected", () -> l.getAdapter().getCount() == 0, 20000);
	}

	@Test
	public void widgetConfiguredWithAContactCallsIt() throws Exception {
		host.register(vv1, "pw1234");
		zhang();
		host.login(me, "pw1234");
		host.until("VV number", () -> DatabaseHelper.getInstance().isVVNumber(vv1) == 1, 20000);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		int id = widgets.createWidget(ContactsAppWidgetProvider.class, R.layout.widget_contacts);
		// The configure screen is started as the launcher would start it, with the widget id in
		// the intent.
		ContractsAppWidgetConfigureActivity configure = host.start(ContractsAppWidgetConfigureActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ListView l = list(configure, R.id.contracts_appwidgetconfigure_listView);
		host.until("contacts", () -> l.getAdapter().getCount() == 1, 20000);
		l.performItemClick(null, 0, 0);
		// Paid and free for the VV number, paid for the other, which is chosen.
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(2);
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result returns the same widget id, and the widget shows the chosen contact's name.
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("张三", widgetName(widgets, id));
		// Tapped while the phone is idle: the call screen; during that call: the main screen.
		host.until("phone registered", () -> Constants.phoneService.getPhoneState() == 3, 20000);
		// While the phone is idle (state 3), a tap starts the call screen with the saved number.
		// During that call a tap opens the main screen instead, still carrying the number.
		widgets.getViewFor(id).performClick();
		assertEquals(plain, host.await(CallingActivity.class, 10000).getIntent().getStringExtra("phoneNumber"));
		host.until("calling", () -> Constants.phoneService.getPhoneState() != 3, 10000);
		widgets.getViewFor(id).performClick();
		assertEquals(plain, host.await(MainActivity.class, 10000).getIntent().getStringExtra("phoneNumber"));
	}

	@Test
	public void widgetKeepsItsContactAndTelLinksOpenTheDialPad() throws Exception {
		book.addPhone("Bob", plain.substring(0, 3) + "-" + plain.substring(3));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
		int id = widgets.createWidget(ContactsAppWidgetProvider.class, R.layout.widget_contacts);
		ContractsAppWidgetConfigureActivity configure;
		// Holding the settings' private lock stalls the contacts loader, the same way as in the
		// country-list test.
		Field settings = host.sp.getClass().getDeclaredField("mLock");
		settings.setAccessible(true);
		synchronized (settings.get(host.sp)) { // the contacts' loader waits for the settings: the letter bar touched before it has loaded
			configure = host.start(ContractsAppWidgetConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			View bar = configure.findViewById(R.id.MyLetterListView02);
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f, 0));
		}
		ListView l = list(configure, R.id.contracts_appwidgetconfigure_listView);
		host.until("contacts", () -> l.getAdapter().getCount() == 1, 20000);
		l.performItemClick(null, 0, 0); // one number: no choice
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The launcher's update rebuilds it from the saved keys.
		host.app.sendBroadcast(widgetIntent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// `step` lets the update broadcast be handled before the widget is read.
		host.step();
		assertEquals("Bob", widgetName(widgets, id));
		// The app's service is not there: StartActivity, which passes the number on.
		PhoneService service = Constants.phoneService;
		// With the static service cleared, a tap goes to StartActivity. The service is restored
		// straight afterwards, and StartActivity passes the number on to the login screen.
		Constants.phoneService = null;
		widgets.getViewFor(id).performClick();
		assertEquals(plain, host.await(StartActivity.class, 10000).getIntent().getStringExtra("phoneNumber"));
		Constants.phoneService = service;
		assertEquals(plain, host.await(LoginActivity.class, 10000).getIntent().getStringExtra("phoneNumber"));
		// Deleted: its keys go, and an update shows the default.
		host.app.sendBroadcast(widgetIntent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		host.app.sendBroadcast(widgetIntent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		host.step();
		// Deleting removes both keys, which are named by the widget id.
		assertTrue(!host.sp.contains("APPWIDGET_NAME" + id) && !host.sp.contains("APPWIDGET_NUMBER" + id));
		// With no saved keys, the widget shows its default name.
		assertEquals("无", widgetName(widgets, id));
		// A tel: link reaches WidgetToCallActivity, which opens the dial pad with the number, its escapes decoded.
		MainActivity main = host.login(me, "pw1234");
		// The %2B escape decodes to "+", so the dial field must show "+86" followed by vv1.
		host.app.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:%2B86" + vv1)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// The dial pad opens in a new main screen, not the one that is logged in.
		host.until("dial pad", () -> host.top() instanceof MainActivity && host.top() != main, 10000);
		Activity dial = ((MainActivity) host.top()).getLocalActivityManager().getCurrentActivity();
		assertTrue(dial instanceof CallRecordsActivity);
		host.until("number shown", () -> ("+86" + vv1).equals(((TextView) dial.findViewById(R.id.txt_dial_text)).getText().toString()), 20000);
	}

	private Intent widgetIntent(String action) {
		// An explicit class makes the broadcast reach the widget provider.
		return new Intent(action).setClass(host.app, ContactsAppWidgetProvider.class);
	}

	private static String widgetName(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_contacts_name)).getText().toString();
	}
}
