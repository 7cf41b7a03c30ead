/*
 * Tests the notice screens and the background notice service under Robolectric. Rows and
 * attachment files are written straight into the backend and read back after each action. Notices
 * are inserted with fixed release and create times and, unless a test passes its own, an expire
 * time far in the future. List checks wait for the adapter to reach the expected row count and for
 * the latest dialog to close, then read each row's first text view. Forms and readers are built
 * from the intents the previous screen started, and picker results are handed back by hand.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.qualezo.activity.MainActivity;
import com.qualezo.model.Notice;
import com.qualezo.service.QueryNoticeService;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.yidongbangong.NoticeContentActivity;
import com.qualezo.yidongbangong.NoticeManagerActivity;
import com.qualezo.yidongbangong.ReleaseNoticeActivity;
import com.qualezo.yidongbangong.SearchNoticeActivity;
import com.qualezo.yidongbangong.TongZhiGongGaoActivity;

/** Office notices: the hub, writing and releasing, managing my notices, reading with feedback, searching, the alert. */
public class NoticeTest extends AppTest {

	/** Starts from no notices, so each test counts only its own. */
	private static void noNotices() throws Exception {
		// Clears notices, attachments and feedback for every corp, so rows left by earlier tests
		// cannot change list counts.
		backend.rows("delete from a_notice");
		backend.rows("delete from a_noticeAttach");
		backend.rows("delete from a_noticeFeedBack");
	}

	private static void notice(String id, String releaser, String level, String accept, String type, String status,
			String topic, String expire) throws Exception {
		// ReleaseTime and CreateTime are fixed, Depart is 1 and the content is a fixed text;
		// status, read level, accepted users, type, topic and expiry come from the caller.
		backend.rows("insert into a_notice (NoticeID, ReleaseUserID, Depart, ReadLevel, AcceptUserIDS, NoticeType,"
				+ " NoticeStatus, Topic, Content, ReleaseTime, ExpireTime, CreateTime, Corp_ID) values (?, ?, '1', ?, ?, ?,"
				+ " ?, ?, '内容', '20140101090000', ?, '20140101090000', 'demo')",
				id, releaser, level, accept, type, status, topic, expire);
	}

	private static void notice(String id, String releaser, String level, String accept, String status, String topic)
			throws Exception {
		// Defaults to the 公司通知 type and an expire time far in the future.
		notice(id, releaser, level, accept, "公司通知", status, topic, "20991231180000");
	}

	private static byte[] attach(String noticeId, String name, String link, int size) throws Exception {
		byte[] b = content(size);
		// The file is written into the demo corp's store under the link name, where download and
		// deletion look for it; the bytes are returned for comparison.
		Files.write(backend.files("demo").resolve(link), b);
		backend.rows("insert into a_noticeAttach (NoticeID, FileName, DownloadLink, Corp_ID) values (?, ?, ?, 'demo')",
				noticeId, name, link);
		return b;
	}

	private static Notice stored(String noticeId) throws Exception {
		// Turns the row map into a Notice through a JSON round trip, so columns land in the fields
		// of the same name, as the reader's Notice extra needs.
		return Globle.gson.fromJson(Globle.gson.toJson(backend.rows("select * from a_notice where NoticeID=?", noticeId)
				.get(0)), Notice.class);
	}

