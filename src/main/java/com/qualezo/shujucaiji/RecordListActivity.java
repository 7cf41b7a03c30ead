/*
 * Lists recorded audio files from the current user's company where that user is the author or
 * supervisor, ten per page, and opens the detail screen for a tapped row. Each query goes through
 * Utility.querryForData with a condition string, and its reply arrives on handler. The reply is
 * parsed into list_fi, which holds the full records, and list_fileInfo, which holds the name and
 * author maps the adapter shows, and the page resets to the first. Paging only moves index and
 * redraws without a new query. Both lists share positions, so a row maps back to its FileInfo.
 */
package com.qualezo.shujucaiji;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.FileInfo;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordListActivity extends Activity implements OnClickListener, OnItemClickListener {

	private ImageView iv_search, iv_delete;
	private TextView tv_title, tv_currentPage, tv_totalPage;
	private EditText et_input;
	private Button btn_next, btn_last, btn_insert;
	private ListView listView;
	private ProgressDialog pd;
	/**
	 * Zero-based page number; a page shows rows index*10 through index*10+9.
	 */
	private int index = 0;
	/**
	 * The adapter holds this list, so it is cleared and refilled in place, never replaced.
	 */
	private List<Map<String, String>> list_fileInfo = new ArrayList<Map<String, String>>();
	/**
	 * Kept in the same order as list_fileInfo so onItemClick can map a row back to its record.
	 */
	private List<FileInfo> list_fi = new ArrayList<FileInfo>();
	private MyListViewAdapter madapter;
	private int MSG_WHAT_QueryFileInfo = 1;
	private String condition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_listmanage);

		initView();
		initData();
	}

	private void initView() {
		iv_search = (ImageView) findViewById(R.id.listmanage_search);
		tv_title = (TextView) findViewById(R.id.listmanage_title);
		et_input = (EditText) findViewById(R.id.listmanage_inputText);
		iv_delete = (ImageView) findViewById(R.id.listmanage_delete);
		btn_next = (Button) findViewById(R.id.listmanage_next);
		btn_last = (Button) findViewById(R.id.listmanage_last);
		tv_currentPage = (TextView) findViewById(R.id.listmanage_currentpage);
		tv_totalPage = (TextView) findViewById(R.id.listmanage_totalpage);
		listView = (ListView) findViewById(R.id.listmanage_listView);
		madapter = new MyListViewAdapter(RecordListActivity.this, list_fileInfo, 12);
		listView.setAdapter(madapter);
		tv_title.setText("录音文件");
		et_input.setHint("文件代码/文件名");
		btn_insert = (Button) findViewById(R.id.listmanage_insert);
		btn_insert.setVisibility(View.VISIBLE);
		findViewById(R.id.listmanage_insert).setVisibility(View.GONE);
		findViewById(R.id.listmanage_back).setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		Utility.checkLoadStatus(this);
		// Cancelable so the user can dismiss the spinner; dismissPD closes it when the reply
		// arrives.
		pd = ProgressDialog.show(this, "", "正在加载...");
		pd.setCancelable(true);
		
		//查询 录音文件 ， 按照  表v_fileInfo 进行筛选
		condition = "Corp_ID = '" + Globle.curUser.Corp_ID + "'and ( Superviser='" + Globle.curUser.User_ID
				+ "' or Author ='" + Globle.curUser.User_ID + "') and FileType = '录音'";
		// The reply comes back to handler tagged MSG_WHAT_QueryFileInfo.
		Utility.querryForData("v_fileInfo", condition, handler, MSG_WHAT_QueryFileInfo);
	}

	public Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			queryFileInfoResult(msg);
			return true;
		}
	});

	private void queryFileInfoResult(Message msg) {

		if (msg.what == MSG_WHAT_QueryFileInfo) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				dismissPD();
				Utility.messageBox(RecordListActivity.this, "操作超时，请检查网络后重试。");
			} else {
				if (Utility.isQuerySuccess(str_msg)) {
					parserResp(str_msg);
					// New results always reopen the first page; checkButton runs before
					// initTextView, so on a single page initTextView disables Next after
					// checkButton enabled it.
					index = 0;
					madapter.setIndex(index);
					checkButton();
					initTextView();
				} else {
					Utility.messageBox(RecordListActivity.this, "查询失败,与服务器交互出现故障");
				}
				dismissPD();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.listmanage_back:
			this.finish();
			break;
		case R.id.listmanage_search:
			String input = et_input.getText().toString().trim();
			// With an empty box the like patterns become '%%', which matches every file name and
			// ID.
			initQueryData(input);
			break;
		case R.id.listmanage_delete:
			et_input.setText("");
			break;
		case R.id.listmanage_last:
			// Page bounds are kept by checkButton, which disables Last on the first page and Next
			// on the last.
			index--;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		case R.id.listmanage_next:
			index++;
			initTextView();
			madapter.setIndex(index);
			madapter.notifyDataSetChanged();
			checkButton();
			break;
		}
	}

	// 初始化查询方法
	private void initQueryData(String input) {
		Utility.checkLoadStatus(this);
		pd = ProgressDialog.show(RecordListActivity.this, "", "正在加载...");
		pd.setCancelable(true);

		// 转义单引号，防止输入破坏查询条件
		String safeInput = input.replace("'", "''");
		condition = "Corp_ID = '" + Globle.curUser.Corp_ID + "'  and( Superviser='" + Globle.curUser.User_ID
				+ "' or Author ='" + Globle.curUser.User_ID + "') and (FileID like '%" + safeInput + "%' or FileName like '%"
				+ safeInput + "%') and FileType = '录音'";
		Utility.querryForData("v_fileInfo", condition, handler, MSG_WHAT_QueryFileInfo);
	}

	/**
	 * 初始化文本视图控件：页码数
	 */
	public void initTextView() {
		// Ten rows per page, for example 23 rows give 2 full pages plus a remainder of 3, so the
		// total is 3; zero rows still show 1.
		int total = list_fileInfo.size() / 10;
		if (list_fileInfo.size() % 10 != 0) {
			total += 1;
		}
		if (list_fileInfo.size() == 0) {
			total = 1;
		}
		tv_totalPage.setText("/" + total);
		int current = index + 1;
		tv_currentPage.setText(current + "");
		// Only the single-page case changes the buttons here.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * 检查按钮的灰化状态
	 */
	public void checkButton() {
		// With 23 rows, index 0 turns Last off and Next on; index 2 leaves 23-20=3 rows, which is
		// at most 10, so Next turns off.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if ((list_fileInfo.size() - index * 10) <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}

	@SuppressWarnings("unchecked")
	private void parserResp(String data) {
		list_fi.clear();
		list_fileInfo.clear();
		// Gson builds a fresh list, so list_fi is reassigned while list_fileInfo is refilled in
		// place.
		list_fi = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<FileInfo>>() {
				}.getType());
		for (int i = 0; i < list_fi.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("FileName", list_fi.get(i).FileName);
			map.put("Author", list_fi.get(i).Author);
			list_fileInfo.add(map);
		}
		madapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent mIntent = new Intent(RecordListActivity.this, RecordDetailActivity.class);
		Bundle mBundle = new Bundle();
		// position counts within the current page, for example page index 1 and row 4 give record
		// 14.
		mBundle.putSerializable("FileInfo", list_fi.get(index * 10 + position));
		mIntent.putExtras(mBundle);
		startActivity(mIntent);
	}

	/**
	 * pd is nulled after dismiss so a second call does nothing.
	 */
	private void dismissPD() {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

}
