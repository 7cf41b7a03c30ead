/*
 * Drives the file screens of data collection — upload with sharing, list and search, download,
 * delete, photo and voice recording — against the backend's per-corporation file store,
 * backend.files("demo"). Byte arrays made by content are written on one side and compared, byte
 * for byte, with what appears on the other side. Most sizes pass 204800 bytes, so each transfer
 * needs more than one block. write, stored and attachLink reach the local and stored files
 * directly, and uploadForm runs the file-picker round trip that every upload needs.
 */
package com.qualezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.qualezo.model.FileInfo;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.shujucaiji.FileInfoContentActivity;
import com.qualezo.shujucaiji.FileManagerActivity;
import com.qualezo.shujucaiji.RecordDetailActivity;
import com.qualezo.shujucaiji.RecordListActivity;
import com.qualezo.shujucaiji.UploadFileActivity;
import com.qualezo.shujucaiji.UploadPhotosActivity;
import com.qualezo.shujucaiji.UploadRecordActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;

/** Data collection files: upload and share, browse and download, photos and recordings, all through the block methods. */
public class FilesTest extends AppTest {

	/**
	 * Creates the parent folders first, since the external storage folders may not exist yet in a
	 * fresh environment.
	 */
	private static File write(File file, byte[] content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] stored(String link) throws Exception {
		return Files.readAllBytes(backend.files("demo").resolve(link));
	}

	/**
	 * Returns the stored link of the first attachment row for the file id, binding the id as a
	 * query parameter.
	 */
	private static String attachLink(String fileId) throws Exception {
		return backend.rows("select DownloadLink from a_fileAttach where FileID=?", fileId).get(0).get("DownloadLink");
	}

	/** The upload form, its types loaded, with an attachment picked in the file picker it starts. */
	private static UploadFileActivity uploadForm(File attachment) {
		// Builds the form with requestCode 2 and waits until all four file types have loaded into
		// the spinner.
		UploadFileActivity form = Robolectric.buildActivity(UploadFileActivity.class,
				new Intent().putExtra("requestCode", 2)).setup().get();
		waitUntil(() -> ((Spinner) form.findViewById(R.id.uploadfile_sp_type)).getCount() == 4);
		type(form, R.id.uploadfile_et_topic, "季度计划");
		click(form, R.id.uploadfile_attachAdd);
		// The explorer is started from the intent the form launched. After a file is picked it
		// finishes with result code 4, and receiveResult hands that result back to the form's
		// onActivityResult.
		Intent pick = nextStarted(form);
		FileExplorerActivity explorer = start(FileExplorerActivity.class, pick);
		pickFile(explorer, attachment);
		assertEquals(4, shadowOf(explorer).getResultCode());
		shadowOf(form).receiveResult(pick, 4, shadowOf(explorer).getResultIntent());
		return form;
	}

	@Test
	public void uploadFileSharedWithChosenColleagues() throws Exception {
		login("sales");
		// 2 × 204800 + 1000 = 410600 bytes, so the upload spans more than two blocks of 204800.
		byte[] doc = content(2 * 204800 + 1000);
		UploadFileActivity form = uploadForm(write(new File(Environment.getExternalStorageDirectory(), "plan.doc"), doc));
		((Spinner) form.findViewById(R.id.uploadfile_shareLevel)).setSelection(2);
		pickUsers(form, R.id.uploadfile_et_share, 0, 1);
		assertEquals("admin,manager", text(form, R.id.uploadfile_et_share));

		click(form, R.id.uploadfile_insert);
		confirm("您确定要提交文件吗？");
		waitForMessage("提交文件信息成功");
		Map<String, String> info = backend.rows("select * from a_fileInfo where FileName='季度计划'").get(0);
		assertEquals("个别", info.get("ShareLevel"));
		assertEquals("admin,manager", info.get("Share"));
		assertEquals("plan.doc", backend.rows("select FileName from a_fileAttach where FileID=?",
				info.get("FileID")).get(0).get("FileName"));
		assertArrayEquals(doc, stored(attachLink(info.get("FileID"))));
	}

