/*
 * Shows one customer's record on two swipeable pages: basic info and a contact list. Page 0 is
 * loaded at creation, and each page reloads whenever it is selected. A page looks up its views and
 * sends an asynchronous query through Utility, using the customer ID from the launching Intent.
 * Replies reach the shared handler, and the message code decides which of three steps acts.
 * Parsing the basic info can start a photo download that requests one block at a time from the
 * handler until the last block arrives. All these loads share the progress dialog field pd, so the
 * load started last owns it.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MyListViewAdapter;
import com.qualezo.model.Contact;
import com.qualezo.model.Customer;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerContentActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	//viewpager相关控件       
	private ImageView iv_jbxx,iv_lxr;
	/**
	 * Reassigned by each load; whichever reply path dismisses it closes the dialog of the load
	 * started most recently.
	 */
	private ProgressDialog pd;
	private View view1,view2;//两个页面
	private ViewPager viewPager;  //对应的viewPager
	
	/**
	 * Holds view1 then view2, so pager position 0 is basic info and position 1 is contacts.
	 */
	private List<View> views;//view数组
	
	
	//基本信息相关控件
	private TextView cust_id; 
	private TextView user_id;
	private TextView cust_name;
	private TextView custtype;
	private TextView address;
	private TextView location;
	private TextView higherlevelunits;
	private TextView tel;
	private TextView fax;
	private TextView postcode;
	private TextView netaddress;
	private TextView rem;
	private ImageView mImageView;
	
	
	//联系人相关控件
	private ListView listView;
	private ImageView add;
	private MyListViewAdapter adapter;
	/**
	 * Row i of the contact list shows list_title entry i and opens list_contact entry i;
	 * parserLXRResp rebuilds both in the same order.
	 */
	private List<Contact> list_contact = new ArrayList<Contact>();
	private List<Map<String, String>> list_title = new ArrayList<Map<String,String>>();
	
	
	//控制权限
	private String[] operateArray;


	//传递的客户ID
	private String str_custID;
	/**
	 * ImageID from the basic-info reply, used for every photo block request; it keeps its old
	 * value when the reply does not hold exactly one row.
	 */
	private String str_imageid;
	
	/**
	 * Passed to each Utility request and compared with msg.what in the handler, so each reply
	 * reaches only the step with the matching code.
	 */
	private int MSG_WHAT_INITJBXXDATA = 1;
	private int MSG_WHAT_DOWNLOADPHOTO = 2;
	private int MSG_WHAT_INITLXRDATA = 4;
	
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			to_InitJBXXData(msg);//主线程获取基本信息并分解
			
			to_ShowPhoto(msg);//显示图片
			
			to_InitLXRData(msg);//获取联系人信息
		}
	
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customercontent);
		
		//获取客户ID
		str_custID = getIntent().getExtras().getString("Cust_ID");
		//获取操作权限
		operateArray = getIntent().getExtras().getStringArray("OperateArray");
		
		
		// Order matters: InitViewPager inflates view1, initJBXXView finds its fields inside view1,
		// and those fields must exist before the basic-info reply is parsed into them.
		initView();
		InitViewPager();
		initJBXXView();
		initJBXXData();
		
	}


	



	private void initView() {
		
		
		//标签按钮
		iv_jbxx = (ImageView)findViewById(R.id.customercontent_jbxx);
		iv_lxr = (ImageView)findViewById(R.id.customercontent_lxr);	

		findViewById(R.id.customercontent_back).setOnClickListener(this);
		iv_jbxx.setOnClickListener(new MyOnClickListener(0));
		iv_lxr.setOnClickListener(new MyOnClickListener(1));
		
		
		// Page 0 starts selected, so its tab starts highlighted.
		iv_jbxx.setBackgroundResource(R.drawable.tool_btn_jbxx_c);
		
		
	}
	
	
	//初始化界面跳转的viewPager
	private 	void  InitViewPager() 
	{
	    	viewPager = (ViewPager) findViewById(R.id.customercontent_vPager);
	        views = new ArrayList<View>();
	        LayoutInflater inflater = getLayoutInflater();
	        // Pages are inflated without a parent; the adapter attaches and detaches them.
	        view1 =inflater.inflate(R.layout.layout_customercontent_basicinfo, null);
	        view2=inflater.inflate(R.layout.layout_customercontent_lxr, null);
	 
	 
	        views.add(view1);
	        views.add(view2);
	        viewPager.setAdapter(new MyViewPagerAdapter(views));
	        viewPager.setCurrentItem(0);
	        // The listener is set after setCurrentItem(0), so the first basic-info load comes from
	        // onCreate's own initJBXXData call.
	        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	    }    
	 
	 /**
	  * Serves the two fixed page views: each page's key is the view itself, so isViewFromObject
	  * compares references and destroyItem only detaches the view, which stays in the list for
	  * reuse.
	  */
	 public class MyViewPagerAdapter extends PagerAdapter {  
		  
	    	private List<View> mListViews;  

	        public MyViewPagerAdapter(List<View> mListViews) {  
	            this.mListViews = mListViews;//构造方法，参数是mListViews  
	        }  
	  
	        @Override    
	        public void destroyItem(ViewGroup container, int position, Object object) {     
	           container.removeView(mListViews.get(position));//删除页卡  
	        }  


	        @Override  
	        public Object instantiateItem(ViewGroup container, int position) {  //这个方法用来实例化页卡      
	                // Added at child index 0; the same view is returned as the page key.
	                container.addView(mListViews.get(position), 0);//添加页卡  
	                return mListViews.get(position);
	        }


	        @Override  
	        public int getCount() {            
	                return mListViews.size();//返回页卡的数量  
	        }  
	          
	        @Override  
	        public boolean isViewFromObject(View arg0, Object arg1) {    
	                return arg0==arg1;
	        }
	        
	    }
	    
	    public class MyOnPageChangeListener  implements ViewPager.OnPageChangeListener {

			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}

			@Override
			public void onPageSelected(int arg0) {
				// Data reloads every time a page is selected, so swiping back and forth re-queries
				// the server and refills that page.
				switch (arg0) {
				case 0:
					iv_jbxx.setBackgroundResource(R.drawable.tool_btn_jbxx_c);
					iv_lxr.setBackgroundResource(R.drawable.tool_btn_lxr);
					initJBXXView();
					initJBXXData();
					
					break;
				case 1:
					iv_lxr.setBackgroundResource(R.drawable.tool_btn_lxr_c);
					iv_jbxx.setBackgroundResource(R.drawable.tool_btn_jbxx);
					initLXRView();
					initLXRData();
					
					break;
				
				}
			}
	    	
	    }
	    
	   //头标点击事件
	    private class MyOnClickListener implements View.OnClickListener{

	    	/**
	    	 * Pager position this tab jumps to: 0 for basic info, 1 for contacts; the resulting
	    	 * onPageSelected does the loading.
	    	 */
	    	private int index = 0;
	    	   
	    	public MyOnClickListener(int i)
	    	{
	    		index = i;
	    	}
			@Override
			public void onClick(View v) {
				
				viewPager.setCurrentItem(index);
				
			}
			
		}
	    
	    public void initJBXXView(){
	    	
	    	cust_id = (TextView)view1.findViewById(R.id.customercontent_jbxx_cust_id);
			user_id = (TextView)view1.findViewById(R.id.customercontent_jbxx_user_id);
			cust_name = (TextView)view1.findViewById(R.id.customercontent_jbxx_cust_name);
			custtype = (TextView)view1.findViewById(R.id.customercontent_jbxx_custtype);
			address = (TextView)view1.findViewById(R.id.customercontent_jbxx_address);
			location = (TextView)view1.findViewById(R.id.customercontent_jbxx_location);
			higherlevelunits = (TextView)view1.findViewById(R.id.customercontent_jbxx_higherlevelunits);
			tel = (TextView)view1.findViewById(R.id.customercontent_jbxx_tel);
			fax = (TextView)view1.findViewById(R.id.customercontent_jbxx_fax);
			postcode = (TextView)view1.findViewById(R.id.customercontent_jbxx_postcode);
			netaddress = (TextView)view1.findViewById(R.id.customercontent_jbxx_netaddress);
			rem = (TextView)view1.findViewById(R.id.customercontent_jbxx_rem);
			mImageView = (ImageView) view1.findViewById(R.id.customercontent_jbxx_photoreview);
			
						
			// The map control sits on page 0 and is routed to intent2map through the
			// customercontent_jbxx_map case in onClick.
			view1.findViewById(R.id.customercontent_jbxx_map).setOnClickListener(this);
	    }
	    
	    private void initJBXXData() {
			
			pd = ProgressDialog.show(this, "", "正在加载基本信息...");
			pd.setCancelable(true);
			// Single quotes in the ID are doubled before it goes inside the quoted literal, so a'b
			// becomes a''b; the company ID comes from the logged-in user.
			String condition = "Cust_ID = '"+str_custID.replace("'", "''")+"' and Corp_ID = '"
					+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("v_customer", condition, handler, 
					MSG_WHAT_INITJBXXDATA);
			
		}
	    
	    private void initLXRView(){
	    	
	    	add = (ImageView) view2.findViewById(R.id.usercontent_lxr_add);
	    	listView = (ListView) view2.findViewById(R.id.usercontent_lxr_listView);
	    	
	    	
	    	add.setOnClickListener(this);
	    	// After setOperateForm has applied the permission array, a GONE add button hides the
	    	// whole bottom bar as well.
	    	setOperateForm(add, "新增联系人", operateArray);
	    	if(add.getVisibility()==View.GONE){
	    		LinearLayout ll = (LinearLayout)findViewById(R.id.usercontent_lxr_bottom);
	    		ll.setVisibility(View.GONE);
	    	}
	    	
	    }
	    
	    private void initLXRData() {
			
			pd = ProgressDialog.show(this, "", "正在加载联系人...");
			pd.setCancelable(true);
			String condition = "CustID = '"+str_custID.replace("'", "''")+"' and Corp_ID = '"
					+Globle.curUser.Corp_ID+"'";
			Utility.querryForData("v_contacts", condition, handler, 
					MSG_WHAT_INITLXRDATA);
			
		}
	    
	   
	    
	    
	    /**
	     * A reply of the string timeout means no answer, a successful query fills page 0, and any
	     * other reply shows a server-error box.
	     */
	    private void to_InitJBXXData(Message msg){
	    	if(msg.what == MSG_WHAT_INITJBXXDATA){
				
				dismissPD(pd);//消除进度条
				String str_msg = msg.obj.toString();//获得返回消息
				
				if(str_msg.equals("timeout"))
				{
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
				}
				else if(Utility.isQuerySuccess(str_msg))
				{
	    		parserResp(str_msg);//分解客户基本信息
				}
				else
				{
					Utility.messageBox(this, "与服务器交互出现故障");
				}
			}
	    	
	    }
	    
	    
	  //显示图片
	    private void to_ShowPhoto(Message msg){
	    	// Each reply carries one photo block with the total block count and this block's
	    	// index. The block goes to FileUtil.CombFileBlock with the photo path, and the next
	    	// index is requested until index totalBlock-1 arrives. For example, with totalBlock 3
	    	// the replies for blocks 0 and 1 request blocks 1 and 2, and block 2 shows the image
	    	// and closes the dialog.
	    	if(msg.what == MSG_WHAT_DOWNLOADPHOTO){
				String str_msg = msg.obj.toString();
				
				if(str_msg.equals("timeout"))
				{
					dismissPD(pd);
					Utility.messageBox(this, "操作超时，请检查网络后重试。");
				}
				else if(Utility.isQuerySuccess(str_msg))
				{
					String data = Utility.getQueryResultData(str_msg);
					//生成文件
					FileUtil.CombFileBlock(getPhotoPath(), data);
					
					//获得文件信息
					int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(str_msg));
					int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(str_msg));
					//设置进度条
					int i = FileUtil.getDownloadProgress(totalBlock,blockNum);
					pd.setProgress(i);
					
					if(totalBlock-1 > blockNum)
					{
						// Uses the same 1024*200 argument as the first request in parserResp.
						Utility.downLoadFileByBlock(str_imageid, "图片", Globle.curUser.Corp_ID, blockNum+1, 1024*200,
								handler, MSG_WHAT_DOWNLOADPHOTO);
					}
					else if(totalBlock-1 == blockNum)
					{
						// The image is read from the local file once the final block has been
						// combined.
						Uri uri = Uri.parse(getPhotoPath());
						mImageView.setImageURI(uri);
						dismissPD(pd);
						
					}
				}
				else
				{
					dismissPD(pd);
					// A failed block reply shows the placeholder picture instead.
					mImageView.setBackgroundResource(R.drawable.no_pic); 
					
				}		
			}
	    }
	    
	  //获得图片存储路径
	    private String getPhotoPath(){
			String path;
			// With no saved Path preference the folder comes from FilePath under MCRM/pics;
			// otherwise it is Path/pics, made with mkdir if absent, and mkdir creates only the
			// last folder. Every customer uses the one name customer.jpg, so each download
			// replaces the previous photo.
			if(Utility.ReadPreference(this,"Path").equals(""))
			{
				path = FilePath.getFilePath(File.separator+"MCRM"+File.separator+"pics"+File.separator);
			}
			else
			{
				path = Utility.ReadPreference(this,"Path")+File.separator+"pics"+File.separator;
				
				File file = new File(path);//判断路径是否存在
				if (!file.exists())
				{
		            file.mkdir();
		        }
				
			}
			
			return path+"customer.jpg";
		}
	    
	  //主线程获取联系人信息并分解
	    
	    private void to_InitLXRData(Message msg){
			
				// Only timeout gets a message here; a failed non-timeout reply leaves the list as
				// it was.
				if(msg.what == MSG_WHAT_INITLXRDATA){
					
					dismissPD(pd);//消除进度条
					String str_msg = msg.obj.toString();//获得返回消息
					
					if(str_msg.equals("timeout"))
					{
						Utility.messageBox(this, "操作超时，请检查网络后重试。");
					}
					else if(Utility.isQuerySuccess(str_msg))
					{
		    		parserLXRResp(str_msg);//分解用户联系人基本信息
		    		// A new adapter is built on each successful reply, and the item listener is
		    		// bound again.
		    		initListView();//初始化列表
					}
				}
			}
	    
	    private void parserLXRResp(String data){
	    	
	    	
	    	list_title.clear();
	    	list_contact.clear();
	    	
	    	// Gson returns a new list that replaces the one just cleared; titles are then built
	    	// from it in the same order, so list positions match contacts.
	    	list_contact = Globle.gson.fromJson(Utility.getQueryResultRowsStr(data), 
					new TypeToken<List<Contact>>() {}.getType());
	    	
	    	for(int i = 0; i < list_contact.size(); i++){
	    		Map<String, String> map = new HashMap<String, String>();
	    		map.put("Title1", "姓名："+list_contact.get(i).Name);
	    		map.put("Title2", "职务："+list_contact.get(i).ContactPosition);
	    		map.put("Title3", "电话："+list_contact.get(i).Tel);
	    		list_title.add(map);
	    	}
	    	
	    }
	    
	    private void initListView(){

        	adapter = new MyListViewAdapter(this,list_title);
        	listView.setAdapter(adapter);
        	
        	// 为ListView绑定监听器
        	listView.setOnItemClickListener(this);
        	
        }
	    
	    @Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			Bundle pBundle = new Bundle();
			// Position indexes list_contact directly because parserLXRResp builds titles and
			// contacts one-to-one.
			pBundle.putString("Contact_ID", list_contact.get(position).Contact_ID);
			openActivity(ContactDetailActivity.class, pBundle);
		
	    }
	    
	    
	    
	    
	//解析服务器返回的数据，并显示数据在界面上
		private void parserResp(String param) {
			
			
			// Only a reply of exactly one row fills page 0; zero or several rows leave the fields
			// unchanged.
			List<Customer> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(param), 
					new TypeToken<List<Customer>>() {}.getType());
			
			
			
			if(list.size() == 1){
			
				cust_id.setText(list.get(0).Cust_ID);
				cust_name.setText(list.get(0).Cust_Name);
				custtype.setText(list.get(0).CustType);
				address.setText(list.get(0).Address);
				location.setText(list.get(0).Location);
				higherlevelunits.setText(list.get(0).HigherLevelUnits);
				user_id.setText(list.get(0).User_ID);
				tel.setText(list.get(0).Tel);
				fax.setText(list.get(0).Fax);
				postcode.setText(list.get(0).PostCode);
				netaddress.setText(list.get(0).NetAddress);
				str_imageid = list.get(0).ImageID;//获取图片的id
				rem.setText(list.get(0).Rem);
			}
			
		//判断图片id是否是空，不是空再显示客户的图片
			if(str_imageid != null  && !str_imageid.equals("")){
				File file = new File(getPhotoPath());
				if(file.exists())
				{
					file.delete();
				}
				// pd now belongs to the photo download, so to_ShowPhoto sets its progress and
				// dismisses it.
				pd= getProgressDialog("正在加载图片...");
				Utility.downLoadFileByBlock(str_imageid, "图片", Globle.curUser.Corp_ID,
						0, 1024*200, handler, MSG_WHAT_DOWNLOADPHOTO);
			}
			else{
				mImageView.setBackgroundResource(R.drawable.no_pic); 
			}

		
		}

		


		@Override
		public void onClick(View v)
		{
			switch (v.getId()) 
			{

			case R.id.customercontent_back:
				finish();
				break;
				
			case R.id.usercontent_lxr_add:
				Intent intent3 = new Intent(this,NewContactActivity.class);//联系人的页面
				intent3.putExtra("requestCode", 1);
				intent3.putExtra("Cust_ID", str_custID);//客户ID
				intent3.putExtra("Cust_Name", cust_name.getText().toString());
				// Request code 1 is sent both as an extra and to startActivityForResult;
				// onActivityResult reloads the contacts on return.
				startActivityForResult(intent3,1);
				
				break;
				
			case R.id.customercontent_jbxx_map:
				intent2map();
				break;

			
			default:
				break;
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Contacts reload on every returned result, whatever the request or result code,
			// cancel included.
			initLXRData();//刷新联系人
		}
		
		private void intent2map(){
			
			Intent i2map = new Intent(this,UserContentLocationActivity.class);
			String str_location = location.getText().toString().trim();
			
			// Location is expected as "lon,lat". For example, "117.0,36.6" gives lon 117.0 and lat
			// 36.6. A missing part or a part that is not a number shows the no-coordinates message.
			if(!str_location.equals("") && str_location.contains(",")){
				// Parts after the second comma are ignored; "117.0," splits to one part because
				// trailing empties are dropped, so str[1] throws and ends in the message.
				String[] str = str_location.split(",");
				double lon;
				double lat;
				try {
					lon = Double.parseDouble(str[0]);
					lat = Double.parseDouble(str[1]);
				} catch (RuntimeException e) {
					Utility.messageBox(this, "没有坐标，不能显示地图");
					return;
				}
				
				i2map.putExtra("lon",lon);
				// The keys differ in case, lon and LAT, and the receiving activity must use these
				// exact names.
				i2map.putExtra("LAT",lat);
				
				String strShow = cust_name.getText().toString().trim();
				i2map.putExtra("show", strShow);
				startActivity(i2map);
			}
			else{
				Utility.messageBox(this, "没有坐标，不能显示地图");
			}
		}
		
	
		
}
