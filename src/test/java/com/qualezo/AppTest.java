package com.qualezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import com.qualezo.activity.LoginActivity;
import com.qualezo.activity.MainActivity;
import com.qualezo.tool.Globle;

/** Runs the app's screens in Robolectric against the backend replacement on a fresh database. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = Backend.start(0, "qz_test_" + ProcessHandle.current().pid());
		System.setProperty("qualezo.soap.address", backend.address());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
		Globle.curUser = null;
		Globle.UserPermission = null;
	}

	/** Lets the main looper run until the condition holds, as the app's worker threads answer. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next activity that the screen starts. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for a message box and returns its text. */
	protected static String dialogMessage() {
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Presses a button of the message box that is showing. */
	protected static void pressDialog(int which) {
		dialogMessage();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen and returns the main menu it opens. */
	protected static MainActivity login(String user) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_corp, "demo");
		type(login, R.id.login_userid, user);
		type(login, R.id.login_pass, user);
		login.findViewById(R.id.btn_login).performClick();
		Intent main = nextStarted(login);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		waitUntil(() -> Globle.permissionList != null);
		return activity;
	}
}
