/*
 * Shows the current user's remote data rows ten per page, and lets the user search them, open one
 * for viewing or editing, or delete one. Every server reply and dialog answer comes back as a
 * message on myHandler. The handler closes any progress dialog and passes the message to four
 * onMessage_ methods, each acting only on its own msg.what code. A successful load replaces
 * list_remoteData, sets size and rebuilds the list through initListView, which returns to the
 * first page; paging then slices the rows already loaded through getData without another query.
 * Deleting is a chain of steps: long press, operation choice, confirmation, delete request, then a
 * reload with the base condition.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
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
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.remoteData;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDataListActivity extends BaseActivity implements OnClickListener {
	private ListView listView;
	private SimpleAdapter adapter;
	private TextView currentpage, totalpage;
	private Button btn_last, btn_next, iv_back;
	private ImageView iv_search;
	/**
	 * Zero-based page number; page n covers rows n*10 to n*10+9 of list_remoteData.
	 */
	private int index = 0;
	/**
	 * Row count of the last successful load; it stays 1 until the first load replaces it.
	 */
	private int size = 1;
	private ProgressDialog pd;
	/**
	 * Base filter on the current user and company; searches append to it, while the reload after a
	 * delete uses it alone, so any search filter is dropped then.
	 */
	private String strLoadCondition;
	private String[] lv_operate;// 操作列表
	private String[] operateArray = null;// 所有权限列表

	/**
	 * Rows of the visible page; getData clears and refills this same object and returns it, so the
	 * adapter built on it shows each new page after notifyDataSetChanged.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	List<remoteData> list_remoteData = new ArrayList<remoteData>();
	/**
	 * Message codes; each onMessage_ method acts only on its own code, so they must stay distinct.
	 */
	private int i_msg_loadRemoteData = 1;
	private int i_msg_openOrdelete = 2;
	private int i_msg_deleteConfirm = 3;
	private int i_msg_deleteResult = 4;
	/**
	 * Id of the row last tapped or long-pressed; the view, edit and delete paths all read it.
	 */
	private String str_selectedId = "-1";
	
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Any message ends the pending operation, so the dialog shown before the request is
			// closed first.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			onMessage_loadRemoteData(msg);
			onMessage_openOrdelete(msg);
			onMessage_deleteConfirm(msg);
			onMessage_deleteResult(msg);

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_remotedatalist);
		
		pd = ProgressDialog.show(RemoteDataListActivity.this, "", "正在加载...");
		pd.setCancelable(true);

		Utility.checkLoadStatus(this);

		operateArray = getIntent().getStringArrayExtra("OperateArray");
		
		// lv_operate holds the operations offered on long press; when it is null, a long press
		// only shows a no-permission message.
		lv_operate = getListViewOperateAuthority(operateArray);

		currentpage = (TextView) findViewById(R.id.remotedatalist_currentpage);
		totalpage = (TextView) findViewById(R.id.remotedatalist_totalpage);
		btn_last = (Button) findViewById(R.id.remotedatalist_forward);
		btn_next = (Button) findViewById(R.id.remotedatalist_backward);
		iv_search = (ImageView) findViewById(R.id.remoteList_icon_s);
		iv_back = (Button) findViewById(R.id.remoteListTitle_back);

		iv_back.setOnClickListener(this);
		iv_search.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);

		// 查询数据
		strLoadCondition = "PickUserID='" + Globle.curUser.User_ID + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		// The reply arrives as i_msg_loadRemoteData, and onMessage_loadRemoteData fills the list
		// from it.
		Utility.querryForData("a_remoteData", strLoadCondition, myHandler, i_msg_loadRemoteData);

	}

	/**
	 * 绑定数据到listView
	 */
	private void initListView(List<remoteData> l_rd) {
		listView = (ListView) findViewById(R.id.remotedatalist_listView);
		// Each new data set starts on the first page, so index must be reset before getData slices
		// it.
		index = 0;
		list = getData(l_rd);
		adapter = new SimpleAdapter(this, list, R.layout.x_listview_item, new String[] { "title", "info" }, new int[] { R.id.title, R.id.info });
		listView.setAdapter(adapter);
		// checkButton runs before initTextView so that, with a single page, initTextView's
		// disabling of both buttons is the final state.
		checkButton();
		initTextView();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap opens the view screen only when getSeeAuthority allows it; otherwise
				// nothing happens.
				if (getSeeAuthority(operateArray)){
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) listView
							.getItemAtPosition(position);
					str_selectedId = map.get("id");
					Intent intent = new Intent(RemoteDataListActivity.this, RemoteDataViewActivity.class);
					intent.putExtra("id", str_selectedId);
					startActivityForResult(intent, 1);
				}
			}

		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				if (lv_operate != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) listView
							.getItemAtPosition(position);
					str_selectedId = map.get("id");
					
					// The chosen position comes back as an i_msg_openOrdelete message whose object
					// is an index into lv_operate.
					Utility.selectMessageBox(RemoteDataListActivity.this,
							lv_operate, myHandler, i_msg_openOrdelete);
				} else {
					Utility.messageBox(RemoteDataListActivity.this, "无相应的权限操作");
				}
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		String str_searchCondition = "";
		if (v.getId() == R.id.remoteList_icon_s) {
			EditText et = (EditText) findViewById(R.id.remoteList_inputText);
			String str_input = et.getText().toString();
			// Empty input adds no filter, so the search button then reloads the full base list.
			if (!str_input.equals("")) {
				// 转义单引号，防止拼接条件被篡改
				str_input = str_input.replace("'", "''");
				// Matches the text anywhere in Data1 or Data2; for example, input a'b gives Data1
				// like '%a''b%'.
				str_searchCondition = " and (Data1 like '%" + str_input
						+ "%' or Data2 like '%" + str_input + "%')";
			}
			pd = ProgressDialog.show(RemoteDataListActivity.this, "", "正在加载……");
			pd.setCancelable(true);
			Utility.querryForData("a_remoteData", strLoadCondition
							+ str_searchCondition, myHandler,
					i_msg_loadRemoteData);
		}
		if (v.getId() == R.id.remoteListTitle_back) {
			finish();
		}

		if (v.getId() == R.id.remotedatalist_forward) {
			//上一页
			index--;
			// index was moved first, so getData (which also clears the list) slices the new page.
			list.clear();
			list = getData(list_remoteData);
			adapter.notifyDataSetChanged();
			checkButton();
			initTextView();
		}
		if (v.getId() == R.id.remotedatalist_backward) {
			//下一页
			index++;
			list.clear();
			list = getData(list_remoteData);
			adapter.notifyDataSetChanged();
			checkButton();
			initTextView();
		}
	}

	/**
	 * 显示当前页码和总页数
	 */
	public void initTextView() {
		// Total pages round up: size 25 gives 2, plus 1 for the remainder, so 3; an empty result
		// still shows one page.
		int total = size / 10;
		if (size % 10 != 0) {
			total += 1;
		}
		if (size == 0) {
			total = 1;
		}
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");
		// Only on a lone page are both buttons disabled, overriding checkButton's enabling of
		// next.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	/**
	 * 根据当前页设置翻页按钮状态
	 */
	public void checkButton() {
		// The first page always disables previous and enables next; initTextView then also
		// disables next when there is only one page.
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else if (size - index * 10 <= 10) {
			btn_next.setEnabled(false);
			btn_last.setEnabled(true);
		} else {
			btn_last.setEnabled(true);
			btn_next.setEnabled(true);
		}
	}
	
	private void onMessage_loadRemoteData(Message msg){
		if (msg.what == i_msg_loadRemoteData) {

			// A timeout reply only shows a message; the current list stays as it is.
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				// 获得查询的数据表
				list_remoteData = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_msg), new TypeToken<List<remoteData>>() {}.getType());
				size = list_remoteData.size();
				initListView(list_remoteData);
			} else {
				Utility.messageBox(this, "数据载入失败");
			}
		}
	}
	
	private void onMessage_openOrdelete(Message msg){
		if (msg.what == i_msg_openOrdelete) {
			String str_msg = msg.obj.toString();
			// msg.obj is the index of the chosen entry in lv_operate, so the labels compared below
			// must match that array's entries.
			int i = Integer.parseInt(str_msg);

			if (lv_operate[i].equals("编辑")) {
				Intent intent = new Intent(RemoteDataListActivity.this, RemoteDataEditActivity.class);
				intent.putExtra("id", str_selectedId);
				startActivityForResult(intent, 1);
			}

			if (lv_operate[i].equals("查看")) {
				Intent intent = new Intent(RemoteDataListActivity.this, RemoteDataViewActivity.class);
				intent.putExtra("id", str_selectedId);
				startActivityForResult(intent, 1);
			}

			if (lv_operate[i].equals("删除")) {
				// Deletion waits for confirmation, which comes back as i_msg_deleteConfirm.
				Utility.confirmMessageBox(this, "数据将被删除，是否继续?", myHandler, i_msg_deleteConfirm);
			}
		}
	}
	
	private void onMessage_deleteConfirm(Message msg) {
		if (msg.what == i_msg_deleteConfirm) {
			String str_msg = msg.obj.toString();
			// Only an Ok answer proceeds; any other answer ends the chain with no request.
			if (str_msg.equals("Ok")) {
				pd = ProgressDialog.show(RemoteDataListActivity.this, "",
						"正在删除...");
				pd.setCancelable(true);
				// The selected id has its quotes doubled, and the condition also requires the
				// user's company id.
				Utility.deletesForData("a_remoteData", "id='"
						+ str_selectedId.replace("'", "''") + "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'", myHandler,
						i_msg_deleteResult);
			}
		}
	}
	
	private void onMessage_deleteResult(Message msg) {
		if (msg.what == i_msg_deleteResult) {
			String str_msg = msg.obj.toString();

			if (str_msg.equals("timeout")) {
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
				return;
			}

			if (Utility.isQuerySuccess(str_msg)) {
				// After success the list is reloaded with the base condition, which drops any
				// search filter and returns to the first page through initListView.
				Utility.messageBox(this, "数据删除完成");
				// 重新刷新菜单
				Utility.querryForData("a_remoteData",
						strLoadCondition, myHandler, i_msg_loadRemoteData);
			} else {
				Utility.messageBox(this, "数据删除失败");
			}
		}
	}

	/**
	 * 取出当前页（每页10条）的数据
	 * 
	 * @param l_rd
	 *            全部数据
	 */
	private List<Map<String, Object>> getData(List<remoteData> l_rd) {
		list.clear();
		for (int i = 0; i < 10; i++) {
			// The loop stops at the end of the data, so the last page can hold fewer than ten
			// rows: with 25 rows, index 2 takes rows 20 to 24.
			if (l_rd.size() > index * 10 + i) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", l_rd.get(index * 10 + i).id);
				map.put("title", l_rd.get(index * 10 + i).Data1);
				map.put("info", l_rd.get(index * 10 + i).Data2);
				list.add(map);
			} else {
				break;
			}

		}
		return list;
	}

}
