/*
 * Shows a task passed in by the caller and lets the user submit either a tracking result or a
 * review, then closes. onCreate binds the views and fills them from the intent's Task, and
 * requestCode 5 switches the screen into review mode. Saving opens a confirm box, and everything
 * after that runs as a chain of messages on myHandler: confirm, then update the task, then insert
 * a notice, then confirm success, then setResult and finish. Each server reply dismisses the
 * progress dialog opened before its request.
 */
package com.qualezo.yidongbangong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Notice;
import com.qualezo.model.Task;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles its own back and save clicks. The str_ fields are shared state that getdata fills before
 * updateTask and insertNotice read them.
 */
public class TaskResultActivity extends Activity implements View.OnClickListener{
	private TextView tv_title,tv_topic,tv_startTime,tv_endTime,tv_releaseTime,tv_taskContent,
	tv_releaseUserID,tv_performUserID,tv_hintTitle,tv_hintResult,tv_changeTitle;
	private EditText et_result;
	private Spinner sp_taskStatus;
	private ImageView iv_hintSplit;
	private ArrayAdapter<String> adapter;
	/**
	 * Read from the intent. 5 selects review mode everywhere, and 6 only changes the confirm
	 * wording in onClick.
	 */
	private int requestCode;
	private String str_title;
	/**
	 * The three time strings start as the Task's raw values and are rebuilt in getdata when they
	 * were 14 characters long.
	 */
	private String str_startTime;
	private String str_endTime;
	private String str_releaseTime;
	private String str_finishTime;
	private String str_taskContent;
	private String str_result;
	/**
	 * Set only by MyItemSelectedListener. In review mode it holds a mapped status rather than the
	 * spinner label.
	 */
	private String str_taskStatus;
	private String str_createTime;
	private String str_releaseUserID;
	private String str_performUserID;
	private String id;

	private ProgressDialog pd;
	/**
	 * Message codes routed through myHandler, one per step of the submit chain.
	 */
	private int MSG_WHAT_SubmitData=1;
	private int MSG_WHAT_SetResult=2;
	private int MSG_WHAT_ConfirmSubmit=3;
	private int MSG_WHAT_InserNotice=4;
	
