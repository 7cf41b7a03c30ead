/*
 * Supplies shared behaviour for the app's activities: lifecycle logging, a title-less window,
 * toast and extra helpers, a blocking progress dialog, and Intent launch shortcuts. It also
 * carries a permission flow. queryOperateList asks the server for the current user's role
 * operations for the calling activity, and posts the reply to the caller's Handler. The caller
 * passes that reply text to parserOperateList. The resulting array then drives setOperateForm and
 * the getXxxAuthority checks. Both the query and the parse depend on Globle.curUser, which
 * LoginActivity fills in before any other activity opens.
 */
package com.qualezo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.model.RoleOperate;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.util.List;

/*
 * activity基类
 * 
 */
public class BaseActivity extends Activity {

	private final static String TAG = "BaseActivity"; 
	
	/**
	 * The window feature is requested here, so a subclass has to call super.onCreate before its
	 * own setContentView, because Android rejects feature requests made after content is set.
	 */
	protected void onCreate(Bundle savedInstanceState)  
    {   
		LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onCreate() invoked!!");
        super.onCreate(savedInstanceState);   
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
    }       

    /**
     * Each lifecycle override only logs the concrete subclass name and then delegates to Activity.
     */
    protected void onStart()  
    {
    	LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onStart() invoked!!");
        super.onStart();  
    }  
  
    @Override  
    protected void onRestart()  
    {  
        LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onRestart() invoked!!");
        super.onRestart();  
    }  
  
    @Override  
    protected void onResume()  
    {  
        LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onResume() invoked!!");
        super.onResume();  
    }  
    
    
    @Override  
    protected void onPause()  
    {
    	LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onPause() invoked!!");
        super.onPause();  
    }  
  
    @Override  
    protected void onStop()  
    {  
    	LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onStop() invoked!!");
        super.onStop();  
    }  

    @Override  
    protected void onDestroy()  
    {  
    	LogUtil.d(TAG, "" + this.getClass().getSimpleName() + " onDestroy() invoked!!");
        super.onDestroy();  
    }  

    /**
     * 显示长时间提示
     * @param pMsg
     */
    protected void showLongToast(String pMsg)
    {
    	Toast.makeText(this, pMsg, Toast.LENGTH_LONG).show();
    }
    
    
    /**
     * 显示短时间提示
     * @param pMsg
     */
    protected void showShortToast(String pMsg)
    {
    	Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
    }
    

    /**
     * 显示短时间提示
     * @param pResId
     */
    protected void showShortToast(int pResId)
    {
    	 showShortToast(getString(pResId));
    }
    
    
    /**
     * 判断是否存在该Extra数据
     * @param pExtraKey
     * @return
     */
    protected boolean hasExtra(String pExtraKey)
    {
    	// Returns false when the activity has no Intent, instead of calling hasExtra on null.
    	return getIntent() != null ? getIntent().hasExtra(pExtraKey) : false;
    }
    
 	/*
 	 * 设置进度条对话框，传入标题
 	 */
 	protected ProgressDialog getProgressDialog(String title) {
 		// The dialog is shown at once and cannot be cancelled by the user, so the caller must keep
 		// the return value and close it through dismissPD. Progress runs from 0 to 100.
 		ProgressDialog progressLogin = new ProgressDialog(this);
 		progressLogin.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 		progressLogin.setTitle(title);
 		progressLogin.setMax(100);
 		progressLogin.setCancelable(false);
 		progressLogin.show();

 		return progressLogin;
 	}
 	
 	protected void dismissPD(ProgressDialog pd) {
 		if (pd != null) {
 			pd.dismiss();
 		}
 	}
 	
 	/*
 	 * 查询操作权限，调用者活动名称作为模块名称，以获得操作权限
 	 */
 	protected void queryOperateList(Handler myHandler,int MSG_WHAT){
 		
 		// The condition matches PermissionId against the calling subclass's simple name, so the
 		// server row must be keyed by the activity class name. The reply arrives on myHandler with
 		// what set to MSG_WHAT.
 		Utility.checkLoadStatus(this); // 检查加载状态
 		
 		String strCondition = "RoleID = '" + Globle.curUser.RoleID + "'";
 		strCondition += " and OpType = 'term' ";
 		strCondition += "and PermissionId ='" + this.getClass().getSimpleName() + "'";
 		strCondition += " and Corp_ID = '" + Globle.curUser.Corp_ID + "'";
 		Utility.querryForData("a_roleOperate", strCondition, myHandler, MSG_WHAT);
 	}
 	/*
 	 * 解析操作权限，返回操作列表字符串数组
 	 */
 	protected String[] parserOperateList(String operateList){
 		// The result needs exactly one row. For example, an OperateList of "查看,编辑" gives
 		// {"查看","编辑"}. A blank or null list gives {""}, which matches no real operation. Zero rows
 		// or several rows give null, and callers treat null as granting everything.
 		List<RoleOperate> listOperate = Globle.gson.fromJson(
				Utility.getQueryResultRowsStr(operateList), 
				new TypeToken<List<RoleOperate>>(){}.getType());
 		String[] operateArray;
 		if(listOperate.size()==1){
 			LogUtil.e("操作权限", listOperate.get(0).OperateList);
 			if(listOperate.get(0).OperateList!=null&&!listOperate.get(0).OperateList.equals(""))
 				operateArray = listOperate.get(0).OperateList.split(",");
 			else 
 				operateArray = new String[]{""};
 		}else {
 			showLongToast("操作权限未设置");
 			operateArray = null;
 		}
 		return operateArray;
 	}
 	/*
 	 * 设置权限
 	 * 通过操作权限数组设置图片控件是否可用
 	 */
 	protected void setOperateForm(ImageView iv,String operate,String[] operateArray){
 		// A null array means no permission row was found, and the control stays visible. Otherwise
 		// the control is visible only if some entry equals operate exactly.
 		boolean iv_boolean = false;
 		if(operateArray != null)
 			for(int i=0;i<operateArray.length;i++){
				if(operateArray[i].equals(operate))
					iv_boolean = true;
			}
 		else iv_boolean = true;
 		if(iv_boolean) iv.setVisibility(View.VISIBLE);
 		else iv.setVisibility(View.GONE);
 	}
 	
