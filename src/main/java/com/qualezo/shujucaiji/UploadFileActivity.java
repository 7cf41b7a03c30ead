/*
 * Lets the user create or edit a shared file record (title, remark, type, share level and share
 * users) and manage its attachments: adding local files, deleting them locally or on the server,
 * and downloading or opening stored ones. Every server call is asynchronous and replies to
 * myHandler with a message code, so each step's result method starts the next step. Submitting
 * runs checkInput, then a free-space query, a confirm dialog, the record insert or update, and
 * finally an upload loop over list_fileAttach driven by location. The steps pass state through
 * list_fileAttach, the generated row view IDs, location, index and the shared pd dialog. In edit
 * mode (requestCode 3) the attachment list is loaded once the file types have arrived.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.FileAttach;
import com.qualezo.model.FileInfo;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongbangong.UserListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadFileActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_rem;
	private TextView tv_depart;
	private EditText et_share;
	private Spinner sp_level;
	private Spinner sp_fileType;
	/**
	 * Current share level text, set from the level spinner or, when editing, from the incoming
	 * FileInfo; checkInput and getData read it.
	 */
	private String str_shareLevel;
	private String str_fileType;
	private EditText et_topic;
	/**
	 * Set true after an upload round ends with any attachment flagged "-1"; the next confirmed
	 * submit then skips saving the record and reruns the attachment loop from location 0, which
	 * re-sends only entries that still carry a Path.
	 */
	private boolean UAFF = false;
	/**
	 * Index into list_fileAttach of the attachment being uploaded; only
	 * doCycleUploadFileAndCheckStatus advances it.
	 */
	private int location = 0;
	/**
	 * One progress dialog shared by every async step; each step replaces or dismisses it, so only
	 * the latest dialog is tracked.
	 */
	private ProgressDialog pd;
	/**
	 * Row index targeted by the current server delete or download; the handler callbacks read it
	 * back when the reply arrives.
	 */
	private int index = -1;

	private TextView tv_depart_title, tv_share_title;
	private ImageView iv_depart_split, iv_share_split;

	/**
	 * Read from the launching intent: 3 edits an existing record, 2 creates one; it is also
	 * returned as the result code on close.
	 */
	private int requestCode;
	private String str_id;
	/**
	 * Server id that attachment records are written and queried with: the intent value when
	 * editing, or the id returned by the insert when creating.
	 */
	private String str_fileID;
	private String str_createTime;

	private TextView tv_attachAdd;
	private TextView tv_attachTitle;

	/**
	 * Rows added from the file explorer get btn_delete_id + size after the add, which equals
	 * Btn_Delete_ID + index: the first row gets 99999 + 1 = 100000 = Btn_Delete_ID + 0. The same
	 * offset ties img_result_id to Img_Result_ID, so new rows match the index-based lookups in
	 * onClick and submitFileAttachResult.
	 */
	private int btn_delete_id = 99999;
	private int Btn_Delete_ID = 100000;
	private int img_result_id = 199999;
	private int Img_Result_ID = 200000;
	/**
	 * Download/view buttons use 300000 + index and server-delete buttons 400000 + index; only rows
	 * built from the whole list receive these IDs.
	 */
	private int Btn_DorS_ID = 300000;
	private int Btn_Url_Delete_ID = 400000;

	/**
	 * One map per attachment row with keys Url, Name, Path and Flag. An empty Path means nothing
	 * local is left to upload; Flag "0" is pending, "1" uploaded and "-1" failed.
	 */
	private List<Map<String, String>> list_fileAttach = new ArrayList<Map<String, String>>();

	/**
	 * Codes the async Utility and FileUtil calls post back to myHandler; block-upload replies are
	 * handled under what 0, which none of these use.
	 */
	private int MSG_WHAT_QueryFileType = 1;
	private int MSG_WHAT_UploadFile = 2;
	private int MSG_WHAT_SubmitFileInfo = 3;
	private int MSG_WHAT_ConfirmSubmitData = 4;
	private int MSG_WHAT_UpdateFileInfo = 5;
	private int MSG_WHAT_ClearForm = 6;
	private int MSG_WHAT_GetCorpFreeSpace = 7;
	private int MSG_WHAT_DeleteFileAttach = 8;
	private int MSG_WHAT_DownloadFile = 9;
	private int MSG_WHAT_StartUploadFile = 10;
	private int MSG_WHAT_SubmitFileAttach = 11;
	private int MSG_WHAT_QueryFileAttach = 12;
	private int MSG_WHAT_DeleteFileAttachInfo = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadfile);

		// Views must exist before loadIntentData fills them, and loadIntentData must set
		// requestCode, str_fileType and str_shareLevel before the spinner setup reads them to
		// preselect entries.
		initView();
		loadIntentData();
		initFileType();
		initLevelSpinner();

	}

	// 加载组件
	private void initView() {
		et_rem = (EditText) findViewById(R.id.uploadfile_et_rem);
		tv_depart = (TextView) findViewById(R.id.uploadfile_tv_depart);
		et_share = (EditText) findViewById(R.id.uploadfile_et_share);

		tv_depart_title = (TextView) findViewById(R.id.uploadfile_depart_title);
		tv_share_title = (TextView) findViewById(R.id.uploadfile_share_title);

		iv_depart_split = (ImageView) findViewById(R.id.uploadfile_depart_split);
		iv_share_split = (ImageView) findViewById(R.id.uploadfile_share_split);

		sp_level = (Spinner) findViewById(R.id.uploadfile_shareLevel);
		sp_fileType = (Spinner) findViewById(R.id.uploadfile_sp_type);
		et_topic = (EditText) findViewById(R.id.uploadfile_et_topic);
		tv_attachAdd = (TextView) findViewById(R.id.uploadfile_attachAdd);
		tv_attachTitle = (TextView) findViewById(R.id.uploadfile_attachTitle);

		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 200, et_topic));
		et_rem.addTextChangedListener(new MaxLengthWatcher(this, 200, et_rem));

		// The department row always shows the logged-in user's department; setFormVisibility shows
		// it only for the department level.
		tv_depart.setText(Globle.curUser.DepartName);

		et_share.setOnClickListener(this);
		tv_attachAdd.setOnClickListener(this);

		findViewById(R.id.uploadfile_back).setOnClickListener(this);
		findViewById(R.id.uploadfile_insert).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploadfile_back:
			this.finish();
			break;

		case R.id.uploadfile_insert:
			// Valid input does not submit directly: the free-space reply in getCorpFreeSpace opens
			// the confirm dialog.
			if (checkInput()) {
				queryCorpFreeSpace();
			}
			break;

		case R.id.uploadfile_et_share:
			Intent getUser = new Intent(this, UserListActivity.class);
			// UserListActivity answers with result code 7 and a "list_id" string list, handled in
			// onActivityResult.
			getUser.putExtra("requestCode", 7);
			startActivityForResult(getUser, 7);
			break;

		case R.id.uploadfile_attachAdd:
			Intent intent = new Intent();
			// FileExplorerActivity answers with result code 4 and the chosen file as the intent's
			// data URI.
			intent.putExtra("requestCode", 4);
			intent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(intent, 4);
			break;
		}

		// Attachment buttons have generated IDs, so the clicked view is matched against every row
		// index; the fixed IDs above fall outside these ranges.
		for (int i = 0; i < list_fileAttach.size(); i++) {
			if (v.getId() == Btn_Url_Delete_ID + i) {
				LogUtil.i(i + "", "删除服务器上附件");
				index = i;

				pd = ProgressDialog.show(this, "", "正在删除...");
				// Server deletion takes two steps: remove the stored file here, then remove its
				// a_fileAttach record in deleteFileAttachResult, matched by download link and
				// company.
				Utility.deleteFile(list_fileAttach.get(i).get("Url"), Globle.curUser.Corp_ID, myHandler, MSG_WHAT_DeleteFileAttach);
			} else if (v.getId() == Btn_Delete_ID + i) {
				LogUtil.i(i + "", "删除本地未上传附件");
				TableLayout middleLayout = (TableLayout) findViewById(R.id.uploadfile_middle);
				// Attachment rows are expected to start at child 13 of the middle table; all of
				// them are removed and rebuilt from the list so the index-based IDs line up again
				// after a removal.
				middleLayout.removeViews(13, list_fileAttach.size());

				list_fileAttach.remove(i);
				buildFileAttachLayout(list_fileAttach);
			} else if (v.getId() == Btn_DorS_ID + i) {
				Button btn = (Button) findViewById(Btn_DorS_ID + i);
				// The button text serves as state: "查看" opens the existing local copy, "下载" starts
				// a block download, and "下载中" marks one in progress, so a further click does
				// nothing.
				if (btn.getText().toString().equals("查看")) {
					String path = FileUtil.getFilePath(this, list_fileAttach.get(i).get("Name"),
							list_fileAttach.get(i).get("Url"));
					File file = new File(path);
					FileUtil.openFile(this, file);
				} else if (btn.getText().toString().equals("下载")) {
					btn.setText("下载中");
					index = i;
					downloadFileByBlock();
				}
			}
		}

	}

	/**
	 * Each reply passes through all fourteen result methods; each tests msg.what first, and since
	 * the codes are distinct exactly one of them acts.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			deleteFileAttachResult(msg);
			startUploadFile(msg);
			submitFileAttachResult(msg);
			loadTypeResult(msg);
			confirmSubmit(msg);
			uploadFileResult(msg);
			submitFileInfoResult(msg);
			clearForm(msg);
			getCorpFreeSpace(msg);
			receiveBlockFile(msg);
			getFileAttachData(msg);
			updateFileInfoResult(msg);
			deleteFileAttachInfoResult(msg);
			blockFileUploadResult(msg);

			return true;
		}
	});

	// 删除附件
	private void deleteFileAttachResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteFileAttach) {
			// Any reply other than a timeout is treated as a successful file deletion, and the
			// record deletion follows.
			if (msg.obj.toString().equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				String condition = "DownloadLink ='" + list_fileAttach.get(index).get("Url") + "' and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'";

				Utility.deletesForData("a_fileAttach", condition, myHandler, MSG_WHAT_DeleteFileAttachInfo);
			}

		}
	}

	// 删除附件信息
	private void deleteFileAttachInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteFileAttachInfo) {
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Same remove-and-rebuild as a local delete, using the index saved when the delete
				// button was clicked.
				TableLayout middleLayout = (TableLayout) findViewById(R.id.uploadfile_middle);
				middleLayout.removeViews(13, list_fileAttach.size());
				list_fileAttach.remove(index);
				buildFileAttachLayout(list_fileAttach);
			} else {
				Utility.messageBox(this, "删除失败,与服务器交互出现故障");
			}
		}
	}

	// 新添加附件的布局生成,从文件浏览器返回
	private void buildFileAttachLayout(String path) {
		// New rows start with empty Url and Name and Flag "0", so the size check and the upload
		// loop treat them as unsent local files.
		Map<String, String> map = new HashMap<String, String>();
		map.put("Url", "");
		map.put("Name", "");
		map.put("Path", path);
		map.put("Flag", "0");
		list_fileAttach.add(map);

		tv_attachTitle.setText("附件：" + list_fileAttach.size() + "个");

		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		params.span = 3;

		TableLayout middleLayout = (TableLayout) findViewById(R.id.uploadfile_middle);

		TableRow row = new TableRow(this);
		View view = LayoutInflater.from(this).inflate(R.layout.layout_fileattach_add_item, null);
		TextView tv_filePath = (TextView) view.findViewById(R.id.uploadfile_item_tv_filepath);
		Button btn_delete = (Button) view.findViewById(R.id.uploadfile_item_btn_delete);

		// The ID uses the list size after the add; see the ID base fields for how this lines up
		// with the index-based IDs.
		btn_delete.setId(btn_delete_id + list_fileAttach.size());

		ImageView iv_result = (ImageView) view.findViewById(R.id.uploadfile_item_result);
		iv_result.setId(img_result_id + list_fileAttach.size());

		tv_filePath.setText(path);
		row.addView(view, params);
		middleLayout.addView(row);

		btn_delete.setOnClickListener(this);
	}

	// 从数据库中查找出的附件或者更新提交时根据列表数据生成布局
	private void buildFileAttachLayout(List<Map<String, String>> list) {
		// Adds a row for every entry, so callers must first remove the existing attachment rows or
		// they would appear twice.
		tv_attachTitle.setText("附件：" + list.size() + "个");

		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		params.span = 3;

		TableLayout middleLayout = (TableLayout) findViewById(R.id.uploadfile_middle);

		for (int i = 0; i < list.size(); i++) {
			TableRow row = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(R.layout.layout_fileattach_add_item, null);
			row.addView(view, params);
			middleLayout.addView(row);

			TextView tv_filePath = (TextView) view.findViewById(R.id.uploadfile_item_tv_filepath);
			Button btn_delete = (Button) view.findViewById(R.id.uploadfile_item_btn_delete);
			Button btn_DorS = (Button) view.findViewById(R.id.uploadfile_item_btn_downOrsee);

			btn_DorS.setId(Btn_DorS_ID + i);
			ImageView iv_result = (ImageView) view.findViewById(R.id.uploadfile_item_result);
			iv_result.setId(Img_Result_ID + i);

			// Only in edit mode does a named entry count as a server attachment: it shows the
			// download/view button, the name as a hint and a delete ID that triggers server
			// deletion. Entries with an empty Name, including ones uploaded during this session,
			// get the local delete ID and show their Path.
			if (requestCode == 3 && !list.get(i).get("Name").trim().equals("")) {
				btn_DorS.setVisibility(Button.VISIBLE);

				tv_filePath.setHint(list.get(i).get("Name"));
				btn_delete.setId(Btn_Url_Delete_ID + i);

				// The local copy is looked up with FileUtil.getFilePath on name and URL; if it
				// exists, the button offers viewing instead of downloading.
				File file = new File(FileUtil.getFilePath(this, list.get(i).get("Name"), list.get(i).get("Url")));
				if (file.exists()) {
					btn_DorS.setText("查看");
				}
			} else {
				btn_delete.setId(Btn_Delete_ID + i);
				tv_filePath.setText(list.get(i).get("Path"));
			}

			// Flag "0" leaves the result icon empty.
			if (list.get(i).get("Flag").equals("1")) {
				iv_result.setBackgroundResource(R.drawable.success);
			} else if (list.get(i).get("Flag").equals("-1")) {
				iv_result.setBackgroundResource(R.drawable.fail);
			}

			btn_delete.setOnClickListener(this);
			btn_DorS.setOnClickListener(this);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatch is on resultCode, which both child screens set equal to the request code they
		// were started with.
		if (resultCode == 4) {// 添加一条附件
			String path = data.getData().getPath();
			if (path != null) {
				buildFileAttachLayout(path);
			}
		} else if (resultCode == 7) {// 选择用户id
			List<String> list_userid = data.getStringArrayListExtra("list_id");
			if (list_userid.size() != 0) {
				StringBuffer sb_id = new StringBuffer();
				for (int i = 0; i < list_userid.size(); i++) {
					sb_id.append(list_userid.get(i));
					sb_id.append(",");
				}
				// Drops the trailing comma: ids "a" and "b" build "a,b," and end as "a,b".
				sb_id.deleteCharAt(sb_id.length() - 1);

				et_share.setText(sb_id.toString());
			} else {
				et_share.setText("");
			}
		}
	}

	// 检查主题和分享人员
	private boolean checkInput() {
		// Share users are required only at the "个别" level, the one level that shows the share
		// field.
		boolean valid = false;
		if (et_topic.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请输入标题");
		} else if (str_shareLevel.equals("个别") && et_share.getText().toString().trim().equals("")) {
			Utility.messageBox(this, "请选择共享人");
		} else {
			valid = true;
		}
		return valid;
	}

	// 接受更新时文件参数
	private void loadIntentData() {
		// Defaults to 0 when absent; only 3 loads an existing record, whose id, FileID and
		// CreateTime are kept for the later update.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		if (requestCode == 3) {
			FileInfo fi = (FileInfo) getIntent().getSerializableExtra("FileInfo");
			str_id = fi.id;
			str_fileID = fi.FileID;
			str_createTime = fi.CreateTime;
			str_fileType = fi.FileType;
			et_topic.setText(fi.FileName);
			et_share.setText(fi.Share);
			et_rem.setText(fi.Rem);
			str_shareLevel = fi.ShareLevel;
		}
	}

	// 更新时获取附件信息
	private void getFileAttachData(Message msg) {
		if (msg.what == MSG_WHAT_QueryFileAttach) {
			// Reached only in edit mode after the file types have loaded; it closes the dialog
			// that loadTypeResult left open.
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				// confirmMessageBox2 posts ClearForm when acknowledged, so a failed load closes
				// the screen.
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", myHandler, MSG_WHAT_ClearForm);
			}

			else if (Utility.isQuerySuccess(resp)) {
				List<FileAttach> list_fa = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<FileAttach>>() {
					}.getType());
				for (int i = 0; i < list_fa.size(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					// Server attachments get an empty Path, so they add nothing to the size check
					// and the upload loop skips them.
					map.put("Url", list_fa.get(i).DownloadLink);
					map.put("Name", list_fa.get(i).FileName);
					map.put("Path", "");
					map.put("Flag", "0");
					list_fileAttach.add(map);
				}

				buildFileAttachLayout(list_fileAttach);
			} else {
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互故障", myHandler, MSG_WHAT_ClearForm);
			}
		}
	}

	// 检查企业剩余空间
	private void queryCorpFreeSpace() {
		Utility.checkLoadStatus(this);
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, myHandler, MSG_WHAT_GetCorpFreeSpace);
	}

	// 检查企业剩余空间
	private void getCorpFreeSpace(Message msg) {
		if (msg.what == MSG_WHAT_GetCorpFreeSpace) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String data = Utility.getQueryResultData(resp);
				// Free space is compared in the MB unit that getFileAttachSize returns, and an
				// equal value passes. Example: 10.0 free minus 4.0 of attachments leaves 6.0, so
				// the confirm dialog appears.
				double freeSpaceSize = Double.parseDouble(data);
				if (freeSpaceSize - getFileAttachSize() >= 0) {
					Utility.confirmMessageBox(this, "您确定要提交文件吗？", myHandler, MSG_WHAT_ConfirmSubmitData);
				} else {
					Utility.messageBox(this, "附件共占空间" + getFileAttachSize() + "M，企业剩余空间" + freeSpaceSize + "M");
				}
			} else {
				Utility.messageBox(this, "提交失败，您的企业尚未分配空间");
			}
		}
	}

	// 获取附件总大小
	private double getFileAttachSize() {
		double totalSize = 0;
		for (int i = 0; i < list_fileAttach.size(); i++) {
			// Only entries with a local Path count, which means new or failed uploads; bytes
			// become MB by dividing by 1024 * 1024, so 5,242,880 bytes adds 5.0.
			if (list_fileAttach.get(i).get("Path").equals("")) {
				totalSize += 0;
			} else {
				File file = new File(list_fileAttach.get(i).get("Path"));
				double fileSize = file.length() / (1024.0 * 1024); // b转M
				totalSize = totalSize + fileSize;
			}
		}
		return totalSize;
	}

	// 确定提交,开始提交附件A
	private void confirmSubmit(Message msg) {
		// The confirm dialog replies "Ok" on acceptance. After a partly failed round, UAFF skips
		// saving the record again and only reruns the upload; otherwise the record is updated (3)
		// or inserted (2), and any other requestCode does nothing.
		if (msg.what == MSG_WHAT_ConfirmSubmitData && msg.obj.toString().equals("Ok")) {
			if (UAFF) {
				pd = getProgressDialog("准备上传附件...");
				myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
			} else if (requestCode == 3) {
				updateFileInfo();
			} else if (requestCode == 2) {
				submitFileInfo();
			}
		}
	}

	// 更新文件信息
	private void updateFileInfo() {
		pd = ProgressDialog.show(this, "", "更新文件信息...");
		// getData fills in fresh values, so the original id, FileID and CreateTime are put back,
		// keeping the update on the same row with its creation time.
		FileInfo f = getData();
		f.id = str_id;
		f.FileID = str_fileID;
		f.CreateTime = str_createTime;
		String strData = Globle.gson.toJson(f);

		Utility.updateForData("a_fileInfo", strData, myHandler, MSG_WHAT_UpdateFileInfo);
	}

	// 开始提交附件B
	private void startUploadFile(Message msg) {
		if (msg.what == MSG_WHAT_StartUploadFile) {
			// Entries with no Path (server attachments or ones already uploaded) are skipped by
			// advancing the loop at once.
			if (list_fileAttach.get(location).get("Path").equals("")) {
				doCycleUploadFileAndCheckStatus();
			} else {
				pd.setTitle("正在上传第" + (location + 1) + "个附件...");

				Utility.checkLoadStatus(this);
				
				// The chunked transfer is started with the selected file type, the local path, and
				// a name made of "file" plus FileUtil.getPathEnd of that path.
				String end = FileUtil.getPathEnd(list_fileAttach.get(location).get("Path"));
				FileUtil.cutFileUpload(str_fileType, list_fileAttach.get(location).get("Path"),
						"file" + end, myHandler,
						MSG_WHAT_UploadFile);
			}
		}
	}

	// 分块上传回调
	private void blockFileUploadResult(Message msg) {
		// Replies with what 0 belong to the chunked upload: the success data is a server-side file
		// name, used both to compute progress with the local path and to send the next block.
		if (msg.what == 0) {
			LogUtil.e("文件块上传返回", msg.obj.toString() + "*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				// A timeout stops the loop here and leaves location and UAFF unchanged.
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				String fileName = Utility.getQueryResultData(resp);
				String filePath = list_fileAttach.get(location).get("Path");
				int progress = FileUtil.getUploadProgress(fileName, filePath);
				pd.setProgress(progress);

				FileUtil.blockFileUpload(str_fileType, filePath, fileName, myHandler, MSG_WHAT_UploadFile);
			} else {
				// The failure is routed to submitFileAttachResult as a reply with Err set, so the
				// row is marked and the loop advances there.
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitFileAttach;
				errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
				myHandler.sendMessage(errMsg);
			}

		}
	}

	// 上传附件
	private void uploadFileResult(Message msg) {
		if (msg.what == MSG_WHAT_UploadFile) {
			LogUtil.e("文件块上传返回", msg.obj.toString() + "*******************");
			String resp = msg.obj.toString();

			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {

				// The success data is the stored file's download link; it is saved with the file
				// id in a new a_fileAttach record.
				String link = Utility.getQueryResultData(resp);

				FileAttach fa = new FileAttach();
				fa.FileID = str_fileID;
				fa.FileName = FileUtil.getFileName(list_fileAttach.get(location).get("Path"));
				fa.DownloadLink = link;
				fa.Corp_ID = Globle.curUser.Corp_ID;
				// Times are sent as SQL expression text, not as client timestamps.
				fa.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				fa.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				fa.UpdaterID = Globle.curUser.User_ID;

				String strData = Globle.gson.toJson(fa);
				Utility.insertForData("a_fileAttach", strData, myHandler, MSG_WHAT_SubmitFileAttach);
			} else {
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitFileAttach;
				errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
				myHandler.sendMessage(errMsg);
			}
		}
	}

	// 提交附件信息
	private void submitFileAttachResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFileAttach) {
			String resp = msg.obj.toString();

			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// The icon is found by Img_Result_ID + location, which matches both newly added
				// rows and rebuilt rows.
				ImageView iv = (ImageView) findViewById(Img_Result_ID + location);
				iv.setBackgroundResource(R.drawable.success);

				// Success clears Path and sets Flag "1", so a retry round skips this entry.
				Map<String, String> map = new HashMap<String, String>();
				map.put("Url", "");
				map.put("Name", "");
				map.put("Path", "");
				map.put("Flag", "1");
				list_fileAttach.set(location, map);

				doCycleUploadFileAndCheckStatus();
			} else {
				ImageView iv = (ImageView) findViewById(Img_Result_ID + location);
				iv.setBackgroundResource(R.drawable.fail);

				// Failure keeps Path and sets Flag "-1", so the entry is retried and the final
				// success message is withheld.
				Map<String, String> map = new HashMap<String, String>();
				map.put("Url", "");
				map.put("Name", "");
				map.put("Path", list_fileAttach.get(location).get("Path"));
				map.put("Flag", "-1");
				list_fileAttach.set(location, map);

				doCycleUploadFileAndCheckStatus();
			}
		}

	}

	// 循环提交文件并检查文件提交结果
	private void doCycleUploadFileAndCheckStatus() {
		// Example with three attachments where the second fails: location goes to 1, then 2, then
		// 3, which passes the last index 2. The status check then finds "-1", resets location to 0
		// and sets UAFF, and the retry skips entries 0 and 2 and re-sends entry 1.
		location++;
		if (location <= list_fileAttach.size() - 1) {
			myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
		} else {
			dismissPD(pd);
			if (this.getUploadFileAttachStatus()) {
				Utility.confirmMessageBox2(UploadFileActivity.this, "提交文件信息成功", myHandler, MSG_WHAT_ClearForm);
			} else {
				location = 0;
				UAFF = true;
				Utility.messageBox(this, "有文件附件提交失败，请检查网络后再次提交！");
			}
		}
	}

	// 附件是否提交成功检查
	private boolean getUploadFileAttachStatus() {

		// True when no entry is flagged "-1", including when the list is empty.
		boolean status = true;

		for (int i = 0; i < list_fileAttach.size(); i++) {
			if (list_fileAttach.get(i).get("Flag").equals("-1")) {
				status = false;
			}
		}
		return status;
	}

	// 获取文件类型
	private void initFileType() {
		Utility.checkLoadStatus(this);

		pd = ProgressDialog.show(this, "", "正在加载文件类型...");
		// File types are stored per company in an a_sysParameter row with ParaID 'FileType'.
		String condition = "ParaID = '" + "FileType" + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", condition, myHandler, MSG_WHAT_QueryFileType);
	}

	private void loadTypeResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryFileType) {

			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。", myHandler, MSG_WHAT_ClearForm);
			}

			else if (Utility.isQuerySuccess(resp)) {
				parserTypeData(resp);

				// In edit mode the dialog stays open for the attachment query, and
				// getFileAttachData dismisses it.
				if (requestCode == 3) {
					Utility.checkLoadStatus(this);
					pd.setMessage("正在加载附件数据...");

					String strCondition = "FileID = '" + str_fileID + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
					Utility.querryForData("a_fileAttach", strCondition, myHandler, MSG_WHAT_QueryFileAttach);
				} else {
					dismissPD(pd);
				}
			} else {
				dismissPD(pd);
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互故障", myHandler, MSG_WHAT_ClearForm);
			}
		}
	}

	// 文件类型生成Spinner
	private void parserTypeData(String data) {
		List<SysParameter> list_sp = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<SysParameter>>() {
				}.getType());
		// Only the first row's Data is used, split on commas, so "A,B" gives two choices; with no
		// rows, splitting "" yields a single empty choice.
		String s = "";
		if (list_sp.size() > 0) {
			s += list_sp.get(0).Data;
		}
		String str[] = s.split(",");

		initSpinner(str);
	}

	// 加载文件类型选择框
	private void initSpinner(String[] str) {
		int position = 0;
		if (requestCode == 3) {
			// Preselects the stored type in edit mode; with duplicate names the last match wins,
			// and with no match position 0 is kept.
			for (int i = 0; i < str.length; i++) {
				if (str_fileType.equals(str[i])) {
					position = i;
				}
			}
		}

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, str);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp_fileType.setAdapter(adapter);
		sp_fileType.setSelection(position);
		sp_fileType.setVisibility(Spinner.VISIBLE);
		sp_fileType.setOnItemSelectedListener(new MySpinnerListener());
	}

	private ArrayAdapter<String> adapter = null;

	private class MySpinnerListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View vw, int arg2, long id) {

			str_fileType = adapter.getItem(arg2);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	// 共享级别查询
	private void initLevelSpinner() {

		// Of these four levels, only "本部门" and "个别" show extra rows in setFormVisibility.
		String str[] = { "全公司", "本部门", "个别", "不共享" };

		int position = 0;
		if (requestCode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_shareLevel.equals(str[i])) {
					position = i;
				}
			}
		}

		adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, str);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_level.setAdapter(adapter1);
		sp_level.setSelection(position);
		sp_level.setVisibility(Spinner.VISIBLE);
		sp_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps str_shareLevel and the visible form rows in step with the selection.
				str_shareLevel = adapter1.getItem(position);

				setFormVisibility(str_shareLevel);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private ArrayAdapter<String> adapter1 = null;

	// 设置表单可见行
	private void setFormVisibility(String level) {
		// The department rows and the share-user rows are never shown together; every other level
		// hides both.
		if (level.equals("本部门")) {
			tv_depart_title.setVisibility(TextView.VISIBLE);
			iv_depart_split.setVisibility(ImageView.VISIBLE);
			tv_depart.setVisibility(TextView.VISIBLE);

			tv_share_title.setVisibility(TextView.GONE);
			iv_share_split.setVisibility(ImageView.GONE);
			et_share.setVisibility(EditText.GONE);
		} else if (level.equals("个别")) {
			tv_share_title.setVisibility(TextView.VISIBLE);
			iv_share_split.setVisibility(ImageView.VISIBLE);
			et_share.setVisibility(EditText.VISIBLE);

			tv_depart_title.setVisibility(TextView.GONE);
			iv_depart_split.setVisibility(ImageView.GONE);
			tv_depart.setVisibility(TextView.GONE);
		} else {
			tv_share_title.setVisibility(TextView.GONE);
			iv_share_split.setVisibility(ImageView.GONE);
			et_share.setVisibility(EditText.GONE);

			tv_depart_title.setVisibility(TextView.GONE);
			iv_depart_split.setVisibility(ImageView.GONE);
			tv_depart.setVisibility(TextView.GONE);
		}
	}

	// 获取添加附件信息页面数据
	private FileInfo getData() {
		Utility.checkLoadStatus(this);

		FileInfo fi = new FileInfo();

		fi.FileType = str_fileType;// 文件类型
		fi.FileName = et_topic.getText().toString().trim();
		// Rem and Share go through Utility.ReplaceString before sending; author, updater,
		// department and company come from the logged-in user.
		fi.Rem = Utility.ReplaceString(et_rem.getText().toString().trim());
		fi.Share = Utility.ReplaceString(et_share.getText().toString().trim());
		fi.Author = Globle.curUser.User_ID;
		fi.Depart = Globle.curUser.Depart;
		fi.ShareLevel = str_shareLevel;// 共享级别
		fi.Corp_ID = Globle.curUser.Corp_ID;
		fi.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fi.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fi.UpdaterID = Globle.curUser.User_ID;

		return fi;
	}

	// 非更新状态，提交文件信息
	public void submitFileInfo() {
		pd = ProgressDialog.show(this, "", "提交文件信息...");
		FileInfo f = getData();
		String strData = Globle.gson.toJson(f);
		// The server creates the id for this insert; submitFileInfoResult takes it from the reply.
		Utility.createIdInsertForData("a_fileInfo", strData, myHandler, MSG_WHAT_SubmitFileInfo);
	}

	// 提交文件信息结果 创建值插入类结果
	private void submitFileInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFileInfo) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {

				// The new FileID must be stored before uploading, because each attachment record
				// is written with it.
				str_fileID = Utility.getQueryResultData(str_msg);

				// With no attachments the flow ends here; otherwise the upload loop starts from
				// the current location, which is 0 on a first submit.
				if (list_fileAttach.size() > 0) {
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					Utility.confirmMessageBox2(this, "提交文件信息成功", myHandler, MSG_WHAT_ClearForm);
				}

			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	// 更新文件信息结果
	private void updateFileInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_UpdateFileInfo) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// FileID is already known from the intent, so attachments can start right after
				// the update.
				if (list_fileAttach.size() > 0) {
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					Utility.confirmMessageBox2(this, "提交文件信息成功", myHandler, MSG_WHAT_ClearForm);
				}
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	// 提交文件信息成功之后，关闭页面
	private void clearForm(Message msg) {
		if (msg.what == MSG_WHAT_ClearForm) {
			dismissPD(pd);
			// requestCode is returned as the result code, so callers receive 2 for a create and 3
			// for an update.
			setResult(requestCode);
			this.finish();
		}
	}

	// 文件分块下载
	private void downloadFileByBlock() {
		// A download needs a URL; without one the button text is reset and nothing is requested.
		if (list_fileAttach.get(index).get("Url") == null || list_fileAttach.get(index).get("Url").equals("")) {
			((Button) findViewById(Btn_DorS_ID + index)).setText("下载");
			Utility.messageBox(this, "文件下载路径为空");
		} else {
			pd = getProgressDialog("正在下载...");
			// Starts at block 0 with a block size of 1024 * 200 = 204,800.
			Utility.downLoadFileByBlock(list_fileAttach.get(index).get("Url"), str_fileType, Globle.curUser.Corp_ID, 0,
					1024 * 200, myHandler, MSG_WHAT_DownloadFile);
		}
	}

	// 分块下载返回
	private void receiveBlockFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			LogUtil.e("下载附件返回", resp);

			// The result data is read before the timeout check; on success it holds the block
			// payload, and on failure the server's error text.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				((Button) findViewById(Btn_DorS_ID + index)).setText("下载");
				// The partial local file is deleted so that rebuilding the row does not show "查看"
				// for an incomplete copy.
				new File(FileUtil.getFilePath(this, list_fileAttach.get(index).get("Name"),
						list_fileAttach.get(index).get("Url"))).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				Button btn = (Button) findViewById(Btn_DorS_ID + index);

				if (Utility.isQuerySuccess(resp)) {

					String path = FileUtil.getFilePath(this, list_fileAttach.get(index).get("Name"),
							list_fileAttach.get(index).get("Url"));
					FileUtil.CombFileBlock(path, data);

					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));

					int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
					pd.setProgress(progress);

					// Blocks are numbered from 0: with totalBlock 3, blocks 0 and 1 each request
					// the next block, and block 2 finishes and switches the button to "查看".
					if (totalBlock - 1 > blockNum) {
						Utility.downLoadFileByBlock(list_fileAttach.get(index).get("Url"), str_fileType,
								Globle.curUser.Corp_ID, blockNum + 1, 1024 * 200, myHandler, MSG_WHAT_DownloadFile);
					} else if (totalBlock - 1 == blockNum) {
						dismissPD(pd);
						btn.setText("查看");
					}
				} else {
					dismissPD(pd);
					btn.setText("下载");
					new File(FileUtil.getFilePath(this, list_fileAttach.get(index).get("Name"),
							list_fileAttach.get(index).get("Url"))).delete();
					// Two known server error texts get specific messages; any other failure gets
					// the generic one.
					if (data.equals("文件类型不存在.")) {
						Utility.messageBox(this, "下载失败，文件类型不存在");
					} else if (data.equals("文件不存在.")) {
						Utility.messageBox(this, "下载失败，文件不存在");
					} else {
						Utility.messageBox(this, "下载失败,与服务器交互出现故障");
					}
				}

			}

		}
	}
}
