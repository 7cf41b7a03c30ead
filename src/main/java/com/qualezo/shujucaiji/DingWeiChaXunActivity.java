/*
 * Lists the current user's real-time location records for the current month, ten to a page. It
 * offers a keyword search, a multi-field search dialog, and a detail view shown only when
 * operateArray grants it. Queries reply through handler with MSG_WHAT_InitData, and the dialog's
 * date picker replies with MSG_WHAT_SelectDate. The handler dismisses any progress dialog and
 * hands each message to initData and then to selectDate, which each act only on their own code.
 * index and myAdapter are shared by paging, the reply handling and item clicks, so a row position
 * maps back to list_rtl.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.RealTimeLocation;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DingWeiChaXunActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView lv_listView;
	private List<RealTimeLocation> list_rtl = new ArrayList<RealTimeLocation>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();
	private MyListViewAdapter myAdapter;
	private TextView currentpage, totalpage;// 当前页 总页数
	private EditText et_input, et_location, et_time, et_rem;// 输入框
	private ImageView iv_multi_search, iv_delete;// 精确查询 清空输入
	/**
	 * Permissions passed in the starting intent; they are checked only when an item is clicked.
	 */
	private String[] operateArray;
	private int index = 0;// 索引
	private Button btn_last, btn_next;// 上页下页
	/**
	 * Values read from the multi-search dialog when its query button is pressed.
	 */
	private String str_location, str_time, str_rem;
	private ProgressDialog pd;
	private int MSG_WHAT_InitData = 1;
	private int MSG_WHAT_SelectDate = 7;

	// 异步处理
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (pd != null){
				pd.dismiss();
				pd = null;
			}
			// Every message goes to both methods; each compares msg.what, so at most one of them
			// acts.
			initData(msg);
			selectDate(msg);
			// Returning true tells Handler the message is handled, so Handler's own handleMessage
			// is not called.
			return true;
		}
	});

	private void initData(Message msg) {
		if (msg.what == MSG_WHAT_InitData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout"))
				Utility.messageBox(this, "操作超时，请检查网络后重试。");
			else {
				if (Utility.isQuerySuccess(str_msg)) {
					StartParser(str_msg);
					// The adapter is created on the first successful reply; later replies only
					// notify it, since StartParser refills list_title in place.
					if (myAdapter != null) {
						myAdapter.notifyDataSetChanged();
					} else
						initlistView();
					index = 0;
					// Reached only on success, so myAdapter is non-null here; a failed query
					// leaves the page and buttons as they were.
					myAdapter.setIndex(index);
					checkButton();
					initTextView();
				} else
					Utility.messageBox(this, "查询失败，上传数据至服务器发生故障");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dingweichaxun);
		Utility.checkLoadStatus(this);
		init();
		loadData();
		// Read after loadData starts the query; the list only needs it later, when an item is
		// clicked.
		operateArray = getIntent().getStringArrayExtra("OperateArray");
	}

	public void init() {
		et_input = (EditText) findViewById(R.id.dwcx_inputText);
		lv_listView = (ListView) findViewById(R.id.dwcx_listView);
		iv_multi_search = (ImageView) findViewById(R.id.dwcx_icon_f);
		iv_delete = (ImageView) findViewById(R.id.dwcx_delete);
		currentpage = (TextView) findViewById(R.id.dwcx_currentpage);
		totalpage = (TextView) findViewById(R.id.dwcx_totalpage);
		btn_last = (Button) findViewById(R.id.dwcx_forward);
		btn_next = (Button) findViewById(R.id.dwcx_backward);

		findViewById(R.id.dwcx_back).setOnClickListener(this);
		findViewById(R.id.dwcx_icon_s).setOnClickListener(this);
		iv_multi_search.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		btn_last.setOnClickListener(this);
		btn_next.setOnClickListener(this);

		lv_listView.setOnItemClickListener(this);
	}

	public void loadData() {
		pd = ProgressDialog.show(this, "", "正在加载GPS信息...");
		pd.setCancelable(true);
		// Besides user and corp, the Time column must contain the current yyyyMM text anywhere in
		// it.
		String condition = "User_ID = '" + Globle.curUser.User_ID + "' and Time like '%"
				+ getCurrentMonth() + "%'and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_realtimeLocation", condition,
				handler, MSG_WHAT_InitData);
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentMonth() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
		return dateFormat.format(date);
	}

	// 转义单引号，避免输入破坏查询条件
	private static String escapeSql(String value) {
		// Doubles each single quote, and returns null unchanged when given null.
		return value == null ? null : value.replace("'", "''");
	}

	private void StartParser(String data) {
		list_rtl.clear();
		list_title.clear();
		// list_rtl is reassigned here, while list_title was cleared above and is refilled in the
		// loop.
		list_rtl = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data),
				new TypeToken<List<RealTimeLocation>>() {
				}.getType());
		for (int i = 0; i < list_rtl.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("Title2", "坐标：" + list_rtl.get(i).Location);
			map.put("Title3", "描述：" + list_rtl.get(i).Description);
			String time = list_rtl.get(i).Time;
			// Only a 14-character time goes through separateDateString; null or other lengths are
			// shown as stored.
			if (time != null && time.length() == 14)
				map.put("Title1", "时间：" + Utility.separateDateString(time));
			else
				map.put("Title1", "时间：" + time);

			list_title.add(map);
		}
	}

	private void initlistView() {
		myAdapter = new MyListViewAdapter(this, list_title);
		// The item click listener is already set in init, so it is not set again here.
		lv_listView.setAdapter(myAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dwcx_back:// 返回
			finish();
			break;
		case R.id.dwcx_icon_s:// 搜索
			search();
			break;
		case R.id.dwcx_delete:// 删除
			et_input.setText("");
			break;
		case R.id.dwcx_icon_f:// 精确查询
			multi_search();
			break;
		case R.id.dwcx_forward:// 上页
			// Paging does nothing until a successful reply has created the adapter.
			if (myAdapter == null) {
				break;
			}
			index = index - 1;
			myAdapter.setIndex(index);
			myAdapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		case R.id.dwcx_backward:// 下页
			if (myAdapter == null) {
				break;
			}
			index = index + 1;
			myAdapter.setIndex(index);
			myAdapter.notifyDataSetChanged();
			checkButton();
			initTextView();
			break;
		// 精确查询里面的时间段查询
		case R.id.search_layout_time:
			Utility.selectDate("", this, handler, MSG_WHAT_SelectDate);
			break;
		default:
			break;
		}
	}

	private void selectDate(Message msg) {
		if (msg.what == MSG_WHAT_SelectDate) {
			String str_selectedDate = msg.obj.toString();
			// et_time exists only after multi_search has inflated the dialog, and this message
			// comes only from that field's picker.
			et_time.setText(Utility.separateDate(str_selectedDate));
		}
	}

	public void initTextView() {
		// Page count rounds up, e.g. 23 records give 2, then 3; an empty list still shows one
		// page.
		int total = list_rtl.size() / 10;
		if (list_rtl.size() % 10 != 0)
			total += 1;
		if (list_rtl.size() == 0)
			total = 1;
		totalpage.setText("/" + total);
		int current = index + 1;
		currentpage.setText(current + "");

		// Runs after checkButton and overrides it only for a single page, disabling both buttons.
		if (total == current && total == 1) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(false);
		}
	}

	public void checkButton() {
		if (index <= 0) {
			btn_last.setEnabled(false);
			btn_next.setEnabled(true);
		} else {
			// Records left from this page onward, e.g. 23 records at index 2 leave 3, so next is
			// disabled.
			if (list_rtl.size() - index * 10 <= 10) {
				btn_next.setEnabled(false);
				btn_last.setEnabled(true);
			} else {
				btn_last.setEnabled(true);
				btn_next.setEnabled(true);
			}
		}
	}

	public void search() {
		pd = ProgressDialog.show(this, "", "正在查询GPS信息...");
		pd.setCancelable(true);
		// The escaped keyword fills all three LIKE clauses below; an empty keyword gives '%%'
		// patterns.
		String c = escapeSql(et_input.getText().toString().trim());
		String condition = "User_ID = '"+Globle.curUser.User_ID+"'and Corp_ID = '"+Globle.curUser.Corp_ID+"'"
				+ "and Time like '%" + getCurrentMonth()
				+ "%' and (Location like '%" + c + "%' or Description like '%"
				+ c + "%'  or Rem like '%" + c + "%')";
		Utility.querryForData("a_realtimeLocation", condition,
				handler, MSG_WHAT_InitData);
	}

	private void multi_search() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.position_search_layout, null);
		et_location = (EditText) view.findViewById(R.id.search_layout_location);
		et_time = (EditText) view.findViewById(R.id.search_layout_time);
		et_rem = (EditText) view.findViewById(R.id.search_layout_rem);
		et_time.setOnClickListener(this);// 时间段查询
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("精确查询");
		builder.setView(view);
		builder.setPositiveButton("查询", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				str_location = et_location.getText().toString();
				str_rem = et_rem.getText().toString();
				// The time field holds the display form set by selectDate; combineDateString turns
				// it back into the stored form before it goes into the LIKE.
				str_time = Utility.combineDateString(et_time.getText()
						.toString());
				pd = ProgressDialog.show(DingWeiChaXunActivity.this, "",
						"正在查询GPS信息...");
				pd.setCancelable(true);
				// Time is matched twice, against the current month and the chosen date. The
				// location field is matched against Description, and any empty field gives a '%%'
				// pattern.
				String strCondition = "User_ID ='" + Globle.curUser.User_ID
						+ "' and Corp_ID = '" + Globle.curUser.Corp_ID + "'"
						+ " and Time like '%" + getCurrentMonth()
						+ "%' and Description like '%" + escapeSql(str_location)
						+ "%' and Time like '%" + escapeSql(str_time)
						+ "%' and Rem like '%" + escapeSql(str_rem) + "%'";
				Utility.querryForData("a_realtimeLocation",
						strCondition, handler, MSG_WHAT_InitData);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Nothing opens unless getSeeAuthority accepts operateArray.
		if(getSeeAuthority(operateArray)){
			Bundle mBundle = new Bundle();
			// position counts within the current page, e.g. index 2 and position 4 select record
			// 24.
			mBundle.putSerializable(Globle.REALTIMELOCATION, list_rtl.get(index*10+position));
			openActivity(LocationDetailActivity.class, mBundle);
		}
	}
}
