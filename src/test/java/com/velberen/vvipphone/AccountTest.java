/*
 * Drives the account screens end to end against the server and link that AppHost runs, using real
 * clicks and the dialogs and toasts that appear. Each test gets a new AppHost. The helpers click
 * and then call host.step, and the waits poll with host.until or host.await up to a limit in
 * milliseconds. Numbers for accounts come from AppHost.number.
 */
package com.velberen.vvipphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velberen.vvipphone.receiver.CalledReceiver;
import com.velberen.vvipphone.service.MsgStateService;
import com.velberen.vvipphone.service.PhoneStateService;
import com.vv.common.Common;
import com.vv.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vvstubs.PhoneBook;

/** The account screens and the background link: login checks, auto-login, update, register, find password, change password and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() throws Exception {
		// Reset so the update dialog that one test asks for is not left in place for later ones.
		host.server.setLatestVersion(null);
		host.shutdown();
	}

	private LoginActivity loginScreen() throws Exception {
		host.start(StartActivity.class, null);
		// Starts from StartActivity, as the app does on launch, and waits for it to lead to the
		// login screen.
		return host.await(LoginActivity.class, 20000);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		host.step();
	}

	private void attempt(LoginActivity login, String number, String password) throws Exception {
		type(login, R.id.txtPhoneNbr, number);
		type(login, R.id.txtPasswd, password);
		click(login, R.id.btnLogin);
	}

	/** Waits for a showing dialog whose message is message (or the text of a resource id) and returns it. */
	private AlertDialog dialog(Object message) throws Exception {
		// A one-slot array, because the lambda cannot assign to a local variable.
		AlertDialog[] found = new AlertDialog[1];
		host.until("a dialog saying " + message, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// An Integer is taken as a resource id and resolved with each dialog's own
				// context.
				String want = message instanceof Integer ? d.getContext().getString((Integer) message) : (String) message;
				// Only an AlertDialog that is still showing, with exactly that message, counts, so
				// dialogs dismissed earlier do not match.
				if (d instanceof AlertDialog && d.isShowing() && want.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		}, 20000);
		return found[0];
	}

	/** Waits for the message box saying res and closes it with its button. */
	private void says(int res) throws Exception {
		dialog(res).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private void toasts(Activity a, int res) throws Exception {
		String want = a.getString(res);
		host.until("a toast saying " + want, () -> ShadowToast.showedToast(want), 20000);
	}

	private SettingActivity settings(MainActivity main) throws Exception {
		main.findViewById(R.id.radio_button4).performClick();
		host.step();
		// The settings tab runs inside MainActivity's local activity manager, so the screen is
		// fetched from there and not from host.top().
		return (SettingActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void loginScreenChecksTheNumberAndPasswordTyped() throws Exception {
		LoginActivity login = loginScreen();
		// The checks come in order: empty number, empty password, then "abc", and each dialog is
		// closed before the next try.
		attempt(login, "", "secret1");
		says(R.string.login_nullusername);
		attempt(login, "13812345678", "");
		says(R.string.login_nullpassword);
		attempt(login, "13812345678", "abc");
		says(R.string.password_error_warning);
		// Find password takes the number typed here.
		type(login, R.id.txtPhoneNbr, "");
		click(login, R.id.btnFindPasswd);
		says(R.string.register_MobilephoneNULL);
		type(login, R.id.txtPhoneNbr, "138-1234");
		click(login, R.id.btnFindPasswd);
		says(R.string.register_MobileValid);
		// Every refusal kept the login screen on top and no session began, so connectStr is still
		// null.
		assertSame(login, host.top());
		assertNull(Constants.connectStr);
	}

	@Test
	public void nextStartLogsInWithTheSavedPasswordShownAs000000() throws Exception {
		String number = AppHost.number();
		host.login(number, "secret1").finish();
		// The preferences keep Peer.md5 of the password, never the plain text.
		assertEquals(Peer.md5("secret1"), host.sp.getString("USER_USERPASSWORD", null));
		// Waits until finishing the main screen has stopped the background services, so the next
		// start begins anew.
		host.until("the services stopped", () -> host.service(MsgStateService.class) == null, 10000);
		String first = Constants.connectStr;

		LoginActivity login = loginScreen();
		assertEquals(number, text(login, R.id.txtPhoneNbr));
		// The saved password is shown as six zeros instead of being filled back in.
		assertEquals("000000", text(login, R.id.txtPasswd));
		host.await(MainActivity.class, 20000);
		// A new login gives a new connection string, and the stored hash is not replaced by a hash
		// of the six zeros.
		assertFalse(first.equals(Constants.connectStr));
		assertEquals(Peer.md5("secret1"), host.sp.getString("USER_USERPASSWORD", null));
	}

	@Test
	public void newerVersionOnTheServerShowsTheUpdateDialogBeforeMain() throws Exception {
		String number = AppHost.number();
		// Registers the account through a Peer and closes it, so the app logs in to an existing
		// number.
		host.register(number, "secret1").close();
		List<String> outside = new ArrayList<>();
		// Collects what the app tries to open outside itself, such as the download page.
		host.log = outside::add;
		host.server.setLatestVersion("9.9");
		LoginActivity login = loginScreen();
		attempt(login, number, "secret1");
		AlertDialog update = dialog("VV 9.9 is out");
		assertEquals(login.getString(R.string.update), String.valueOf(shadowOf(update).getTitle()));
		// The dialog comes before the main screen: login stays on top until the dialog is
		// confirmed.
		assertSame(login, host.top());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await(MainActivity.class, 20000);
		assertTrue(outside.toString(), outside.toString().contains("http://app.example/"));
	}

	@Test
	public void registerBySmsCodeOpensRegisterSuccessWithTheNumber() throws Exception {
		String number = AppHost.number();
		click(loginScreen(), R.id.btnRegister);
		RegisterActivity reg = host.await(RegisterActivity.class, 10000);
		type(reg, R.id.txtRegPhoneNbr, number);
		click(reg, R.id.btnRegGetcode);
		Button get = (Button) reg.findViewById(R.id.btnRegGetcode);
		String waiting = reg.getString(R.string.register_waiting);
		// During the countdown the get-code button is disabled and shows the waiting text.
		host.until("the countdown", () -> !get.isEnabled() && get.getText().toString().startsWith(waiting), 20000);
		// The code is read from what the server sent to the number by SMS.
		type(reg, R.id.txtRegCode, host.server.lastSms(number));
		type(reg, R.id.txtRegPasswd, "secret1");
		click(reg, R.id.btnRegCommit);

		RegisterSuccessActivity done = host.await(RegisterSuccessActivity.class, 20000);
		assertEquals(number, text(done, R.id.tvw_phoneNum));
		assertTrue(ShadowToast.showedToast(done.getString(R.string.register_success)));
		assertEquals(number, host.sp.getString("USER_USERNAME", null));
		assertEquals(Peer.md5("secret1"), host.sp.getString("USER_USERPASSWORD", null));
		click(done, R.id.btn_statr);
		LoginActivity login = host.await(LoginActivity.class, 10000);
		// Registration saved the password, so the login screen shows the six zeros and logs in
		// without typing.
		assertEquals("000000", text(login, R.id.txtPasswd));
		click(login, R.id.btnLogin);
		host.await(MainActivity.class, 20000);
	}

	private void register(RegisterActivity reg, String number, String code, String password) throws Exception {
		type(reg, R.id.txtRegPhoneNbr, number);
		type(reg, R.id.txtRegCode, code);
		type(reg, R.id.txtRegPasswd, password);
		click(reg, R.id.btnRegCommit);
	}

	private void code(RegisterActivity reg, String number, int button) throws Exception {
		type(reg, R.id.txtRegPhoneNbr, number);
		click(reg, button);
	}

	@Test
	public void registerRefusesLocallyAndAsTheServerAnswers() throws Exception {
		// Three numbers: one registered beforehand, one for the screen, and one that never asks
		// for a code.
		String taken = AppHost.number(), fresh = AppHost.number(), other = AppHost.number();
		host.register(taken, "secret1").close();
		click(loginScreen(), R.id.btnRegister);
		RegisterActivity reg = host.await(RegisterActivity.class, 10000);
		// Local checks in the order the screen applies them, ending with a complete form whose
		// code the server rejects.
		register(reg, "", "", "");
		says(R.string.register_MobilephoneNULL);
		register(reg, "13a", "", "");
		says(R.string.register_MobileValid);
		register(reg, fresh, "", "");
		says(R.string.register_CheckCodeNULL);
		register(reg, fresh, "123456", "");
		says(R.string.register_PassWordsNULL);
		register(reg, fresh, "123456", "abc");
		// The password "abc" is refused with a toast, unlike the dialogs of the other checks.
		toasts(reg, R.string.password_error_warning);
		register(reg, fresh, "123456", "secret1");
		says(R.string.register_CheckCodeERROR);

		code(reg, "13a", R.id.btnRegGetcode);
		says(R.string.register_MobileValid);
		// Voice delivery: a taken number and "12345" are refused with dialogs, then a fresh number
		// gets the toast telling the user to wait for the call.
		code(reg, taken, R.id.btnRegListencode);
		says(R.string.register_MobileExist);
		code(reg, "12345", R.id.btnRegListencode);
		says(R.string.bad_number);
		code(reg, fresh, R.id.btnRegListencode);
		toasts(reg, R.string.waiting_for_the_phone);
		String c = host.server.lastSms(fresh);
		// The code proves the number: it reaches the number alone, never the one who asked.
		assertFalse(host.peer(other, "").request("SendAuthCodeOrResetPasswd", Peer.obj("Target", other, "UseType", "AUTH",
				"SendType", "SMS")).getJSONObject("Detail").has("AuthCode"));
		register(reg, other, c, "secret1"); // the code was sent to another number
		says(R.string.register_CheckCodeERROR);
		register(reg, "12345", c, "secret1");
		says(R.string.bad_number);
		register(reg, taken, c, "secret1");
		says(R.string.register_MobileExist);

		// The SMS button counts 60 s down, then offers a new code.
		code(reg, fresh, R.id.btnRegGetcode);
		Button get = (Button) reg.findViewById(R.id.btnRegGetcode);
		String waiting = reg.getString(R.string.register_waiting);
		host.until("the countdown", () -> !get.isEnabled() && get.getText().toString().startsWith(waiting), 20000);
		// Sixty-one seconds of main-looper time run the whole 60 s countdown at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(get.isEnabled());
		assertEquals(reg.getString(R.string.register_getcode), get.getText().toString());
	}

	private FindPasswordActivity findPassword(LoginActivity login, String number, int button) throws Exception {
		type(login, R.id.txtPhoneNbr, number);
		click(login, R.id.btnFindPasswd);
		FindPasswordActivity find = host.await(FindPasswordActivity.class, 10000);
		assertEquals(number, text(find, R.id.tvw_phoneNum));
		click(find, button);
		return find;
	}

	@Test
	public void findPasswordBySmsAndTheNewPasswordLogsIn() throws Exception {
		String number = AppHost.number();
		host.register(number, "secret1").close();
		LoginActivity login = loginScreen();
		FindPasswordActivity find = findPassword(login, number, R.id.btn_sms);
		toasts(find, R.string.login_getpassword);
		Button sms = (Button) find.findViewById(R.id.btn_sms);
		// After sending, the SMS button stays disabled and says that it sent.
		assertFalse(sms.isEnabled());
		assertEquals(find.getString(R.string.send_success), sms.getText().toString());
		find.goBack(null);
		host.await(LoginActivity.class, 10000);
		// The SMS carries a new password: logging in with that text reaches the main screen.
		attempt(login, number, host.server.lastSms(number));
		host.await(MainActivity.class, 20000);
	}

	@Test
	public void findPasswordByVoiceAndTheServersRefusals() throws Exception {
		String number = AppHost.number();
		host.register(number, "secret1").close();
		LoginActivity login = loginScreen();
		FindPasswordActivity find = findPassword(login, number, R.id.btn_voice);
		toasts(find, R.string.waiting_for_the_phone);
		find.goBack(null);
		host.await(LoginActivity.class, 10000);
		// Earlier toasts are cleared so that an old toast cannot satisfy the next wait.
		ShadowToast.reset();
		find = findPassword(login, AppHost.number(), R.id.btn_sms); // not registered
		toasts(find, R.string.bad_number);
		find.goBack(null);
		host.await(LoginActivity.class, 10000);
		// A malformed number is stopped with a dialog, while the unregistered number above got a
		// toast.
		findPassword(login, "12345", R.id.btn_sms);
		says(R.string.bad_number);
	}

	private void change(ModifyPWActivity m, String old, String now) throws Exception {
		type(m, R.id.txtModifyOldPasswd, old);
		type(m, R.id.txtModifyNewPasswd, now);
		click(m, R.id.btnModifySure);
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
		String number = AppHost.number();
		click(settings(host.login(number, "secret1")), R.id.layout_settings_changepwd);
		ModifyPWActivity m = host.await(ModifyPWActivity.class, 10000);
		// Local checks first: empty old password, wrong old password, empty new password, then
		// "abc" as the new one.
		change(m, "", "new4567");
		says(R.string.register_PassWordsNULL);
		change(m, "wrong1", "new4567");
		says(R.string.password_error);
		change(m, "secret1", "");
		says(R.string.register_PassWordsNULL);
		change(m, "secret1", "abc");
		toasts(m, R.string.password_error_warning);
		// A silent back end: the link gives the first change up, the next one is not even resent; both tell of failure.
		int[] p = host.ports;
		host.server.stop();
		try {
			change(m, "secret1", "new4567");
			host.until("the link gave up", () -> ShadowToast.showedToast(m.getString(R.string.update_pwd_failed)), 20000);
			ShadowToast.reset();
			// Raised so the link does not give up on the second change within the wait; 2 is set
			// back afterwards.
			Constants.phoneService.setResendCount(1000);
			change(m, "secret1", "new4567");
			host.until("the change timed out", () -> ShadowToast.showedToast(m.getString(R.string.update_pwd_failed)), 30000);
			Constants.phoneService.setResendCount(2);
			host.run(4000);
		} finally {
			// Started again in every case, so the final change finds the server.
			host.server.start(p[0], p[1], p[2], p[3]);
		}
		change(m, "secret1", "new4567");
		dialog(R.string.successful_change_pwd).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		LoginActivity login = host.await(LoginActivity.class, 20000);
		// A changed password clears the saved one and turns auto-login off, so the user must log
		// in by hand.
		assertEquals("", host.sp.getString("USER_USERPASSWORD", null));
		assertFalse(host.sp.getBoolean("SETTING_AUTOLOGIN", true));
		attempt(login, number, "secret1");
		says(R.string.login_password_error);
		attempt(login, number, "new4567");
		host.await(MainActivity.class, 20000);
	}

	@Test
	public void logOutReturnsToLoginAlsoWhenTheServerIsSilent() throws Exception {
		String number = AppHost.number();
		// The friend stays connected so it can later ask for the logged-out number's state.
		Peer friend = host.register(AppHost.number(), "secret2");
		click(settings(host.login(number, "secret1")), R.id.btn_settings_exit);
		LoginActivity login = host.await(LoginActivity.class, 20000);
		// Logging out stops both background services and removes the phone object.
		assertNull(host.service(MsgStateService.class));
		assertNull(host.service(PhoneStateService.class));
		assertFalse(Constants.phoneService.isPhoneObjectExists());
		assertFalse(host.sp.getBoolean("SETTING_AUTOLOGIN", true));
		// The friend's query now sees the logged-out number with status 0.
		assertEquals(0, friend.request("QueryNumberStatus", Peer.obj("MobileNumber", number)).getJSONObject("Detail").getInt("Status"));

		// Logged in again with the saved password, then out while the back end answers nothing.
		assertEquals("000000", text(login, R.id.txtPasswd));
		click(login, R.id.btnLogin);
		SettingActivity settings = settings(host.await(MainActivity.class, 20000));
		int[] p = host.ports;
		host.server.stop();
		try {
			// With no answer from the server, logging out still returns to login and stops the
			// service.
			click(settings, R.id.layout_settings_exit);
			host.await(LoginActivity.class, 20000);
			assertFalse(host.sp.getBoolean("SETTING_AUTOLOGIN", true));
			assertNull(host.service(MsgStateService.class));
		} finally {
			host.server.start(p[0], p[1], p[2], p[3]);
		}
	}

	@Test
	public void droppedLinkIsReopenedAndLoggedInAgainAndThePhoneKeptRegistered() throws Exception {
		String number = AppHost.number(), friend = AppHost.number();
		host.register(friend, "secret2"); // online: it sends live packets
		PhoneBook.install().addPhone("Friend", friend);
		host.login(number, "secret1");
		// MsgStateService's first pass asks for the VV friends' online state.
		host.until("the friend's state", () -> Integer.valueOf(1).equals(Constants.numberStatus.get(friend)), 30000);
		// Waits for the phone state to reach 3 before the link is dropped.
		host.until("the phone registered", () -> Constants.phoneService.getPhoneState() == 3, 30000);

		String first = Constants.connectStr;
		// Destroying both objects drops the link and the phone at once.
		Constants.phoneService.destroyItfObject();
		Constants.phoneService.destroyPhoneObject();
		// Recovery shows as a different connection string with the live thread running again.
		host.until("logged in again", () -> !first.equals(Constants.connectStr) && Constants.phoneService.isItfLiveThreadInitialized(), 40000);
		assertEquals(2, Common.getLoginStatus(host.sp));
		host.until("the phone registered again", () -> Constants.phoneService.getPhoneState() == 3, 30000);
		// Started again while running: still one receiver for incoming calls.
		host.app.startService(new Intent(host.app, PhoneStateService.class));
		host.step();
		// Counts the CalledReceiver registrations on the application: exactly one after the second
		// start.
		assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream().filter(r -> r.getBroadcastReceiver() instanceof CalledReceiver).count());
	}
}