	@Test
	public void uploadIsRefusedWhenTheFileExceedsTheFreeSpace() throws Exception {
		login("sales");
		// The finally block sets DiskSpace back to '100' for "demo", so the reduced quota doesn't
		// reach other tests.
		leaveFreeSpace(0.1);
		try {
			File doc = write(new File(Environment.getExternalStorageDirectory(), "big.doc"), content(450000));
			UploadFileActivity form = uploadForm(doc);
			click(form, R.id.uploadfile_insert);
			// 450000 / 1048576 = 0.429, so the refusal message reports the attachment size in
			// megabytes.
			waitUntil(() -> dialogMessage().startsWith("附件共占空间0.429"));
		} finally {
			backend.rows("update a_corp set DiskSpace='100' where Corp_ID='demo'");
		}
	}

	@Test
	public void browseSearchOpenDownloadAndDeleteAFile() throws Exception {
		login("sales");
		byte[] text = content(204800 + 500);
		// The stored file and the two rows are created directly, so listing and downloading work
		// without a prior upload.
		String link = "2024010100000012345678_file.txt";
		Files.write(backend.files("demo").resolve(link), text);
		backend.rows("insert into a_fileInfo (FileID, FileName, FileType, Author, ShareLevel, Depart, Corp_ID)"
				+ " values ('FI9', '年度总结', '文档', 'sales', '全公司', '1', 'demo')");
		backend.rows("insert into a_fileAttach (FileID, FileName, DownloadLink, Corp_ID) values ('FI9', 'summary.txt', ?, 'demo')",
				link);
		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		ListView list = (ListView) manager.findViewById(R.id.listmanage_listView);
		// The list loads asynchronously, so the search waits until the first rows are there.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		type(manager, R.id.listmanage_inputText, "年度");
		click(manager, R.id.listmanage_search);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listview_content_t1);
		assertEquals("文件名：年度总结", name.getText().toString());

