/*
 * Drives the start-up screens under Robolectric against a backend whose tables the tests edit
 * through backend.rows. The screens covered are the splash version check and download, login with
 * its refusals, the remembered password, phone binding, the main-menu tiles and company
 * registration. Tests that change a_sysParameter, a_role or the subscriber id put the seeded
 * values back in finally blocks, so later tests start from the same data. The helpers splash,
 * updateGoesOnToLogin and regist bring an activity to the point where a test makes its assertions.
 */
package com.qualezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.qualezo.activity.LoginActivity;
import com.qualezo.activity.MainActivity;
import com.qualezo.activity.RegistActivity;
import com.qualezo.activity.WelcomeActivity;
import com.qualezo.other.UserSetActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.PasswordUtil;
import com.qualezo.tool.Utility;

/** Splash and version check, login, company registration and the main menu. */
public class StartTest extends AppTest {

	private static Activity splash() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Advances the main looper five seconds so work the splash posts with a delay of up to
		// that long has run before the caller looks at dialogs or started activities.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return welcome;
	}

	@Test
	public void splashChecksVersionThenOpensLogin() {
		Activity welcome = splash();
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void newerVersionIsDownloadedFromApkPath() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers with exactly 3 bytes, the
		// length the downloaded file is later checked against.
		HttpServer apk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		apk.createContext("/app.apk", ex -> {
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write("APK".getBytes());
			ex.close();
		});
		apk.start();
		try {
			// Raising ApkVersion to '2' is what makes the splash offer an update here; the finally
			// block sets it back to '1'.
			backend.rows("update a_sysParameter set Data='2' where ParaID='ApkVersion'");
			backend.rows("update a_sysParameter set Data=? where ParaID='ApkPath'",
					"http://127.0.0.1:" + apk.getAddress().getPort() + "/app.apk");
			splash();
			assertEquals("发现新版本，是否更新", dialogMessage());
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			waitForMessage("下载完成，点击安装");
			// The download is expected as jncrm.apk in the MCRM folder that FilePath resolves,
			// holding the 3 bytes served above.
			File file = new File(FilePath.getFilePath("/MCRM/"), "jncrm.apk");
			assertEquals(3, file.length());
		} finally {
			apk.stop(0);
			backend.rows("update a_sysParameter set Data='1' where ParaID='ApkVersion'");
		}
	}

	/** Accepts the update that the splash offers and expects it to go on to login. */
	private static void updateGoesOnToLogin() {
		Activity welcome = splash();
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void aFailedUpdateGoesOnToLogin() throws Exception {
		// No context is registered, so HttpServer answers every request with 404; the server
		// serves only as a reachable port for the download path.
		HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gone.start();
		String url = "http://127.0.0.1:" + gone.getAddress().getPort() + "/app.apk";
		backend.rows("update a_sysParameter set Data='2' where ParaID='ApkVersion'");
		// Renaming the ParaID hides the ApkPath row, so the first attempt finds no download path
		// at all.
		backend.rows("update a_sysParameter set ParaID='NoApkPath' where ParaID='ApkPath'");
		try {
			updateGoesOnToLogin(); // no download path
			backend.rows("update a_sysParameter set ParaID='ApkPath', Data=? where ParaID='NoApkPath'", url);
			updateGoesOnToLogin(); // a path that the server does not have
			// Stopping the server before the third attempt turns the 404 into a refused
			// connection.
			gone.stop(0);
			updateGoesOnToLogin(); // a server that is gone
		} finally {
			gone.stop(0);
			// Both names are matched, so the row ends up as ApkPath with empty Data whether the
			// test failed before or after the rename back.
			backend.rows("update a_sysParameter set ParaID='ApkPath', Data='' where ParaID in ('ApkPath', 'NoApkPath')");
			backend.rows("update a_sysParameter set Data='1' where ParaID='ApkVersion'");
		}
	}

	@Test
	public void loginOpensMainMenuWithTheRoleTiles() {
		MainActivity main = login("sales");
		// The tile grid fills after login returns, so the test waits for at least one item before
		// switching to tab 3 and clicking the first tile there.
		waitUntil(() -> ((GridView) main.findViewById(R.id.gridView_other)).getCount() > 0);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
		GridView other = (GridView) main.findViewById(R.id.gridView_other);
		other.performItemClick(other.getChildAt(0), 0, 0);
		Intent tile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserSetActivity.class.getName(), tile.getComponent().getClassName());
		// Login leaves the user id in the preferences under User_ID.
		assertEquals("sales", Utility.ReadPreference(main, "User_ID"));
	}

	@Test
	public void aRoleWithoutTilesGoesBackToLogin() throws Exception {
		// Keeps the sales role's tile list so finally can restore it; with the list emptied, login
		// must send the user back to LoginActivity.
		String tiles = backend.rows("select TermPermissionIdList from a_role where RoleID='sales' and Corp_ID='demo'")
				.get(0).get("TermPermissionIdList");
		backend.rows("update a_role set TermPermissionIdList='' where RoleID='sales' and Corp_ID='demo'");
		try {
			MainActivity main = login("sales");
			assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		} finally {
			backend.rows("update a_role set TermPermissionIdList=? where RoleID='sales' and Corp_ID='demo'", tiles);
		}
	}

	@Test
	public void rememberedPasswordLogsInAutomaticallyNextTime() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_corp, "demo");
		type(login, R.id.login_userid, "sales");
		type(login, R.id.login_pass, "sales");
		((CheckBox) login.findViewById(R.id.ckb_remember_pass)).setChecked(true);
		((CheckBox) login.findViewById(R.id.ckb_auto_login)).setChecked(true);
		click(login, R.id.btn_login);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());

		// A fresh LoginActivity must prefill the remembered password and start MainActivity with
		// no click, because auto-login was checked.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("sales", text(again, R.id.login_pass));
		assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void loginRefusesWrongPasswordEmptyFieldsAndAdmin() {
		// One activity is reused, so each step keeps the fields typed before it: empty company,
		// then empty password, then a wrong password awaited from the server, then admin, which
		// has no mobile permission.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_corp, "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入企业名称。", dialogMessage());
		type(login, R.id.login_corp, "demo");
		type(login, R.id.login_userid, "sales");
		type(login, R.id.login_pass, "");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码。", dialogMessage());
		type(login, R.id.login_pass, "wrong");
		login.findViewById(R.id.btn_login).performClick();
		waitForMessage("登录用户名密码错误");
		type(login, R.id.login_userid, "admin");
		type(login, R.id.login_pass, "admin");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("该用户没有移动操作权限，请使用其它用户登录。", dialogMessage());
	}

	@Test
	public void loginBindsThePhoneToTheUser() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A fake subscriber id that login should store as manager's IMSI once the bind prompt is
		// accepted; finally sets it back to null for other tests.
		shadowOf(tm).setSubscriberId("460001234567890");
		try {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.login_corp, "demo");
			type(login, R.id.login_userid, "manager");
			type(login, R.id.login_pass, "manager");
			login.findViewById(R.id.btn_login).performClick();
			waitUntil(() -> dialogMessage().contains("还没有绑定本终端"));
			pressDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
			assertEquals("460001234567890",
					backend.rows("select IMSI from a_user where User_ID='manager'").get(0).get("IMSI"));
		} finally {
			shadowOf(tm).setSubscriberId(null);
		}
	}

	/**
	 * Only the company id varies; the other form fields are fixed values and the register button
	 * is pressed before returning.
	 */
	private static RegistActivity regist(String corp) {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_corpID, corp);
		type(regist, R.id.regist_custName, "新公司");
		type(regist, R.id.regist_contact, "张三");
		type(regist, R.id.regist_phone, "13800000000");
		type(regist, R.id.regist_email, "a@b.cn");
		regist.findViewById(R.id.regist_btn_regist).performClick();
		return regist;
	}

	@Test
	public void registrationCreatesTheCompanyAndItsAccounts() throws Exception {
		regist("newcorp");
		waitUntil(() -> dialogMessage().startsWith("注册成功"));
		// The new company is stored with IsOk '1', and a sales account is created whose password
		// is the MD5 of "sales".
		assertEquals("1", backend.rows("select IsOk from a_corp where Corp_ID='newcorp'").get(0).get("IsOk"));
		assertEquals(PasswordUtil.toMD5("sales"), backend
				.rows("select PassMd5 from a_user where Corp_ID='newcorp' and User_ID='sales'").get(0).get("PassMd5"));
	}

	@Test
	public void registrationRefusesATakenCompanyId() throws Exception {
		regist("demo");
		waitForMessage("企业账号已被使用，请重新注册账号");
		// A refused registration must leave exactly one demo row.
		assertTrue(backend.rows("select * from a_corp where Corp_ID='demo'").size() == 1);
	}
}