	private static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.listview_content_t1);
	}

	private static void waitForRows(ListView list, int count) {
		// Also waits for the latest dialog to close, so the count read is the one after the query
		// has finished.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Picks a file in the file picker that the form starts, as a user does. */
	private static void pickAttachment(ReleaseNoticeActivity form, File file) {
		click(form, R.id.releasenotice_attachAdd);
		Intent pick = nextStarted(form);
		FileExplorerActivity explorer = start(FileExplorerActivity.class, pick);
		pickFile(explorer, file);
		shadowOf(form).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	private static ReleaseNoticeActivity releaseForm(Intent intent) {
		ReleaseNoticeActivity form = Robolectric.buildActivity(ReleaseNoticeActivity.class, intent).setup().get();
		// Five notice types must have loaded and the latest dialog closed before the form is
		// filled, since the form loads its choices asynchronously.
		waitUntil(() -> ((Spinner) form.findViewById(R.id.releasenotice_noticetype)).getCount() == 5
				&& !ShadowDialog.getLatestDialog().isShowing());
		return form;
	}

	@Test
	public void officeTileOpensTheHubWhichOpensReleaseAndSearch() {
		MainActivity main = login("sales");
		GridView office = (GridView) main.findViewById(R.id.gridView_customer_visit);
		waitUntil(() -> office.getCount() > 0);
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		clickRow(office, 0);
		Intent hubIntent = nextStarted(main);
		assertEquals(TongZhiGongGaoActivity.class.getName(), hubIntent.getComponent().getClassName());
		TongZhiGongGaoActivity hub = Robolectric.buildActivity(TongZhiGongGaoActivity.class, hubIntent).setup().get();
		loaded();
		GridView grid = (GridView) hub.findViewById(R.id.tongzhigonggao_gridView);
		clickRow(grid, 0);
		Intent release = nextStarted(hub);
		assertEquals(NoticeManagerActivity.class.getName(), release.getComponent().getClassName());
		// The hub passes the allowed operations as OperateArray, and releasing needs 新增 among
		// them.
		assertTrue(List.of(release.getStringArrayExtra("OperateArray")).contains("新增"));
		clickRow(grid, 1);
		assertEquals(SearchNoticeActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
	}

	@Test
	public void releaseANoticeToAChosenColleagueWithAnAttachmentWithinTheQuota() throws Exception {
		login("sales");
		NoticeManagerActivity manager = Robolectric.buildActivity(NoticeManagerActivity.class).setup().get();
		waitUntil(() -> ((ListView) manager.findViewById(R.id.listmanage_listView)).getAdapter() != null);
		click(manager, R.id.listmanage_insert);
		ReleaseNoticeActivity form = releaseForm(nextStarted(manager));
		type(form, R.id.releasenotice_topic, "季度会议");
		type(form, R.id.releasenotice_content, "周五下午开会");
		type(form, R.id.releasenotice_expiretime, "2099-12-31 18:00:00");
		((Spinner) form.findViewById(R.id.releasenotice_readLevel)).setSelection(2);
		pickUsers(form, R.id.releasenotice_acceptuserid, 1);
		assertEquals("manager", text(form, R.id.releasenotice_acceptuserid));

		byte[] doc = new byte[2 * 204800 + 1000];
		// Seed 1 makes the content the same on every run, so a failure reproduces.
		new Random(1).nextBytes(doc);
		File docFile = new File(Environment.getExternalStorageDirectory(), "agenda.doc");
		File other = new File(Environment.getExternalStorageDirectory(), "other.txt");
		// mkdirs creates the storage directory before the files are written into it.
		docFile.getParentFile().mkdirs();
		Files.write(docFile.toPath(), doc);
		Files.write(other.toPath(), new byte[10]);
		pickAttachment(form, docFile);
		pickAttachment(form, other);
		click(form, 100001); // the second attachment's delete button
		// Only agenda.doc remains after the second attachment is removed.
		assertEquals("附件：1个", text(form, R.id.releasenotice_attachNumTitle));

		leaveFreeSpace(0.1);
		click(form, R.id.releasenotice_release);
		// 410600 bytes divided by 1024 twice is about 0.39, the figure the refusal message starts
		// with.
		waitUntil(() -> dialogMessage().startsWith("附件共占空间0.39"));
		// Raising DiskSpace back to 100 lets the same release go through.
		backend.rows("update a_corp set DiskSpace='100' where Corp_ID='demo'");
		click(form, R.id.releasenotice_release);
		confirm("你确定要发布这条通知吗？");
		waitForMessage("发布通知成功");

		Map<String, String> n = backend.rows("select * from a_notice where Topic='季度会议'").get(0);
		assertEquals("公司通知|个别|manager|发布|sales|1", String.join("|", n.get("NoticeType"), n.get("ReadLevel"),
				n.get("AcceptUserIDS"), n.get("NoticeStatus"), n.get("ReleaseUserID"), n.get("Depart")));
		// The expire time is stored without separators, so 2099-12-31 18:00:00 becomes
		// 20991231180000.
		assertEquals("20991231180000", n.get("ExpireTime"));
		List<Map<String, String>> attachments = backend.rows("select * from a_noticeAttach where NoticeID=?",
				n.get("NoticeID"));
		assertEquals(1, attachments.size());
		assertEquals("agenda.doc", attachments.get(0).get("FileName"));
		// The server copy of the one attachment must equal the random bytes exactly.
		assertArrayEquals(doc, Files.readAllBytes(backend.files("demo").resolve(attachments.get(0).get("DownloadLink"))));
	}

	@Test
	public void releasingAgainAfterAFailedAttachmentKeepsOneNotice() throws Exception {
		login("sales");
		ReleaseNoticeActivity form = releaseForm(new Intent().putExtra("requestCode", 2).putExtra("NoticeType", "公司通知"));
		type(form, R.id.releasenotice_topic, "安全检查");
		type(form, R.id.releasenotice_expiretime, "2099-12-31 18:00:00");
		File doc = new File(Environment.getExternalStorageDirectory(), "check.txt");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), new byte[10]);
		pickAttachment(form, doc);
		// Renaming the attachment table makes the attachment step fail; the finally block renames
		// it back even if the wait fails.
		backend.rows("rename table a_noticeAttach to a_noticeAttach_off");
		try {
			click(form, R.id.releasenotice_release);
			confirm("你确定要发布这条通知吗？");
			waitForMessage("有附件信息提交失败，请检查网络后再次提交！");
		} finally {
			backend.rows("rename table a_noticeAttach_off to a_noticeAttach");
		}
		click(form, R.id.releasenotice_release);
		confirm("你确定要发布这条通知吗？");
		waitForMessage("发布通知成功");
		// Releasing again must not add a second notice, and the one notice carries one attachment.
		List<Map<String, String>> notices = backend.rows("select NoticeID from a_notice where Topic='安全检查'");
		assertEquals(1, notices.size());
		assertEquals(1, backend.rows("select * from a_noticeAttach where NoticeID=?", notices.get(0).get("NoticeID")).size());
	}

	@Test
	public void releaseRefusesEmptyRequiredFields() {
		login("sales");
		ReleaseNoticeActivity form = releaseForm(new Intent().putExtra("requestCode", 2).putExtra("NoticeType", "公司通知"));
		click(form, R.id.releasenotice_release);
		assertEquals("请填写通知主题", dialogMessage());
		type(form, R.id.releasenotice_topic, "放假通知");
		Spinner types = (Spinner) form.findViewById(R.id.releasenotice_noticetype);
		// Position 0 leaves the type empty; the wait lets the selection apply before the next
		// click.
		types.setSelection(0);
		waitUntil(() -> types.getSelectedItemPosition() == 0);
		click(form, R.id.releasenotice_release);
		assertEquals("请填写通知类型", dialogMessage());
		types.setSelection(1);
		((Spinner) form.findViewById(R.id.releasenotice_readLevel)).setSelection(2);
		// Read level 2 shows the accept-user field, which must then be filled; level 0 hides it
		// again.
		waitUntil(() -> form.findViewById(R.id.releasenotice_acceptuserid).isShown());
		click(form, R.id.releasenotice_save);
		assertEquals("请选择接受人", dialogMessage());
		((Spinner) form.findViewById(R.id.releasenotice_readLevel)).setSelection(0);
		waitUntil(() -> !form.findViewById(R.id.releasenotice_acceptuserid).isShown());
		click(form, R.id.releasenotice_save);
		// With the read level back at 0, the next missing field reported is the expire time.
		assertEquals("请选择过期时间", dialogMessage());
	}

	@Test
	public void manageMyDraftsAndReleasedNoticesSearchEditAndDelete() throws Exception {
		login("sales");
		noNotices();
		// NT01 is sales' draft of the default type, NT02 sales' released notice, NT03 a draft of
		// another type and NT04 the manager's draft; the lists show only NT01 as a draft and only
		// NT02 as released.
		notice("NT01", "sales", "全公司", "", "新建", "年会草稿");
		notice("NT02", "sales", "全公司", "", "发布", "年会安排");
		notice("NT03", "sales", "全公司", "", "部门通知", "新建", "年会分工", "20991231180000");
		notice("NT04", "manager", "全公司", "", "新建", "年会预算");
		String link = "2024010100000011112222_notice.doc";
		attach("NT01", "plan.doc", link, 1000);
		NoticeManagerActivity manager = Robolectric.buildActivity(NoticeManagerActivity.class).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.listmanage_listView);
		waitForRows(list, 1);
		assertEquals("主题：年会草稿", row(list, 0));
		click(manager, R.id.listmanage_do);
		waitForRows(list, 1);
		assertEquals("主题：年会安排", row(list, 0));
		type(manager, R.id.listmanage_inputText, "年会");
		click(manager, R.id.listmanage_search);
		// Searching 年会 lists three rows, and going back restores the one-row draft list.
		waitForRows(list, 3);
		click(manager, R.id.listmanage_back);
		waitForRows(list, 1);

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 编辑
		Intent edit = nextStarted(manager);
		// Editing opens the release form with requestCode 3.
		assertEquals(3, edit.getIntExtra("requestCode", 0));
		ReleaseNoticeActivity form = releaseForm(edit);
		// The attachment row appears once the form has loaded the stored attachments, with the
		// file name shown as the path field's hint.
		waitUntil(() -> form.findViewById(300000) != null);
		assertEquals("plan.doc", ((TextView) form.findViewById(R.id.releasenotice_middle).findViewById(
				R.id.uploadfile_item_tv_filepath)).getHint().toString());
		type(form, R.id.releasenotice_topic, "年会草稿二稿");
		click(form, R.id.releasenotice_save);
		confirm("你确定要保存这条通知吗？");
		waitForMessage("保存通知成功");
		Map<String, String> n = backend.rows("select * from a_notice where NoticeID='NT01'").get(0);
		// Saving keeps the draft status and the original CreateTime; only the topic changes.
		assertEquals("年会草稿二稿|新建|20140101090000", n.get("Topic") + "|" + n.get("NoticeStatus") + "|"
				+ n.get("CreateTime"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5); // 删除
		confirm("你确定要删除该通知吗？");
		waitForRows(list, 0);
		// Deleting removes the notice row, its attachment rows and the file in the corp's store.
		assertTrue(backend.rows("select * from a_notice where NoticeID='NT01'").isEmpty());
		assertTrue(backend.rows("select * from a_noticeAttach where NoticeID='NT01'").isEmpty());
		assertFalse(Files.exists(backend.files("demo").resolve(link)));
	}

	@Test
	public void readANoticeDownloadItsAttachmentAndGiveFeedbackWhichThePublisherSees() throws Exception {
		login("sales");
		notice("NT11", "manager", "全公司", "", "发布", "安全检查");
		String link = "2024010100000033334444_notice.pdf";
		byte[] pdf = attach("NT11", "check.pdf", link, 204800 + 700);
		// An existing feedback from admin, which the publisher's view lists before the sales
		// feedback.
		backend.rows("insert into a_noticeFeedBack (NoticeID, User_ID, FeedBack, Corp_ID) values ('NT11', 'admin', '好的', 'demo')");
		NoticeContentActivity reader = Robolectric.buildActivity(NoticeContentActivity.class,
				new Intent().putExtra("Notice", stored("NT11"))).setup().get();
		// The download view with this id appears after loading; its text turns to 查看 once the file
		// is saved locally.
		waitUntil(() -> reader.findViewById(200000) != null);
		TextView download = (TextView) reader.findViewById(200000);
		download.performClick();
		waitUntil(() -> download.getText().toString().equals("查看"));
		assertArrayEquals(pdf, Files.readAllBytes(new File(FileUtil.getFilePath(reader, "check.pdf", link)).toPath()));
		type(reader, R.id.noticecontent_et_feedback, "收到");
		click(reader, R.id.noticecontent_read);
		confirm("你确定已读并且提交结果反馈吗？");
		waitForMessage("提交成功");
		assertEquals("收到", backend.rows("select FeedBack from a_noticeFeedBack where NoticeID='NT11' and User_ID='sales'")
				.get(0).get("FeedBack"));

		login("manager");
		NoticeContentActivity publisher = Robolectric.buildActivity(NoticeContentActivity.class,
				new Intent().putExtra("Notice", stored("NT11"))).setup().get();
		TextView feedback = (TextView) publisher.findViewById(R.id.noticecontent_tv_feedback);
		// The publisher sees each feedback as the user, a full-width colon and the text, joined by
		// a blank line; the read button stays hidden for them.
		waitUntil(() -> feedback.getText().toString().equals("admin：好的\n\nsales：收到"));
		assertFalse(publisher.findViewById(R.id.noticecontent_read).isShown());
	}

	@Test
	public void searchReceivedNoticesUnreadAndReadAndReadASystemNotice() throws Exception {
		login("sales");
		noNotices();
		notice("NT21", "manager", "全公司", "", "发布", "全员大会");
		notice("NT22", "系统", "个别", "sales", "系统通知", "发布", "任务通知", "20991231180000");
		notice("NT23", "manager", "本部门", "", "发布", "部门例会");
		notice("NT24", "manager", "个别", "admin,manager", "发布", "经理会议");
		notice("NT25", "manager", "全公司", "", "公司通知", "发布", "旧通知", "20140102000000");
		notice("NT26", "manager", "全公司", "", "新建", "草稿");
		notice("NT27", "sales", "全公司", "", "发布", "我发的通知");
		backend.rows("insert into a_noticeFeedBack (NoticeID, User_ID, FeedBack, Corp_ID) values ('NT23', 'sales', '已阅', 'demo')");
		SearchNoticeActivity search = Robolectric.buildActivity(SearchNoticeActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.searchnotice_listView);
		// Unread tab: NT21 for the whole company and NT22 addressed to sales. NT23 is read through
		// its feedback, and NT24 to NT27 appear in neither tab: addressed to others, expired, a
		// draft, or sales' own.
		waitForRows(list, 2);
		assertEquals("主题：全员大会|主题：任务通知", row(list, 0) + "|" + row(list, 1));
		click(search, R.id.searchnotice_read);
		waitForRows(list, 1);
		assertEquals("主题：部门例会", row(list, 0));
		type(search, R.id.searchnotice_inputText, "通知");
		click(search, R.id.searchnotice_search);
		waitForRows(list, 1);
		// Searching 通知 returns only the system notice.
		assertEquals("主题：任务通知", row(list, 0));

		clickRow(list, 0);
		Intent open = nextStarted(search);
		NoticeContentActivity reader = Robolectric.buildActivity(NoticeContentActivity.class, open).setup().get();
		// The accept-user field is shown for this individually addressed notice.
		assertTrue(reader.findViewById(R.id.noticecontent_acceptuserid).isShown());
		loaded();
		type(reader, R.id.noticecontent_et_feedback, "明白");
		click(reader, R.id.noticecontent_read);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		confirm("提交成功");
		// Hands the reader's result back to the search screen without data; the list still shows
		// one row afterwards.
		shadowOf(search).receiveResult(open, shadowOf(reader).getResultCode(), null);
		waitForRows(list, 1);
		click(search, R.id.searchnotice_back);
		waitForRows(list, 1);
		// After the feedback NT22 counts as read, so the unread list holds only NT21.
		assertEquals("主题：全员大会", row(list, 0));
	}

	@Test
	public void queryNoticeServiceAlertsANewUnreadNoticeForTheUser() throws Exception {
		login("sales");
		noNotices();
		notice("NT31", "manager", "全公司", "", "发布", "消防演习");
		notice("NT32", "manager", "个别", "admin", "发布", "经理例会");
		notice("NT33", "manager", "全公司", "", "发布", "已读通知");
		backend.rows("insert into a_noticeFeedBack (NoticeID, User_ID, FeedBack, Corp_ID) values ('NT33', 'sales', '已阅', 'demo')");
		ServiceController<QueryNoticeService> service = Robolectric.buildService(QueryNoticeService.class).create()
				.startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		// The service is destroyed before the count is checked, so it adds nothing more.
		service.destroy();
		// Only NT31 is alerted: NT32 is addressed to admin alone and NT33 already has sales'
		// feedback.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新通知：公司通知", shadowOf(n).getContentTitle().toString());
		assertEquals("消防演习", shadowOf(n).getContentText().toString());
		// The notification's pending intent opens the reader with the notice itself as the Notice
		// extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NoticeContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("NT31", ((Notice) open.getSerializableExtra("Notice")).NoticeID);
	}
}
