/*
 * Shows, ten rows per page, the tasks the current user released in their corp, so they can be
 * reviewed. Startup runs in a fixed order: the permission query goes first, and only its
 * successful reply issues the task query, with one progress dialog kept up across both. Every
 * reply arrives at the single handler, and each of its three routines acts only on its own message
 * code. A task reply rebuilds list_task and the shared list_title that the adapter reads, returns
 * to the first page and refreshes the page counter and paging buttons. Tapping a row opens a
 * review, view or detail screen, chosen by the task's status and the loaded permission array.
 */
package com.qualezo.yidongbangong;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Task;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 审核任务界面
 */
public class ReviewTaskActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView currentpage, totalpage;							//当前页，总页数
    private ListView listView;											//显示当前页记录
    private Button btn_last, btn_next;									//上一页，下一页
    private EditText et_condition;										//查询信息
    private ImageView iv_delete, iv_search;								//查询删除，查询
    private TextView tv_review, tv_unreview;							//已审核，未审核
    private ProgressDialog pd;
    /**
     * Zero-based page index, so page n covers list_task positions n*10 to n*10+9.
     */
    private int index = 0;												//页码
    private String condition;
    private List<Task> list_task = new ArrayList<Task>();
    /**
     * Stays the same instance for the whole activity: the adapter is built on it once, and
     * parserResp clears and refills it instead of replacing it, so notifyDataSetChanged shows new
     * rows.
     */
    private List<Map<String, String>> list_title = new ArrayList<Map<String, String>>();    //标题
    private MyListViewAdapter madapter;

    /**
     * The codes must stay distinct, because the handler passes every message to all three routines
     * and each picks its own code.
     */
    private int MSG_WHAT_InitDATA = 0x01;
    private int MSG_WHAT_QueryOperateList = 0x06;						//获取任务操作权限列表
    private int MSG_WHAT_InitFailed = 0x07;								//初始化数据失败
    /**
     * Stays null until the permission reply succeeds; item clicks read it afterwards.
     */
    private String[] operateArray = null;								//任务操作权限数组

    /**
     * 处理异步查询返回的消息
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            getOperateResult(msg);
            initFailed(msg);
            initData(msg);
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reviewtask);
        initView();
        //查询操作权限
        pd = ProgressDialog.show(ReviewTaskActivity.this, "", "加载界面操作权限...");
        queryOperateList(handler, MSG_WHAT_QueryOperateList);
    }
    /**
     * 初始化View
     */
    private void initView() {
        this.currentpage = (TextView) findViewById(R.id.reviewtask_currentpage);
        this.totalpage = (TextView) findViewById(R.id.reviewtask_totalpage);
        this.listView = (ListView) findViewById(R.id.reviewtask_listView);
        this.btn_last = (Button) findViewById(R.id.reviewtask_forward);
        this.btn_next = (Button) findViewById(R.id.reviewtask_backward);
        this.et_condition = (EditText) findViewById(R.id.reviewtask_inputText);
        this.iv_delete = (ImageView) findViewById(R.id.reviewtask_delete);
        this.iv_search = (ImageView) findViewById(R.id.reviewtask_search);
        this.tv_review = (TextView) findViewById(R.id.reviewtask_review);
        this.tv_unreview = (TextView) findViewById(R.id.reviewtask_unreview);

        findViewById(R.id.reviewtask_back).setOnClickListener(this);
        this.btn_next.setOnClickListener(this);
        this.btn_last.setOnClickListener(this);
        this.iv_delete.setOnClickListener(this);
        this.iv_search.setOnClickListener(this);
        this.tv_review.setOnClickListener(this);
        this.tv_unreview.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }
    /**
     * 获取权限操作列表
     * @param msg
     */
    private void getOperateResult(Message msg){
        if(msg.what == MSG_WHAT_QueryOperateList){
            // A literal "timeout" reply marks a network timeout; anything else is treated as a
            // response and checked with isQuerySuccess.
            String str_msg =  msg.obj.toString();
            if(str_msg.equals("timeout")){
                // The box is given handler and MSG_WHAT_InitFailed, the code initFailed acts on by
                // dismissing the dialog and finishing the activity.
                Utility.confirmMessageBox2(ReviewTaskActivity.this, "操作超时，请检查网络后重试。", handler, MSG_WHAT_InitFailed);
            }else{
                if(Utility.isQuerySuccess(str_msg)){
                    operateArray = parserOperateList(str_msg);
                    // The dialog is reused, not dismissed, so the task query started by initData
                    // runs under the same spinner.
                    pd.setMessage("加载任务数据...");
                    initData();
                }else{
                    Utility.confirmMessageBox2(ReviewTaskActivity.this, "加载失败，与服务器交互出现故障", handler, MSG_WHAT_InitFailed);
                }
            }
        }
    }
    /**
     * 初始化数据失败
     * @param msg
     */
    private void initFailed(Message msg){
        if(msg.what == MSG_WHAT_InitFailed){
            if(pd!=null){
                pd.dismiss();
                pd = null;
            }
            finish();
        }
    }
    /**
     * 初始化数据
     */
    private void initData() {
        Utility.checkLoadStatus(ReviewTaskActivity.this);
        // Resets the tab colours to the unreviewed-tab state, since this also runs on return from
        // a child screen.
        tv_review.setBackgroundResource(R.color.lightblue);
        tv_unreview.setBackgroundResource(R.color.darkkhaki);
        //查询已经下达，完成，未完成的任务
        condition = "ReleaseUserID = '" + Globle.curUser.User_ID + "' ";
        condition += "and (TaskStatus ='下达' or TaskStatus = '完成' or TaskStatus ='未完成') ";
        condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
        Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitDATA);
    }
    private void initListView(){
        madapter = new MyListViewAdapter(ReviewTaskActivity.this, list_title);
        listView.setAdapter(madapter);
    }
    /**
     * 初始化文本框
     */
    public void initTextView(){
        // Ceiling division by the page size, e.g. 23 tasks give 2 full pages plus 3 rows, so 3
        // pages; an empty list still shows 1.
        int total = list_task.size() / 10;
        if(list_task.size() % 10 != 0){
            total += 1;
        }
        if(list_task.size() == 0){
            total = 1;
        }
        totalpage.setText("/" + total);
        int current = index + 1;
        currentpage.setText(current + "");
        // Only disables, never enables, so it must run after checkButton, which turns next on for
        // page one even when one page holds everything.
        if(total == current && total == 1){
            btn_last.setEnabled(false);
            btn_next.setEnabled(false);
        }
    }
    /**
     * 检查按钮是否可用
     */
    public void checkButton(){
        if(index <= 0){
            btn_last.setEnabled(false);
            btn_next.setEnabled(true);
        }else if((list_task.size()-index*10) <= 10){
            btn_next.setEnabled(false);
            btn_last.setEnabled(true);
        }else{
            btn_last.setEnabled(true);
            btn_next.setEnabled(true);
        }
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case  R.id.reviewtask_back:
                this.finish();
                break;
            case R.id.reviewtask_search:
                // An empty search still queries, turning each pattern below into '%%'.
                String data = et_condition.getText().toString().trim();
                queryByCondition(data);
                break;
            case R.id.reviewtask_delete:
                et_condition.setText("");
                break;
            case R.id.reviewtask_unreview: //未审核
                Utility.checkLoadStatus(ReviewTaskActivity.this);
                pd = ProgressDialog.show(ReviewTaskActivity.this, "", "正在加载信息...");
                tv_review.setBackgroundResource(R.color.lightblue);
                tv_unreview.setBackgroundResource(R.color.darkkhaki);
                // Rebuilds the same filter as initData; only the dialog differs.
                condition = "ReleaseUserID = '" + Globle.curUser.User_ID;
                condition += "' and (TaskStatus ='下达' or TaskStatus = '完成' or TaskStatus ='未完成') ";
                condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
                Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitDATA);
                break;
            case R.id.reviewtask_review:
                Utility.checkLoadStatus(ReviewTaskActivity.this);
                pd = ProgressDialog.show(ReviewTaskActivity.this, "", "正在加载信息...");
                tv_unreview.setBackgroundResource(R.color.lightblue);
                tv_review.setBackgroundResource(R.color.darkkhaki);
                condition = "ReleaseUserID = '" + Globle.curUser.User_ID + "' and TaskStatus ='已审核' ";
                condition += "and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
                Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitDATA);
                break;
            case R.id.reviewtask_forward: //上一页
                // The range of index relies on checkButton disabling previous on page one and next
                // on the last page.
                index--;
                checkButton();
                initTextView();
                // The adapter is handed the new page index before it redraws.
                madapter.setIndex(index);
                madapter.notifyDataSetChanged();
                break;
            case R.id.reviewtask_backward:
                index++;
                checkButton();
                initTextView();
                madapter.setIndex(index);
                madapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }
    private void queryByCondition(String data) {
        Utility.checkLoadStatus(ReviewTaskActivity.this);
        pd = ProgressDialog.show(ReviewTaskActivity.this, "", "正在查询...");
        pd.setCancelable(true);
        //转义单引号，防止查询条件被篡改
        data = data.replace("'", "''");
        // A local condition, so the field used by the tabs is left unchanged.
        String condition = "ReleaseUserID = '" + Globle.curUser.User_ID + "' ";
        condition +=  "and Corp_ID = '" + Globle.curUser.Corp_ID + "' ";
        condition += "and (TaskStatus ='下达' or TaskStatus = '完成' or TaskStatus ='未完成') ";
        // The or terms are grouped in parentheses so they stay inside the fixed user, corp and
        // status conditions.
        condition += "and (Topic like '%" + data + "%' ";
        condition += "or TaskContent like '%" + data + "%' ";
        condition += "or EndTime like '%" + data + "%' ";
        condition += "or StartTime like '%" + data + "%' ";
        condition += "or ReleaseTime like '%" + data + "%')";
        Utility.querryForData("a_task", condition, handler, MSG_WHAT_InitDATA);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        //审核
        Bundle pBundle = new Bundle();
        // position is relative to the visible page, e.g. the third row of page two is 1*10+2 = 12.
        pBundle.putSerializable("Task", list_task.get(index * 10 + position));
        String status = list_task.get(index * 10 + position).TaskStatus;
        //已下达、已完成，发起人审核
        if((status.equals("完成") || status.equals("未完成")) && getOperateAuthority("审批", operateArray)){//审核
            openActivity(TaskResultActivity.class, 5, pBundle);//任务审核
        }else if(status.equals("已审核")){
            // Reviewed tasks open with no request code and no permission check.
            openActivity(TaskContentActivity.class, pBundle);//任务查看(审核完成)
        }else{
            // Tasks in 下达, and reviewable ones the user may not approve, open with request code 3
            // and the permission array; with no view permission the tap does nothing.
            if (this.getSeeAuthority(operateArray)) {//判断是否有查看权限
                pBundle.putStringArray("OperateArray", operateArray);
                openActivity(TaskContentActivity.class, 3, pBundle);
            }
        }
    }
    /**
     * 初始化数据
     */
    private void initData(Message msg){
        if(msg.what == MSG_WHAT_InitDATA){
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            // These calls run on the old list before the reply is parsed; the calls after parsing
            // match the new data.
            checkButton();
            initTextView();
            String str_msg = msg.obj.toString();
            // A timeout keeps the previous list and page.
            if(str_msg.equals("timeout")){
                Utility.messageBox(ReviewTaskActivity.this, "操作超时，请检查网络后重试。");
                return;
            }
            if (Utility.isQuerySuccess(str_msg)) {
                parserResp(str_msg);
                // The adapter is created on the first successful reply only; later replies reuse
                // it because list_title is the same object.
                if(madapter == null){
                    initListView();
                }else{
                    madapter.notifyDataSetChanged();
                }
                // Every successful load returns to page one, including a search or tab switch made
                // from a later page.
                index = 0;
                madapter.setIndex(index);
                //按新数据刷新页码和翻页按钮
                checkButton();
                initTextView();
            }else{
                Utility.messageBox(ReviewTaskActivity.this, "操作失败,与服务器交互故障");
            }
        }
    }

    private void parserResp(String data) {
        list_task.clear();
        list_title.clear();
        // list_task is swapped for the list gson builds, while list_title is refilled in place.
        list_task = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), new TypeToken<List<Task>>() {
        }.getType());
        for(int i = 0; i < list_task.size(); i ++){
            Map<String, String> map = new HashMap<String, String>();
            // Each row map holds the three labelled strings the adapter shows, with the start time
            // as returned by separateDateString.
            map.put("Title1", "主题：" + list_task.get(i).Topic);
            map.put("Title2", "状态：" + list_task.get(i).TaskStatus);
            map.put("Title3", "开始时间：" + Utility.separateDateString(list_task.get(i).StartTime));
            list_title.add(map);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a child screen, whatever the request or result code, reloads the default
        // pending list.
        pd = ProgressDialog.show(ReviewTaskActivity.this, "", "正在加载信息...");
        pd.setCancelable(true);
        initData();
    }
}
