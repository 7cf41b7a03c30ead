/*
 * Shows the current user's interest records from the a_interest table as a list paged ten rows at
 * a time, with search, view, edit and delete. onCreate sends the first query, and every server
 * reply or dialog choice comes back as a Message to myHandler, which passes it to all four
 * onMessage_ methods; each acts only on its own what code. The full result is kept in l_data while
 * list holds only the current page, which getData refills from l_data and index before checkButton
 * and initTextView reset the pager. A long-press stores str_selectedId, which the later delete
 * confirmation and delete request read.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.interest;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//意向查询列表
public class InterestListActivity extends BaseActivity implements
View.OnClickListener{

	private ListView listView;
    private SimpleAdapter adapter;
    private ProgressDialog pd; 
    private TextView currentpage;
    private TextView totalpage;
    private Button btn_last;
    private Button btn_next;
    /**
     * Zero-based page number; page index covers rows index*10 to index*10+9 of l_data.
     */
    private int index = 0;
    /**
     * Row count of the last loaded result, used by the page arithmetic in checkButton and
     * initTextView.
     */
    private int size = 1;
    private String[] lv_operate;
    /**
     * Backing list of the adapter; paging refills this same object, so it must not be replaced
     * after the adapter is built.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    List<interest> l_data = new ArrayList<interest>();
    /**
     * The what codes of all messages reaching the shared myHandler; they must stay distinct,
     * because each onMessage_ method filters on one of them.
     */
    private int i_msg_loadData = 1;//调出数据
    private int i_msg_openOrdelete = 2;//调出编辑或删除选项
    private int i_msg_deleteConfirm = 3;//删除确认框
    private int i_msg_deleteResult = 4;//删除结果
    /**
     * Base where clause limiting rows to the current user and corp; search appends to it and the
     * reload after a delete reuses it.
     */
    private String strLoadCondition; 
    private String str_selectedId = "-1";//调出选择的编号
    private String[] operateArray = null;
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_interestlist);
        
        // The first message that reaches myHandler dismisses this dialog.
        pd = ProgressDialog.show(this, "", "正在加载...");
    	 pd.setCancelable(true);
        
    	Utility.checkLoadStatus(this);//登录确认
    	
        //获取上级页面获取的操作权限
		operateArray=this.getIntent().getStringArrayExtra("OperateArray");	
		lv_operate=getListViewOperateAuthority( operateArray);
		
		
        currentpage = (TextView)findViewById(R.id.list_currentpage);
        totalpage = (TextView)findViewById(R.id.list_totalpage);
        btn_last = (Button)findViewById(R.id.list_forward);
        btn_next = (Button)findViewById(R.id.list_backward);
        
        findViewById(R.id.List_icon_s).setOnClickListener(this);
        findViewById(R.id.Title_back).setOnClickListener(this);
        btn_last.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        
        //调出数据
        strLoadCondition = "PickUserID='"
				+ Globle.curUser.User_ID + "' and Corp_ID = '"
				+ Globle.curUser.Corp_ID + "'";
        // The reply is delivered to myHandler with what set to i_msg_loadData.
        Utility.querryForData("a_interest", strLoadCondition, myHandler, i_msg_loadData);
    }  
    
    /**
     * Runs after every successful load, including searches and the reload after a delete, so it
     * always returns to the first page with a new adapter.
     */
    private void initListView(List<interest> l_data){//数据调出后
        index = 0;
        listView= (ListView) findViewById(R.id.list_listView);
        list = getData(l_data);
        adapter = new SimpleAdapter(this, list,
                R.layout.x_listview_item, new String[] {"title","info"}, new int[] {R.id.title,R.id.info});
            listView.setAdapter(adapter);
            
        // checkButton must come first: at index 0 it enables the next button, and initTextView
        // then disables both buttons when there is only one page.
        checkButton();
        initTextView(); 
       //点击事件
       listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//点击打开item权限SeeAuthority
				if(getSeeAuthority( operateArray)){
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) 
					listView.getItemAtPosition(arg2);
					// The row map carries the id that getData stored under "id".
					str_selectedId = map.get("id");
					
					Intent intent = new Intent(InterestListActivity.this,InterestManagerActivity.class);
					intent.putExtra("id", str_selectedId);
					intent.putExtra("action", "view");
					startActivityForResult(intent, 1);
				}
			}
       });
       listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			if(lv_operate!=null){	
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) 
				listView.getItemAtPosition(arg2);
				//获取id,删除时需要用
				str_selectedId = map.get("id");

				// The chosen entry comes back to myHandler as i_msg_openOrdelete, with its
				// position in lv_operate.
				Utility.selectMessageBox(InterestListActivity.this, lv_operate, myHandler, i_msg_openOrdelete);
			}else
				Utility.messageBox(InterestListActivity.this, "无相应的权限操作");
			return true;
			}
       });


    }  

    @Override
	public void onClick(View v) {
    	
		if (v.getId() == R.id.List_icon_s) {//搜索
			EditText text = (EditText) findViewById(R.id.List_inputText);
			String str_input = text.getText().toString();
			String str_searchCondition = "";
			// Blank input leaves only the base condition, so searching with an empty box reloads
			// the full list.
			if (!str_input.equals("")) {
				// 转义单引号，防止拼接条件被注入
				String str_escaped = str_input.replace("'", "''");
				// Doubled quotes keep the input inside the string literal, e.g. O'Neil becomes
				// O''Neil; the clause is joined with "and" so the user and corp limit still
				// applies.
				str_searchCondition = " and (Topic like '%" + str_escaped
						+ "%' or PickTIme like '%" + str_escaped + "%')";
			}
			// 输入有效值后，查询数据。
			pd = ProgressDialog.show(this, "", "正在加载……");
			pd.setCancelable(true);
			Utility.querryForData("a_interest", strLoadCondition
					+ str_searchCondition, myHandler, i_msg_loadData);
		}
		
     	if (v.getId() == R.id.Title_back) {
    		finish();
    	}
     	// Moves to the previous page; there is no lower bound here, so it relies on checkButton
     	// disabling this button at index 0.
     	if (v.getId() == R.id.list_forward) {
    		index--;
        	// getData clears and refills the same list object the adapter holds, which is why
        	// notifyDataSetChanged is enough to show the new page.
        	list.clear();
            list = getData(l_data);
            adapter.notifyDataSetChanged();
            checkButton();
            initTextView();
        }
     	if (v.getId() == R.id.list_backward) {
            index++;
        	list.clear();
            list = getData(l_data);
            adapter.notifyDataSetChanged();
            checkButton();
            initTextView();
        }
    }  
	
    public void initTextView(){
        // Rounds up: 23 rows give 2 full pages plus 1, so 3 pages; zero rows is forced to 1 so the
        // pager reads "1/1".
        int total = size / 10;
        if(size % 10 != 0){
        	total += 1;
        }
       
        if(size == 0){
        	total = 1;
        }
        
        totalpage.setText("/" + total);
        int current = index + 1;
        currentpage.setText(current + "");
        
        if(total == current && total == 1){
        	btn_last.setEnabled(false);
        	btn_next.setEnabled(false);
        }
    }
    
    public void checkButton(){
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
    
    final Handler myHandler = new Handler(new Handler.Callback() {  
        @Override  
        public boolean handleMessage(Message msg) {
        	// Every message dismisses the dialog, including plain dialog-choice messages.
        	if(pd != null){
        		pd.dismiss();
        		pd = null;
        	}
           
        	// All four calls run for each message, but each returns at once unless msg.what
        	// matches its own code.
        	onMessage_loadData(msg);
        	onMessage_openOrdelete(msg);
        	onMessage_deleteConfirm(msg);
        	onMessage_deleteResult(msg);
            
            return true;  
        }  
    });
    
    //数据加载，从服务器
    private void onMessage_loadData(Message msg){
    	if(msg.what == i_msg_loadData){
    		String str_msg = msg.obj.toString();
    		if (str_msg.equals("timeout")) {
    			Utility.messageBox(this, "操作超时，请检查网络后重试。");
    		} else if (Utility.isQuerySuccess(str_msg)) {
    			// 查询成功，json数据载入成员变量中
    			l_data = Globle.gson.fromJson(
    					Utility.getQueryResultRowsStr(str_msg),
    					new TypeToken<List<interest>>() {
    					}.getType());

    			size = l_data.size();
    			initListView(l_data);
    		} else {
    			Utility.messageBox(this, "数据载入失败");
    		}
    	}
    }
    //打开编辑或删除。从弹出选择框（list）中接收
    private void onMessage_openOrdelete(Message msg){
    	if(msg.what == i_msg_openOrdelete){
    		String str_msg = msg.obj.toString();
    		// msg.obj carries the selected position as text, and the action is chosen by comparing
    		// the label at that position with the edit, view and delete labels.
    		int i = Integer.parseInt(str_msg);
    		if (lv_operate[i].equals("编辑")) {
    			Intent intent = new Intent(InterestListActivity.this,InterestManagerActivity.class);
    			intent.putExtra("id", str_selectedId);
    			intent.putExtra("action", "edit");
    			startActivityForResult(intent, 1);
    		}else if (lv_operate[i].equals("查看")) {
    			Intent intent = new Intent(InterestListActivity.this,InterestManagerActivity.class);
    			intent.putExtra("id", str_selectedId);
    			intent.putExtra("action", "view");
    			startActivityForResult(intent, 1);
    		}else if (lv_operate[i].equals("删除")) {
    			Utility.confirmMessageBox(this, "数据将被删除，是否继续?", myHandler,
    					i_msg_deleteConfirm);
    		}
    	}
    }
    //确认删除
    private void onMessage_deleteConfirm(Message msg){
    	if(msg.what == i_msg_deleteConfirm){
    		String str_msg=msg.obj.toString();
    		// Only the reply "Ok" starts the delete; any other reply does nothing.
    		if (str_msg.equals("Ok")) {
    			pd = ProgressDialog.show(InterestListActivity.this, "",
    					"正在删除……");
    			pd.setCancelable(true);
    			// The id is placed unquoted and the delete is further limited to the user's
    			// Corp_ID.
    			Utility.deletesForData("a_interest", "id="
    					+ str_selectedId+ " and Corp_ID = '"
						+ Globle.curUser.Corp_ID + "'", myHandler,
    					i_msg_deleteResult);
    		}
    	}
    }
    //删除结果
    private void onMessage_deleteResult(Message msg){
    	if(msg.what == i_msg_deleteResult){
    		String str_msg = msg.obj.toString();
    		if (str_msg.equals("timeout")) {
    			Utility.messageBox(this, "操作超时，请检查网络后重试。");
    		} else if (Utility.isQuerySuccess(str_msg)) {
    			Utility.messageBox(this, "数据删除完成");
    			// Reloads with the base condition only, so any search filter is dropped, and
    			// initListView goes back to page one.
    			Utility.querryForData("a_interest", strLoadCondition, myHandler,
    					i_msg_loadData);
    		} else {
    			Utility.messageBox(this, "数据删除失败");
    		}	
    	}
    }

    /**
     * Copies up to ten rows starting at index*10 into the list field and returns that same object;
     * e.g. 23 rows at index 2 yield rows 20 to 22, then the loop stops early.
     */
    private List<Map<String, Object>> getData(List<interest> l_rd){
    	list.clear();
    	
    		
        for(int i = 0; i < 10; i++){
        	Map<String, Object> map = new HashMap<String, Object>();
        	if(l_rd.size() <= index * 10 + i){
        		break;
        	}
        	
            	map.put("id", l_rd.get(index * 10 + i).id);
                map.put("title",l_rd.get(index * 10 + i).Topic);
                map.put("info", l_rd.get(index * 10 + i).PickTIme);
            
            list.add(map);
        }

        return list;
    }
}
