/*
 * Lists company file records from the a_fileInfo table ten per page. The user can switch between
 * their own uploads, files others share with them, and a keyword search. Each list is loaded by
 * building a where-clause string and sending it through Utility with the shared handler. Every
 * server reply comes back as a Message on that handler, and its code decides which result method
 * acts. A successful list query replaces list_fi (the records) and list_fileInfo (two display
 * lines per record) and resets paging to the first page. Deleting an own record runs as a chain of
 * asynchronous steps (query attachments, delete stored files, delete the record, delete its
 * attachment rows), each started from the previous step's reply and all reading the record at the
 * saved position.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.FileAttach;
import com.qualezo.model.FileInfo;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileManagerActivity extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener {
	/**
	 * Display rows parallel to list_fi: entry i holds the two captions for list_fi entry i, so
	 * their sizes match after each parse. The page counts are computed from this list.
	 */
	private List<Map<String, String>> list_fileInfo=new ArrayList<Map<String,String>>();
	private List<FileInfo> list_fi=new ArrayList<FileInfo>();
	private ListView listView;
	private TextView tv_title,tv_self,tv_share,tv_currentPage,tv_totalPage;
	private EditText et_input;
	private LinearLayout tab_layout;
	private ImageView iv_delete,iv_search;
	private Button iv_back,iv_insert,btn_last,btn_next;
	private ProgressDialog pd;
	private String condition;
	private MyListViewAdapter madapter;
	/**
	 * index is the zero-based page shown, ten rows a page, so row r on the page maps to list entry
	 * index*10+r. position holds that absolute entry for the long-clicked record and is read by
	 * every later step of the view, edit and delete chain.
	 */
	private int index=0,position;
	/**
	 * Message codes passed with each request. Each result method ignores any message whose what
	 * differs from its own code, so these values must stay distinct.
	 */
	private int MSG_WHAT_QueryFileInfo=1,
			MSG_WHAT_SelectDialog=2,
			MSG_WHAT_ConfirmDelete=3,
			MSG_WHAT_DeleteFileInfo=4,
			MSG_WHAT_DeleteFile=5,
			MSG_WHAT_DeleteFileAttachInfo=6,
			MSG_WHAT_DeleteSuccess=7,
			MSG_WHAT_QueryFileAttachInfo=8;
	/**
     * 消息处理Handler
     */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(new Handler.Callback() {
		// Every result method receives each message and filters on msg.what itself, so only the
		// method owning that code acts. Returning true marks the message handled.
		public boolean handleMessage(Message msg) {
			queryFileInfoResult(msg);
			selectDialogResult(msg);
			confirmDeleteResult(msg);
			deleteFileResult(msg);
			deleteFileInfoResult(msg);
			deleteResutl(msg);
			deleteFileAttachInfoResult(msg);
			queryFileAttachInfoResult(msg);
			return true;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);
		// Views must be bound before the first load, because its reply fills listView and the page
		// labels.
		initView();
		initAuthorData();
	}
	private void initView(){
		tv_title=(TextView)findViewById(R.id.listmanage_title);
		tv_self=(TextView)findViewById(R.id.listmanage_undo);
		tv_self.setBackgroundResource(R.color.darkkhaki);
		tv_share=(TextView)findViewById(R.id.listmanage_do);
		et_input=(EditText)findViewById(R.id.listmanage_inputText);
		iv_insert=(Button)findViewById(R.id.listmanage_insert);
		iv_insert.setVisibility(View.VISIBLE);
		iv_insert.setOnClickListener(this);
		tv_title.setText("文件上传");
		tv_self.setText("本人上传");
		tv_share.setText("他人共享");
		et_input.setHint("文件代码/文件名/文件类型");
		tv_self.setBackgroundResource(R.color.darkkhaki);
		tv_share.setBackgroundResource(R.color.lightblue);
		tab_layout=(LinearLayout)findViewById(R.id.listmanage_tab);
		tab_layout.setVisibility(View.VISIBLE);
		iv_back=(Button)findViewById(R.id.listmanage_back);
		iv_delete=(ImageView)findViewById(R.id.listmanage_delete);
		iv_search=(ImageView)findViewById(R.id.listmanage_search);
		btn_next=(Button)findViewById(R.id.listmanage_next);
		btn_last=(Button)findViewById(R.id.listmanage_last);
		tv_currentPage=(TextView)findViewById(R.id.listmanage_currentpage);
		tv_totalPage=(TextView)findViewById(R.id.listmanage_totalpage);
		listView=(ListView)findViewById(R.id.listmanage_listView);
		tv_self.setOnClickListener(this);
		tv_share.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}
	private void initAuthorData(){
		Utility.checkLoadStatus(this);
		pd=ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Own uploads: records of the user's company whose Author is the current user id.
		condition="Corp_ID = '"+Globle.curUser.Corp_ID+"'  and Author ='"+Globle.curUser.User_ID+"'";
		Utility.querryForData("a_fileInfo", condition, handler, MSG_WHAT_QueryFileInfo);
	}
	private void initShareData(){
		Utility.checkLoadStatus(this);
		pd=ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// Shared with the user: same-company records by other authors whose ShareLevel is
		// company-wide, department-wide with a matching Depart, or individual with the user id
		// appearing anywhere in Share (a substring match).
		condition="Corp_ID = '"+Globle.curUser.Corp_ID+"'  and((ShareLevel='全公司' or (ShareLevel='本部门' and Depart ='"+Globle.curUser.Depart+"') or (ShareLevel='个别' and  Share like '%"+Globle.curUser.User_ID+"%')) and Author !='"+Globle.curUser.User_ID+"')";
		Utility.querryForData("a_fileInfo", condition, handler, MSG_WHAT_QueryFileInfo);
	}
	private void initQueryData(String input){
		Utility.checkLoadStatus(this);
		pd=ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		// 转义单引号，避免输入破坏查询条件
		String safeInput=input.replace("'", "''");
		// Search covers own and shared records together and keeps those whose FileID, FileName or
		// FileType contains the input. An empty input turns each pattern into %%, which matches
		// any non-null value.
		condition="Corp_ID = '"+Globle.curUser.Corp_ID+"'  and( ShareLevel='全公司' or (ShareLevel='本部门' and Depart ='"+Globle.curUser.Depart+"') or (ShareLevel='个别' and  Share like '%"+Globle.curUser.User_ID+"%') or Author ='"+Globle.curUser.User_ID+"') and (FileID like '%"+safeInput+"%' or FileName like '%"+safeInput+"%' or FileType like '%"+safeInput+"%')";
		Utility.querryForData("a_fileInfo", condition, handler, MSG_WHAT_QueryFileInfo);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.listmanage_back:
			// Tabs are hidden only while search results are shown, so back first returns to the
			// own-upload list and only a second press closes the screen.
			if (tab_layout.getVisibility()==View.GONE) {
				initAuthorData();
				tv_self.setBackgroundResource(R.color.darkkhaki);
				tv_share.setBackgroundResource(R.color.lightblue);
				tab_layout.setVisibility(View.VISIBLE);
			}else {
				finish();
			}
			break;
		case R.id.listmanage_insert:
			Intent intent=new Intent(FileManagerActivity.this,UploadFileActivity.class);
			intent.putExtra("requestCode", 2);
			// Request code 2 is also sent as an extra. onActivityResult reloads the own list
			// whatever code or result comes back.
			startActivityForResult(intent,2);
			break;
		case R.id.listmanage_search:
			tab_layout.setVisibility(View.GONE);
			String input=et_input.getText().toString().trim();
			initQueryData(input);
			break;
		case R.id.listmanage_delete:
			et_input.setText("");
			break;
		case R.id.listmanage_undo:
			tv_self.setBackgroundResource(R.color.darkkhaki);
			tv_share.setBackgroundResource(R.color.lightblue);
			initAuthorData();
			break;
		case R.id.listmanage_do:
			tv_self.setBackgroundResource(R.color.lightblue);
			tv_share.setBackgroundResource(R.color.darkkhaki);
			initShareData();
			break;
		case R.id.listmanage_last:
			// No adapter exists until the first successful query, so paging clicks are ignored
			// before then.
			if (madapter==null) {
				break;
			}
			--index;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
			if (madapter==null) {
				break;
			}
			++index;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition,long id) {
		// itemPosition counts rows on the visible page; e.g. page index 2, row 3 gives list entry
		// 23.
		toFileInfoDetail(index*10+itemPosition);
	}
	private void toFileInfoDetail(int position){
		Intent mIntent = new Intent(this, FileInfoContentActivity.class);
		Bundle mBundle = new Bundle();  
		mBundle.putSerializable("FileInfo", list_fi.get(position));
		mIntent.putExtras(mBundle);
		startActivity(mIntent);
	}
	private void toEditFileInfo(int position){
		Intent mIntent = new Intent(this, UploadFileActivity.class);
		mIntent.putExtra("requestCode", 3);
		Bundle mBundle = new Bundle();  
		mBundle.putSerializable("FileInfo", list_fi.get(position));
		mIntent.putExtras(mBundle);
		startActivityForResult(mIntent,3);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int itemPosition, long id) {
		Utility.checkLoadStatus(this);
		// Only the author gets the menu. For other users the long click does nothing, but
		// returning true still consumes it so no item click follows.
		if (list_fi.get(index*10+itemPosition).Author.equals(Globle.curUser.User_ID)) {
			position=index*10+itemPosition;
			// The option order fixes the replies: selectDialogResult treats "0" as view, "1" as
			// edit and "2" as delete.
			Utility.selectMessageBox(this, new String[]{"查看","编辑","删除"}, handler, MSG_WHAT_SelectDialog);
		}
		return true;
	}
	public void initTextView() {
		int totalPage, currentPage;
		// The page count rounds up: 23 rows give 23/10=2 plus one for the remainder, so 3 pages.
		// An empty list still shows 1 page.
		totalPage = list_fileInfo.size() / 10;
		if (list_fileInfo.size() % 10 != 0) {
			totalPage++;
		}
		if (list_fileInfo.size() == 0) {
			totalPage = 1;
		}
		tv_totalPage.setText("/" + totalPage);
		currentPage = index + 1;
		tv_currentPage.setText(currentPage + "");
		// 总页码和当前页码为一时 不可点击
		if ((totalPage == currentPage) && (totalPage == 1)) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}
	/**
	 * On the first page, back is off and next is on. On a later page, next turns off when at most
	 * ten rows remain; e.g. 23 rows at index 2 leave 3. For a single page, initTextView must run
	 * after this to disable next as well, as queryFileInfoResult does.
	 */
	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			if ((list_fileInfo.size() - (index * 10)) <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}
	private void selectDialogResult(Message msg){
		if (msg.what==MSG_WHAT_SelectDialog) {
			String str_resp=msg.obj.toString();
			if (str_resp.equals("0")) {
				toFileInfoDetail(position);
			}else if(str_resp.equals("1")){
				toEditFileInfo(position);
			}else if(str_resp.equals("2")){
				Utility.confirmMessageBox(this, "你确定要删除该文件吗？", handler, MSG_WHAT_ConfirmDelete);
			}
		}
	}
	private void confirmDeleteResult(Message msg) {
		if (msg.what==MSG_WHAT_ConfirmDelete) {
			String str=msg.obj.toString();
			// Any reply other than Cancel counts as confirmation.
			if (!(str.equals("Cancel"))) {
				pd=ProgressDialog.show(this, "", "正在删除...");
				pd.setCancelable(true);
				// First delete step: fetch the record's attachment rows to learn which stored
				// files to remove.
				String strCondition="FileID = '"+list_fi.get(position).FileID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
				Utility.querryForData("a_fileAttach",strCondition,handler,MSG_WHAT_QueryFileAttachInfo);
			}
		}
	}
	private void queryFileAttachInfoResult(Message msg) {
		if (msg.what==MSG_WHAT_QueryFileAttachInfo) {
			String str_msg=msg.obj.toString();
			Log.e("文件附件信息", str_msg);
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(FileManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					List<FileAttach> list_fa=Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<FileAttach>>(){}.getType());
					// Joins the DownloadLink values with commas and no trailing comma, e.g. links
					// A, B, C become "A,B,C".
					StringBuffer sfn=new StringBuffer();
					for (int i = 0; i < list_fa.size(); i++) {
						if (i<(list_fa.size()-1)) {
							sfn.append(list_fa.get(i).DownloadLink);
							sfn.append(",");
						}else {
							sfn.append(list_fa.get(i).DownloadLink);
						}
					}
					Utility.deleteFiles(sfn.toString(),Globle.curUser.Corp_ID,handler,MSG_WHAT_DeleteFile);
				} else {
					dismissPD();
					Utility.messageBox(FileManagerActivity.this, "查询失败,与服务器交互出现故障");
				}
			}
		}
	}
	private void deleteFileResult(Message msg) {
		if (msg.what==MSG_WHAT_DeleteFile) {
			String str_msg=msg.obj.toString();
			Log.i("批量删除文件返回", str_msg+"");
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(FileManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Stored files are removed, so next remove the record itself by its id.
					// condition is overwritten here, and the next list load rebuilds it.
					condition="id='"+list_fi.get(position).id+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
					Utility.deletesForData("a_fileInfo", condition, handler, MSG_WHAT_DeleteFileInfo);
				} else {
					dismissPD();
					String data=Utility.getQueryResultData(str_msg);
					Utility.messageBox(FileManagerActivity.this, "删除文件失败，"+data);
				}
			}
		}
	}
	private void deleteFileInfoResult(Message msg) {
		if (msg.what==MSG_WHAT_DeleteFileInfo) {
			String str_msg=msg.obj.toString();
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(FileManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					// Last delete step: remove the attachment rows that pointed at the deleted
					// files.
					condition="FileID ='"+list_fi.get(position).FileID+"' and Corp_ID = '"+Globle.curUser.Corp_ID+"'";
					Utility.deletesForData("a_fileAttach", condition, handler, MSG_WHAT_DeleteFileAttachInfo);
				} else {
					dismissPD();
					Utility.messageBox(FileManagerActivity.this, "删除失败,与服务器交互出现故障");
				}
			}
		}
	}
	private void deleteFileAttachInfoResult(Message msg) {
		if (msg.what==MSG_WHAT_DeleteFileAttachInfo) {
			String str_msg=msg.obj.toString();
			// This is the final step of the chain, so the progress dialog closes here on every
			// outcome.
			dismissPD();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(FileManagerActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(this,"删除成功",handler,MSG_WHAT_DeleteSuccess);
				} else {
					Utility.messageBox(FileManagerActivity.this, "删除失败,与服务器交互出现故障");
				}
			}
		}
	}
	private void deleteResutl(Message msg) {
		if (msg.what==MSG_WHAT_DeleteSuccess) {
			// Once the success box is acknowledged, the own list reloads, which also resets paging
			// to the first page.
			initAuthorData();
		}
	}
	private void dismissPD(){
		if (pd!=null) {
			pd.dismiss();
			// Nulling pd lets the timeout and failure paths call this more than once without
			// error.
			pd=null;
		}
	}
	private void queryFileInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_QueryFileInfo) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(FileManagerActivity.this, "操作超时，请检查网络后重试。");
				// On timeout the current list and page stay unchanged.
				return;
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					index=0;
					// setIndex must follow parserResp, which creates madapter on the first
					// successful load.
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(FileManagerActivity.this, "查询失败,与服务器交互出现故障");
				}
				dismissPD();
			}
		}
	}
	private void parserResp(String data) {
		list_fi.clear();
		list_fileInfo.clear();
		// list_fi is replaced by a newly parsed list. list_fileInfo is cleared and refilled in
		// place because the adapter was built with that same object.
		list_fi=Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),new TypeToken<List<FileInfo>>(){}.getType());
		 for (int i = 0; i < list_fi.size(); i++) {  
	            Map<String, String> map = new HashMap<String, String>();  
	            map.put("Title1", "文件名："+list_fi.get(i).FileName);  
	            map.put("Title2", "分类："+list_fi.get(i).FileType);  
	            list_fileInfo.add(map);  
	        }  
		// The adapter is created once; later loads only notify it of the changed rows.
		if (madapter == null) {
			madapter = new MyListViewAdapter(FileManagerActivity.this, list_fileInfo);
			listView.setAdapter(madapter);
		} else {
			madapter.notifyDataSetChanged();
		}
	}
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any return from the upload or edit screen, whatever its resultCode, highlights the
			// own-upload tab and reloads that list.
			tv_self.setBackgroundResource(R.color.darkkhaki);
			tv_share.setBackgroundResource(R.color.lightblue);
			initAuthorData();
		}
}
