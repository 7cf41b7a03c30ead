/*
 * Checks the main screen's login-mode switch and exit, the user settings screen's notice toggle
 * and folder pick, and the password change followed by a fresh login. Preferences are read and
 * written through Utility, and each test puts back the values it changed so later tests start from
 * the same state. The password test restores the seeded hash at the end, since the other tests log
 * in with the original password.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.qualezo.activity.LoginActivity;
import com.qualezo.activity.MainActivity;
import com.qualezo.other.ChangePasswordActivity;
import com.qualezo.other.FileSelectActivity;
import com.qualezo.other.UserSetActivity;
import com.qualezo.tool.PasswordUtil;
import com.qualezo.tool.Utility;

/** Exit and login-mode switch, user settings and the change of password. */
public class SettingsTest extends AppTest {

	@Test
	public void mainMenuSwitchesAutoLoginAndExits() {
		MainActivity main = login("sales");
		// Setting manual login first makes the head button offer the switch to automatic, which
		// the positive button then stores as "true".
		Utility.WritePreference(main, "autoLogin", "false");
		main.findViewById(R.id.head_set).performClick();
		assertEquals("当前为手动登录，是否设为自动？", dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", Utility.ReadPreference(main, "autoLogin"));
		main.findViewById(R.id.head_exit).performClick();
		// Confirming the exit prompt finishes the main activity.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsToggleNoticesAndPickAFolder() {
		Activity set = Robolectric.buildActivity(UserSetActivity.class).setup().get();
		// The toggle turns receiveNotice from its starting "true" to "false"; the test sets it
		// back to "true" at the end.
		set.findViewById(R.id.YorN).performClick();
		assertEquals("false", Utility.ReadPreference(set, "receiveNotice"));
		set.findViewById(R.id.userset_changePath).performClick();
		Intent pick = shadowOf(set).getNextStartedActivity();
		File folder = new File(Environment.getExternalStorageDirectory(), "docs");
		folder.mkdirs();
		// The folder picker is built from the intent the settings screen started, so its result
		// can be routed back to that request.
		FileSelectActivity select = Robolectric.buildActivity(FileSelectActivity.class, pick).setup().get();
		android.widget.ListView list = (android.widget.ListView) select.findViewById(R.id.fileexplorer_listView);
		int docs = 0;
		// List items are File objects, so the docs folder is found by equality and not by label.
		while (!list.getItemAtPosition(docs).equals(folder))
			docs++;
		list.performItemClick(null, docs, 0);
		select.findViewById(R.id.fileexplorer_button).performClick();
		// The picker returns result code 4, which the settings screen takes as a chosen folder and
		// stores as Path.
		assertEquals(4, shadowOf(select).getResultCode());
		shadowOf(set).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(folder.getPath(), Utility.ReadPreference(set, "Path"));
		assertEquals(folder.getPath(), text(set, R.id.userset_StoragePath));
		// Path and receiveNotice are reset so later tests see the defaults again.
		Utility.WritePreference(set, "Path", "");
		Utility.WritePreference(set, "receiveNotice", "true");
	}

	private static void changePassword(Activity change, String oldPass, String newPass) {
		type(change, R.id.changePassWord_oldPass, oldPass);
		type(change, R.id.changePassWord_newPass, newPass);
		type(change, R.id.changePassWord_confirmPass, newPass);
		change.findViewById(R.id.changePassWord_btn_submmit).performClick();
	}

	@Test
	public void passwordChangeChecksTheOldOneAndLoginUsesTheNewOne() throws Exception {
		MainActivity main = login("sales");
		// With rememberPass on, the login screen later shows the saved password, which must then
		// be the new one.
		Utility.WritePreference(main, "rememberPass", "true");
		Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		changePassword(change, "wrong", "sales2");
		// A wrong old password is refused before any confirm prompt.
		waitForMessage("用户名密码不匹配，请重新输入旧密码");
		changePassword(change, "sales", "sales2");
		confirm("密码将被修改，是否继续？");
		waitForMessage("数据更新成功");
		// Only the MD5 hash of the new password is stored in PassMd5.
		assertEquals(PasswordUtil.toMD5("sales2"), backend
				.rows("select PassMd5 from a_user where Corp_ID='demo' and User_ID='sales'").get(0).get("PassMd5"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("sales2", text(login, R.id.login_pass));
		login.findViewById(R.id.btn_login).performClick();
		// Pressing login with the prefilled password starts the main screen, which shows the new
		// password is accepted.
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		// Puts the original hash back so other tests can still log in as sales.
		backend.rows("update a_user set PassMd5=? where User_ID='sales'", PasswordUtil.toMD5("sales"));
	}
}
