/*
 * Lets the user pick users of their company from a checkbox list and returns the picked user IDs
 * to the screen that started it. onCreate reads the caller's requestCode and starts the query.
 * myHandler fills the parallel name and ID lists and only then creates the adapter, whose
 * isSelected map holds one checked flag per row position. Row taps and the select-all row update
 * that map and checkNum, and the add button collects the IDs whose flag is true before finishing.
 */
package com.qualezo.yidongbangong;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.user;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private RelativeLayout layout;// 全选布局
	private ListView listView;// 列表
	private Button btn_add;// 添加按钮
	private CheckBox selectAll;// 选择框
	private MyAdapter adapter;// 适配器
	/**
	 * Number of checked rows shown on the add button; the click handlers keep it in step with
	 * isSelected.
	 */
	private int checkNum;// 记录选择的数目
	/**
	 * Names and user IDs are parallel: position i in both lists is the same user, and isSelected
	 * keys use the same positions.
	 */
	private List<String> list = new ArrayList<String>();// 获取返回来的姓名
	private List<String> list_UserID = new ArrayList<String>();// 用来保存操作人ID
	private List<String> list_id = new ArrayList<String>();// 获取返回的IDS
	/**
	 * getADD passes this back as the result code, so the caller can tell which picker answered.
	 */
	private int requestCode;// 用来识别是哪个界面请求的UserList
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userlist);
		Utility.checkLoadStatus(this);
		layout = (RelativeLayout) findViewById(R.id.userlist_layout);
		listView = (ListView) findViewById(R.id.userlist_listview);
		btn_add = (Button) findViewById(R.id.userlist_add);
		selectAll = (CheckBox) findViewById(R.id.userlist_checkbox);
		findViewById(R.id.userlist_back).setOnClickListener(this);
		// Defaults to 0 when the caller sent no requestCode extra.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		queryUser();
		btn_add.setOnClickListener(this);
		layout.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userlist_back:
			finish();
			break;
		case R.id.userlist_add:
			getADD();
			finish();
			break;
		case R.id.userlist_layout:
			// 根据是否选中进行全选和全不选
			if (selectAll.isChecked()) {
				selectAll.setChecked(false);
				for (int i = 0; i < list.size(); i++) {
					adapter.getIsSelected().put(i, false);
				}
				checkNum = 0;
			} else {
				selectAll.setChecked(true);
				for (int i = 0; i < list.size(); i++) {
					adapter.getIsSelected().put(i, true);
				}
				checkNum = list.size();
			}
			dataChanged();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// 获取点击项的ViewHolder
		ViewHolder holder = (ViewHolder) arg1.getTag();
		// 切换勾选状态
		holder.checbox.toggle();
		adapter.getIsSelected().put(arg2, holder.checbox.isChecked());
		if (holder.checbox.isChecked() == true) {
			checkNum++;
		} else {
			checkNum--;
		}
		// Select-all is checked only while no row is unchecked: with three users and two checked,
		// checking the third leaves no false value.
		if (adapter.isSelected.containsValue(false)) {
			selectAll.setChecked(false);
		} else {
			selectAll.setChecked(true);
		}
		btn_add.setText("添加(" + checkNum + ")");
	}

	/**
	 * 将选中的用户ID返回给请求界面
	 */
	private void getADD() {
		for (int i = 0; i < list.size(); i++) {
			// Collects IDs in list order into list_id, which is not cleared here; the screen
			// finishes right after.
			if (adapter.getIsSelected().get(i) == true) {
				list_id.add(list_UserID.get(i));
			}
		}
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("list_id", (ArrayList<String>) this.list_id);
		intent.putExtras(bundle);
		// The caller's own intent is returned with the list_id extra, using requestCode as the
		// result code.
		this.setResult(this.requestCode, intent);
	}

	private void dataChanged() {
		// 通知listView刷新
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// TextView显示最新的选中数目
		btn_add.setText("添加(" + checkNum + ")");
	}

	/**
	 * 初始化数据，查询所有该公司用户
	 */
	private void queryUser() {
		pd = ProgressDialog.show(this, "", "正在加载……");
		pd.setCancelable(true);
		String condition = "Corp_ID = '" + Globle.curUser.Corp_ID + "'";
		Utility.querryForData("a_user", condition, myHandler, 1);
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// Built after the reply fills list, so initData marks every loaded row unchecked.
			isSelected = new HashMap<Integer, Boolean>();
			// 初始化数据
			initData();
		}

		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		// 用来控制CheckBox的选中状况
		private HashMap<Integer, Boolean> isSelected;

		// 初始化isSelected的数据
		private void initData() {
			for (int i = 0; i < list.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// 获取userlist_listview_content
				convertView = mInflater.inflate(R.layout.userlist_listview_content, null);
				holder.name = (TextView) convertView.findViewById(R.id.userlist_name);
				holder.id = (TextView) convertView.findViewById(R.id.userlist_id);
				holder.checbox = (CheckBox) convertView.findViewById(R.id.userlist_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(list.get(position));
			holder.id.setText(list_UserID.get(position));
			// Set on every bind because a recycled row view still shows the previous row's
			// checkbox state.
			holder.checbox.setChecked(getIsSelected().get(position));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView name;
		public TextView id;
		public CheckBox checbox;
	}

	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply to queryUser: names and IDs are appended in reply order and a new adapter is
			// set; on timeout or a failed query no adapter is set.
			case 1: {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				String str_resp = msg.obj.toString();
				if (str_resp.equals("timeout")) {
					Utility.messageBox(UserListActivity.this, "操作超时，请检查网络后重试。");
				} else if (Utility.isQuerySuccess(str_resp)) {
					List<user> lu = Globle.gson.fromJson(Utility.getQueryResultRowsStr(str_resp),
							new TypeToken<List<user>>() {
							}.getType());
					for (int i = 0; i < lu.size(); i++) {
						list.add(lu.get(i).Name);
						list_UserID.add(lu.get(i).User_ID);
					}
					adapter = new MyAdapter(UserListActivity.this);
					UserListActivity.this.listView.setAdapter(adapter);
				}
			}
				break;
			default:
				break;
			}
		}
	};
}