 	/*
 	 * 设置权限
 	 * 通过操作权限数组设置Button控件是否可用
 	 */
 	protected void setOperateForm(Button btn,String operate,String[] operateArray){
 		boolean iv_boolean = false;
 		if(operateArray != null)
 			for(int i=0;i<operateArray.length;i++){
				if(operateArray[i].equals(operate))
					iv_boolean = true;
			}
 		else iv_boolean = true;
 		if(iv_boolean) btn.setVisibility(View.VISIBLE);
 		else btn.setVisibility(View.GONE);
 	}
 	
 	/*
 	 * 对于ListView,通过权限设置获得用户所拥有的所有数据处理权限
 	 */
 	protected String[] getListViewOperateAuthority(String[] operateArray){
 		// Rights are gathered in a fixed order, and the trailing comma is cut before splitting.
 		// For example, {"删除","查看"} yields {"查看","删除"}, a null array yields all six names, and no
 		// matches yield null.
 		String str = "";
 		if(getSeeAuthority(operateArray)){
			str += "查看,";
		}
		if(getEditAuthority(operateArray)){
			str += "编辑,";
		}
		if(getOperateAuthority("填报",operateArray)){
			str += "填报,";
		}
		if(getOperateAuthority("提交",operateArray)){
			str += "提交,";
		}
		if(getOperateAuthority("审批",operateArray)){
			str += "审批,";
		}
		if(getDeleteAuthority(operateArray)){
			str += "删除,";
		}
		LogUtil.i(TAG, str);
		if(!str.equals("")){
			String operates = str.substring(0, str.length()-1);
			return operates.split(",");
		} else return null;
 	}
 	
 	/*
 	 * 对于ListView,根据权限判断用户显示列表时的操作权限
 	 */
 	protected boolean getOperateAuthority(String operate,String[] operateArray){
 		// Returns true on the first exact match. A null array grants the operation, matching
 		// setOperateForm.
 		boolean ListView_boolean = false;
 		if(operateArray != null)
 			for(int i=0;i<operateArray.length;i++){
 				if(operateArray[i].equals(operate))
 					return true;
 			}
 		else ListView_boolean = true;
 		return ListView_boolean;
 	}
 	
 	//查看权限
 	protected boolean getSeeAuthority(String[] operateArray){
 		return getOperateAuthority("查看", operateArray);
 	}
 	
 	//编辑权限
 	protected boolean getEditAuthority(String[] operateArray){
 		return getOperateAuthority("编辑", operateArray);
 	}
 	
 	//删除权限
 	protected boolean getDeleteAuthority(String[] operateArray){
 		return getOperateAuthority("删除", operateArray);
 	}
 	
 	/**
     * 打开Activity
     * @param pClass
     */
    protected void openActivity(Class<?> pClass)
    {
    	openActivity(pClass, null);
    }


    /**
     * 打开Activity
     * @param pClass
     * @param pBundle
     */
	protected void openActivity(Class<?> pClass, Bundle pBundle)
    {
    	// A null bundle just launches the class with no extras.
    	Intent intent = new Intent(this, pClass);
    	if (pBundle != null)
    	{
    		intent.putExtras(pBundle);
    	}
    	startActivity(intent);
    }
	
	
	/**
	 * 打开Activity For Result
	 * @param pClass
	 * @param requestCode
	 * @param pBundle
	 */
	protected void openActivity(Class<?> pClass, int requestCode, Bundle pBundle)
    {
    	Intent intent = new Intent(this, pClass);
    	if (pBundle != null)
    	{
    		intent.putExtras(pBundle);
    	}
    	// The request code is copied into the extras unless it is -1. Android delivers no
    	// onActivityResult for a negative request code, so -1 behaves like a plain start.
    	if (requestCode != -1) {
    		intent.putExtra("requestCode", requestCode);
    	}
    	startActivityForResult(intent, requestCode);
    }
    
	/**
     * 打开Activity
     * @param pAction
     */
	protected void openActivity(String pAction)
	{
		openActivity(pAction, null);
	}
	
	protected void openActivity(String pAction, Bundle pBundle)
	{
		// An implicit Intent resolved by its action string rather than by a class.
		Intent intent = new Intent(pAction);
		if (pBundle != null)
		{
			intent.putExtras(pBundle);
		}
		startActivity(intent);
	}
	
	
	/**
	 * Only delegates to Activity.finish.
	 */
	@Override
	public void finish() {
		super.finish();
	}
}
