/*
 * Drives the app's messaging screens end to end under Robolectric, with the app and its back end
 * held by AppHost and further accounts registered as Peer objects that send messages or receive
 * pushes. setUp creates a fresh host, installs the PhoneBook and picks the user's number, and
 * tearDown shuts the host down, so each test starts from its own host. Tests log in, act on views
 * by id and check list rows, toasts, notifications, the vibrator and the stored messages read
 * through DatabaseHelper. Small helpers rebuild list rows from the adapter, click by id and
 * confirm the newest alert dialog, and Media answers the media store lookups the chat makes for
 * pictures.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velberen.vvipphone.bean.InfoEntity;
import com.vv.common.Constants;
import com.vv.db.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import vvstubs.PhoneBook;

/** Main tabs and badges, the messages list, a new message, the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Password for every login of the app's user; peers are registered with their own.
	 */
	private static final String PW = "pass1234";
	/**
	 * Replaced in setUp and shut down in tearDown, so no host outlives its test.
	 */
	private AppHost host;
	private PhoneBook book;
	/**
	 * Set by the latest login or start; tab and assertTab act on it, so they need a login first.
	 */
	private MainActivity main;
	/**
	 * The app user's number, receiver of every peer message and sender of every chat message.
	 */
	private String me;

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
	public void tabsSwitchAndAReceivedMessageSetsTheBadgeVibratesAndNotifies() throws Exception {
		// Registered before login, so the account exists when it sends.
		Peer peer = peer();
		main = host.login(me, PW);
		// After login the first tab is shown; tab clicks a radio button and steps the host, then
		// assertTab checks both the hosted activity and that only that button is checked.
		assertTab(AllFriendsActivity.class, R.id.radio_button0);
		tab(R.id.radio_button1);
		assertTab(CallRecordsActivity.class, R.id.radio_button1);
		tab(R.id.radio_button4);
		assertTab(SettingActivity.class, R.id.radio_button4);
		tab(R.id.radio_button3);
		assertTab(MessageActivity.class, R.id.radio_button3);
		tab(R.id.radio_button0);
		assertTab(AllFriendsActivity.class, R.id.radio_button0);

		// 1 is the same success value the send helper expects from the back end.
		assertEquals(1, peer.sendMessage(me, "hello"));
		TextView badge = main.findViewById(R.id.main_tab_unread_message);
		// Badge and vibration may come some time after arrival, so both are awaited together for
		// up to 20000 ms.
		host.until("the unread badge and vibration", () -> badge.getVisibility() == View.VISIBLE && vibrated(), 20000);
		assertEquals("1", badge.getText().toString());
		// The ticker text is the two message strings around the unread count, here 1.
		Notification n = notification();
		assertEquals(str(R.string.str_noti_newmsg_1) + 1 + str(R.string.str_noti_newmsg_2), n.tickerText);
		// Starting MainActivity with the notification's saved intent must open the messages tab.
		main = host.start(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()); // checked 2
		assertTab(MessageActivity.class, R.id.radio_button3);
	}

	@Test
	public void messagesListShowsConversationsOpensTheChatDeletesAndWrites() throws Exception {
		// Only the text sender gets a phone book name, so only its row shows a name instead of a
		// number.
		Peer text = peer(), pic = peer(), geo = peer();
		book.addPhone("Alice", text.number);
		main = host.login(me, PW);
		tab(R.id.radio_button3);
		MessageActivity ma = (MessageActivity) main.getLocalActivityManager().getCurrentActivity();
		ListView lv = ma.findViewById(R.id.message_friend_list);
		// Before any message the list holds one row, customer service, and it stays through
		// deleting and emptying below.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(str(R.string.customer_service), rowText(lv, 0, R.id.friendName));
		lv.performItemClick(view(lv, 0), 0, 0);
		ChatActivity cs = host.await(ChatActivity.class, 10000);
		type(cs, "hi");
		ListView csList = cs.findViewById(R.id.chat_list);
		// The chat's first row reads sent once the back end has accepted the message.
		host.until("sent to customer service", () -> rowText(csList, 0, R.id.chat_item_sendTimeOut).equals(str(R.string.sent)), 10000);
		click(cs, R.id.btn_chat_back);
		host.await(MainActivity.class, 10000);
		// Each peer sends one message type; send returns the back end's Result, 1 on success.
		assertEquals(1, send(text, "SMT_NORMAL", "see you"));
		assertEquals(1, send(pic, "SMT_PIC", "http://web.example/mywo/files/none.png"));
		assertEquals(1, send(geo, "SMT_GEO", "Tiananmen*39.9*116.4"));
		// Four rows: customer service plus the three conversations the label counts.
		host.until("three conversations", () -> lv.getAdapter().getCount() == 4, 20000);
		// Rows are found by number since the test does not rely on the list's order.
		int t = row(lv, text.number), p = row(lv, pic.number);
		assertEquals("Alice", rowText(lv, t, R.id.friendName));
		assertEquals("see you", rowText(lv, t, R.id.lastMsg));
		// The date column shows the day of the last message as yyyy-MM-dd, compared with today.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), rowText(lv, t, R.id.msgDate));
		// With no phone book entry the row shows the number; picture and location rows show fixed
		// strings instead of the content.
		assertEquals(pic.number, rowText(lv, p, R.id.friendName));
		assertEquals(str(R.string.msg_pic), rowText(lv, p, R.id.lastMsg));
		assertEquals(str(R.string.msg_geo), rowText(lv, row(lv, geo.number), R.id.lastMsg));
		// msgNew marks an unread conversation; opening and leaving the chat turns it INVISIBLE.
		assertEquals(View.VISIBLE, view(lv, t).findViewById(R.id.msgNew).getVisibility());

		lv.performItemClick(view(lv, t), t, t);
		ChatActivity chat = host.await(ChatActivity.class, 10000);
		assertEquals("Alice", text(chat, R.id.chat_friend_name));
		click(chat, R.id.btn_chat_back);
		host.await(MainActivity.class, 10000);
		// The row is looked up again, as the list may have been rebuilt on return.
		assertEquals(View.INVISIBLE, view(lv, row(lv, text.number)).findViewById(R.id.msgNew).getVisibility()); // read

		// In edit mode the customer service row at 0 keeps its delete button GONE, so it can't be
		// removed.
		click(ma, R.id.btn_message_edit);
		assertEquals(View.GONE, view(lv, 0).findViewById(R.id.ibn_delete).getVisibility());
		// Deleting asks first; confirm clicks the positive button of the latest dialog and steps
		// the host.
		click(view(lv, p), R.id.ibn_delete);
		confirm();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(-1, row(lv, pic.number));
		// Emptying leaves only customer service, 1 row, clears the tab badge and hides the empty
		// button.
		click(ma, R.id.btn_message_empty);
		confirm();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_unread_message).getVisibility());
		assertEquals(View.GONE, ma.findViewById(R.id.btn_message_empty).getVisibility());
		click(ma, R.id.btn_message_write);
		host.await(ChoiceVVNumberToMsgActivity.class, 10000);
	}

	@Test
	public void chooserListsVVFriendsSortedWithLettersAndOpensTheChat() throws Exception {
		String[] names = {"Carl", "安娜", "Bob", "Cindy"}; // 安娜 sorts as A
		String[] numbers = new String[names.length];
		// Every name gets a freshly registered peer, so all four are VV users; numbers keeps the
		// order for the check at the end.
		for (int i = 0; i < names.length; i++) {
			numbers[i] = peer().number;
			book.addPhone(names[i], numbers[i]);
		}
		book.addPhone("Aaron", "13500000000"); // not a VV user
		main = host.login(me, PW);
		// After login the app finds which contacts are VV users; the test waits up to 30000 ms for
		// exactly the four.
		host.until("the VV friends found", () -> DatabaseHelper.getInstance().getAllVVNumber().size() == names.length, 30000);
		tab(R.id.radio_button3);
		// The database field is private, so reflection reads it to hold a transaction open.
		Field field = DatabaseHelper.class.getDeclaredField("db");
		field.setAccessible(true);
		SQLiteDatabase db = (SQLiteDatabase) field.get(DatabaseHelper.getInstance());
		db.beginTransaction(); // the chooser's loader waits for the database: touched before it has read the friends
		click(main.getLocalActivityManager().getCurrentActivity(), R.id.btn_message_write);
		ChoiceVVNumberToMsgActivity early = host.await(ChoiceVVNumberToMsgActivity.class, 10000);
		View earlyBar = early.findViewById(R.id.MyLetterListView02);
		// A touch on the letter bar, at half its height, while the list is still unloaded must be
		// handled.
		earlyBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, earlyBar.getHeight() / 2f, 0));
		// Ending the transaction lets the loader read, then the screen is left before its result
		// is shown.
		db.setTransactionSuccessful();
		db.endTransaction();
		Thread.sleep(1000); // read, not yet shown: back
		click(early, R.id.btn_choice_number_goback);
		// Lets the back click take effect before the chooser is opened again.
		host.step();
		click(main.getLocalActivityManager().getCurrentActivity(), R.id.btn_message_write);
		ChoiceVVNumberToMsgActivity choice = host.await(ChoiceVVNumberToMsgActivity.class, 10000);
		ListView lv = choice.findViewById(R.id.choice_number_vv_listView);
		// The adapter stays null until the loader delivers.
		host.until("the VV friends listed", () -> lv.getAdapter() != null, 10000);
		String[] shown = new String[lv.getAdapter().getCount()];
		String letters = "";
		for (int i = 0; i < shown.length; i++) {
			shown[i] = rowText(lv, i, R.id.contact_name);
			// A letter header is VISIBLE only on the first row of its letter, so letters gathers
			// one per group.
			letters += view(lv, i).findViewById(R.id.layout_alpha).getVisibility() == View.VISIBLE ? rowText(lv, i, R.id.alpha) : "";
		}
		// Both C names become C, so the check holds whichever comes first; Aaron is absent as no
		// VV user.
		assertEquals("[安娜, Bob, C, C]", Arrays.toString(shown).replaceAll("C\\w+", "C")); // by first letter only
		assertEquals("ABC", letters);
		View bar = choice.findViewById(R.id.MyLetterListView02);
		// 3.5 / 27 is the middle of the fourth of 27 equal slots, C, whose first row is position 2
		// after 安娜 and Bob.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 3.5f / 27, 0)); // #, A, B, C
		host.step();
		assertEquals(2, lv.getSelectedItemPosition());

		// Row 1 is Bob, the third name added, so the chat must get numbers[2] and the chooser must
		// finish.
		lv.performItemClick(view(lv, 1), 1, 1);
		ChatActivity chat = host.await(ChatActivity.class, 10000);
		assertEquals(numbers[2], chat.getIntent().getStringExtra("number"));
		assertEquals("Bob", text(chat, R.id.chat_friend_name));
		assertTrue(choice.isFinishing());
	}

	@Test
	public void chatSendsTextAndRefusesEmptyTooLongAndOffline() throws Exception {
		Peer peer = peer();
		ChatActivity chat = chat(peer.number);
		TextView field = chat.findViewById(R.id.chat_edit_msg);
		ListView lv = chat.findViewById(R.id.chat_list);
		// An empty text is refused with its own toast.
		type(chat, "");
		assertEquals(str(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		// 251 x characters, made by replacing the zero chars of a new array; refused and left in
		// the field.
		String tooLong = new String(new char[251]).replace('\0', 'x');
		type(chat, tooLong);
		assertEquals(str(R.string.msg_too_long), ShadowToast.getTextOfLatestToast());
		assertEquals(tooLong, field.getText().toString());
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the send is refused and the list stays empty; the old NetworkInfo
		// is kept to restore.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(chat, "hello");
		assertEquals(str(R.string.NET_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(0, lv.getAdapter().getCount());

		shadowOf(cm).setActiveNetworkInfo(net);
		// The field still holds hello, so this click sends it, clears the field and first shows
		// the row as sending.
		click(chat, R.id.chat_send_msg_btn);
		assertEquals("", field.getText().toString());
		assertEquals(str(R.string.sending), rowText(lv, 0, R.id.chat_item_sendTimeOut));
		host.until("sent", () -> rowText(lv, 0, R.id.chat_item_sendTimeOut).equals(str(R.string.sent)), 10000);
		assertEquals("hello", rowText(lv, 0, R.id.tv_chat_content_right));
		// awaitPush returns what the peer was pushed; Detail.Content carries the text.
		assertEquals("hello", peer.awaitPush("RecvMessage", 10000).getJSONObject("Detail").getString("Content"));
		// Column 4 of the stored message: 2 after success, 3 after a failure.
		assertEquals(2, status(peer.number, 0));
	}

	@Test
	public void chatMarksFailedOnGiveUpAndLostSessionLogsInAgainAndResendsOnTap() throws Exception {
		Peer peer = peer();
		ChatActivity chat = chat(peer.number);
		ListView lv = chat.findViewById(R.id.chat_list);
		String failed = str(R.string.send_failed), sent = str(R.string.sent);
		// The wait for the failed label runs inside the block, so it ends before the back end can
		// answer.
		synchronized (host.server) { // the back end does not answer: the link gives up
			type(chat, "first");
			host.until("given up", () -> rowText(lv, 0, R.id.chat_item_sendTimeOut).equals(failed), 20000);
		}
		assertEquals(3, status(peer.number, 0));
		// Tapping the status label of a failed row sends it again.
		click(view(lv, 0), R.id.chat_item_sendTimeOut);
		host.until("resent", () -> rowText(lv, 0, R.id.chat_item_sendTimeOut).equals(sent), 10000);
		assertEquals(2, status(peer.number, 0));

		Peer elsewhere = host.peer(me, PW); // the account logs in elsewhere and out: the app's session is gone
		// login(true) returns 1 on success.
		assertEquals(1, elsewhere.login(true));
		elsewhere.close();
		// The session before the loss, to tell a new login apart from it.
		String session = Constants.connectStr;
		type(chat, "second");
		// The second message is row 1 and fails because the session is no longer valid.
		host.until("refused", () -> rowText(lv, 1, R.id.chat_item_sendTimeOut).equals(failed), 10000);
		assertEquals(3, status(peer.number, 1));
		// The app must log in again by itself: a new connectStr and LOGINSTATUS 2 in the shared
		// preferences.
		host.until("logged in again", () -> Constants.connectStr != null && !Constants.connectStr.equals(session)
				&& host.sp.getInt("LOGINSTATUS", 0) == 2, 10000);
		click(view(lv, 1), R.id.chat_item_sendTimeOut);
		host.until("resent", () -> rowText(lv, 1, R.id.chat_item_sendTimeOut).equals(sent), 10000);
		assertEquals(2, status(peer.number, 1));
	}

	@Test
	public void chatShowsWhatArrivesNotifiesOfOtherChatsAndOffersCallOrCopyForNumbers() throws Exception {
		Peer peer = peer(), other = peer();
		ChatActivity chat = chat(peer.number);
		ListView lv = chat.findViewById(R.id.chat_list);
		// The text holds an 11-digit number, which the bubble makes clickable.
		String text = "13812345678 is my number";
		assertEquals(1, peer.sendMessage(me, text));
		// A message from this chat's peer joins the list and vibrates.
		host.until("shown with a vibration", () -> lv.getAdapter().getCount() == 1 && vibrated(), 10000);
		TextView bubble = view(lv, 0).findViewById(R.id.tv_chat_content_left);
		assertEquals(text, bubble.getText().toString());
		int serial;
		// Column 0 of getOldMessage is the content and column 5 the serial used in the receipt.
		try (Cursor c = DatabaseHelper.getInstance().getOldMessage(peer.number, me)) {
			assertTrue(c.moveToFirst());
			assertEquals(text, c.getString(0));
			serial = c.getInt(5);
		}
		host.run(4000); // past the back end's resend time
		assertEquals(1, lv.getAdapter().getCount());
		// Still one row and exactly one RecvMessageResult with this serial in the log, so the
		// message was acknowledged once and not shown twice.
		assertEquals(1, LogActivity.logList.stream().filter(s -> s.contains("RecvMessageResult") && s.contains("\"Serial\":" + serial)).count());

		// A message from another peer stays out of this chat's list and posts a notification
		// carrying that peer's number.
		assertEquals(1, other.sendMessage(me, "hi from another"));
		host.until("a notification", () -> notification() != null, 10000);
		assertEquals(other.number + str(R.string.str_noti_newmsg_3), notification().tickerText);
		assertEquals(other.number, shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("number"));
		assertEquals(1, lv.getAdapter().getCount());

		// The first clickable span is the phone number; clicking it opens the copy and call menu.
		ClickableSpan span = ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ClickableSpan.class)[0];
		span.onClick(bubble);
		ChatTransparentMenuActivity menu = host.await(ChatTransparentMenuActivity.class, 10000);
		assertEquals("13812345678" + str(R.string.chatmenu_title), text(menu, R.id.tvw_title));
		click(menu, R.id.btn_copy);
		host.await(ChatActivity.class, 10000);
		assertEquals("13812345678", ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals(peer.number, text(chat, R.id.chat_friend_name)); // still this chat
		span.onClick(bubble);
		click(host.await(ChatTransparentMenuActivity.class, 10000), R.id.btn_call);
		// Calling goes to the main screen on the call records tab with the number in the dial pad.
		MainActivity dial = host.await(MainActivity.class, 10000);
		assertTrue(((RadioButton) dial.findViewById(R.id.radio_button1)).isChecked());
		Activity cr = dial.getLocalActivityManager().getCurrentActivity();
		host.until("the number in the dial pad", () -> "13812345678".equals(text(cr, R.id.txt_dial_text)), 10000);
	}

	@Test
	public void chatSendsPicturesFromCameraAndGalleryAndOpensThem() throws Exception {
		Peer peer = peer();
		// Storage is mounted and Media registered under MediaStore's authority before the chat
		// opens, so camera paths and gallery uris resolve.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ChatActivity chat = chat(peer.number);
		ListView lv = chat.findViewById(R.id.chat_list);
		click(chat, R.id.chat_send_pic_btn);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.ai_rl_choicephoto).getVisibility());
		click(chat, R.id.ai_btn_choice_camera);
		// The camera is not run: picture writes a JPEG at the path behind EXTRA_OUTPUT and the
		// result is fed back by hand.
		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		picture(Media.path((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1200, 900);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The picture is uploaded and then sent as SMT_PIC with the upload's address as Content.
		host.until("uploaded and sent", () -> rowText(lv, 0, R.id.chat_item_sendTimeOut).equals(str(R.string.sent)), 20000);
		JSONObject d = peer.awaitPush("RecvMessage", 10000).getJSONObject("Detail");
		assertEquals("SMT_PIC", d.getString("MsgType"));
		String url = d.getString("Content");
		assertTrue(url, url.startsWith("http://web.example/mywo/files/"));
		click(view(lv, 0), R.id.chat_layout_img_right);
		ShowImageActivity show = host.await(ShowImageActivity.class, 10000);
		assertEquals(url, show.getIntent().getStringExtra("imgUrl"));
		ImageView photo = show.findViewById(R.id.photoview);
		host.until("the picture downloaded", () -> photo.getDrawable() instanceof BitmapDrawable, 10000);
		// The 1200-pixel-wide camera picture arrives as 1200 / 2 = 600.
		assertEquals(600, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // compressed by 2
		show.finish();
		host.await(ChatActivity.class, 10000);

		String local = host.app.getCacheDir() + "/gallery.jpg";
		picture(local, 400, 300);
		String proxy = System.getProperty("http.proxyPort");
		// The port is bound and closed at once, so nothing listens on it and the upload can't
		// connect.
		try (ServerSocket closed = new ServerSocket(0)) { // the web server can't be reached
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			click(chat, R.id.ai_btn_choice_local);
			IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
			shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Media.add(local)));
			host.until("the upload failed", () -> lv.getAdapter().getCount() == 2
					&& rowText(lv, 1, R.id.chat_item_sendTimeOut).equals(str(R.string.send_failed)), 20000);
		} finally {
			// Restores the saved proxy port so later requests reach the web server again.
			System.setProperty("http.proxyPort", proxy);
		}
		// The failed picture is row 1 with status 3; opening it shows the local file at its full
		// 400 pixels.
		assertEquals(3, status(peer.number, 1));
		click(view(lv, 1), R.id.chat_layout_img_right);
		show = host.await(ShowImageActivity.class, 10000);
		assertEquals(local, show.getIntent().getStringExtra("imgUrl"));
		assertEquals(400, ((BitmapDrawable) ((ImageView) show.findViewById(R.id.photoview)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void chatSendsTheLocationAndOpensAReceivedOne() throws Exception {
		Peer peer = peer();
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		// GPS is enabled with a last known fix at 39.9, 116.4, so the map screen can locate
		// without waiting for updates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ChatActivity chat = chat(peer.number);
		ListView lv = chat.findViewById(R.id.chat_list);
		click(chat, R.id.chat_send_pic_btn);
		click(chat, R.id.ai_btn_choice_location);
		BaiduMapLocationActivity loc = host.await(BaiduMapLocationActivity.class, 10000);
		View send = loc.findViewById(R.id.btn_baidumap_send);
		// The test clicks send only after the button is enabled.
		host.until("located", send::isEnabled, 10000);
		send.performClick();
		host.await(ChatActivity.class, 10000);
		// the host builds screens but delivers no results: hand the map's result to the chat
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, shadowOf(loc).getResultCode(),
				shadowOf(loc).getResultIntent());
		JSONObject d = peer.awaitPush("RecvMessage", 10000).getJSONObject("Detail");
		assertEquals("SMT_GEO", d.getString("MsgType"));
		// Content is name*latitude*longitude, the name here built from the coordinates, as the row
		// shows.
		assertEquals("39.9,116.4*39.9*116.4", d.getString("Content"));
		assertEquals("39.9,116.4", rowText(lv, 0, R.id.chat_location_text_right));

		// A received location shows its name in the left bubble; opening it shows the name and
		// coordinates on the map screen.
		assertEquals(1, send(peer, "SMT_GEO", "Tiananmen*39.91*116.39"));
		host.until("received", () -> lv.getAdapter().getCount() == 2, 10000);
		assertEquals("Tiananmen", rowText(lv, 1, R.id.chat_location_text_left));
		click(view(lv, 1), R.id.chat_location_left);
		assertEquals("Tiananmen\n39.91, 116.39", text(host.await(BaiduMapShowActivity.class, 10000), R.id.bmapsView));
	}

	/** A JPEG picture of w x h pixels at path, as a camera or a gallery holds one. */
	private static void picture(String path, int w, int h) throws Exception {
		// Parent folders are made first as the camera path may not exist yet.
		new File(path).getParentFile().mkdirs();
		// An all-black w by h image written through ImageIO.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
	}

	/** The phone's media store: a file scanned or added is content://media/external/images/media/n, whose _data is its path. */
	public static class Media extends ContentProvider {
		/**
		 * Paths in order of adding; uri number n reads index n - 1, and nothing here clears the
		 * list between tests.
		 */
		static final List<String> files = new ArrayList<>();

		static Uri add(String path) {
			files.add(path);
			// The first path added gives .../media/1, the second .../media/2.
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		static String path(Uri uri) {
			// Reverses add: last segment 1 reads files.get(0).
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) { // scan_file, as an intent with a file: EXTRA_OUTPUT asks
			Bundle out = new Bundle();
			// Each call records arg as a new file and returns its uri under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Only the DATA column with one row, the path, whatever columns were asked for.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path(uri)});
			return c;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return "image/jpeg"; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Logs in and opens the chat with number on top of the main screen. */
	private ChatActivity chat(String number) throws Exception {
		// main is replaced so helpers such as tab and notification checks work on this login.
		main = host.login(me, PW);
		return host.start(ChatActivity.class, new Intent().putExtra("number", number));
	}

	private static void type(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.chat_edit_msg)).setText(text);
		// Setting the text then clicking send runs the same checks as a user's send.
		click(chat, R.id.chat_send_msg_btn);
	}

	/** The stored send status of the i-th message with number. */
	private int status(String number, int i) {
		try (Cursor c = DatabaseHelper.getInstance().getOldMessage(number, me)) {
			// Fails the test if the conversation has fewer than i + 1 messages.
			assertTrue(c.moveToPosition(i));
			return c.getInt(4);
		}
	}

	/** A message of any type from p to the app's user; the back end's Result. */
	private int send(Peer p, String type, String content) throws Exception {
		// Every message is SMT_IP with SendTime now as yyyyMMdd HH:mm:ss.
		return Peer.result(p.request("SendMessage", Peer.obj("MTMobileNumber", me, "MOMobileNumber", p.number, "Content", content,
				"MsgType", type, "SMSType", "SMT_IP", "SendTime", new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date()))));
	}

	private Peer peer() throws Exception {
		// Each peer gets a new number from AppHost and its own password.
		return host.register(AppHost.number(), "peer1234");
	}

	/** The messages list's row of a number, or -1. */
	private static int row(ListView lv, String number) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Items are cast to InfoEntity, so this fits only the messages list.
			if (number.equals(((InfoEntity) lv.getAdapter().getItem(i)).getNumber())) {
				return i;
			}
		}
		return -1;
	}

	private static View view(ListView lv, int i) {
		// A fresh row view with nothing recycled shows the adapter's current data even off screen,
		// and clicks on it run the adapter's listeners.
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String rowText(ListView lv, int i, int id) {
		return ((TextView) view(lv, i).findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	private void confirm() throws Exception {
		// Takes the latest dialog, so it must follow right after the action that opened it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private String str(int id) {
		return host.app.getString(id);
	}

	private void tab(int id) throws Exception {
		click(main, id);
		// Steps the host so the tab switch is done before assertTab.
		host.step();
	}

	private void assertTab(Class<? extends Activity> cls, int radio) {
		assertEquals(cls, main.getLocalActivityManager().getCurrentActivity().getClass());
		// radio_button2 is never checked here.
		for (int id : new int[] {R.id.radio_button0, R.id.radio_button1, R.id.radio_button3, R.id.radio_button4}) {
			assertEquals(id == radio, ((RadioButton) main.findViewById(id)).isChecked());
		}
	}

	private boolean vibrated() {
		long[] p = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		// Four values with 500 at index 1 count as the app's vibration; any other pattern or none
		// is false.
		return p != null && p.length == 4 && p[1] == 500;
	}

	private Notification notification() {
		// Only the notification with id 2 is read; null if none is posted.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}
}
