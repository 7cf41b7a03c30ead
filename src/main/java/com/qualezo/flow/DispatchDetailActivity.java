/*
 * Shows one outgoing document's details and its attachments, loaded from the server through a
 * chain of asynchronous queries. loadIntentData takes the document id from a Node or Dispatch
 * extra and queries v_dispatch. The shared handler passes every reply to three methods that each
 * act only on their own msg.what. The dispatch reply fills the form and starts the
 * a_dispatchAttach query, whose reply builds one row per attachment. Each attachment button either
 * opens a local copy or downloads the file block by block, with index marking which attachment the
 * replies belong to.
 */
package com.qualezo.flow;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.Dispatch;
import com.qualezo.model.DispatchAttach;
import com.qualezo.model.vNode;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DispatchDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_dispatchNo,tv_urgent,tv_secret,tv_author,tv_topic,tv_toUnit;
	private TextView tv_attachCount,tv_copy,tv_grade,tv_signDate,tv_departTitle,tv_depart;
	private ImageView line;
	private vNode vN;
	private ProgressDialog pd;
	
	/**
	 * Position in list_da of the attachment being opened or downloaded; it is -1 until a button is
	 * pressed and is read again on every download reply.
	 */
	private int index=-1;
	private List<DispatchAttach> list_da=new ArrayList<DispatchAttach>();
	private int MSG_WHAT_QueryDispatchAttach = 1;
	private int MSG_WHAT_DownLoadAttach = 2;
	private int MSG_WHAT_QueryDispatch = 3;
	/**
	 * Attachment button i gets ID 30000+i, which onClick and receiveFile use to find it again.
	 */
	private int Btn_DorS_ID=30000;	
	/**
	 * Document id shared by both queries; it is set in loadIntentData before the first query is
	 * sent.
	 */
	private String id; 
	/**
	 * Every message is offered to all three steps, and each ignores messages whose what is not its
	 * own, so their order here does not change the outcome.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			receiveFile(msg);//接收从服务端下载的的附件数据
			
			queryDispatchResult(msg);

			getDispatchAttachData(msg);

			return true;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dispatch_detail);
		initView();
		loadIntentData();
	}

	private void initView() {
		tv_dispatchNo=(TextView)findViewById(R.id.dispatch_detail_dispatchNo);
		tv_urgent=(TextView)findViewById(R.id.dispatch_detail_urgent);
		tv_secret=(TextView)findViewById(R.id.dispatch_detail_secret);
		tv_author=(TextView)findViewById(R.id.dispatch_detail_author);
		tv_topic=(TextView)findViewById(R.id.dispatch_detail_topic);
		tv_toUnit=(TextView)findViewById(R.id.dispatch_detail_toUnit);
		tv_attachCount=(TextView)findViewById(R.id.dispatch_detail_attachCount);
		tv_copy=(TextView)findViewById(R.id.dispatch_detail_copy);
		tv_grade=(TextView)findViewById(R.id.dispatch_detail_grade);
		tv_signDate=(TextView)findViewById(R.id.dispatch_detail_signDate);
		tv_departTitle=(TextView)findViewById(R.id.dispatch_detail_depart_title);
		tv_depart=(TextView)findViewById(R.id.dispatch_detail_depart);
		line=(ImageView)findViewById(R.id.dispatch_detail_line);
		
		findViewById(R.id.dispatch_detail_back).setOnClickListener(this);
		findViewById(R.id.dispatch_detail_flow).setOnClickListener(this);
		findViewById(R.id.dispatch_detail_cancel).setOnClickListener(this);
		
		
	}
	private void setFormData(List<Dispatch> list){
		// Only the first row is used; queryDispatchResult calls this only when exactly one row
		// came back.
		Dispatch d=list.get(0);
		tv_dispatchNo.setText(d.dispatchNo);
		tv_attachCount.setText(d.attachCount);
		tv_author.setText(d.User_ID);
		tv_copy.setText(d.copy);
		tv_grade.setText(d.grade);
		tv_secret.setText(d.secret);
		tv_signDate.setText(d.signDate);
		tv_topic.setText(d.topic);
		tv_toUnit.setText(d.toUnit);
		tv_urgent.setText(d.urgent);
		
		// Only when grade is 本部门 are the department row, its title and the separator line made
		// visible, with DepartName filled in.
		if(d.grade.equals("本部门")){
			tv_depart.setText(d.DepartName);
			tv_departTitle.setVisibility(View.VISIBLE);
			tv_depart.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
		
		
	}
	private void loadIntentData() {
		pd=ProgressDialog.show(this, "", "正在加载数据...");
		
		// A requestCode of 3 reveals the review layout.
		if (getIntent().getIntExtra("requestCode", 0)==3) {
			LinearLayout ll=(LinearLayout)findViewById(R.id.dispatch_detail_reviewlayout);
			ll.setVisibility(View.VISIBLE);
		}
		
		Dispatch d=(Dispatch)getIntent().getSerializableExtra("Dispatch");
		vN=(vNode)getIntent().getSerializableExtra("Node");
		
		// The Node extra takes precedence, using its documentId, and otherwise the Dispatch
		// extra's id is used. With neither, the dialog is closed and the screen finishes with a
		// toast.
		if (vN!=null) {
			id=vN.documentId;
			initDispatchData(id);
		}else if(d!=null) {
			id=d.id;
			initDispatchData(id);
		}else{
			pd.dismiss();
			pd=null;
			Toast.makeText(this, "加载数据失败", 1).show();
			finish();
		}
	}
	
	//初始化发文信息
		private void initDispatchData(String id) {
			// Wraps the id in single quotes after doubling any quote inside it, so a'b becomes
			// 'a''b' in the id = condition.
			String strCondition = "id = '" + quoteLiteral(id) + "'";
			Utility.querryForData("v_dispatch", strCondition, handler, MSG_WHAT_QueryDispatch);
		}

		// 查询发文附件
		private void initAttachData(String id) {
			String strCondition = "dispatchId = '" + quoteLiteral(id)+ "'";
			Utility.querryForData("a_dispatchAttach", strCondition, handler, MSG_WHAT_QueryDispatchAttach);
		}

		// 转义条件字符串中的单引号
		private String quoteLiteral(String value) {
			return value == null ? null : value.replace("'", "''");
		}
		// 加载发文数据结果
		private void queryDispatchResult(Message msg) {
			if (msg.what == MSG_WHAT_QueryDispatch) {
				String resp = msg.obj.toString();
				if (resp.equals("timeout")) {
					dismissPD(pd);
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(resp)) {
					List<Dispatch> list= Globle.gson.fromJson(
							Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<Dispatch>>() {}.getType());
					
					if (list!=null && list.size()==1) {
						setFormData(list);
					}
					// The attachment query starts even when the row count was not exactly one, and
					// the progress dialog stays open until its reply arrives.
					pd.setMessage("加载附件数据...");
					initAttachData(id);//加载附件数据
				} else {
					dismissPD(pd);
					Utility.messageBox(this, "加载失败，与服务器交互故障");
				}
			}
			
		}
		
		// 获取发文附件数据
		private void getDispatchAttachData(Message msg) {
			if (msg.what == MSG_WHAT_QueryDispatchAttach) {
				String resp = msg.obj.toString();
				// The progress dialog is closed on every attachment reply before the result is
				// checked.
				dismissPD(pd);
				if (resp.equals("timeout")) {
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(resp)) {
					list_da = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
							new TypeToken<List<DispatchAttach>>() {
							}.getType());
					buildDispatchAttachLayout(list_da);
				} else {
					Utility.messageBox(this, "加载失败，与服务器交互故障");
				}
			}

		}
		// 创建发文附件信息
		private void buildDispatchAttachLayout(List<DispatchAttach> list) {
			TableRow.LayoutParams params = new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
			params.span = 3;
			TableLayout middleLayout = (TableLayout) findViewById(R.id.dispatch_detail_middle);
			for (int i = 0; i < list.size(); i++) {
				TableRow row = new TableRow(this);
				View view = LayoutInflater.from(this).inflate(R.layout.layout_fileattach_add_item, null);
				row.addView(view, params);
				middleLayout.addView(row);
				TextView tv_filePath = (TextView) view.findViewById(R.id.uploadfile_item_tv_filepath);
				Button btn_DorS = (Button) view.findViewById(R.id.uploadfile_item_btn_delete);
				btn_DorS.setId(Btn_DorS_ID + i);
				btn_DorS.setOnClickListener(this);
				tv_filePath.setText(list.get(i).fileName);

				// The button reads 查看 when a local copy exists at the path FileUtil derives from
				// the file name and server file name, and 下载 otherwise; onClick decides what to do
				// from this text.
				File file = new File(FileUtil.getFilePath(this, list.get(i).fileName,list.get(i).serverFileName));
				if (file.exists()) {
					btn_DorS.setText("查看");
				} else {
					btn_DorS.setText("下载");
				}

			}

		}

		// 下载文件
		private void downloadFile() {

			// A null or blank serverFileName stops the download before any request is sent;
			// otherwise block 0 is requested and receiveFile continues the chain.
			if (list_da.get(index).serverFileName == null
					|| list_da.get(index).serverFileName.trim().equals("")) {
				Utility.messageBox(this, "附件下载路径为空");
			} else {
				pd =getProgressDialog("正在下载...");
				Utility.downLoadFileByBlock(list_da.get(index).serverFileName, "文档",Globle.curUser.Corp_ID, 0, 204800, handler,MSG_WHAT_DownLoadAttach);
			}
		}

		// 接收从文件服务器下载的文件
		private void receiveFile(Message msg) {
			if (msg.what == MSG_WHAT_DownLoadAttach) {
				String resp = msg.obj.toString();
				String data = Utility.getQueryResultData(resp);
				if (resp.equals("timeout")) {
					dismissPD(pd);
					new File(FileUtil.getFilePath(this, list_da.get(index).fileName,list_da.get(index).serverFileName)).delete();
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(resp)) {
					String path = FileUtil.getFilePath(this, list_da.get(index).fileName,list_da.get(index).serverFileName);
					// Each successful reply appends its block data to the local file, and the next
					// block is requested only from here, so blocks are written in sequence.
					FileUtil.CombFileBlock(path, data);
					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
					int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
					pd.setProgress(progress);

					// With totalBlock 3, block 0 requests block 1 and block 1 requests block 2.
					// Block 2 equals totalBlock - 1, so the dialog closes and the button switches
					// to 查看.
					if (totalBlock - 1 > blockNum) {
						Utility.downLoadFileByBlock(list_da.get(index).serverFileName, "文档",Globle.curUser.Corp_ID, blockNum + 1,204800, handler, MSG_WHAT_DownLoadAttach);
					}else if(totalBlock - 1 == blockNum){
						dismissPD(pd);
						((Button) findViewById(Btn_DorS_ID+ index)).setText("查看");
					}
					
				} else {
					dismissPD(pd);
					// On failure the partial file is deleted, so a later exists check will not
					// treat it as a finished copy; the data text from the server picks the message
					// shown.
					new File(FileUtil.getFilePath(this, list_da.get(index).fileName,list_da.get(index).serverFileName)).delete();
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back falls through to cancel; both only finish the screen.
		case R.id.dispatch_detail_back:;
		case R.id.dispatch_detail_cancel:finish();
		
		
		break;
		case R.id.dispatch_detail_flow:intentFlow();
		break;
		default:
			break;
		}
		
		// Runs after the switch for every click. An attachment button opens the file if it reads
		// 查看 and starts a download otherwise, recording its position in index first.
		for (int i = 0; i < list_da.size(); i++) {
			if(v.getId()==Btn_DorS_ID + i){
				
				Button btn=(Button)findViewById(Btn_DorS_ID + i);
				if (btn.getText().toString().equals("查看")) {
					index = i;
					String path = FileUtil.getFilePath(this,list_da.get(i).fileName, list_da.get(i).serverFileName);
					File file = new File(path);
					FileUtil.openFile(this, file);
				}else{
					index = i;
					downloadFile();
				}
			}
		}
		
	}
	
	private void intentFlow() {
		// Only a screen opened with a Node extra can proceed; the node is forwarded with
		// requestCode 3, and this screen then finishes.
		if (vN!=null) {
			Intent intent=new Intent(DispatchDetailActivity.this, ExecFlowActivity.class);
			Bundle mBundle=new Bundle();
			mBundle.putSerializable("Node", vN);
			intent.putExtras(mBundle);
			intent.putExtra("requestCode", 3);
			startActivity(intent);
			finish();
		}else{
			Utility.messageBox(this, "无法进入执行流程界面");
		}
	}
	
}
