package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import com.qualezo.activity.LoginActivity;
import com.qualezo.activity.MainActivity;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.Globle;
import com.qualezo.yidongbangong.UserListActivity;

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

	/** Waits for a message box with this text. */
	protected static void waitForMessage(String text) {
		waitUntil(() -> text.equals(dialogMessage()));
	}

	/** Waits for a message box with this text and presses its positive button. */
	protected static void confirm(String message) {
		waitForMessage(message);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits until the screen's loading dialog is gone. */
	protected static void loaded() {
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Clicks the view with this id. */
	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Clicks the row at this position, with the view its adapter makes for it. */
	protected static void clickRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The text of the screen's text view with this id. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the text view with this id inside the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Builds and sets up the screen with this intent. */
	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that `from` started, with the intent it was started with. */
	protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	/** Waits until the list shows a row with a text view (t1 to t3) containing text and returns its position. */
	protected static int row(Activity screen, int list, String text) {
		ListView view = (ListView) screen.findViewById(list);
		int[] found = { -1 };
		waitUntil(() -> {
			for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
				View v = view.getAdapter().getView(i, null, view);
				for (int id : new int[] { R.id.listview_content_t1, R.id.listview_content_t2, R.id.listview_content_t3 })
					if (text(v, id).contains(text))
						return (found[0] = i) >= 0;
			}
			return false;
		});
		return found[0];
	}

	/** Clicks the first list row containing text, once it shows. */
	protected static void click(Activity screen, int list, String text) {
		ListView view = (ListView) screen.findViewById(list);
		view.performItemClick(null, row(screen, list, text), 0);
	}

	/** Picks the entry with this text in a spinner. */
	protected static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).equals(item))
				spinner.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the entry with this text in the screen's spinner, once it has its entries. */
	protected static void select(Activity activity, int id, String item) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		waitUntil(() -> spinner.getAdapter() != null);
		select(spinner, item);
	}

	/** Selects the entry by the real selection path alone (Robolectric's shortcut would call the listener a second time). */
	protected static void selectOnce(Spinner spinner, int position) {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			spinner.setSelection(position);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	/** Sets the date picker that is showing and presses its positive button. */
	protected static void pickDate(int year, int month, int day) {
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month - 1, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a date field and sets the date picker it opens. */
	protected static void pickDate(Activity screen, int field, int year, int month, int day) {
		click(screen, field);
		pickDate(year, month, day);
	}

	/** Picks a file in the file picker's list, as a user does. */
	protected static void pickFile(FileExplorerActivity explorer, File file) {
		ListView files = (ListView) explorer.findViewById(R.id.fileexplorer_listView);
		int row = 0;
		while (!files.getItemAtPosition(row).equals(file))
			row++;
		clickRow(files, row);
	}

	/** Taps the field once it shows, picks these rows of the user list it opens and hands them back to the form. */
	protected static void pickUsers(Activity form, int field, int... positions) {
		waitUntil(() -> form.findViewById(field).isShown());
		click(form, field);
		Intent pick = nextStarted(form);
		UserListActivity users = start(UserListActivity.class, pick);
		ListView list = (ListView) users.findViewById(R.id.userlist_listview);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		for (int position : positions)
			clickRow(list, position);
		click(users, R.id.userlist_add);
		shadowOf(form).receiveResult(pick, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
	}

	/** Random bytes of this size, the same for the same size. */
	protected static byte[] content(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	/** Sets the company's disk space to what its stored files take plus this many megabytes. */
	protected static void leaveFreeSpace(double megabytes) throws Exception {
		long used;
		try (Stream<Path> all = Files.walk(backend.files("demo"))) {
			used = all.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
		backend.rows("update a_corp set DiskSpace=? where Corp_ID='demo'", String.valueOf(used / 1048576.0 + megabytes));
	}

	/** The one row the query returns. */
	protected static Map<String, String> onlyRow(String sql, Object... params) throws Exception {
		List<Map<String, String>> rows = backend.rows(sql, params);
		assertEquals(sql, 1, rows.size());
		return rows.get(0);
	}

	/** Takes the stored file off the server once the screen's handler holds the first block, before it asks for the next. */
	protected static void loseAfterFirstBlock(Handler handler, int what, String link) throws Exception {
		while (!handler.hasMessages(what))
			Thread.sleep(20);
		Files.delete(backend.files("demo").resolve(link));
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