		clickRow(list, 0);
		FileInfoContentActivity detail = Robolectric.buildActivity(FileInfoContentActivity.class, nextStarted(manager))
				.setup().get();
		// The download button is built at run time with id 30000, and its label changes to "查看"
		// once the file is saved locally.
		waitUntil(() -> detail.findViewById(30000) != null);
		Button download = (Button) detail.findViewById(30000);
		download.performClick();
		waitUntil(() -> download.getText().toString().equals("查看"));
		// FileUtil.getFilePath derives the local path from the attachment name and link, and the
		// saved bytes must equal the 205300 stored ones.
		assertArrayEquals(text, Files.readAllBytes(new File(FileUtil.getFilePath(detail, "summary.txt", link)).toPath()));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Item 2 of the long-press menu deletes the file. The checks cover both rows and the
		// stored file.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		confirm("你确定要删除该文件吗？");
		waitForMessage("删除成功");
		assertTrue(backend.rows("select * from a_fileInfo where FileID='FI9'").isEmpty());
		assertTrue(backend.rows("select * from a_fileAttach where FileID='FI9'").isEmpty());
		assertFalse(Files.exists(backend.files("demo").resolve(link)));
	}

	@Test
	public void downloadOfAMissingFileSaysItDoesNotExist() throws Exception {
		login("sales");
		// There is an attachment row but no stored file, and the FileInfo is passed directly
		// instead of coming from the list.
		backend.rows("insert into a_fileAttach (FileID, FileName, DownloadLink, Corp_ID)"
				+ " values ('FI8', 'gone.txt', '2024010100000087654321_file.txt', 'demo')");
		FileInfo info = new FileInfo();
		info.FileID = "FI8";
		info.ShareLevel = "全公司";
		info.FileType = "文档";
		FileInfoContentActivity detail = Robolectric.buildActivity(FileInfoContentActivity.class,
				new Intent().putExtra("FileInfo", info)).setup().get();
		waitUntil(() -> detail.findViewById(30000) != null);
		detail.findViewById(30000).performClick();
		waitForMessage("下载失败，文件不存在");
	}

	@Test
	public void takeAPhotoAndUploadItWithItsPlace() throws Exception {
		login("sales");
		UploadPhotosActivity photos = Robolectric.buildActivity(UploadPhotosActivity.class).setup().get();
		click(photos, R.id.uploadphoto_iv_takephoto);
		Intent camera = nextStarted(photos);
		// The camera result carries a 64×48 bitmap in the "data" extra. The screen saves it as
		// photo.jpg under /MCRM/pics/, and its length must match Size.
		shadowOf(photos).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		click(photos, R.id.uploadphoto_btn_refresh);
		waitUntil(() -> text(photos, R.id.uploadphoto_tv_location).equals("121.4737,31.2304"));
		type(photos, R.id.uploadphoto_tv_filename, "门店");
		click(photos, R.id.uploadphoto_save);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitForMessage("上传文件信息成功");
		Map<String, String> info = backend.rows("select * from a_fileInfo where FileName='门店.jpg'").get(0);
		assertEquals("照片", info.get("FileType"));
		assertEquals("121.4737,31.2304", info.get("Location"));
		byte[] photo = Files.readAllBytes(new File(FilePath.getFilePath("/MCRM/pics/"), "photo.jpg").toPath());
		assertEquals(String.valueOf(photo.length), info.get("Size"));
		assertArrayEquals(photo, stored(attachLink(info.get("FileID"))));
	}

	@Test
	public void recordUploadListDownloadAndPlay() throws Exception {
		login("sales");
		UploadRecordActivity recorder = Robolectric.buildActivity(UploadRecordActivity.class).setup().get();
		// Pressing record twice starts and stops recording. The test then writes mRecord.3gp
		// itself, so the upload sends known bytes.
		click(recorder, R.id.uploadrecord_record);
		click(recorder, R.id.uploadrecord_record);
		byte[] sound = content(300000);
		write(new File(FilePath.getFilePath("/MCRM/"), "mRecord.3gp"), sound);
		click(recorder, R.id.uploadrecord_refresh);
		type(recorder, R.id.uploadrecord_filename, "客户拜访");
		type(recorder, R.id.uploadrecord_description, "拜访记录");
		waitUntil(() -> text(recorder, R.id.uploadrecord_location).equals("121.4737,31.2304"));
		click(recorder, R.id.uploadrecord_save);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		confirm("上传成功");
		RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class, nextStarted(recorder))
				.setup().get();
		ListView list = (ListView) records.findViewById(R.id.listmanage_listView);
		waitUntil(() -> list.getAdapter().getCount() == 1);

		clickRow(list, 0);
		Intent open = nextStarted(records);
		RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();
		Button play = (Button) detail.findViewById(R.id.recorddetail_play);
		// Play stays disabled until the recording has been downloaded.
		assertFalse(play.isEnabled());
		click(detail, R.id.recorddetail_down);
		waitUntil(play::isEnabled);
		// The local copy is named after the file name plus ".3gp".
		File local = new File(FilePath.getFilePath("/MCRM/"), "客户拜访.3gp");
		assertArrayEquals(sound, Files.readAllBytes(local.toPath()));
		// ShadowMediaPlayer needs media info registered for a data source; without it, playing
		// that path would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.performClick();
		assertEquals("停止", play.getText().toString());

		// Reopening with the same intent finds the local copy, so download is disabled and play
		// enabled.
		RecordDetailActivity again = Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();
		assertFalse(again.findViewById(R.id.recorddetail_down).isEnabled());
		assertTrue(again.findViewById(R.id.recorddetail_play).isEnabled());
	}

	@Test
	public void aRecordDownloadThatFailsMidwayLeavesNoPartFile() throws Exception {
		login("sales");
		String link = "2024010100000011112222_rec.3gp";
		write(backend.files("demo").resolve(link).toFile(), content(300000));
		FileInfo info = new FileInfo();
		info.FileName = "半截";
		info.DownloadLink = link;
		RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class,
				new Intent().putExtra("FileInfo", info)).setup().get();
		click(detail, R.id.recorddetail_down);
		// The download is cut off after its first block. Afterwards no partial "半截.3gp" may
		// remain, and a new screen must offer the download again.
		loseAfterFirstBlock(detail.myHandler, 1, link);
		waitForMessage("下载失败，文件不存在");
		assertFalse(new File(FilePath.getFilePath("/MCRM/"), "半截.3gp").exists());
		assertTrue(Robolectric.buildActivity(RecordDetailActivity.class, new Intent().putExtra("FileInfo", info))
				.setup().get().findViewById(R.id.recorddetail_down).isEnabled());
	}
}
