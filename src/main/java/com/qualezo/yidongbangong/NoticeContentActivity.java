/*
 * Shows the details of a notice passed in the launching intent, then lets the viewer leave
 * feedback and fetch its attachments. onCreate fills the views from the Notice extra and works out
 * whether the current user is the publisher; queryFeedBack then starts a chain in which the
 * feedback query, on success, triggers the attachment query. Every server reply, confirm-dialog
 * answer and download block comes back through the single handler, which passes each Message to
 * all result methods, and each acts only on its own what code. Submitting goes read button,
 * confirm dialog, insert or update, success box, then setResult and finish. The shared
 * ProgressDialog pd spans each multi-step request.
 */
package com.qualezo.yidongbangong;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Depart;
import com.qualezo.model.Notice;
import com.qualezo.model.NoticeAttach;
import com.qualezo.model.NoticeFeedBack;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 通知内容界面,显示员工接收到的通知详细信息
 *
 */
public class NoticeContentActivity extends BaseActivity  implements View.OnClickListener {
	private TextView tv_noticeid, tv_topic, tv_type, tv_content, tv_acceptid,
			tv_releaseid, tv_releasetime, tv_expiretime, tv_status, tv_feedBack,
			tv_readLevel, tv_depart,tv_depart_title,tv_accept_title;
	private EditText et_feedBack;
	private ImageView iv_depart_split,iv_accept_split;
	private Button btn_read,btn_cancel;
	private ProgressDialog pd;

	/**
	 * Taken from the Notice extra; every query condition and the submitted feedback row are keyed
	 * on it.
	 */
	private String NoticeID;
	/**
	 * Index i here matches the attachment button with id DOWNLOAD_SEE_ID + i, which is how onClick
	 * and receiveFile find the entry.
	 */
	List<NoticeAttach> list_attach = new ArrayList<NoticeAttach>();
	List<NoticeFeedBack> list_feedback = new ArrayList<NoticeFeedBack>();
	/**
	 * release_flag is true when the current user published the notice; readFlag is true once a
	 * feedback row for this user exists, so submitting updates that row instead of inserting a new
	 * one.
	 */
	private boolean release_flag,readFlag;
	/**
	 * Base id for the generated attachment buttons, so the third attachment gets 200002; onClick
	 * matches clicks against this range.
	 */
	private int DOWNLOAD_SEE_ID = 200000;
	/**
	 * Position is the index of the attachment being downloaded, -1 before any download; resultCode
	 * is read from the intent and handed back on successful submission.
	 */
	private int Position = -1, resultCode;
	
