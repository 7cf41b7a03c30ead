/*
 * Shows the details of a FileInfo passed in the launching intent, looks up its department name and
 * attachment rows with asynchronous queries, and lets the user download or open each attachment.
 * Every query and download reply is posted to myHandler. The handler passes each message to three
 * helpers, and each helper acts only on its own what code. Attachment buttons get ids of
 * Btn_DorS_ID plus their list position, and onClick maps a clicked id back to that position. A
 * download runs one block at a time: each successful reply appends data to the local file and
 * requests the next block, with index and pd shared across those replies.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Depart;
import com.qualezo.model.FileAttach;
import com.qualezo.model.FileInfo;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInfoContentActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Position in list_fa of the attachment being downloaded; it is set in onClick before
	 * downloadFileByBlock and read by every block reply, and stays -1 until the first download.
	 */
	private int index = -1;
	private TextView tv_fileID, tv_topic, tv_fileType, tv_author, tv_shareLevel,
			tv_depart, tv_share, tv_rem, tv_fileAttachNum;
	private TextView tv_share_title, tv_depart_title;
	private ImageView iv_share_split, iv_depart_split;
	private ProgressDialog pd;

	private List<FileAttach> list_fa = new ArrayList<FileAttach>();

	/**
	 * Base for generated attachment button ids, so the button for attachment i gets 30000 + i; for
	 * example, the third attachment's button is 30002.
	 */
	private int Btn_DorS_ID = 30000;
	/**
	 * These codes tell apart the replies that share myHandler.
	 */
	private int MSG_WHAT_DownLoadFile = 1;
	private int MSG_WHAT_QueryFileAttach = 2;
	private int MSG_WHAT_QueryDepart = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fileinfocontent);
		initView();
		loadIntentData();
	}

	private void initView() {
		tv_fileID = (TextView) findViewById(R.id.fileinfocontent_tv_fileid);
		tv_topic = (TextView) findViewById(R.id.fileinfocontent_tv_topic);
		tv_fileType = (TextView) findViewById(R.id.fileinfocontent_tv_type);
		tv_author = (TextView) findViewById(R.id.fileinfocontent_tv_author);
		tv_shareLevel = (TextView) findViewById(R.id.fileinfocontent_tv_shareLevel);
		tv_depart = (TextView) findViewById(R.id.fileinfocontent_tv_depart);
		tv_share = (TextView) findViewById(R.id.fileinfocontent_tv_share);
		tv_rem = (TextView) findViewById(R.id.fileinfocontent_tv_rem);
		tv_fileAttachNum = (TextView) findViewById(R.id.fileinfocontent_attachTitle);
		tv_share_title = (TextView) findViewById(R.id.fileinfoContent_tv_share_title);
		tv_depart_title = (TextView) findViewById(R.id.fileinfoContent_tv_depart_title);
		iv_share_split = (ImageView) findViewById(R.id.fileinfocontent_iv_share_split);
		iv_depart_split = (ImageView) findViewById(R.id.fileinfocontent_iv_depart_split);
		findViewById(R.id.fileinfocontent_back).setOnClickListener(this);
	}

	private void loadIntentData() {
		FileInfo fi = (FileInfo) getIntent()
				.getSerializableExtra("FileInfo");
		tv_fileID.setText(fi.FileID);
		tv_topic.setText(fi.FileName);
		tv_fileType.setText(fi.FileType);
		tv_author.setText(fi.Author);
		tv_shareLevel.setText(fi.ShareLevel);
		tv_share.setText(fi.Share);
		tv_rem.setText(fi.Rem);
		// fi.ShareLevel must be non-null here because equals is called on it; other share levels
		// leave both optional rows hidden.
		if (fi.ShareLevel.equals("个别")) {
			tv_share.setVisibility(View.VISIBLE);
			tv_share_title.setVisibility(View.VISIBLE);
			iv_share_split.setVisibility(View.VISIBLE);
		} else if (fi.ShareLevel.equals("本部门")) {
			tv_depart.setVisibility(View.VISIBLE);
			tv_depart_title.setVisibility(View.VISIBLE);
			iv_depart_split.setVisibility(View.VISIBLE);
			//查询部门名称
			String strCondition = "DepartID = '" + quoteValue(fi.Depart)
					+ "' and Corp_ID = '"
					+ quoteValue(Globle.curUser.Corp_ID) + "'";
			// The department name is filled in later by getDepartName when this reply arrives.
			Utility.querryForData("a_depart", strCondition, myHandler,
					MSG_WHAT_QueryDepart);
		}
		Utility.checkLoadStatus(this);
		//查询文件对应的附件
		pd = ProgressDialog.show(this, "", "正在加载附件数据...");
		String strCondition = "FileID = '" + quoteValue(fi.FileID)
				+ "' and Corp_ID = '"
				+ quoteValue(Globle.curUser.Corp_ID) + "'";
		Utility.querryForData("a_fileAttach", strCondition, myHandler,
				MSG_WHAT_QueryFileAttach);
	}

	/**
	 * Doubles single quotes so the value stays inside the quoted SQL-style literal, e.g. a'b
	 * becomes a''b; a null input returns null, which concatenates as the text "null".
	 */
	private static String quoteValue(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fileinfocontent_back:
			finish();
			break;
		default:
			break;
		}
		// Only a click on a generated attachment button matches here, and the button label picks
		// the action; "下载中" matches neither branch, so clicks during a download do nothing.
		for (int i = 0; i < list_fa.size(); i++) {
			if (v.getId() == Btn_DorS_ID + i) {
				Button btn = (Button) findViewById(Btn_DorS_ID + i);
				if (btn.getText().toString().equals("查看")) {
					String path = FileUtil.getFilePath(this,
							list_fa.get(i).FileName,
							list_fa.get(i).DownloadLink);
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
	 * Each helper checks msg.what itself, so only one of them acts on any message and their call
	 * order does not matter.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			receiveBlockFile(msg);
			getFileAttachData(msg);
			getDepartName(msg);
			return true;
		}

	});
	
	private void getDepartName(Message msg) {
		if (msg.what == MSG_WHAT_QueryDepart) {
			String resp = msg.obj.toString();
			if (Utility.isQuerySuccess(resp)) {
				List<Depart> list = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<Depart>>() {
						}.getType());
				// The name is shown only when exactly one row matches; zero or several rows leave
				// the field unchanged.
				if (list.size() == 1) {
					tv_depart.setText(list.get(0).DepartName);
				}
			}
		}
	}

	private void getFileAttachData(Message msg) {
		if (msg.what == MSG_WHAT_QueryFileAttach) {
			dismissPD(pd);
			String resp = msg.obj.toString();
			// The literal "timeout" reply is checked before any parsing is attempted.
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// list_fa is replaced by the parsed rows, so button positions and the download
				// index line up with the rows built below.
				list_fa = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<FileAttach>>() {}.getType());
				buildFileAttachLayout(list_fa);
			} else {
				Utility.messageBox(this, "加载失败，与服务器交互故障");
			}
		}
	}
	
	private void buildFileAttachLayout(List<FileAttach> list) {
		tv_fileAttachNum.setText("附件：" + list.size() + "个");
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		// A span of 3 lets each inflated item fill three table columns.
		params.span = 3;
		TableLayout middleLayout = (TableLayout) findViewById(R.id.fileinfocontent_middle);
		for (int i = 0; i < list.size(); i++) {
			TableRow row = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_fileattach_add_item, null);
			row.addView(view, params);
			middleLayout.addView(row);

			TextView tv_filePath = (TextView) view
					.findViewById(R.id.uploadfile_item_tv_filepath);
			Button btn_DorS = (Button) view
					.findViewById(R.id.uploadfile_item_btn_delete);
			// Reassigning the id lets onClick recover this attachment's position.
			btn_DorS.setId(Btn_DorS_ID + i);
			btn_DorS.setOnClickListener(this);
			tv_filePath.setText(list.get(i).FileName);
			File file = new File(FileUtil.getFilePath(this,
					list.get(i).FileName, list.get(i).DownloadLink));
			// The label depends on whether a local file already exists at the path derived from
			// the name and link.
			if (file.exists()) {
				btn_DorS.setText("查看");
			} else {
				btn_DorS.setText("下载");
			}
		}
	}

	private void downloadFileByBlock() {
		// A null or blank link restores the button label and sends no request.
		if (list_fa.get(index).DownloadLink == null
				|| list_fa.get(index).DownloadLink.trim().equals("")) {
			((Button) findViewById(Btn_DorS_ID + index)).setText("下载");
			Utility.messageBox(this, "文件下载路径为空");
		} else {
			pd = getProgressDialog("正在下载...");
			// Requests block 0, with a block size of 200 * 1024 = 204800 bytes, and passes the
			// displayed file type.
			Utility.downLoadFileByBlock(list_fa.get(index).DownloadLink,
					tv_fileType.getText().toString().trim(),
					Globle.curUser.Corp_ID, 0, 200 * 1024, myHandler,
					MSG_WHAT_DownLoadFile);
		}
	}

	private void receiveBlockFile(Message msg) {
		if (msg.what == MSG_WHAT_DownLoadFile) {
			String resp = msg.obj.toString();
			LogUtil.e("下载附件返回", resp);
			// data is extracted before the timeout check; it is appended on success and compared
			// as error text on failure.
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				((Button) findViewById(Btn_DorS_ID + index)).setText("下载");
				new File(FileUtil.getFilePath(this, list_fa.get(index).FileName,
						list_fa.get(index).DownloadLink)).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				Button btn = (Button) findViewById(Btn_DorS_ID + index);
				if (Utility.isQuerySuccess(resp)) {
					String path = FileUtil.getFilePath(this,
							list_fa.get(index).FileName,
							list_fa.get(index).DownloadLink);
					// The next block is requested only after this reply, so blocks arrive in order
					// and appending keeps the file intact.
					FileUtil.CombFileBlock(path, data);
					int totalBlock = Integer.parseInt(Utility
							.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility
							.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock,
							blockNum);
					pd.setProgress(progress);
					// For example, with totalBlock 5, replies for blocks 0 to 3 request the next
					// block, and block 4 equals totalBlock - 1, which closes the dialog and sets
					// the label to "查看".
					if ((totalBlock - 1) > blockNum) {
						Utility.downLoadFileByBlock(
								list_fa.get(index).DownloadLink,
								tv_fileType.getText().toString().trim(),
								Globle.curUser.Corp_ID, blockNum+1, 200 * 1024,
								myHandler, MSG_WHAT_DownLoadFile);
					} else if ((totalBlock - 1) == blockNum) {
						dismissPD(pd);
						btn.setText("查看");
					}
				} else {
					dismissPD(pd);
					btn.setText("下载");
					// The partial file is deleted so a later layout build shows "下载" rather than
					// "查看" for an incomplete file.
					new File(FileUtil.getFilePath(this, list_fa.get(index).FileName,
							list_fa.get(index).DownloadLink)).delete();
					// Known server error texts map to specific messages, and any other failure
					// gets a generic one.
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
