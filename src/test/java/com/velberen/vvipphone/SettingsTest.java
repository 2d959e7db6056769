/*
 * Each test builds its own AppHost and usually logs a fresh number in, then opens SettingActivity
 * through the fourth tab of MainActivity. Checks read widget text, walk view trees, pop the next
 * started Intent, or fetch pages over HTTP. Waits for asynchronous results poll with host.until
 * under generous limits. The update check reads two system properties, which tearDown clears along
 * with shutting the host down.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.vv.common.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings, language, about and update, share, recharge, web pages, message log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Stays null until a test creates it, which is why tearDown checks it.
	 */
	private AppHost host;
	private String number;

	@After
	public void tearDown() throws Exception {
		// System properties are JVM-wide, so leaving them set would steer the update check in
		// later tests.
		System.clearProperty("vv.update.versionCode");
		System.clearProperty("vv.update.log");
		if (host != null) {
			host.shutdown();
		}
	}

	/** Logs a new user in and opens the settings tab. */
	private SettingActivity settings() throws Exception {
		host = new AppHost();
		number = AppHost.number();
		return settingsOf(host.login(number, "pw1234"));
	}

	private SettingActivity settingsOf(MainActivity main) throws Exception {
		// The settings screen is read from MainActivity's LocalActivityManager after the step, so
		// the cast holds only while the fourth tab hosts SettingActivity.
		main.findViewById(R.id.radio_button4).performClick();
		host.step();
		return (SettingActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Collects depth first into out, including TextView subclasses such as buttons, and returns
	 * the same list.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/**
	 * Each call consumes one started Intent in order and returns null when none remain.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String fetch(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void settingsShowsNumberAndBalanceAndEachRowOpensItsScreen() throws Exception {
		SettingActivity s = settings();
		assertEquals(number, text(s, R.id.user_phone_number));
		// The balance arrives asynchronously; a new user is expected to show 5.00元.
		host.until("balance", () -> "5.00元".equals(text(s, R.id.tvw_setting_balance)), 20000);
		Object[][] rows = {{R.id.layout_settings_changepwd, ModifyPWActivity.class}, {R.id.btn_setting_recharge, RechargeActivity.class},
				{R.id.layout_settings_tariffDescription, TariffDescriptionActivity.class}, {R.id.layout_settings_about, AboutActivity.class},
				{R.id.layout_settings_queryCDR, BaseWebActivity.class}};
		// Each click pops its own Intent, so every row must start exactly the activity listed
		// beside it.
		for (Object[] row : rows) {
			s.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), started().getComponent().getClassName());
		}
		s.findViewById(R.id.layout_settings_tofriend).performClick();
		Intent sms = started();
		// The SMS has no recipient, and its body must contain the user's own number.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains(number));
		s.findViewById(R.id.layout_settings_scorevv).performClick();
		assertEquals("market://details?id=com.velberen.vvipphone", started().getDataString());
		s.findViewById(R.id.btn_settings_exit).performClick();
		host.await(LoginActivity.class, 20000);
		// The default of true makes a missing key fail as well.
		assertFalse(host.sp.getBoolean("SETTING_AUTOLOGIN", true));
	}

	@Test
	public void balanceUnderOneYuanShowsItsFen() throws Exception {
		host = new AppHost();
		number = AppHost.number();
		MainActivity main = host.login(number, "pw1234");
		// Set to 5 after login but before the screen opens; it must show as 0.05元, which is 5 read
		// as fen.
		host.server.setBalance(number, 5);
		SettingActivity s = settingsOf(main);
		host.until("balance", () -> "0.05元".equals(text(s, R.id.tvw_setting_balance)), 20000);
	}

	@Test
	public void languageChangesTheShownStringsIsKeptAndBackReturnsToSettings() throws Exception {
		SettingActivity s = settings();
		// The three arrays line up by index: language_english must show "Language" and send "EN".
		int[] choices = {R.id.language_english, R.id.language_chinese_new, R.id.language_chinese_old};
		String[] shown = {"Language", "语言", "語言"};
		String[] sent = {"EN", "CHS", "CHT"};
		for (int i = 0; i < choices.length; i++) {
			s.findViewById(R.id.layout_settings_language).performClick();
			LanguageSelectActivity l = host.await(LanguageSelectActivity.class, 10000);
			l.findViewById(choices[i]).performClick();
			// The back key goes straight to onKeyDown, which must return to the settings tab.
			l.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			MainActivity main = host.await(MainActivity.class, 10000);
			assertEquals("tab_tag_setting", main.getTabHost().getCurrentTabTag());
			// The settings screen is read again from the MainActivity now in front rather than
			// reused from before.
			s = (SettingActivity) main.getLocalActivityManager().getCurrentActivity();
			assertTrue(texts(s.getWindow().getDecorView(), new ArrayList<>()).contains(shown[i]));
			assertEquals(sent[i], Common.getLocaleLanguage()); // the Language a login sends
		}
		// The next start: the device's language until StartActivity applies the kept one.
		RuntimeEnvironment.setQualifiers("en-rUS");
		host.start(StartActivity.class, null);
		LoginActivity login = host.await(LoginActivity.class, 20000);
		assertEquals("登入", text(login, R.id.btnLogin));
	}

	@Test
	public void updateCheckAnswersNoUpdateAndNewerVersion() throws Exception {
		SettingActivity s = settings();
		int installed = s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionCode;
		// One version above the installed one counts as newer, and its log must become the
		// dialog's message.
		System.setProperty("vv.update.versionCode", String.valueOf(installed + 1));
		System.setProperty("vv.update.log", "VV 2.0: clearer calls");
		// Resetting first means getLatestAlertDialog can only return a dialog made by this click.
		ShadowAlertDialog.reset();
		s.findViewById(R.id.layout_settings_update).performClick();
		host.until("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("VV 2.0: clearer calls", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();

		s.findViewById(R.id.layout_settings_about).performClick();
		AboutActivity about = host.await(AboutActivity.class, 10000);
		// An equal version must give the 没有更新 toast and no dialog, which the reset above makes
		// checkable.
		System.setProperty("vv.update.versionCode", String.valueOf(installed));
		about.findViewById(R.id.tvw_update).performClick();
		host.until("no-update toast", () -> "没有更新".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		System.setProperty("vv.update.versionCode", String.valueOf(installed + 1));
		about.findViewById(R.id.tvw_update).performClick();
		host.until("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("VV 2.0: clearer calls", shadowOf(d).getMessage());
		assertEquals("发现新版本", shadowOf(d).getTitle());
		// After leaving About, the settings row's own check must still open a dialog.
		about.findViewById(R.id.btn_aboutvv_goback).performClick();
		host.await(MainActivity.class, 10000);
		ShadowAlertDialog.reset();
		s.findViewById(R.id.layout_settings_update).performClick();
		host.until("update dialog after About", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
	}

	@Test
	public void shareInfoMarksNewUntilSeenAndEachPlatformGetsItsLinkUploaded() throws Exception {
		host = new AppHost();
		number = AppHost.number();
		MainActivity main = host.login(number, "pw1234");
		View mainBadge = main.findViewById(R.id.main_tab_unread_setting);
		host.until("share info pushed after login", () -> mainBadge.getVisibility() == View.VISIBLE, 20000);
		SettingActivity s = settingsOf(main);
		View badge = s.findViewById(R.id.tvw_setting_shareNew);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Item i of the chooser must be the string names[i], and its link must carry types[i];
		// round i opens the chooser again and picks item i.
		String[] names = {"shortmessage", "sinaweibo", "qq", "qzone", "wechat", "wechatmoments"};
		String[] types = {"SMS", "WEIBO", "QQ_FREIND", "QQ_ZONE", "WC_FREIND", "WC_FGROUP"};
		// The log list is static, so clearing it makes logged count only this test's uploads.
		LogActivity.logList.clear();
		for (int i = 0; i < names.length; i++) {
			s.findViewById(R.id.layout_settings_share).performClick();
			host.step();
			// Both badges must be hidden from the first opening onward and stay hidden.
			assertEquals(View.GONE, badge.getVisibility());
			assertEquals(View.GONE, mainBadge.getVisibility());
			ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(s.getString(s.getResources().getIdentifier(names[i], "string", s.getPackageName())), chooser.getItems()[i].toString());
			chooser.clickOnItem(i);
			Intent share = started();
			// SMS carries its text in sms_body; every other platform uses EXTRA_TEXT.
			String sent = i == 0 ? share.getStringExtra("sms_body") : share.getStringExtra(Intent.EXTRA_TEXT);
			// time must be exactly 14 digits; (?s) lets .* span line breaks in the text.
			assertTrue(sent, sent.matches("(?s).*/share\\.action\\?from=" + number + "&type=" + types[i] + "&time=\\d{14}.*"));
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		}
		// One answered upload per platform, six in all, each logged with "Result":1.
		host.until("six UploadShareInfo answered", () -> logged("UploadShareInfoResult", "\"Result\":1") >= names.length, 20000);
	}

	/**
	 * Iterates a copy, so lines appended meanwhile cannot break the loop. A line counts once if it
	 * contains every part.
	 */
	private static int logged(String... parts) {
		int n = 0;
		for (String line : new ArrayList<>(LogActivity.logList)) {
			n += Arrays.stream(parts).allMatch(line::contains) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void rechargeShowsAccountAndAmountsAndThePaymentAnswersUnpaid() throws Exception {
		settings().findViewById(R.id.btn_setting_recharge).performClick();
		RechargeActivity r = host.await(RechargeActivity.class, 10000);
		assertEquals(number, text(r, R.id.user_phone_number));
		host.until("balance", () -> "5.00元".equals(text(r, R.id.tve_money)), 20000);
		ListView amounts = r.findViewById(R.id.listView);
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < amounts.getCount(); i++) {
			shown.add(amounts.getItemAtPosition(i));
		}
		assertEquals(Arrays.asList("充值10元", "充值20元", "充值30元", "充值50元", "充值100元"), shown);
		// Position 1 is 充值20元.
		amounts.performItemClick(null, 1, 1);
		// The payment answer's reason, unpaid, must appear in the status line.
		host.until("unpaid answer", () -> "充值失败: unpaid".equals(text(r, R.id.tvw_status)), 20000);
	}

	@Test
	public void webPagesLoadTheUsersCallsAndTheRatesFromTheWebStandIn() throws Exception {
		host = new AppHost();
		number = AppHost.number();
		// The peer places and ends a call first, so the call-record page has one row to show.
		Peer phone = host.register(number, "pw1234");
		assertTrue(phone.voipRegister());
		// The number does not start with "10001", so Peer.dial routes it as a telephone-network
		// call.
		phone.dial("13800000001");
		assertTrue(phone.awaitVoip("CONNECTED", 10000) != null);
		phone.hangup();
		assertTrue(phone.voipRegister()); // answered after the hang-up, so the call is recorded before the logout
		// The peer logs out before the app logs in with the same number.
		phone.close();
		SettingActivity s = settingsOf(host.login(number, "pw1234"));
		// Index 3 of the host's ports is the web server.
		String web = "http://127.0.0.1:" + host.ports[3];

		s.findViewById(R.id.layout_settings_queryCDR).performClick();
		BaseWebActivity calls = host.await(BaseWebActivity.class, 10000);
		assertEquals("通话记录查询", text(calls, R.id.tvw_web_title));
		String url = shadowOf((WebView) calls.findViewById(R.id.webview)).getLastLoadedUrl();
		// srcNum must be the logged-in number.
		assertEquals(web + "/toPhoneCallRecord.action?srcNum=" + number, url);
		String page = fetch(url);
		// The page fetched over HTTP must itself list the call placed above.
		assertTrue(page, page.contains("<td>to</td><td>13800000001</td>"));
		calls.findViewById(R.id.btn_web_back).performClick();
		host.await(MainActivity.class, 10000);

		s.findViewById(R.id.layout_settings_tariffDescription).performClick();
		TariffDescriptionActivity tariff = host.await(TariffDescriptionActivity.class, 10000);
		assertEquals("资费说明", text(tariff, R.id.tvw_web_title));
		url = shadowOf((WebView) tariff.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(web + "/tariffDescription.action", url);
		assertTrue(fetch(url).contains("Call rates"));
	}

	@Test
	public void messageLogListsSentAndReceivedMessagesWithTimes() throws Exception {
		host = new AppHost();
		number = AppHost.number();
		LogActivity.logList.clear();
		// The log is cleared before login, and long-clicking the version on About opens
		// LogActivity.
		settingsOf(host.login(number, "pw1234")).findViewById(R.id.layout_settings_about).performClick();
		host.await(AboutActivity.class, 10000).findViewById(R.id.tvw_version).performLongClick();
		String log = text(host.await(LogActivity.class, 10000), R.id.tvw_log);
		// Matches the shape yyyy-MM-dd HH:mm:ss.
		String time = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
		// [^\n]* keeps "Login" and the number on the same line as the 发送消息 entry's time.
		assertTrue(log, log.matches("(?s).*发送消息：" + time + "\\{[^\n]*\"Login\"[^\n]*" + number + ".*"));
		assertTrue(log, log.matches("(?s).*接收消息：" + time + "\\{[^\n]*\"LoginResult\".*"));
	}
}