	/**
	 * Each result method sees every handler message, so these what codes must stay distinct from
	 * one another.
	 */
	private int MSG_WHAT_QueryAttach = 1;
	private int MSG_WHAT_SubmitData = 2;
	private int MSG_WHAT_SetResult = 3;
	private int MSG_WHAT_ConfirmSubmit = 4;
	private int MSG_WHAT_QueryFeedBack = 5;
	private int MSG_WHAT_QueryDepart = 6;	
	private int MSG_WHAT_DownLoadFile = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_noticecontent);
		initView();
		// setdata must run before queryFeedBack because it sets release_flag, which decides the
		// feedback query's condition.
		setdata();
		readFlag = false;
		queryFeedBack();
	}

	private void initView() {
		tv_noticeid = (TextView) findViewById(R.id.noticecontent_noticeid);
		tv_topic = (TextView) findViewById(R.id.noticecontent_topic);
		tv_type = (TextView) findViewById(R.id.noticecontent_noticetype);
		tv_content = (TextView) findViewById(R.id.noticecontent_content);
		tv_acceptid = (TextView) findViewById(R.id.noticecontent_acceptuserid);
		tv_releaseid = (TextView) findViewById(R.id.noticecontent_releaseuserid);
		tv_releasetime = (TextView) findViewById(R.id.noticecontent_releasetime);
		tv_expiretime = (TextView) findViewById(R.id.noticecontent_expiretime);
		tv_status = (TextView) findViewById(R.id.noticecontent_noticestatus);
		et_feedBack = (EditText) findViewById(R.id.noticecontent_et_feedback);
		tv_feedBack = (TextView) findViewById(R.id.noticecontent_tv_feedback);
		tv_readLevel = (TextView) findViewById(R.id.noticecontent_readlevel);
		tv_depart = (TextView) findViewById(R.id.noticecontent_depart);
		tv_depart_title = (TextView) findViewById(R.id.noticecontent_depart_title);
		tv_accept_title = (TextView) findViewById(R.id.noticecontent_accept_title);
		iv_depart_split = (ImageView) findViewById(R.id.noticecontent_depart_split);
		iv_accept_split = (ImageView) findViewById(R.id.noticecontent_accept_split);
		btn_read = (Button) findViewById(R.id.noticecontent_read);
		btn_cancel = (Button) findViewById(R.id.noticecontent_cancel);
		
		et_feedBack.addTextChangedListener(new MaxLengthWatcher(this, 500, et_feedBack));
		
		btn_read.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		findViewById(R.id.noticecontent_back).setOnClickListener(this);
	}

	private void setdata() {
		// The caller's "requestCode" extra (default 0) is kept and later returned through
		// setResult.
		resultCode = getIntent().getIntExtra("requestCode", 0);
		// The intent must carry a Notice; without one, the next line throws.
		Notice notice = (Notice) getIntent().getSerializableExtra("Notice");
		NoticeID = notice.NoticeID;
		tv_noticeid.setText(NoticeID);
		tv_topic.setText(notice.Topic);
		tv_type.setText(notice.NoticeType);
		tv_content.setText(notice.Content);
		tv_acceptid.setText(notice.AcceptUserIDS);
		tv_releaseid.setText(notice.ReleaseUserID);
		tv_readLevel.setText(notice.ReadLevel);
		String releasetime = notice.ReleaseTime;
		String expiretime = notice.ExpireTime;
		// Only 14-character values, matching the yyyyMMddHHmmss-style form that getData's
		// DATE_FORMAT produces, are split by separateDateString; anything else is shown unchanged.
		if ((releasetime != null)&&(releasetime.length()==14)) {
			tv_releasetime.setText(Utility.separateDateString(releasetime));
		} else {
			tv_releasetime.setText(releasetime);
		}
		if ((expiretime != null)&&(expiretime.length()==14)) {
			tv_expiretime.setText(Utility.separateDateString(expiretime));
		} else {
			tv_expiretime.setText(expiretime);
		}
		tv_status.setText(notice.NoticeStatus);
		release_flag = notice.ReleaseUserID.equals(Globle.curUser.User_ID);
		// The publisher gets a read-only list of everyone's feedback and no action buttons; other
		// readers get the editable field.
		if(release_flag){
			tv_feedBack.setVisibility(View.VISIBLE);
			et_feedBack.setVisibility(View.GONE);
			btn_cancel.setVisibility(View.GONE);
			btn_read.setVisibility(View.GONE);
		}else{
			tv_feedBack.setVisibility(View.GONE);
			et_feedBack.setVisibility(View.VISIBLE);
		}
		// "个别" reveals the recipient row; "本部门" reveals the department row and looks up its name
		// by id; any other level shows neither.
		if (notice.ReadLevel.equals("个别")) {
			tv_accept_title.setVisibility(View.VISIBLE);
			tv_acceptid.setVisibility(View.VISIBLE);
			iv_accept_split.setVisibility(View.VISIBLE);
		} else if (notice.ReadLevel.equals("本部门")) {
			tv_depart.setVisibility(View.VISIBLE);
			tv_depart_title.setVisibility(View.VISIBLE);
			iv_depart_split.setVisibility(View.VISIBLE);
			String strCondition = "id = '" + notice.Depart + "'";
			Utility.querryForData("a_depart", strCondition, handler, MSG_WHAT_QueryDepart);
		}
	}
	
	private void getDepartName(Message msg){
		if (msg.what == MSG_WHAT_QueryDepart) {
			String resp = msg.obj.toString();
			if (Utility.isQuerySuccess(resp)) {
				List<Depart> list = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(resp),
						new TypeToken<List<Depart>>() {
						}.getType());
				// The department name is filled in only when exactly one row matches the id.
				if(list.size()==1){
					tv_depart.setText(list.get(0).DepartName);
				}
			}
		}
	}

	/**
	 * 查询通知对应的通知反馈，只有读取通知的人和发布通知的人才有权限查询
	 */
	private void queryFeedBack() {
		Utility.checkLoadStatus(this);
		// This dialog stays up across both the feedback and the attachment queries; it is
		// dismissed on feedback failure or when the attachment reply arrives.
		pd = ProgressDialog.show(this, "", "正在加载数据...");
		String condition;
		// The publisher reads all feedback for the notice within the company; anyone else reads
		// only their own row.
		if(release_flag){
			condition = "NoticeID = '" + NoticeID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "'";
		}else{
			condition = "NoticeID = '" + NoticeID + "' and Corp_ID = '"
					+ Globle.curUser.Corp_ID + "' and User_ID = '"
					+ Globle.curUser.User_ID + "'";
		}
		Utility.querryForData("a_noticeFeedBack", condition, handler,
				MSG_WHAT_QueryFeedBack);
	}
	/**
	 * 处理反馈数据
	 * @param msg
	 */
	private void queryFeedBackResult(Message msg){
		if (msg.what == MSG_WHAT_QueryFeedBack) {
			String resp = msg.obj.toString();
			LogUtil.e("通知反馈", resp);
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			}
			else if (Utility.isQuerySuccess(resp)) {
				list_feedback = Globle.gson.fromJson(Utility
						.getQueryResultRowsStr(resp),
						new TypeToken<List<NoticeFeedBack>>() {
						}.getType());
				// Builds "User_ID：FeedBack" entries separated by a blank line with no trailing
				// separator, so two rows give "a：x\n\nb：y".
				if(release_flag){
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < list_feedback.size(); i++) {
						sb.append(list_feedback.get(i).User_ID);
						sb.append("：");
						sb.append(list_feedback.get(i).FeedBack);
						if(i!=list_feedback.size()-1){
							sb.append("\n\n");
						}
					}
					tv_feedBack.setText(sb.toString());
				}else{
					// Exactly one own row prefills the field and sets readFlag, so a later submit
					// edits that row.
					if(list_feedback.size()==1){
						et_feedBack.setText(list_feedback.get(0).FeedBack);
						readFlag = true;
					}
				}
				// Attachments are requested only after feedback loads; on timeout or failure the
				// chain stops here.
				initNoticeAttachData();
			} else {
				dismissPD(pd);
				Utility.messageBox(this, "加载失败，与服务器交互故障。");
			}
		}
	}
	/**
	 * 初始化通知附件数据
	 */
	private void initNoticeAttachData() {
		String condition = "NoticeID = '" + NoticeID + "' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_noticeAttach", condition, handler,
				MSG_WHAT_QueryAttach);
	}
	/**
	 * 处理附件列表
	 * @param msg
	 */
	private void queryAttachResult(Message msg){
		if (msg.what == MSG_WHAT_QueryAttach) {
			// Dismissed whatever the result, ending the loading dialog opened in queryFeedBack.
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (Utility.isQuerySuccess(resp)) {
				parserAttachData(resp);
			} else {
				Utility.messageBox(this, "加载附件失败");
			}
		}
	}
	/**
	 * 解析附件JSON数据
	 */
	private void parserAttachData(String data) {
		list_attach = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<NoticeAttach>>() {
				}.getType());
		// With no rows, buildAttachLayout is not called and the section is never made visible
		// here.
		if (list_attach.size() > 0) {
			buildAttachLayout(list_attach);
		}
	}
	/**
	 * 创建附件布局
	 * @param list
	 */
	private void buildAttachLayout(List<NoticeAttach> list) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.noticecontent_list);
		ll.setVisibility(View.VISIBLE);

		TextView tv_title = (TextView) findViewById(R.id.noticecontent_attach);
		tv_title.setText("附件：" + list.size() + "个");

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < list.size(); i++) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_noticeattach_item, null);
			TextView tv_fileName = (TextView) view
					.findViewById(R.id.noticeAttach_title);
			Button btn = (Button) view.findViewById(R.id.noticeAttach_btn);
			tv_fileName.setText(list.get(i).FileName);
			// The generated id ties this button to index i of the list for onClick and
			// receiveFile.
			btn.setId(DOWNLOAD_SEE_ID + i);
			ll.addView(view, params);

			String path = FileUtil.getFilePath(this, list.get(i).FileName,
					list.get(i).DownloadLink);
			File file = new File(path);
			// An already-downloaded file gets the "查看" label; onClick branches purely on this
			// label text.
			if (file.exists()) {
				btn.setText("查看");
			}
			btn.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The switch handles the fixed buttons; the loop below still runs for every click and
		// checks it against the attachment ids.
		switch (v.getId()) {
		case R.id.noticecontent_read :
			Utility.confirmMessageBox(this, "你确定已读并且提交结果反馈吗？", handler, MSG_WHAT_ConfirmSubmit);
			break;
		case R.id.noticecontent_back:		//返回按钮
		case R.id.noticecontent_cancel:
			finish();
			break;
		}
		for (int i = 0; i < list_attach.size(); i++) {
			if (v.getId() == DOWNLOAD_SEE_ID + i) {
				Button btn = (Button) findViewById(DOWNLOAD_SEE_ID + i);
				// "查看" opens the local copy; "下载" starts a download and relabels the button "下载中",
				// so further clicks match neither branch until it finishes.
				if (btn.getText().toString().equals("查看")) {
					// 浏览操作
					String path = FileUtil.getFilePath(this,
							list_attach.get(i).FileName,
							list_attach.get(i).DownloadLink);
					File file = new File(path);
					FileUtil.openFile(this, file);
				} else if (btn.getText().toString().equals("下载")) {
					// 下载操作
					btn.setText("下载中");
					// Records which attachment receiveFile writes incoming blocks into; only this
					// one index is tracked at a time.
					Position = i;
					downloadNoticeAttach(list_attach.get(i).DownloadLink);
				}
			}
		}
	}
	
	private void confirmResult(Message msg){
		if (msg.what == MSG_WHAT_ConfirmSubmit)  {
			// Only an "Ok" answer from the confirm dialog proceeds; readFlag then picks update or
			// insert.
			if (msg.obj.toString().equals("Ok")) {
				if(readFlag){
					updateFeedBackData();
				}else{
					submitFeedBackData();
				}
			}
		}
	}
	
	private NoticeFeedBack getData(){
		NoticeFeedBack nfb = new NoticeFeedBack();
		nfb.NoticeID    	   = NoticeID;
		nfb.User_ID    	   = Globle.curUser.User_ID;
		// The feedback text is trimmed and passed through Utility.ReplaceString before it is sent.
		nfb.FeedBack       = Utility.ReplaceString(et_feedBack.getText().toString().trim());
		nfb.Corp_ID        = Globle.curUser.Corp_ID;
		// Both time fields carry the text of a MySQL DATE_FORMAT(NOW()) expression rather than a
		// client-side time value.
		nfb.CreateTime     =  "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		nfb.UpdateTime     =  "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		nfb.UpdaterID      = Globle.curUser.User_ID;	
		return nfb;
	}
	/**
	 * 提交通知反馈数据
	 */
	private void submitFeedBackData() {
		pd = ProgressDialog.show(this, "", "正在提交...");
		NoticeFeedBack nfb = getData();
		String strData = Globle.gson.toJson(nfb);
		Utility.insertForData("a_noticeFeedBack", strData, handler,
				MSG_WHAT_SubmitData);
		
	}
	/**
	 * 更新通知反馈数据
	 */
	private void updateFeedBackData(){
		pd = ProgressDialog.show(this, "", "正在提交...");
		NoticeFeedBack nfb = getData();
		// An update reuses the existing row's id and keeps its original CreateTime, so only
		// UpdateTime takes the expression.
		nfb.id = list_feedback.get(0).id;
		nfb.CreateTime = list_feedback.get(0).CreateTime;
		String strData = Globle.gson.toJson(nfb);
		Utility.updateForData("a_noticeFeedBack", strData, handler, MSG_WHAT_SubmitData);
	}
	/**
	 * 处理提交结果
	 * @param msg
	 */
	private void submitResult(Message msg){
		if (msg.what == MSG_WHAT_SubmitData) {
			dismissPD(pd);
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// The success box answers with MSG_WHAT_SetResult, which makes setResult return to
				// the caller.
				Utility.confirmMessageBox2(this, "提交成功", handler, MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(this, "提交结果反馈失败,与服务器交互出现故障");
			}
		}
	}
	
	private void setResult(Message msg){
		if (msg.what == MSG_WHAT_SetResult)  {
			// Returns the requestCode read in setdata as this activity's result code.
			setResult(resultCode);
			finish();
		}
	}
	
	/**
	 * 附件下载操作
	 * 
	 * @param url
	 */
	private void downloadNoticeAttach(String url) {
		// A null or blank link shows a message and sends no request.
		if (url != null && !url.trim().equals("")) {
			pd = getProgressDialog("正在下载...");
			// Starts at block 0 with a block size of 1024 * 200 = 204800 bytes.
			Utility.downLoadFileByBlock(url, "notice", Globle.curUser.Corp_ID,
					0, 1024 * 200, handler, MSG_WHAT_DownLoadFile);
		} else {
			Utility.messageBox(this, "文件下载路径为空");
		}
	}
	/**
	 * 文件下载
	 * @param msg
	 */
	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownLoadFile) {
			String resp = msg.obj.toString();
			// On timeout the label goes back to "下载" and the partial file is deleted, so the
			// existence check cannot later show "查看" for a broken file.
			if (resp.equals("timeout")) {
				dismissPD(pd);
				((Button) findViewById(DOWNLOAD_SEE_ID + Position)).setText("下载");
				new File(FileUtil.getFilePath(this, list_attach.get(Position).FileName, list_attach.get(Position).DownloadLink)).delete();
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			} else {
				String data = Utility.getQueryResultData(resp);
				Button btn = (Button) findViewById(DOWNLOAD_SEE_ID + Position);
				if (Utility.isQuerySuccess(resp)) {
					String path = FileUtil.getFilePath(this,
							list_attach.get(Position).FileName,
							list_attach.get(Position).DownloadLink);
					// Each received block is appended to the local file through CombFileBlock.
					FileUtil.CombFileBlock(path, data);
					int TotalBlock  = Integer.parseInt(Utility
							.getDownloadFileTotalBlock(resp));
					int BlockNum   = Integer.parseInt(Utility
							.getDownloadFileBlockNum(resp));
					int progress  = FileUtil
							.getDownloadProgress(TotalBlock,BlockNum);
					pd.setProgress(progress);
					// Blocks are zero-based and requested one at a time: with TotalBlock 3,
					// replies for blocks 0 and 1 request the next one, and block 2 finishes with
					// the label "查看".
					if ((TotalBlock - 1) > BlockNum) {
						//没有下载完毕,继续下载
						Utility.downLoadFileByBlock(
								list_attach.get(Position).DownloadLink,
								"notice", Globle.curUser.Corp_ID,
								BlockNum + 1, 1024 * 200, handler,
								MSG_WHAT_DownLoadFile);
					} else if ((TotalBlock - 1) == BlockNum) {
						dismissPD(pd);
						btn.setText("查看");
					}
				} else {
					// On failure the label resets and the partial file is deleted; two known
					// server messages get specific texts, and anything else gets a generic one.
					btn.setText("下载");
					dismissPD(pd);
					new File(FileUtil.getFilePath(this, list_attach.get(Position).FileName, list_attach.get(Position).DownloadLink)).delete();
					if (data.equals("文件类型不存在.")) {
						Utility.messageBox(this, "下载失败，文件类型不存在");
					} else if (data.equals("文件不存在.")) {
						Utility.messageBox(this, "下载失败，文件不存在");
					}else {
						Utility.messageBox(this, "下载失败,与服务器交互出现故障");
					}
				}
			}
		}
	}
	
	/**
	 * Handler统一处理网络消息
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Every message goes to every method in turn; each ignores codes that are not its own,
			// and the message is always reported as handled.
			queryAttachResult(msg);
			submitResult(msg);
			setResult(msg);
			confirmResult(msg);
			queryFeedBackResult(msg);
			receiveFile(msg);
			getDepartName(msg);
			return true;
		}
	});
}
