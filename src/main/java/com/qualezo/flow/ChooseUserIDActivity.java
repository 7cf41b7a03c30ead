/*
 * Lets the user pick several responsible users for a flow node from a JSON list passed in the
 * list_NodeUser extra. onCreate parses it into NodeUser records, sorts their distinct role IDs,
 * and builds one collapsible section per role with a checkbox per user. View IDs are computed from
 * role and user indices, so the listeners can map a clicked view back to its record. Each checkbox
 * change adds or removes a map in userIds. The confirm button turns those maps into two parallel
 * arrays on the launching Intent and then finishes.
 */
package com.qualezo.flow;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.NodeUser;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 *选择子节点负责人，可以多选
 */
public class ChooseUserIDActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

	/**
	 * Base offsets for generated view IDs: role i gets click area 1000000+i, icon 3000000+i and
	 * user container 4000000+i, while user j under role i gets checkbox 2000000+j+i*10000.
	 */
	private int UserChooseClickID=1000000, UserChooseCBoxID=2000000, UserChooseTitleID=3000000, UserChooseUserLayoutID=4000000;
	private List<NodeUser> list_nu = new ArrayList<NodeUser>();
	/**
	 * Selected users in the order they were checked; each map holds keys userIds (the UserId_id)
	 * and User_ID.
	 */
	private List<Map<String,String>> userIds =new ArrayList<Map<String,String>>();
	private String[] roles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flow_choosejointnode);
		
		findViewById(R.id.flow_choosejoint_nodeuser_back).setOnClickListener(this);
		findViewById(R.id.flow_choosejoint_nodeuser_cancel).setOnClickListener(this);
		findViewById(R.id.flow_choosejoint_nodeuser_sure).setOnClickListener(this);
		
		String msg=getIntent().getExtras().getString("list_NodeUser");
		
		LogUtil.i("负责人数据", msg);
		list_nu=Globle.gson.fromJson(Utility.getQueryResultRowsStr(msg),
				new TypeToken<List<NodeUser>>(){}.getType());
		
		LinearLayout mainView=(LinearLayout)findViewById(R.id.flow_choosejoint_nodeuser);
		
		// The TreeSet drops duplicate role IDs and keeps them sorted, so pollFirst fills roles in
		// ascending order.
		TreeSet<String> tr=new TreeSet<String>();
		for (int i = 0; i < list_nu.size(); i++) {
			tr.add(list_nu.get(i).RoleID);
		}
		
		roles=new String[tr.size()];
		for (int i = 0; i < roles.length; i++) {
			roles[i]=tr.pollFirst();
		}
		for (int i = 0; i < roles.length; i++) {
			View roleView=LayoutInflater.from(this).inflate(R.layout.flow_choosejoint_role_item, null);
			mainView.addView(roleView);
			ImageView ivTitle=(ImageView)roleView.findViewById(R.id.flow_choosejoint_role_ivTitle);
			TextView tvRoleId=(TextView)roleView.findViewById(R.id.flow_choosejoint_role_tvRoleId);
			LinearLayout userLayout=(LinearLayout)roleView.findViewById(R.id.flow_choosejoint_role_userLayout);
			LinearLayout clickLayout=(LinearLayout)roleView.findViewById(R.id.flow_choosejoint_role_click);
			
			// Scans the whole list for each role, so j is the user's index in list_nu, which the
			// checkbox ID encodes for onCheckedChanged.
			for (int j = 0; j < list_nu.size(); j++) {
				if (list_nu.get(j).RoleID.equals(roles[i])) {
					View userView=LayoutInflater.from(this).inflate(R.layout.flow_choosejoint_user_item, null);
					userLayout.addView(userView);
					TextView tvUserId=(TextView)userView.findViewById(R.id.flow_choosejoint_user_name);
					CheckBox cBox=(CheckBox)userView.findViewById(R.id.flow_choosejoint_user_checkbox);
					tvUserId.setText(list_nu.get(j).User_ID);
					cBox.setId(UserChooseCBoxID+j+i*10000);
					cBox.setOnCheckedChangeListener(this);
				}
			}
			ivTitle.setId(UserChooseTitleID+i);
			userLayout.setId(UserChooseUserLayoutID+i);
			clickLayout.setId(UserChooseClickID+i);
			clickLayout.setOnClickListener(this);
			tvRoleId.setText(roles[i]);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back falls through to the cancel case, so both close the screen without calling
		// setResult.
		case R.id.flow_choosejoint_nodeuser_back:;
		case R.id.flow_choosejoint_nodeuser_cancel:finish();
		
		break;
		
		case R.id.flow_choosejoint_nodeuser_sure:
				// Fills both arrays index by index from userIds, so s_userIds[k] and s_User_ID[k]
				// describe the same person.
				String[] s_userIds=new String[userIds.size()];
				String[] s_User_ID=new String[userIds.size()];
				for (int i = 0; i < userIds.size(); i++) {
					s_userIds[i]=userIds.get(i).get("userIds");
					s_User_ID[i]=userIds.get(i).get("User_ID");
				}
				Bundle mBundle=new Bundle();
				mBundle.putStringArray("userIds", s_userIds);
				mBundle.putStringArray("User_ID", s_User_ID);
				getIntent().putExtras(mBundle);
				// Uses the requestCode extra, or 0 if it is absent, as the result code and returns
				// the incoming Intent carrying the arrays.
				setResult(getIntent().getIntExtra("requestCode", 0), getIntent());
				finish();
		break;
		}
		
		
		Log.e("v.getId()",v.getId()+"");
		// Every click also reaches this loop; a role header click toggles its user container
		// between GONE and VISIBLE and swaps the header icon to match.
		for (int i = 0; i < roles.length; i++) {
			Log.e("v.getId()",v.getId()+"="+(UserChooseClickID+i));
			if(v.getId()==UserChooseClickID+i){
				ImageView iv=(ImageView)findViewById(UserChooseTitleID+i);
				LinearLayout ll=(LinearLayout)findViewById(UserChooseUserLayoutID+i);
				if (ll.getVisibility()==View.GONE) {
					iv.setBackgroundResource(R.drawable.jian);
					ll.setVisibility(View.VISIBLE);
				}else{
					iv.setBackgroundResource(R.drawable.jia);
					ll.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// checkbox id = UserChooseCBoxID + user index + role index * 10000
		int userIndex=(buttonView.getId()-UserChooseCBoxID)%10000;
		if (buttonView.isChecked()) {
			Map<String,String> map=new HashMap<String, String>();
			map.put("userIds", list_nu.get(userIndex).UserId_id);
			map.put("User_ID", list_nu.get(userIndex).User_ID);
			userIds.add(map);
		}else{
			// On uncheck, entries whose userIds value matches this user's UserId_id are removed.
			for (int i = 0; i < userIds.size(); i++) {
				if (userIds.get(i).get("userIds").equals(list_nu.get(userIndex).UserId_id)) {
					userIds.remove(i);
				}
			}
		}
		
	}
	

}