	private String str_topic,str_review;//审核意见
	

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Must run before setContentView, because window features cannot be requested once
	        // content is set.
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除主题标题
	        setContentView(R.layout.activity_taskresult);
	        initView();
	        // Runs after initView because it writes into the views bound there.
	        loadIntentData();
	 }
	 
	 private void initView(){
		 tv_title=(TextView)findViewById(R.id.taskresult_title);
		 tv_topic=(TextView)findViewById(R.id.taskresult_topic);
		 tv_startTime=(TextView)findViewById(R.id.taskresult_starttime);
		 tv_endTime=(TextView)findViewById(R.id.taskresult_endtime);
		 tv_releaseTime=(TextView)findViewById(R.id.taskresult_releasetime);
		 tv_taskContent=(TextView)findViewById(R.id.taskresult_taskcontent);
		 tv_releaseUserID=(TextView)findViewById(R.id.taskresult_releaseuserid);
		 tv_performUserID=(TextView)findViewById(R.id.taskresult_performuserid);
		 
		 et_result=(EditText)findViewById(R.id.taskresult_result);
		 
		 iv_hintSplit=(ImageView)findViewById(R.id.taskresult_hintsplit);
		 tv_hintTitle=(TextView)findViewById(R.id.taskresult_hintTitle);
		 tv_hintResult=(TextView)findViewById(R.id.taskresult_hintresult);
		 tv_changeTitle=(TextView)findViewById(R.id.taskresult_changeTitle);
		 
		 findViewById(R.id.taskresult_back).setOnClickListener(this);
		 findViewById(R.id.taskresult_save).setOnClickListener(this);
		 //限制内容长度
		 et_result.addTextChangedListener(new MaxLengthWatcher(this,500,et_result));
	 }
	 
	 private void initSpinner(String[] str_taskStatus){
		    sp_taskStatus=(Spinner)findViewById(R.id.taskresult_taskstatus);
			adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, str_taskStatus);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			sp_taskStatus.setAdapter(adapter);
			sp_taskStatus.setSelection(0);
			sp_taskStatus.setVisibility(View.VISIBLE);    
			sp_taskStatus.setOnItemSelectedListener(new MyItemSelectedListener());
	 }
	 
	 private void loadIntentData(){
		 // The intent must carry a Serializable Task under "Task" and an int "requestCode". A
		 // missing Task fails at t.id.
		 Task t=(Task)getIntent().getSerializableExtra("Task");
		 id=t.id;
		 requestCode=getIntent().getExtras().getInt("requestCode");
		 str_createTime=t.CreateTime;
		 
		 tv_topic.setText(t.Topic);
		 tv_taskContent.setText(t.TaskContent);
		 et_result.setText(t.Result);//默认值
		 tv_releaseUserID.setText(t.ReleaseUserID);
		 tv_performUserID.setText(t.PerformUserID);

	        // Only 14-character values, the same length as the yyyyMMddHHmmss stamps used below,
	        // are shown through separateDateString. Other values leave the view untouched but are
	        // kept raw for submission.
	        String starttime=str_startTime=t.StartTime;
	        if(starttime.length()==14)
	    		tv_startTime.setText(Utility.separateDateString(starttime));

	        String endtime=str_endTime=t.EndTime;
	        if(endtime.length()==14)
	    		tv_endTime.setText(Utility.separateDateString(endtime));
	        
	        String releasetime=str_releaseTime=t.ReleaseTime;
	        if(releasetime.length()==14)
	    		tv_releaseTime.setText(Utility.separateDateString(releasetime));        
	    	
	       if(requestCode==5){
	    	   
	    	   // In review mode et_result is emptied so it collects the review opinion, while the
	    	   // earlier result is shown read-only in tv_hintResult.
	    	   et_result.setText(""); 
	    	   tv_title.setText("审核任务");
	    	   tv_changeTitle.setText("审核记录");
	    	   
	    	   iv_hintSplit.setVisibility(View.VISIBLE);
	    	   tv_hintTitle.setVisibility(View.VISIBLE);
	    	   tv_hintResult.setVisibility(View.VISIBLE);

               tv_hintResult.setText(t.Result);
               
				// These labels are not stored as-is. The listener maps position 0 to "已审核" and
				// position 1 to "下达".
				String[] str_taskstatus = {"审核","未通过"}; 
	    	    initSpinner(str_taskstatus);
	    	    
		        
	    	}else{
	    		
		    	String[] str_taskstatus = {"未完成","完成"}; 
	    		initSpinner(str_taskstatus);
	    	}
	 }
	 
	 

	 @Override
	 public void onClick(View v) {
		 switch(v.getId()){
		
		   case R.id.taskresult_back:

	              finish();   

			   break;
	      case R.id.taskresult_save:	
	    	  Utility.checkLoadStatus(this);
	    	  // Any code other than 6 gets the review wording, including codes that are not 5.
	    	  if(requestCode==6){
	    		  str_title="你确定提交跟踪结果吗？";
	    	  }else{
	    		  str_title="你确定提交审核结果吗？";
	    	  }
	    	  // The confirm box reports back as MSG_WHAT_ConfirmSubmit. confirmSubmit continues
	    	  // only when the message object reads "Ok".
	    	  Utility.confirmMessageBox(this, str_title, myHandler, MSG_WHAT_ConfirmSubmit);
	    	  break;

		   default:
		   break;
		   
		 }
	 }
	 
	 
	 //Spinner after choosing 
	 private class MyItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// With the default selection at position 0, review mode yields "已审核" and tracking
				// mode yields the first label, "未完成".
				if(requestCode==5){			
				
					if(position==0){
						str_taskStatus="已审核";
					}else if(position==1){
						str_taskStatus="下达";
					}
				}else{
					str_taskStatus=adapter.getItem(position);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		  
	  }
	     @SuppressLint("HandlerLeak")
	  	 final	Handler myHandler = new Handler() {
	   	        public void handleMessage(Message msg) {	 	
				   if(pd!=null){		
						  pd.dismiss();
					        pd=null;
					 }   
					confirmSubmit(msg);//确定提交
					submitResutl(msg);//提交
					insertNoticeResult(msg);//发布通知
		        	setResult(msg);//返回上一层
	        	
	    	}
	    };
	    
		private void confirmSubmit(Message msg){
			if(msg.what==MSG_WHAT_ConfirmSubmit){
				 // msg.obj must be non-null for every message that carries this what value.
				 String str_msg=msg.obj.toString();
				 if(str_msg.equals("Ok")){
					   getdata();//获取数据
					   updateTask();
				}
			}
		}
	    @SuppressLint("SimpleDateFormat")
	    private void getdata(){
	    	
			final Date date = new Date(System.currentTimeMillis()) ;
		    // Finish time is local now formatted to 14 digits, matching the length check applied
		    // to the other times.
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		    str_finishTime = dateFormat.format(date);	   
		    str_topic=Utility.ReplaceString(tv_topic.getText().toString().trim());
		    // Times that were displayed are read back from their views through combineDateString.
		    // Any other length is sent back unchanged.
		    str_startTime=str_startTime.length()==14?Utility.combineDateString(tv_startTime.getText().toString()):str_startTime;
		    str_endTime=str_endTime.length()==14?Utility.combineDateString(tv_endTime.getText().toString()):str_endTime;
		    str_releaseTime=str_releaseTime.length()==14?Utility.combineDateString(tv_releaseTime.getText().toString()):str_releaseTime;
		    str_taskContent=Utility.ReplaceString(tv_taskContent.getText().toString().trim());
		    str_releaseUserID=tv_releaseUserID.getText().toString();
		    str_performUserID=tv_performUserID.getText().toString();

		    // Review mode resubmits the original result untouched, and the typed text goes only
		    // into str_review. In tracking mode the typed text is used for both fields.
		    if(requestCode==5){
		    	
		    	str_result=tv_hintResult.getText().toString();
		    	
		    }else{
		    	
		    	str_result=Utility.ReplaceString(et_result.getText().toString().trim());

		    }
		    str_review=Utility.ReplaceString(et_result.getText().toString().trim());
	    }
	    
	    private void updateTask(){
	    	
	    	// Expects getdata to have run first, since every field below comes from it. The dialog
	    	// stays up until myHandler receives the reply.
	    	pd = ProgressDialog.show(this, "","正在提交结果...");
			
			Task task = new Task();
			task.id=id;
			task.Topic=str_topic;
			task.StartTime=str_startTime;
			task.EndTime=str_endTime;
			task.ReleaseTime=str_releaseTime;
			task.TaskContent=str_taskContent;
			task.Result=str_result;
			task.TaskStatus=str_taskStatus;
			task.FinishTime=str_finishTime;
			task.ReleaseUserID=str_releaseUserID;
			task.PerformUserID=str_performUserID;
			task.Corp_ID=Globle.curUser.Corp_ID;
			task.CreateTime=str_createTime;     
			// Sent as SQL expression text, not a formatted time. Its pattern yields the same
			// 14-digit shape as the local SimpleDateFormat.
			task.UpdateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
	        task.UpdaterID=Globle.curUser.User_ID;
	        
			String str_data = Globle.gson.toJson(task);
			// The server reply comes back as MSG_WHAT_SubmitData, which submitResutl handles.
			Utility.updateForData("a_task",str_data, myHandler,MSG_WHAT_SubmitData);	    	
	    	
	    }
	    
		@SuppressLint("SimpleDateFormat")
		private void insertNotice() {
			
			pd = ProgressDialog.show(this, "", "正在发布通知...");
			
			final Date date_current = new Date(System.currentTimeMillis()) ;
			// 3*24*60*60*1000 is 259,200,000 ms. That fits in an int before it is added to the
			// long time, so the product does not overflow.
			Date date_expire = new Date(System.currentTimeMillis()+3*24*60*60*1000);//三天过期时间	    
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); 
		    String str_releasetime=dateFormat.format(date_current);
		    String str_expireTime=dateFormat.format(date_expire);
		    
			Notice n=new Notice();
			n.Topic="任务通知";
			n.NoticeType="系统通知";
			n.ReadLevel="个别";
			
	    	  // A tracking submission notifies the releaser, and a review notifies the performer,
	    	  // quoting str_review.
	    	  if(requestCode!=5){
	    		  
				   n.AcceptUserIDS=str_releaseUserID;
				   n.Content=str_performUserID+"提交了主题为"+str_topic+"的任务的结果跟踪，请尽快查阅。";
	    		  
	    	  }else{
				   n.AcceptUserIDS=str_performUserID;
				   n.Content=str_releaseUserID+"审核了主题为"+str_topic+"的任务，审核意见为："+str_review+"。";	    		  
	    	  }
			n.ReleaseTime=str_releasetime;
			n.ExpireTime=str_expireTime;
			n.ReleaseUserID="系统";
			n.NoticeStatus="发布";
			n.Corp_ID=Globle.curUser.Corp_ID;
			n.CreateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
			n.UpdateTime="DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
	        n.UpdaterID=Globle.curUser.User_ID;
		       
	        String str_data = Globle.gson.toJson(n);
			// The reply arrives as MSG_WHAT_InserNotice, which insertNoticeResult handles.
			Utility.createIdInsertForData("a_notice",str_data, myHandler,MSG_WHAT_InserNotice);	
		
	    }    
		 
		 private void submitResutl(Message msg){
			   if(msg.what==MSG_WHAT_SubmitData){
 			   	String str_msg=msg.obj.toString();
	            // The literal "timeout" is checked before isQuerySuccess. A notice is only
	            // attempted after the task update succeeded.
	            if(str_msg.equals("timeout")){ 
					 Utility.messageBox(this, "操作超时，请检查网络后重试。");
				}else if (Utility.isQuerySuccess(str_msg)) {
					insertNotice();//发布任务通知

				}else {
					Utility.messageBox(this,"提交失败！与服务器交互出现故障");
				}
	        }
		}
	
		 private void insertNoticeResult(Message msg){
			   if(msg.what==MSG_WHAT_InserNotice){
				   	String str_msg=msg.obj.toString();
		            if(str_msg.equals("timeout")){ 
						 Utility.messageBox(this, "操作超时，请检查网络后重试。");
					}else if (Utility.isQuerySuccess(str_msg)) {
						 // Chains one more round: the success box posts MSG_WHAT_SetResult, which
						 // closes the screen.
						 Utility.confirmMessageBox(TaskResultActivity.this, "提交结果成功。",myHandler,MSG_WHAT_SetResult);
					}else {
						// On this path the task was already updated, so the activity stays open
						// with only the notice missing.
						Utility.messageBox(this,"提交任务结果成功，发布任务通知失败！与服务器交互出现故障");
					}
			   }
		}
		 
	    private void setResult(Message msg){
	    	if(msg.what==MSG_WHAT_SetResult){ 
	    		 // The caller receives its own requestCode back as the result code.
	    		 setResult(requestCode);
				 finish();//返回上一层   
	        }
		}
    
}
