/*
 * Robolectric tests of the account screens, run against the server that AppTestBase starts. They
 * cover the drawer menu for guests and for users, login, logout, registration, password reset,
 * user settings and the terms and privacy pages. The helpers drive the UI the way a user would:
 * drawer opens the menu, menu taps an entry, fill types into a field, and settle from the base
 * class runs the AsyncTasks each click queues. Login state lives in TeltavelConfigs, where the
 * seeded user has id 7, and the tests read it back from there.
 */
package com.teltavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestBase {

	/**
	 * Drawer entries in display order, for a visitor who is not logged in and for one who is.
	 */
	static final List<String> GUEST_MENU = Arrays.asList("Login", "Register", "Terms of use", "Privacy policy");
	static final List<String> USER_MENU = Arrays.asList("Logout", "Settings", "Terms of use", "Privacy policy");

	/** Lays out and draws the main window, as the screen would. */
	static void show(Activity act) {
		// Idles first so the activity's posted layout work has run and the decor view has a size
		// before it is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = act.getWindow().getDecorView();
		// Draws the decor view onto an offscreen bitmap of its own size, so work that only happens
		// while drawing takes place.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		// Idles again for anything that drawing or the drawer animation posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Opens the drawer with its button and returns the entries it shows. */
	static List<String> drawer(MainActivity main) {
		// show lets the drawer's opening animation finish; without it, isDrawerOpen would still be
		// false.
		main.findViewById(R.id.btnMenu).performClick();
		show(main);
		ListView list = main.findViewById(R.id.left_drawer);
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(list));
		// Reads the visible texts of the list's rows, so the result matches what the screen shows.
		return texts(list);
	}

	/** Taps drawer entry `id` (the index into left_menu_items). */
	void menu(MainActivity main, int id) {
		ListView list = main.findViewById(R.id.left_drawer);
		// performItemClick needs a row view, so one is built from the adapter. The position and
		// the id are both passed as `id`.
		list.performItemClick(list.getAdapter().getView(id, null, list), id, id);
		// Menu actions start network tasks or activities, so the queued work is run before the
		// caller checks anything.
		settle();
	}

	void fill(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	@Test
	public void menuOpensWithTheGuestsEntries() {
		assertEquals(GUEST_MENU, drawer(main()));
	}

	@Test
	public void loginSavesTheUserAndRefreshesTheMenu() {
		MainActivity main = main();
		assertEquals(GUEST_MENU, drawer(main));
		menu(main, 1);
		// Peek leaves the intent in the queue so follow can still take it. The kept intent is
		// needed later to hand a result back to the main screen.
		Intent toLogin = shadowOf(main).peekNextStartedActivityForResult().intent;
		LoginActivity login = follow(main, LoginActivity.class);
		// etListItem is the login screen's e-mail field.
		fill(login, R.id.etListItem, "reader@example.com");
		fill(login, R.id.etPassword, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		assertEquals("Wrong e-mail address or password!", ShadowToast.getTextOfLatestToast());
		// A rejected login keeps the login screen open so the user can try again.
		assertFalse(login.isFinishing());

		fill(login, R.id.etPassword, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
		assertTrue(login.isFinishing());
		// A successful login stores the server's user id, 7 for the seeded account, in
		// TeltavelConfigs.
		assertEquals(7, TeltavelConfigs.getUserId(login));
		// Hands the login screen's result back to the main screen. The user menu is expected even
		// though the result code is CANCELED.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertEquals(USER_MENU, drawer(main));
	}

	@Test
	public void logoutForgetsTheUser() {
		MainActivity main = loggedIn();
		assertEquals(USER_MENU, drawer(main));
		// Index 3 logs out. No screen opens, and the stored user id drops to -1.
		menu(main, 3);
		assertEquals(-1, TeltavelConfigs.getUserId(main));
		// The drawer is not opened again; a redraw is enough for the list to show the guest
		// entries.
		show(main);
		assertEquals(GUEST_MENU, texts(main.findViewById(R.id.left_drawer)));
	}

	@Test
	public void registerChecksEachFieldThenRegistersOnce() {
		MainActivity main = main();
		menu(main, 2);
		RegisterActivity reg = follow(main, RegisterActivity.class);
		assertNotNull(((ImageView) reg.findViewById(R.id.ivRegSecurityCode)).getDrawable());
		// The code the screen fetched is read from seccode so the test can type the right one.
		assertEquals(5, reg.seccode.length());

		// An empty form fails every check. The checks run on the main thread, so the combined
		// toast, one line per failure, is there without settle.
		reg.findViewById(R.id.btnRegisterSend).performClick();
		assertEquals("The e-mail adress is invalid!\nThe password field cannot be empty!\nThe billing name field cannot be empty!\n"
				+ "The billing address field cannot be empty!\nThe security code is different!", ShadowToast.getTextOfLatestToast());

		// Only the repeated password and the code are wrong, so only those two lines appear.
		register(reg, "pass2", "WRONG");
		assertEquals("The password fields are different!\nThe security code is different!", ShadowToast.getTextOfLatestToast());

		((CheckBox) reg.findViewById(R.id.cbRegSubscribe)).setChecked(true);
		// The right code plus the subscribe box gives a successful registration, and the screen
		// closes.
		register(reg, "pass1", reg.seccode);
		assertTrue(ShadowToast.showedToast("Registration successfull!\nActivation e-mail is sent for you!"));
		assertTrue(reg.isFinishing());

		// A fresh screen has its own code. Registering the same address again is refused by the
		// server, and the screen stays open.
		RegisterActivity again = launch(RegisterActivity.class, new Intent());
		register(again, "pass1", again.seccode);
		assertTrue(ShadowToast.showedToast("This e-mail is used!"));
		assertFalse(again.isFinishing());
	}

	/** Fills the form for new@example.com with password pass1 and sends it. */
	void register(RegisterActivity reg, String passwordAgain, String code) {
		fill(reg, R.id.etRegEmailAddress, "new@example.com");
		fill(reg, R.id.etRegPassword, "pass1");
		fill(reg, R.id.etRegPasswordAgain, passwordAgain);
		fill(reg, R.id.etRegBillingName, "Ned New");
		fill(reg, R.id.etRegBillingAddress, "2 Side Street");
		fill(reg, R.id.etRegSecurityCode, code);
		reg.findViewById(R.id.btnRegisterSend).performClick();
		settle();
	}

	@Test
	public void resetPasswordChecksTheCodeThenAsksTheServer() {
		MainActivity main = main();
		menu(main, 1);
		LoginActivity login = follow(main, LoginActivity.class);
		// The reset screen is reached through the login screen's forgot-password button.
		login.findViewById(R.id.btnForgotPswd).performClick();
		ResetPasswordActivity reset = follow(login, ResetPasswordActivity.class);
		assertNotNull(((ImageView) reset.findViewById(R.id.ivRPSecurityImage)).getDrawable());
		View send = reset.findViewById(R.id.btnRPResetPassword);

		// before the security code has come
		ResetPasswordActivity early = Robolectric.buildActivity(ResetPasswordActivity.class, new Intent()).setup().get();
		early.findViewById(R.id.btnRPResetPassword).performClick();
		assertEquals("The security codes are not equal", ShadowToast.getTextOfLatestToast());

		fill(reset, R.id.etRPEmail, "reader@example.com");
		fill(reset, R.id.etRPSecurityCode, "WRONG");
		// A wrong code is rejected on the device before any request is sent, which is why no
		// settle is needed here.
		send.performClick();
		assertEquals("The security codes are not equal", ShadowToast.getTextOfLatestToast());

		fill(reset, R.id.etRPEmail, "nobody@example.com");
		// With the right code, the server is asked. It does not know this address.
		fill(reset, R.id.etRPSecurityCode, reset.secCode);
		send.performClick();
		settle();
		assertEquals("This email is not in our system!", ShadowToast.getTextOfLatestToast());

		fill(reset, R.id.etRPEmail, "reader@example.com");
		fill(reset, R.id.etRPSecurityCode, reset.secCode);
		send.performClick();
		settle();
		// A known address gets the reset mail, and the screen closes.
		assertEquals("Successfull!\nThe reset password is sent youremail adress!", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
	}

	@Test
	public void settingsLoadSaveAndChangePassword() {
		MainActivity main = loggedIn();
		menu(main, 4);
		UserSettingsActivity settings = follow(main, UserSettingsActivity.class);
		// The screen loads the seeded user's billing data and subscription flag from the server.
		assertEquals("Rita Reader", ((EditText) settings.findViewById(R.id.etUsBillingName)).getText().toString());
		assertEquals("1 Main Street Springfield", ((EditText) settings.findViewById(R.id.etUsBillingAddress)).getText().toString());
		assertTrue(((CheckBox) settings.findViewById(R.id.cbUsSubscribe)).isChecked());

		fill(settings, R.id.etUsBillingName, "Rita Reed");
		((CheckBox) settings.findViewById(R.id.cbUsSubscribe)).setChecked(false);
		settings.findViewById(R.id.btnUsSave).performClick();
		settle();
		assertEquals("Save is successfull", ShadowToast.getTextOfLatestToast());
		// A newly launched settings screen loads from the server again, which proves the save
		// reached it.
		UserSettingsActivity reloaded = launch(UserSettingsActivity.class, new Intent());
		assertEquals("Rita Reed", ((EditText) reloaded.findViewById(R.id.etUsBillingName)).getText().toString());
		assertFalse(((CheckBox) reloaded.findViewById(R.id.cbUsSubscribe)).isChecked());

		// The wrong old password is tried first, then the right one. Only the first attempt's
		// toast is checked inside the loop.
		for (String old : new String[] { "guess", "secret" }) {
			fill(settings, R.id.etUsOldPassword, old);
			fill(settings, R.id.etUsNewPassword, "fresh");
			fill(settings, R.id.etUsNewPasswordConfirmation, "fresh");
			settings.findViewById(R.id.btnUsChangePassword).performClick();
			settle();
			if (old.equals("guess"))
				assertEquals("The old password is wrong!\n", ShadowToast.getTextOfLatestToast());
		}
		// The toast left after the loop comes from the second, successful attempt.
		assertEquals("The password changed succesfull!", ShadowToast.getTextOfLatestToast());
		// A successful change also updates the password stored on the device.
		assertEquals("fresh", TeltavelConfigs.getUserPassword(settings));
	}

	@Test
	public void termsAndPrivacyPagesLoadTheServersContent() throws Exception {
		MainActivity main = main();
		// Menu indices 6 and 7 open the web view screens for the terms and the privacy policy.
		menu(main, 6);
		WebViewActivity terms = follow(main, WebViewActivity.class);
		String url = shadowOf((WebView) terms.findViewById(R.id.infoWebView)).getLastLoadedUrl();
		// The page address is baseUrl plus the path constant, and fetch checks that the server
		// serves the expected text there.
		assertEquals(TeltavelConstants.baseUrl + TeltavelConstants.termOfUseURL, url);
		assertTrue(fetch(url).contains("Terms of use"));

		menu(main, 7);
		WebViewActivity privacy = follow(main, WebViewActivity.class);
		url = shadowOf((WebView) privacy.findViewById(R.id.infoWebView)).getLastLoadedUrl();
		assertEquals(TeltavelConstants.baseUrl + TeltavelConstants.privacyPolicyURL, url);
		assertTrue(fetch(url).contains("Privacy policy"));
	}

	static String fetch(String url) throws Exception {
		// Reads the whole response body and decodes it as UTF-8. try-with-resources closes the
		// stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
