/*
 * Lets a user fill in, save or publish a notice with file attachments. It creates a new record, or
 * edits an existing one when the launching intent carries requestCode 3 and a Notice. Every server
 * call is asynchronous and answers through the single myHandler, whose handleMessage hands each
 * message to all handler methods; each method acts only on its own msg.what, so all message ids
 * must stay distinct. Saving or publishing runs a chain: checkInput, a free-space check, a confirm
 * dialog, the notice insert or update, then an upload loop over list_noticeAttach driven by the
 * field location. Attachment rows are added to a TableLayout, and their buttons get computed view
 * ids that onClick maps back to list positions.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.qualezo.model.Notice;
import com.qualezo.model.NoticeAttach;
import com.qualezo.model.SysParameter;
import com.qualezo.shujucaiji.FileExplorerActivity;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 新建通知
 */
public class ReleaseNoticeActivity extends BaseActivity implements
		View.OnClickListener {

	private Spinner sp_type, sp_level;
	private EditText et_topic, et_content, et_acceptuserid, et_expiretime,
			et_depart;
	private Button btn_save, btn_release;
	private TextView tv_depart_title, tv_accept_title, tv_attachNumTitle,
			tv_attachAdd;

	private TableLayout middle;
	private ArrayAdapter<String> adapter, adapter1;
	/**
	 * Read from the launching intent: 3 means editing an existing notice and any other value
	 * creates one. clearform also returns it as the result code.
	 */
	private int requestCode;
	private ProgressDialog pd;
	/**
	 * Set before a download or a server-side delete starts, so the asynchronous result handlers
	 * know which list_noticeAttach entry to act on.
	 */
	private int index = -1;// 用来标识点击的是第几个附件

	/**
	 * str_id and str_createTime are only filled in edit mode and are carried into the update. An
	 * empty str_noticetype means no type is chosen.
	 */
	private String str_id, str_noticetype, str_createTime;
	/**
	 * str_noticeStatus is set to 新建 or 发布 by onClick before the save chain starts. The final
	 * success messages read it to choose their wording.
	 */
	private String str_readLevel, str_noticeStatus;
	/**
	 * 发送给谁的人员ID(多个)
	 */
	private String str_userids;

	/**
	 * Ids for this activity's own steps. They share myHandler with the MSG_WHAT_* ids further down
	 * and with what 0, so no two values may be equal.
	 */
	private int i_msg_selectExpireDate = 98;
	private int i_msg_selectExpireTime = 99;
	private int i_msg_insertData = 1;
	private int i_msg_loadNoticeType = 2;
	private int i_msg_clearform = 3;
	private int i_msg_confirmRelease = 4;
	private int i_msg_confirmSave = 5;
	private int i_msg_saveData = 6;
	private int i_msg_updateData = 7;

	/**
	 * Holds the date from the first picker until the time picker answers and the two are joined.
	 */
	private String str_selectedDate;
	private String str_selectedTime;
	/**
	 * 通知单号
	 */
	private String str_noticeID;

	/**
	 * initView must run before loadIntentData, which writes into the views. initLevelSpinner needs
	 * requestCode and str_readLevel from the intent. loadNoticeType goes last because its reply
	 * builds the type spinner from str_noticetype.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_releasenotice);

		initView();
		loadIntentData();
		initLevelSpinner();
		loadNoticeType();
	}

	private void initView() {
		btn_save = (Button) findViewById(R.id.releasenotice_save);
		btn_release = (Button) findViewById(R.id.releasenotice_release);
		et_topic = (EditText) findViewById(R.id.releasenotice_topic);
		et_content = (EditText) findViewById(R.id.releasenotice_content);
		et_acceptuserid = (EditText) findViewById(R.id.releasenotice_acceptuserid);
		et_expiretime = (EditText) findViewById(R.id.releasenotice_expiretime);
		sp_type = (Spinner) findViewById(R.id.releasenotice_noticetype);
		sp_level = (Spinner) findViewById(R.id.releasenotice_readLevel);
		et_depart = (EditText) findViewById(R.id.releasenotice_departName);
		tv_depart_title = (TextView) findViewById(R.id.releasenotice_tv4);
		tv_accept_title = (TextView) findViewById(R.id.releasenotice_tv5);
		tv_attachNumTitle = (TextView) findViewById(R.id.releasenotice_attachNumTitle);
		tv_attachAdd = (TextView) findViewById(R.id.releasenotice_attachAdd);

		et_topic.addTextChangedListener(new MaxLengthWatcher(this, 200, et_topic));// 设置Topic最多输入200个
		et_acceptuserid.addTextChangedListener(new MaxLengthWatcher(this, 1024,
				et_acceptuserid));// 设置多个接收人最多输入1024个

		Utility.checkLoadStatus(this);
		// Pre-filled with the current user's department; setFormVisibility only shows it for the
		// 本部门 read level.
		et_depart.setText(Globle.curUser.DepartName);

		findViewById(R.id.releasenotice_back).setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_release.setOnClickListener(this);

		et_acceptuserid.setOnClickListener(this);
		et_expiretime.setOnClickListener(this);
		tv_attachAdd.setOnClickListener(this);

	}

	private void loadIntentData() {
		requestCode = this.getIntent().getExtras().getInt("requestCode");

		// Any request code other than 3 expects a NoticeType extra; code 3 expects a serialized
		// Notice extra instead.
		if (requestCode != 3) {
			// 此处是新建
			str_noticetype = this.getIntent().getExtras().getString("NoticeType");
		} else {
			// 此处修改
			Notice notice = (Notice) this.getIntent().getSerializableExtra(
					"Notice");
			str_id = notice.id;
			str_noticetype = notice.NoticeType;
			str_createTime = notice.CreateTime;
			// In edit mode str_noticeID is already set, and the attachment query in
			// onMessage_loadNoticeType uses it.
			str_noticeID = notice.NoticeID;

			// 提前把数据填充好
			et_topic.setText(notice.Topic);
			et_content.setText(notice.Content);
			str_userids = notice.AcceptUserIDS;
			str_readLevel=notice.ReadLevel;
			et_acceptuserid.setText(str_userids);
			// The stored expire time is shown through separateDateString; getData turns it back
			// with combineDateString before sending.
			et_expiretime.setText(Utility
					.separateDateString(notice.ExpireTime));
		}
	}

	/**
	 * Picks the entry equal to str_noticetype, and the last match wins. With no match the spinner
	 * stays on entry 0, the placeholder.
	 */
	private void initTypeSpinner(String[] type) {
		// 根据传过来的noticetype的值来确定显示哪个通知类型
		int position = 0;
		for (int i = 0; i < type.length; i++) {
			if (str_noticetype.equals(type[i])) {
				position = i;
			}
		}

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, type);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp_type.setAdapter(adapter);
		sp_type.setSelection(position);
		sp_type.setVisibility(View.VISIBLE);
		sp_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Entry 0 is the 请选择通知类型 placeholder, so choosing it clears the type and
				// checkInput then refuses to submit.
				if (position == 0) {
					str_noticetype = "";
				} else {
					str_noticetype = (adapter.getItem(position));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	/**
	 * In edit mode the spinner starts on the stored read level. The listener keeps str_readLevel
	 * in step with the spinner, so checkInput and getData read the choice from that field.
	 */
	private void initLevelSpinner() {
		String[] tempLevels = { "全公司", "本部门", "个别" };
		int position = 0;
		if (requestCode == 3) {
			// 如果是修改，则要设置好默认显示的spinner位置
			for (int i = 0; i < tempLevels.length; i++) {
				if (str_readLevel.equals(tempLevels[i])) {
					position = i;
				}
			}
		}
		adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, tempLevels);

		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sp_level.setAdapter(adapter1);
		sp_level.setSelection(position);
		sp_level.setVisibility(View.VISIBLE);
		sp_level.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				str_readLevel = (adapter1.getItem(position));

				// Each level change also switches which recipient fields are shown.
				setFormVisibility(str_readLevel);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * 本部门 shows only the department field, 个别 shows only the recipient field, and any other value,
	 * such as 全公司, hides both.
	 */
	private void setFormVisibility(String Visibility) {
		if (Visibility.equals("本部门")) {
			tv_depart_title.setVisibility(View.VISIBLE);
			et_depart.setVisibility(View.VISIBLE);
			tv_accept_title.setVisibility(View.GONE);
			et_acceptuserid.setVisibility(View.GONE);
		} else if (Visibility.equals("个别")) {
			tv_accept_title.setVisibility(View.VISIBLE);
			et_acceptuserid.setVisibility(View.VISIBLE);
			tv_depart_title.setVisibility(View.GONE);
			et_depart.setVisibility(View.GONE);

		} else {
			et_acceptuserid.setVisibility(View.GONE);
			tv_accept_title.setVisibility(View.GONE);
			tv_depart_title.setVisibility(View.GONE);
			et_depart.setVisibility(View.GONE);
		}
	}

	/**
	 * Type names from the server, with the placeholder at index 0.
	 */
	private String[] tempNoticeType;

	/**
	 * The progress dialog stays open until onMessage_loadNoticeType handles the reply. In edit
	 * mode that handler reuses it for the attachment query.
	 */
	private void loadNoticeType() {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(this, "", "正在加载通知类型...");
		String strCondition = "ParaID = 'NoticeType' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_sysParameter", strCondition, myHandler,
				i_msg_loadNoticeType);
	}

	@Override
	public void onClick(View v) {
		// Fixed controls are handled in the switch. Attachment buttons have generated ids that no
		// case matches, so they fall through to the loop below.
		switch (v.getId()) {
		case R.id.releasenotice_back:
			this.finish();
			break;
		case R.id.releasenotice_acceptuserid:
			Intent intent = new Intent(this, UserListActivity.class);
			// 7 is both the request code and the result code that onActivityResult checks to read
			// the chosen user ids.
			intent.putExtra("requestCode", 7);
			startActivityForResult(intent, 7);
			break;
		case R.id.releasenotice_expiretime:
			// Only the date is picked here; its reply triggers the time picker in
			// onMessage_selectExpireDate.
			Utility.selectDate("", this, myHandler, i_msg_selectExpireDate);
			break;
		case R.id.releasenotice_attachAdd:
			Intent aIntent = new Intent();
			aIntent.putExtra("requestCode", 4);
			aIntent.setClass(this, FileExplorerActivity.class);
			startActivityForResult(aIntent, 4);
			break;
		case R.id.releasenotice_save:
			// 保存
			if (checkInput()) {
				str_noticeStatus = "新建";
				queryCorpFreeSpace();// 检测企业剩余空间是否足够存放附件
			} else {
				// Returning skips the attachment-id loop below when the input is rejected.
				return;
			}
			break;
		case R.id.releasenotice_release:
			// 发布
			if (checkInput()) {
				str_noticeStatus = "发布";
				queryCorpFreeSpace();// 检测企业剩余空间是否足够存放附件
			} else {
				return;
			}
			break;
		}

		// Maps a generated button id back to list position i. Each id range is a fixed base plus
		// the row index that buildFileAttachLayout assigned.
		for (int i = 0; i < list_noticeAttach.size(); i++) {
			// A server-side attachment is deleted in two steps: the stored file first, then its
			// a_noticeAttach record in deleteFileAttachResult. The list and table only change
			// after both succeed.
			if (v.getId() == (Btn_Url_Delete_ID + i)) {// 删除数据库表
				index = i;
				pd = ProgressDialog.show(this, "", "正在删除...");
				Utility.deleteFile(list_noticeAttach.get(i).get("Url"),
						Globle.curUser.Corp_ID, myHandler,
						MSG_WHAT_DeleteNoticeAttach);
			} else if (v.getId() == (Btn_Delete_ID + i)) {// 删除TableLayout
				// Removes all attachment rows, which start at child 9 of the table, then rebuilds
				// them from the shortened list. Indices and ids therefore shift down, and each id
				// still matches its new list position.
				TableLayout middle = (TableLayout) findViewById(R.id.releasenotice_middle);
				middle.removeViews(9, list_noticeAttach.size());
				list_noticeAttach.remove(i);
				buildFileAttachLayout(list_noticeAttach); // 重绘表格
			} else if (v.getId() == (Btn_DorS_ID + i)) {
				index = i;
				Button btn = (Button) findViewById(Btn_DorS_ID + i);
				if (btn.getText().toString().equals("查看")) {
					String path = FileUtil.getFilePath(this,
							list_noticeAttach.get(i).get("Name"),
							list_noticeAttach.get(i).get("Url"));
					File file = new File(path);
					FileUtil.openFile(this, file);
				} else if (btn.getText().toString().equals("下载")) {
					btn.setText("下载中");
					downloadFile();
				}
			}
		}

	}

	/**
	 * Checks in order topic, type, recipients (only for 个别) and expire time, showing the first
	 * problem found and returning false.
	 */
	private boolean checkInput() {
		if (et_topic.getText().toString().trim().equals("")) {
			Utility.messageBox(ReleaseNoticeActivity.this, "请填写通知主题");
			return false;
		} else if (str_noticetype.equals("")) {
			Utility.messageBox(ReleaseNoticeActivity.this, "请填写通知类型");
			return false;
		} else if (str_readLevel.equals("个别")
				&& et_acceptuserid.getText().toString().trim().equals("")) {
			Utility.messageBox(ReleaseNoticeActivity.this, "请选择接受人");
			return false;
		} else if (et_expiretime.getText().toString().trim().equals("")) {
			Utility.messageBox(ReleaseNoticeActivity.this, "请选择过期时间");
			return false;
		} else {
			// 判断到期时间要大于当前时间
			Date nowdate = new Date();
			String myEnd = et_expiretime.getText().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.CHINA);
			Date now;
			try {
				// Formatting and re-parsing the current time drops its milliseconds, so it
				// compares at the same second precision as the typed value.
				now = sdf.parse(sdf.format(nowdate));
				Date expireTime = sdf.parse(myEnd);
				if (now.getTime() > expireTime.getTime()) {
					Utility.messageBox(this, "过期时间必须大于当前时间");
					return false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * 接收Handler消息
	 */
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {

		// Every message passes through all handlers below; each one returns at once unless
		// msg.what matches its own id.
		@Override
		public void handleMessage(Message msg) {
			onMessage_selectExpireDate(msg);
			onMessage_selectExpireTime(msg);
			onMessage_insertData(msg);
			onMessage_loadNoticeType(msg);
			clearform(msg);
			confirmRelease(msg);
			confirmSave(msg);
			onMessage_saveData(msg);
			updateFileInfoResult(msg);
			getCorpFreeSpace(msg);
			getFileAttachData(msg);
			startUploadFile(msg);
			submitFileAttachResult(msg);
			uploadFileResult(msg);
			receiveBlockFile(msg);
			deleteFileAttachResult(msg);
			deleteFileAttachInfoResult(msg);
			blockFileUploadResult(msg);
		}
	};

	/**
	 * 选取过期日期
	 * 
	 * @param msg
	 */
	private void onMessage_selectExpireDate(Message msg) {
		if (msg.what == i_msg_selectExpireDate) {
			// The picked date is kept until the time arrives; the time picker's answer comes back
			// as i_msg_selectExpireTime.
			str_selectedDate = msg.obj.toString();
			// 选取时间日期
			Utility.selectWholeTime("", this, myHandler, i_msg_selectExpireTime);
		}
	}

	/**
	 * 选取过期时间
	 */
	private void onMessage_selectExpireTime(Message msg) {
		if (msg.what == i_msg_selectExpireTime) {
			str_selectedTime = msg.obj.toString();
			// Date and time strings are joined first, then formatted together for display.
			String separatedTime = Utility.separateDateString(str_selectedDate
					+ str_selectedTime);
			et_expiretime.setText(separatedTime);
		}
	}

	/**
	 * 确认发布
	 * 
	 * @param msg
	 */
	private void confirmRelease(Message msg) {
		if (msg.what == i_msg_confirmRelease) {
			if (msg.obj.toString().equals("Ok")) {
				// Edit mode updates the record. In new mode a non-null str_noticeID means an
				// earlier attempt already inserted the notice, so only the upload loop is run
				// again.
				if (requestCode == 3) {
					updateNotice();
				} else if (str_noticeID != null) {
					// 通知已提交，只重传上次失败的附件
					pd = getProgressDialog("准备上传附件...");
					// location was reset to 0 in queryCorpFreeSpace. Entries already uploaded have
					// an empty Path and are skipped by startUploadFile.
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					releaseNotice();// 提交数据
				}
			}
		}
	}

	/**
	 * 确认保存
	 * 
	 * @param msg
	 */
	private void confirmSave(Message msg) {
		// Same branching as confirmRelease; only the insert path differs, going to saveNotice.
		if (msg.what == i_msg_confirmSave) {
			if (msg.obj.toString().equals("Ok")) {
				if (requestCode == 3) {
					updateNotice();
				} else if (str_noticeID != null) {
					// 通知已提交，只重传上次失败的附件
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					saveNotice();// 提交数据
				}
			}
		}
	}

	/**
	 * 获取界面内的数据
	 * 
	 * @return
	 */
	private Notice getData() {
		// Builds the notice sent by insert and update. updateNotice overwrites id, NoticeID and
		// CreateTime afterwards.
		Utility.checkLoadStatus(this);
		Notice n = new Notice();
		n.Topic = Utility.ReplaceString(et_topic.getText().toString());
		n.Content = Utility.ReplaceString(et_content.getText().toString());
		n.NoticeType = str_noticetype;
		n.ReadLevel = str_readLevel;
		n.Depart = Globle.curUser.Depart;
		// These time fields are sent as the text of a SQL DATE_FORMAT(NOW(),...) expression rather
		// than as a client-side time.
		n.ReleaseTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.ExpireTime = Utility
				.combineDateString(et_expiretime.getText().toString());
		n.ReleaseUserID = Globle.curUser.User_ID;
		n.AcceptUserIDS = str_userids;
		n.NoticeStatus = str_noticeStatus;
		n.Corp_ID = Globle.curUser.Corp_ID;
		n.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		n.UpdaterID = Globle.curUser.User_ID;
		return n;
	}

	/**
	 * 发布新通知
	 */
	private void releaseNotice() {
		// releaseNotice and saveNotice send the same data and differ only in the message id that
		// receives the reply. The status field inside the data is what separates a release from a
		// save.
		pd = ProgressDialog.show(this, "", "提交通知信息...");
		Notice n = getData();
		String str_data = Globle.gson.toJson(n);
		Utility.createIdInsertForData("a_notice", str_data, myHandler,
				i_msg_insertData);
	}

	/**
	 * 保存新通知
	 */
	private void saveNotice() {
		pd = ProgressDialog.show(this, "", "保存通知信息...");
		Notice n = getData();
		String str_data = Globle.gson.toJson(n);
		Utility.createIdInsertForData("a_notice", str_data, myHandler,
				i_msg_saveData);
	}

	/**
	 * 更新通知
	 */
	private void updateNotice() {
		pd = ProgressDialog.show(this, "", "更新通知信息...");
		Notice n = getData();
		// Carries over the identity and original creation time of the loaded notice, replacing the
		// values getData set.
		n.id = str_id;
		n.NoticeID = str_noticeID;
		n.CreateTime = str_createTime;
		String str_data = Globle.gson.toJson(n);
		Utility.updateForData("a_notice", str_data, myHandler, i_msg_updateData);
	}

	/**
	 * 保存新通知的结果
	 */
	private void onMessage_saveData(Message msg) {
		if (msg.what == i_msg_saveData) {
			dismissPD(pd);
			String resp = msg.obj.toString();

			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// Storing the returned notice id links the uploaded attachments to the notice. It
				// also lets a later retry skip inserting the notice again.
				str_noticeID = Utility.getQueryResultData(resp);// 保存之后返回的id

				// With no attachments the flow ends here; otherwise success is reported only after
				// the upload loop finishes.
				if (list_noticeAttach.size() > 0) {
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					Utility.confirmMessageBox2(this, "保存通知成功", myHandler,
							i_msg_clearform);// 跳出确定框
				}
			} else {
				Utility.messageBox(this, "保存通知失败！与服务器交互故障");
			}
		}
	}

	/**
	 * 发布新通知的结果
	 */
	private void onMessage_insertData(Message msg) {
		if (msg.what == i_msg_insertData) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Same handling as onMessage_saveData, with publish wording.
				str_noticeID = Utility.getQueryResultData(str_msg);// 保存之后返回的id
				if (list_noticeAttach.size() > 0) {
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					Utility.confirmMessageBox2(this, "发布通知成功", myHandler,
							i_msg_clearform);// 跳出确定框
				}
			} else {
				Utility.messageBox(this, "发布通知失败！与服务器交互故障");
			}
		}
	}

	/**
	 * 更新通知的结果
	 */
	private void updateFileInfoResult(Message msg) {
		if (msg.what == i_msg_updateData) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				if (list_noticeAttach.size() > 0) {
					pd = getProgressDialog("准备上传附件...");
					myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
				} else {
					// With no attachments, the wording follows the status chosen by the button
					// that was pressed.
					if (this.str_noticeStatus.equals("发布")) {
						Utility.confirmMessageBox2(this, "发布通知成功", myHandler,
								i_msg_clearform);// 跳出确定框
					} else {
						Utility.confirmMessageBox2(this, "保存通知成功", myHandler,
								i_msg_clearform);// 跳出确定框
					}
				}
			} else {
				Utility.messageBox(this, "与服务器交互出现故障");
			}
		}
	}

	/**
	 * 完成操作
	 */
	private void clearform(Message msg) {
		if (msg.what == i_msg_clearform) {
			// The result code handed back to the caller equals the request code that started this
			// activity.
			setResult(this.requestCode);
			this.finish();
		}
	}

	/**
	 * 加载通知类型
	 * 
	 * @param msg
	 */
	private void onMessage_loadNoticeType(Message msg) {
		// A timeout or failure here closes the activity through clearform, because a notice cannot
		// be submitted without a type list.
		if (msg.what == i_msg_loadNoticeType) {
			String str_resp = msg.obj.toString();

			if (str_resp.equals("timeout")) {
				dismissPD(pd);
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。",
						myHandler, i_msg_clearform);
			} else if (Utility.isQuerySuccess(str_resp)) {

				List<SysParameter> l = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_resp),
						new TypeToken<List<SysParameter>>() {
						}.getType());
				// Only the first returned row is used. For example, Data "A,B" becomes ["请选择通知类型",
				// "A", "B"].
				String tempNTypes = "请选择通知类型," + l.get(0).Data;
				tempNoticeType = tempNTypes.split(",");
				initTypeSpinner(tempNoticeType);

				if (requestCode == 3) {
					// ===================================================请求附件数据
					Utility.checkLoadStatus(this);
					// In edit mode the same dialog stays open with a new message until
					// getFileAttachData answers.
					pd.setMessage("正在加载附件数据...");
					String strCondition = "NoticeID = '" + str_noticeID
							+ "' and Corp_ID = '" + Globle.curUser.Corp_ID
							+ "'";
					Utility.querryForData("a_noticeAttach", strCondition,
							myHandler, MSG_WHAT_QueryNoticeAttach);
				} else {
					dismissPD(pd);
				}
			} else {
				dismissPD(pd);
				Utility.confirmMessageBox2(this, "加载失败，与服务器交互故障",
						myHandler, i_msg_clearform);
			}
		}
	}

	/**
	 * 查询服务器有关数据,并加载到下面的Layout上
	 * 
	 * @param msg
	 */
	private void getFileAttachData(Message msg) {
		if (msg.what == MSG_WHAT_QueryNoticeAttach) {
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.confirmMessageBox2(this, "操作超时，请检查网络后重试。",
						myHandler, i_msg_clearform);
			} else {
				if (Utility.isQuerySuccess(resp)) {
					List<NoticeAttach> list_fa = Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<NoticeAttach>>() {
							}.getType());
					for (int i = 0; i < list_fa.size(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						// Server attachments get an empty Path, so getFileAttachSize counts them
						// as 0 and the upload loop skips them. Their Url and Name are used for
						// download, viewing and server-side delete.
						map.put("Url", list_fa.get(i).DownloadLink);
						map.put("Name", list_fa.get(i).FileName);
						map.put("Path", "");
						map.put("Flag", "0");
						list_noticeAttach.add(map);
					}
					buildFileAttachLayout(list_noticeAttach);
				} else {
					Utility.confirmMessageBox2(this, "加载失败，与服务器交互故障",
							myHandler, i_msg_clearform);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code set by the started activity, not on the request code.
		if (resultCode == 4) {

			String result = data.getData().getPath();
			if (result != null) {
				buildFileAttachLayout(result);
			}
		}else if(resultCode ==7){
			List<String> list_userid=data.getStringArrayListExtra("list_id");
			if (list_userid.size() != 0) {
				StringBuffer sb_id = new StringBuffer();
				for(int i=0;i<list_userid.size();i++){
					sb_id.append(list_userid.get(i));
					sb_id.append(",");
				}
				// Drops the trailing comma, so ["u1","u2"] becomes "u1,u2". An empty selection
				// clears the field but keeps the old str_userids.
				sb_id.deleteCharAt(sb_id.length()-1);
				str_userids=sb_id.toString();
				et_acceptuserid.setText(str_userids);
			}else {
				et_acceptuserid.setText("");
			}
			
		}
	}

	/**
	 * Each entry has keys Url, Name, Path and Flag. Flag "0" means not yet uploaded, "1" means
	 * uploaded and "-1" means failed. An empty Path marks entries the upload loop skips.
	 */
	private List<Map<String, String>> list_noticeAttach = new ArrayList<Map<String, String>>();
	/**
	 * The lowercase bases are one below the uppercase ones. A row added singly with list size n
	 * gets 99999 + n, which equals Btn_Delete_ID + (n - 1), the same id the list builder gives
	 * index n - 1.
	 */
	private int btn_delete_id = 99999;
	private int Btn_Delete_ID = 100000;
	private int img_result_id = 199999;
	private int Img_Result_ID = 200000;
	private int Btn_DorS_ID = 300000;
	private int Btn_Url_Delete_ID = 400000;

	/**
	 * 构建附件样式
	 * 
	 * @param result
	 */
	private void buildFileAttachLayout(String result) {
		// Appends a local file as a pending entry and adds one row for it, without rebuilding the
		// rows already shown.
		Map<String, String> map = new HashMap<String, String>();
		map.put("Url", "");
		map.put("Name", "");
		map.put("Path", result);
		map.put("Flag", "0");
		list_noticeAttach.add(map);
		tv_attachNumTitle.setText("附件：" + list_noticeAttach.size() + "个");
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.span = 3;
		middle = (TableLayout) findViewById(R.id.releasenotice_middle);
		TableRow row = new TableRow(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.layout_fileattach_add_item, null);
		TextView tv_filePath = (TextView) view
				.findViewById(R.id.uploadfile_item_tv_filepath);
		Button btn_delete = (Button) view
				.findViewById(R.id.uploadfile_item_btn_delete);
		// For example, the third attachment gets delete id 99999 + 3 = 100002, which onClick reads
		// as Btn_Delete_ID + 2, that is list index 2.
		btn_delete.setId(this.btn_delete_id + list_noticeAttach.size());
		ImageView iv_result = (ImageView) view
				.findViewById(R.id.uploadfile_item_result);
		iv_result.setId(this.img_result_id + list_noticeAttach.size());
		tv_filePath.setText(result);
		row.addView(view, params);
		middle.addView(row);
		btn_delete.setOnClickListener(this);
	}

	/**
	 * 根据加载的List构建文件附件样式
	 * 
	 * @param list
	 */
	private void buildFileAttachLayout(List<Map<String, String>> list) {
		// Adds one row per entry from index 0. Callers remove the old attachment rows first, or
		// call it when none exist yet, so rows are not duplicated.
		tv_attachNumTitle.setText("附件：" + list.size() + "个");
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.span = 3;
		middle = (TableLayout) findViewById(R.id.releasenotice_middle);
		for (int i = 0; i < list.size(); i++) {
			TableRow row = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_fileattach_add_item, null);
			row.addView(view, params);
			middle.addView(row);
			TextView tv_filePath = (TextView) view
					.findViewById(R.id.uploadfile_item_tv_filepath);
			Button btn_delete = (Button) view
					.findViewById(R.id.uploadfile_item_btn_delete);
			Button btn_DorS = (Button) view
					.findViewById(R.id.uploadfile_item_btn_downOrsee);
			btn_DorS.setId(Btn_DorS_ID + i);

			ImageView iv_result = (ImageView) view
					.findViewById(R.id.uploadfile_item_result);
			iv_result.setId(this.Img_Result_ID + i);
			// In edit mode, entries with a server file name show the download/view button, and
			// their delete id goes in the server-delete range. Other entries are local files and
			// use the local-delete range.
			if (requestCode == 3 && !list.get(i).get("Name").trim().equals("")) {
				// 修改通知且附件存在名称
				btn_DorS.setVisibility(View.VISIBLE);
				tv_filePath.setHint(list.get(i).get("Name"));
				btn_delete.setId(this.Btn_Url_Delete_ID + i);
				File file = new File(FileUtil.getFilePath(this, list.get(i)
						.get("Name"), list.get(i).get("Url")));
				// A local copy already at the computed path makes the button open it instead of
				// downloading.
				if (file.exists()) {
					btn_DorS.setText("查看");
				}
			} else {
				btn_delete.setId(this.Btn_Delete_ID + i);
				tv_filePath.setText(list.get(i).get("Path"));
			}
			// Restores the success or failure icon recorded by an earlier upload pass.
			if (list.get(i).get("Flag").equals("1")) {
				iv_result.setBackgroundResource(R.drawable.success);
			} else if (list.get(i).get("Flag").equals("-1")) {
				iv_result.setBackgroundResource(R.drawable.fail);
			}
			btn_delete.setOnClickListener(this);
			btn_DorS.setOnClickListener(this);
		}
	}

	/**
	 * Continue the message id sequence after i_msg_updateData (7) so handlers do not clash.
	 */
	private int MSG_WHAT_DeleteNoticeAttach = 8;
	private int MSG_WHAT_DownloadFile = 9;
	private int MSG_WHAT_StartUploadFile = 10;
	private int MSG_WHAT_SubmitNoticeAttach = 11;
	private int MSG_WHAT_QueryNoticeAttach = 12;
	private int MSG_WHAT_DeleteNoticeAttachInfo = 13;
	private int MSG_WHAT_GetCorpFreeSpace = 14;
	private int MSG_WHAT_UploadFile = 15;

	/**
	 * 首先查询企业剩余空间和附件大小
	 */
	private void queryCorpFreeSpace() {
		// Restarting at 0 means every save or publish attempt walks the whole attachment list
		// again.
		location = 0;
		Utility.checkLoadStatus(this);
		Utility.getCorpFreeSpace(Globle.curUser.Corp_ID, myHandler,
				MSG_WHAT_GetCorpFreeSpace);
	}

	/**
	 * 获取企业剩余空间,并比较
	 * 
	 * @param msg
	 */
	private void getCorpFreeSpace(Message msg) {
		if (msg.what == MSG_WHAT_GetCorpFreeSpace) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String data = Utility.getQueryResultData(resp);
					double freeSpaceSize = Double.parseDouble(data);
					// Both values are in megabytes. For example, 10.0 free and 12.5 of attachments
					// shows the size message instead of the confirm dialog.
					if (freeSpaceSize - getFileAttachSize() >= 0) {
						if (this.str_noticeStatus.equals("发布")) {
							Utility.confirmMessageBox(this, "你确定要发布这条通知吗？",
									myHandler, i_msg_confirmRelease);
						} else {
							Utility.confirmMessageBox(this, "你确定要保存这条通知吗？",
									myHandler, i_msg_confirmSave);
						}
					} else {
						Utility.messageBox(this, "附件共占空间" + getFileAttachSize()
								+ "M，企业剩余空间" + freeSpaceSize + "M");
					}
				} else {
					Utility.messageBox(this, "提交失败，您的企业尚未分配空间");
				}
			}
		}
	}

	/**
	 * 获取附件大小
	 * 
	 * @return
	 */
	private double getFileAttachSize() {
		// Only entries with a local Path count; uploaded or server-loaded entries add 0.
		double totalSize = 0;
		for (int i = 0; i < list_noticeAttach.size(); i++) {
			if (list_noticeAttach.get(i).get("Path").equals("")) {
				totalSize += 0;
			} else {
				File file = new File(list_noticeAttach.get(i).get("Path"));
				// Converts bytes to megabytes, so 5,242,880 bytes becomes 5.0.
				double fileSize = file.length() / (1024.0 * 1024);
				totalSize += fileSize;
			}
		}
		return totalSize;
	}

	/**
	 * Index of the attachment the upload loop is working on. submitFileAttachResult and the block
	 * handlers read it.
	 */
	private int location = 0;

	/**
	 * 提交上传文件
	 * 
	 * @param msg
	 */
	private void startUploadFile(Message msg) {
		if (msg.what == MSG_WHAT_StartUploadFile) {
			// Expects an entry at location. Entries with an empty Path (already uploaded or loaded
			// from the server) move straight on to the next one.
			if (list_noticeAttach.get(location).get("Path").equals("")) {
				this.doCycleUploadFileAndCheckStatus();
			} else {
				pd.setTitle("正在上传第" + (location + 1) + "个附件...");
				Utility.checkLoadStatus(this);
				String end = FileUtil.getPathEnd(list_noticeAttach.get(location)
						.get("Path"));
				// The stored name is "notice" plus the path end that FileUtil extracts, and the
				// reply arrives as MSG_WHAT_UploadFile.
				FileUtil.cutFileUpload("notice", list_noticeAttach.get(location)
						.get("Path"), "notice" + end, myHandler,
						MSG_WHAT_UploadFile);
			}
		}
	}

	/**
	 * 文件块上传 返回结果
	 * 
	 * @param msg
	 */
	private void blockFileUploadResult(Message msg) {
		// Handles what 0, a code not among the named ids. Each success reports the next block
		// name, updates the progress and sends the next block, whose reply goes to
		// MSG_WHAT_UploadFile.
		if(msg.what==0){
			LogUtil.e("文件块上传返回", msg.obj.toString()+"*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(resp)) {
					String fileName = Utility.getQueryResultData(resp);
					String filePath = list_noticeAttach.get(location).get(
							"Path");
					int progress = FileUtil.getUploadProgress(fileName,
							filePath);
					pd.setProgress(progress);
					FileUtil.blockFileUpload("notice", filePath, fileName,
							myHandler, MSG_WHAT_UploadFile);
				} else {
					// A failure is passed on as a failed attachment submission, so the loop marks
					// the row and moves to the next file.
					Message errMsg = new Message();
					errMsg.what = MSG_WHAT_SubmitNoticeAttach;
					errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
					myHandler.sendMessage(errMsg);
				}
			}
		}
	}

	/**
	 * 上传通知附件 返回值
	 * 
	 * @param msg
	 */
	private void uploadFileResult(Message msg) {
		if (msg.what == MSG_WHAT_UploadFile) {
			if (msg.obj.toString().equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(msg.obj.toString())) {
				// The returned download link and the local file name are recorded in
				// a_noticeAttach under the notice id saved earlier.
				String link = Utility.getQueryResultData(msg.obj.toString());
				Log.e("上传附件结果", msg.obj.toString());
				NoticeAttach na = new NoticeAttach();
				na.NoticeID = this.str_noticeID;
				na.FileName = FileUtil.getFileName(list_noticeAttach.get(
						this.location).get("Path"));
				na.DownloadLink = link;
				na.Corp_ID = Globle.curUser.Corp_ID;
				na.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				na.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				na.UpdaterID = Globle.curUser.User_ID;
				String strData = Globle.gson.toJson(na);
				Utility.insertForData("a_noticeAttach", strData, myHandler,
						MSG_WHAT_SubmitNoticeAttach);
			} else {
				// Builds the same failure reply that submitFileAttachResult expects, so a failed
				// upload is recorded like a failed record insert.
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_SubmitNoticeAttach;
				errMsg.obj = "{'Err':'true','Data':'文件上传失败'}";
				myHandler.sendMessage(errMsg);
			}
		}
	}

	/**
	 * 提交附件信息的返回结果
	 * 
	 * @param msg
	 */
	private void submitFileAttachResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitNoticeAttach) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// The icon id Img_Result_ID + location matches the id both builders gave the row
				// at that index.
				if (Utility.isQuerySuccess(resp)) {
					((ImageView) findViewById(this.Img_Result_ID
							+ this.location))
							.setBackgroundResource(R.drawable.success);
					Map<String, String> map = new HashMap<String, String>();
					map.put("Url", "");
					map.put("Name", "");
					map.put("Path", "");
					map.put("Flag", "1");
					// Clearing Path keeps a later retry from uploading this file again; Flag "1"
					// keeps the success icon when rows are rebuilt.
					list_noticeAttach.set(this.location, map);

					doCycleUploadFileAndCheckStatus();
				} else {
					((ImageView) findViewById(this.Img_Result_ID
							+ this.location))
							.setBackgroundResource(R.drawable.fail);
					Map<String, String> map = new HashMap<String, String>();
					map.put("Url", "");
					map.put("Name", "");
					// A failed entry keeps its Path so a retry uploads it again, and Flag "-1"
					// makes getUploadFileAttachStatus report failure.
					map.put("Path", list_noticeAttach.get(location).get("Path"));
					map.put("Flag", "-1");
					list_noticeAttach.set(this.location, map);

					doCycleUploadFileAndCheckStatus();
				}
			}
		}
	}

	/**
	 * 依次上传附件 并查看上传附件状态
	 */
	private void doCycleUploadFileAndCheckStatus() {
		this.location++;
		// With 3 attachments, location 1 and 2 send the next start message, and 3 ends the loop
		// and reports the overall result.
		if (this.location <= list_noticeAttach.size() - 1) {
			myHandler.sendEmptyMessage(MSG_WHAT_StartUploadFile);
		} else {
			dismissPD(pd);
			if (getUploadFileAttachStatus()) {
				if (this.str_noticeStatus.equals("发布")) {
					Utility.confirmMessageBox2(this, "发布通知成功", myHandler,
							i_msg_clearform);// 跳出确定框
				} else {
					Utility.confirmMessageBox2(this, "保存通知成功", myHandler,
							i_msg_clearform);// 跳出确定框
				}
			} else {
				Utility.messageBox(this, "有附件信息提交失败，请检查网络后再次提交！");
			}
		}
	}

	/**
	 * 检测是否存在上传失败的附件信息
	 * 
	 * @return
	 */
	private boolean getUploadFileAttachStatus() {
		// Returns false if any entry is flagged "-1"; entries still at "0" count as fine.
		boolean status = true;
		for (int i = 0; i < list_noticeAttach.size(); i++) {
			if (list_noticeAttach.get(i).get("Flag").equals("-1")) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * 下载文件块
	 */
	private void downloadFile() {
		// Works on the entry chosen by index, set in onClick. Server attachments always have a Url
		// here; local ones have an empty Url.
		if (list_noticeAttach.get(index).get("Url") == null
				|| list_noticeAttach.get(index).get("Url").equals("")) {
			Utility.messageBox(this, "附件下载路径为空");
		} else {
			pd = getProgressDialog("正在下载...");
			// Requests block 0 with a block size of 204800 bytes (200 × 1024). receiveBlockFile
			// asks for each following block.
			Utility.downLoadFileByBlock(
					list_noticeAttach.get(index).get("Url"), "notice",
					Globle.curUser.Corp_ID, 0,
					204800, myHandler, MSG_WHAT_DownloadFile);
		}
	}

	/**
	 * 接收文件块数据
	 * 
	 * @param msg
	 */
	private void receiveBlockFile(Message msg) {
		if (msg.what == MSG_WHAT_DownloadFile) {
			String resp = msg.obj.toString();
			LogUtil.e("下载附件返回", resp);
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				((Button) findViewById(this.Btn_DorS_ID + index)).setText("下载");
				// On timeout the partly written local file is deleted, so a stale file does not
				// turn the button into 查看 on a later rebuild.
				new File(FileUtil.getFilePath(this, list_noticeAttach.get(index).get("Name"), list_noticeAttach.get(index).get("Url"))).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");

			} else {
				Button btn = (Button) findViewById(this.Btn_DorS_ID + index);
				if (Utility.isQuerySuccess(resp)) {
					String path = FileUtil.getFilePath(this, list_noticeAttach
							.get(index).get("Name"), list_noticeAttach.get(
							index).get("Url"));
					// Each block is added to the file at the computed local path.
					FileUtil.CombFileBlock(path, data);// 合并下载的文件块

					int totalBlock = Integer.parseInt(Utility
							.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility
							.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock,
							blockNum);
					pd.setProgress(progress);
					// With totalBlock 3, blocks 0 and 1 request the next block, and block 2 closes
					// the dialog and switches the button to 查看.
					if (totalBlock - 1 > blockNum) {
						Utility.downLoadFileByBlock(list_noticeAttach
								.get(index).get("Url"), "notice",
								Globle.curUser.Corp_ID, blockNum + 1,
								204800, myHandler,
								MSG_WHAT_DownloadFile);
					} else if (totalBlock - 1 == blockNum) {
						dismissPD(pd);
						btn.setText("查看");
					}
				} else {
					dismissPD(pd);
					btn.setText("下载");
					// On failure the partial file is removed as well, and the message depends on
					// the error text the server returned.
					new File(FileUtil.getFilePath(this, list_noticeAttach.get(index).get("Name"), list_noticeAttach.get(index).get("Url"))).delete();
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

	/**
	 * 删除通知附件信息
	 * 
	 * @param msg
	 */
	private void deleteFileAttachResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteNoticeAttach) {
			if (msg.obj.toString().equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				// Reached for any non-timeout reply to the file delete. The record is matched by
				// its download link within the user's company.
				String condition = "DownloadLink ='"
						+ list_noticeAttach.get(index).get("Url")
						+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
				Utility.deletesForData("a_noticeAttach", condition, myHandler,
						this.MSG_WHAT_DeleteNoticeAttachInfo);
			}
		}
	}

	/**
	 * 删除通知附件信息 返回值
	 * 
	 * @param msg
	 */
	private void deleteFileAttachInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_DeleteNoticeAttachInfo) {
			String str_msg = msg.obj.toString();
			dismissPD(pd);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				TableLayout middle = (TableLayout) findViewById(R.id.releasenotice_middle);
				// Same rebuild as the local delete in onClick: rows from child 9 are removed, the
				// entry is dropped and the rows are redrawn with new ids.
				middle.removeViews(9, list_noticeAttach.size());
				list_noticeAttach.remove(index);
				buildFileAttachLayout(list_noticeAttach); // 重绘表格
			} else {
				Utility.messageBox(this, "删除失败,与服务器交互出现故障");
			}
		}
	}

}
