/*
 * Lets a user create a new customer or edit an existing one (edit when the launching intent's
 * "requestCode" extra is 3), with a customer-type spinner, a device location, an optional camera
 * photo and a link to a map view. All server and dialog replies arrive on the single handler,
 * which passes every message to each to_* method, and each method acts only on its own msg.what
 * code. Saving runs in order: confirm dialog, photo upload if one was taken, insert or update with
 * the returned image id, then a success dialog that finishes the activity. In edit mode the stored
 * photo is downloaded block by block into the same customer.jpg file the camera writes to.
 */
package com.qualezo.yidongxiaoshou;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Customer;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class InsertUserActivity extends BaseActivity implements View.OnClickListener{
	/*定位相关*/
	private EditText location;
	private EditText address;
	public static final int CAMERA_RESULT = 8888;//摄像常量
	private Button btn;//采集定位按钮
	private Button btn_map;//定位显示在地图上按钮
	/*定位相关*/
	private LocationClient mLocClient;
	private Vibrator mVibrator01 = null; 

	
	private EditText cust_name;//客户名称
	private Spinner custtype;//客户类型
	private ArrayAdapter<String> adapter;
	/**
	 * Holds the selected type text. In edit mode it starts as the stored type so initSpinner can
	 * find its index, and the spinner listener then overwrites it on each selection.
	 */
	private String str_custtype;//给服务端的值
	/**
	 * Stays 0, the placeholder item, unless edit mode finds the stored type in the list.
	 */
	private int position; //自定义选中的客户类型位置
	/**
	 * Built by to_InitSpinnerData: the placeholder prompt first, then the server's comma-separated
	 * type names.
	 */
	private String[] str;//下拉菜单数据，从服务端获取
	
	private EditText higherlevelunits;//上级单位
	private EditText tel;//电话号码
	private EditText fax;//传真
	private EditText postcode;//邮编
	private EditText netaddress;//网址
	private EditText rem;//备注
	//图片相关
	private ImageView camera;//拍照按钮
	private ImageView mImageView;//拍照展现
	private Bitmap bitmap;//用来保存照片
	
	
	private TextView title;
	
	private String str_cust_id;//服务端客户id 
	private String str_imageid;//服务端图片id
	private String str_id;//服务端id
	private String str_createTime;//服务端创建时间
	
	private ProgressDialog pd;
	/**
	 * Set only after a camera photo has been written to getPhotoPath(). It decides whether saving
	 * uploads a photo first, and it stops the stored-photo download from overwriting the new one.
	 */
	private boolean istaked = false;
	
	/**
	 * Reply codes handed with the handler to Utility and FileUtil calls; they must stay distinct
	 * from each other and from 0, which blockFileUploadResult treats as a block-upload reply.
	 */
	private int MSG_WHAT_UpdateData=0x01;
	private int MSG_WHAT_InsertData=0x02;
	private int MSG_WHAT_UploadPhoto=0x03;
	private int MSG_WHAT_InitSpinnerData=0x04;
	
	private int MSG_WHAT_ConfirmUpdate = 0x05;
	private int MSG_WHAT_ConfirmSubmit = 0x06;
	/**关闭当前activity**/
	private int MSG_WHAT_SetResult = 0x07;
	/**断点下载图片**/
	private int MSG_WHAT_DownLoadFile = 0x09;
	/**
	 * 3 means edit and any other value means a new customer; it is also passed to setResult as the
	 * result code.
	 */
	private int requestcode;//requestCode 用来区分客户编辑还是新增
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_insertuser);
		// initView must run first because loadIntentData fills its views. loadIntentData then sets
		// requestcode and str_custtype before the spinner query's reply can reach initSpinner.
		initView();
		loadIntentData();
		loadCustType();

		// 获取定位
	    mLocClient = ((LocationApplication) getApplication()).mLocationClient;
	    ((LocationApplication) getApplication()).et_location = location;
	    ((LocationApplication) getApplication()).et_location_discribe = address;
	}
	
	private void initView() {
		/*基本信息*/
		cust_name = (EditText) findViewById(R.id.insertuser_basicinfo_cust_name);//客户名称
		custtype = (Spinner) findViewById(R.id.insertuser_basicinfo_custtype); //客户类型
		address = (EditText) findViewById(R.id.insertuser_basicinfo_address);//地址
		location = (EditText) findViewById(R.id.insertuser_basicinfo_location);//定位
		higherlevelunits = (EditText) findViewById(R.id.insertuser_basicinfo_higherlevelunits);//上级单位
		tel = (EditText) findViewById(R.id.insertuser_basicinfo_tel);//电话
		fax = (EditText) findViewById(R.id.insertuser_basicinfo_fax);//传真
		postcode = (EditText) findViewById(R.id.insertuser_basicinfo_postcode);//邮编
		netaddress = (EditText) findViewById(R.id.insertuser_basicinfo_netaddress);//网址
		rem = (EditText) findViewById(R.id.insertuser_basicinfo_rem);//备注
		btn = (Button) findViewById(R.id.insertuser_basicinfo_location_cj);//采集定位
		btn_map = (Button) findViewById(R.id.insertuser_basicinfo_location_map);//地图按钮
		
		/*照片*/
		camera = (ImageView) findViewById(R.id.insertuser_basicinfo_imagec);//采集图片
		mImageView = (ImageView) findViewById(R.id.insertuser_basicinfo_image);//照片
		
		//对EditText做限制。
		cust_name.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,200,cust_name));
		// Limits given to MaxLengthWatcher: 200 for names, addresses and web address, 100 for
		// phone, fax and postcode, 500 for remarks.
		address.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,200,address));
		higherlevelunits.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,200,higherlevelunits));
		tel.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,100,tel));
		fax.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,100,fax));
		postcode.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,100,postcode));
		netaddress.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,200,netaddress));
		rem.addTextChangedListener(new MaxLengthWatcher(InsertUserActivity.this,500,rem));
		
		
		// One listener, onClick, serves all five buttons and dispatches by view id.
		btn.setOnClickListener(this);
        findViewById(R.id.insertuser_back).setOnClickListener(this);
        findViewById(R.id.insertuser_save).setOnClickListener(this);
        camera.setOnClickListener(this);
        btn_map.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.insertuser_back:// 返回按钮
			// Returns the request code as the result code so the caller can tell an edit from an
			// add.
			setResult(requestcode);
			finish();
			break;
		case R.id.insertuser_save:// 保存
			    // The confirm dialog posts its answer to handler under the given code;
			    // to_ConfirmUpdate or to_ConfirmSubmit continue only when the answer is "Ok".
			    if (checkInput()) {
				if (requestcode == 3) {
						Utility.confirmMessageBox(InsertUserActivity.this,
								"你确定编辑该客户吗？", handler,
								MSG_WHAT_ConfirmUpdate);
				} else {
					    Utility.confirmMessageBox(InsertUserActivity.this,
							"你确定提交该客户吗？", handler,
						MSG_WHAT_ConfirmSubmit);
				}
			}
			break;
		case R.id.insertuser_basicinfo_location_cj:// 采集
			// Placeholder text shown until a location result fills both fields. If the user saves
			// before that, checkInput clears it because it is not digits.
			address.setText("正在采集...");
			location.setText("正在采集...");
			// Options are applied before start() so the first request uses them.
			setLocationOption();
			mLocClient.start();
			mLocClient.requestLocation();
			break;
		case R.id.insertuser_basicinfo_location_map:
			intent2map();
			break;
		case R.id.insertuser_basicinfo_imagec:// 拍照
			// 启动系统相机
			try {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo comes back in onActivityResult. The catch only logs, for example when
				// no app can handle the capture intent.
				startActivityForResult(intent, CAMERA_RESULT);
			} catch (Exception e) {
				Log.e("拍照异常", e.toString());
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 获取图片存放的路径
	 */
	private String getPhotoPath() {
		String filePath = "";
		// With no saved "Path" preference, the folder comes from FilePath under MCRM/pics.
		// Otherwise a pics folder under the preference path is created if missing; mkdir makes
		// only that last level.
		if (Utility.ReadPreference(this, "Path").equals("")) {
			filePath = FilePath.getFilePath(File.separator + "MCRM"
					+ File.separator + "pics" + File.separator);
		} else {
			filePath = Utility.ReadPreference(this, "Path")
					+ File.separator + "pics" + File.separator;
			File newFile = new File(filePath);
			if (!newFile.exists()) {
				newFile.mkdir();
			}
		}
		// The file name is fixed, so a taken photo and a downloaded one share one file, and each
		// replaces the last.
		return filePath + "customer.jpg";
	}
	
	
	/**
	 * 地图显示
	 */
	private void intent2map(){
		// 显示在地图上
		Intent i2map = new Intent(this,UserContentLocationActivity.class);
		double lon,lat;//经度，纬度
		String str_location = location.getText().toString().trim();
		// Accepts only two unsigned decimals joined by a comma: "116.40,39.91" gives lon 116.40
		// and lat 39.91. A minus sign, a space after the comma or the collecting placeholder fails
		// and shows a message instead.
		if(Utility.isMatch(str_location, "^[0-9]+(\\.[0-9]+)?,[0-9]+(\\.[0-9]+)?$")){
			String[] str = str_location.split(",");
			lon = Double.parseDouble(str[0]);
			lat = Double.parseDouble(str[1]);
			i2map.putExtra("lon",lon);
			i2map.putExtra("LAT", lat);
			String strShow = cust_name.getText().toString().trim();
			i2map.putExtra("show",strShow);
			startActivity(i2map);
		}else{
			Utility.messageBox(InsertUserActivity.this, "没有坐标，不能显示地图");
		}
		
	}
	
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message goes to all eight methods below, and each one checks msg.what itself.
			super.handleMessage(msg);
			to_UploadDataSuccess(msg);
			to_SetResult(msg);
			to_UploadData(msg);
			to_InitSpinnerData(msg);
			to_ConfirmSubmit(msg);
			to_ConfirmUpdate(msg);
			to_ShowDownloadPhoto(msg);
			blockFileUploadResult(msg);
		}
	};
	
	
	/**
	 * 加载intent传递的数据
	 */
	public void loadIntentData(){
		// getExtras() is dereferenced directly, so callers must always supply the "requestCode"
		// extra.
		requestcode = getIntent().getExtras().getInt("requestCode");
		if (requestcode == 3) {
			// 获取intent传递过来的值(编辑用户)
			Customer c = (Customer) getIntent().getSerializableExtra("Customer");
			title = (TextView) findViewById(R.id.insertuser_title);
			title.setText("编辑客户");
			str_id = c.id;
			str_imageid = c.ImageID;
			str_createTime = c.CreateTime;
			str_custtype = c.CustType;
			str_cust_id = c.Cust_ID;

			cust_name.setText(c.Cust_Name); 
			address.setText(c.Address);
			location.setText(c.Location); 
			higherlevelunits.setText(c.HigherLevelUnits);
			tel.setText(c.Tel);
			fax.setText(c.Fax);
			postcode.setText(c.PostCode);
			netaddress.setText(c.NetAddress);
			rem.setText(c.Rem);
			// 请求图片,每次请求一块，请求到后循环请求下一块
			if (str_imageid != null && !str_imageid.equals("")) {
				// 先将原图删除。
				File file = new File(getPhotoPath());
				// Deleting any earlier customer.jpg means the blocks combined by
				// to_ShowDownloadPhoto start from no file.
				if (file.exists()) {
					file.delete();
				}
				pd = getProgressDialog("正在加载图片...");
				// Requests block 0 with a block size of 200 * 1024 = 204800 bytes;
				// to_ShowDownloadPhoto requests each following block.
				Utility.downLoadFileByBlock(str_imageid, "图片", Globle.curUser.Corp_ID, 0, 200 * 1024, handler, MSG_WHAT_DownLoadFile);
			}

		}
	}
	
	/**
	 * 加载下拉框选项数据
	 */
	private void loadCustType(){
		Utility.checkLoadStatus(InsertUserActivity.this);
		String condition = "ParaID = 'CustType'"
				+ " and Corp_ID = '" + Globle.curUser.Corp_ID +"'";
		
		// The reply returns under MSG_WHAT_InitSpinnerData and becomes the spinner items in
		// to_InitSpinnerData.
		Utility.querryForData("a_sysParameter", condition, handler, MSG_WHAT_InitSpinnerData);
		
	}
	/**
	 * 提交前检查输入
	 */
	private boolean checkInput(){
		boolean result = false;
		// Checks stop at the first failure: an empty name first, then a missing or placeholder
		// type.
		if (cust_name.getText().toString().equals("")) {
			Utility.messageBox(InsertUserActivity.this, "请输入客户企业名称");
		} else if (str_custtype == null || str_custtype.equals("请选择客户类型")) {
			Utility.messageBox(InsertUserActivity.this, "请选择客户类型");
		} else if ( !Utility.isMatch(location.getText().toString().trim(), "^[0-9,\\.]*$") ){
			address.setText("");
			location.setText("");
			result = true;
		}else{
			result = true;
		}
		return result;
	}

	/**
	 * 处理新增/修改客户的服务器返回结果
	 * @param msg
	 */
	private void to_UploadDataSuccess(Message msg) {
		// msg.obj is read before the code check, so every message reaching the handler needs a
		// non-null obj.
		String str_msg = msg.obj.toString();
		if (msg.what == MSG_WHAT_UpdateData) {
			dismissPD(pd);
			// Update and insert replies follow the same flow: close the progress dialog and report
			// a timeout. Otherwise a success dialog is shown, and its reply code
			// MSG_WHAT_SetResult closes the activity through to_SetResult.
			if (str_msg.equals("timeout")) {
				Utility.messageBox(InsertUserActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(InsertUserActivity.this, "修改客户信息成功", handler,
						MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(InsertUserActivity.this, "修改客户信息失败,与服务器交互出现故障");
			}
		}
		if (msg.what == MSG_WHAT_InsertData) {
			dismissPD(pd);
			if (str_msg.equals("timeout")) {
				Utility.messageBox(InsertUserActivity.this, "操作超时，请检查网络后重试。");
			}else if (Utility.isQuerySuccess(str_msg)) {
				Utility.confirmMessageBox2(InsertUserActivity.this,
						"新增客户成功", handler, MSG_WHAT_SetResult);
			} else {
				Utility.messageBox(InsertUserActivity.this, "新增客户失败,与服务器交互出现故障");
			}
		}
	}
	/**
	 * 关闭该InsertUserActivity
	 * @param msg
	 */
	private void to_SetResult(Message msg){
		if (msg.what == MSG_WHAT_SetResult) {
			setResult(requestcode);
			finish();
		}
	}
	
	/**
	 * 初始化下拉框数据并设置选项
	 */
	private void to_InitSpinnerData(Message msg) {
		if (msg.what == MSG_WHAT_InitSpinnerData) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("timeout")) {
				Utility.messageBox(InsertUserActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(str_msg)) {
				// Only the first returned row is used, and its Data is a comma-separated list. For
				// example, "A,B" gives the items placeholder, A, B. With no rows only the
				// placeholder remains, so checkInput cannot pass.
				List<SysParameter> list_sp = Globle.gson.fromJson(
						Utility.getQueryResultRowsStr(str_msg),
						new TypeToken<List<SysParameter>>() {
						}.getType());
				// This local shadows the field, so the field keeps the stored or selected type.
				String str_custtype = "请选择客户类型,";
				if (list_sp.size() > 0) {
					str_custtype += list_sp.get(0).Data;
				}
				 str = str_custtype.split(",");
				
				initSpinner(str);
				
			} else {
				Utility.messageBox(InsertUserActivity.this, "修改客户信息失败,与服务器交互出现故障");
			}
		}

	}
	
	/**
	 * 判断用户是否要提交该客户信息
	 * @param msg
	 */
	private void to_ConfirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("Ok")) {
				// A taken photo is uploaded first, and the insert runs later from to_UploadData
				// with the returned image id. Without a photo an empty image id is sent.
				if (istaked) {
					uploadPhoto();
				} else {
					pd = ProgressDialog.show(InsertUserActivity.this, "", "正在提交...");
					insertData("");
				}
			}
		}
	}
	/**
	 * 判断用户是否要修改该客户信息
	 * @param msg
	 */
	private void to_ConfirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate) {
			String str_msg = msg.obj.toString();
			if (str_msg.equals("Ok")) {
				if (istaked) {
					uploadPhoto();
				} else {
					// updateData() sends the stored ImageID, so an edit without a new photo keeps
					// the old picture linked.
					updateData();
				}
			}
		}

	}
	
	/**
	 * 设置定位参数
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度
		option.setCoorType("bd09ll");// 百度加密经纬度坐标
		option.setIsNeedAddress(true);// 地址信息
		option.setNeedDeviceDirect(true);// 显示方向
		mLocClient.setLocOption(option);

		}
	
	/**
	 * 拍照返回
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reply is read as the camera thumbnail from the "data" extra, whatever the
		// request code.
		if (resultCode == RESULT_OK) {
			bitmap = (Bitmap) data.getExtras().get("data");// 拿到照片
			FileOutputStream b = null;
			try {
				b = new FileOutputStream(getPhotoPath());
				// JPEG at quality 100 is written to getPhotoPath(), the file uploadPhoto later
				// sends.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// On a failed write the flag stays false, so saving skips the upload.
				istaked = false;
				Utility.messageBox(InsertUserActivity.this, "照片保存失败，请重新拍照");
				return;
			} finally {
				if (b != null) {
					try {
						b.flush();
						b.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			istaked = true;
			Bitmap ret = getNewBitmap(bitmap);
			mImageView.setImageBitmap(ret);
		}
	}
	
	
	

	/**
	 * 将照片缩放为150x150
	 * 
	 * @param bitmap
	 * @return 缩放后的图片
	 */
	private Bitmap getNewBitmap(Bitmap bitmap) {
		// 得到图片的宽，高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth ;
		int newHeight ;
		// Width and height are scaled separately, so the aspect ratio is not kept: a 300x200
		// thumbnail gets scales 0.5 and 0.75 and becomes 150x150.
		newWidth = 150;
		newHeight = 150;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
				true);
		return newbm;
	}
	
	
	/**
	 * 初始化spinner选项
	 * @param str
	 */
	private void initSpinner(String[] str) {
		// The whole list is scanned, so the last match wins; an unknown stored type leaves
		// position at 0, the placeholder.
		if (requestcode == 3) {
			for (int i = 0; i < str.length; i++) {
				if (str_custtype.equals(str[i])) {
					position = i;
				}
			}
		}
		adapter = new ArrayAdapter<String>(InsertUserActivity.this,
				android.R.layout.simple_spinner_item, str);
		//设置下拉列表的风格
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//将adapter添加到spinner中
		custtype.setAdapter(adapter);
		//选中当前客户类型
		custtype.setSelection(position);
		custtype.setVisibility(View.VISIBLE);// 设置为可见状态
		//添加事件Spinner事件监听
		custtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Keeps str_custtype in step with the spinner. Choosing the placeholder also lands
				// here, and checkInput then rejects it.
				str_custtype = adapter.getItem(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	/**
	 * 获取上传客户的相关数据
	 * @return
	 */
	private Customer getData() {
		Utility.checkLoadStatus(InsertUserActivity.this);
		Customer c = new Customer();

		// ReplaceString is applied to the free-text fields but not to Location, which checkInput
		// limits to digits, commas and dots.
		c.Cust_Name = Utility.ReplaceString(cust_name.getText().toString()
				.trim());
		c.CustType = str_custtype;
		c.Address = Utility.ReplaceString(address.getText().toString().trim());
		c.Location = location.getText().toString().trim();
		c.HigherLevelUnits = Utility.ReplaceString(higherlevelunits.getText()
				.toString().trim());
		c.User_ID = Globle.curUser.User_ID;// 责任人
		c.Tel = Utility.ReplaceString(tel.getText().toString().trim());
		c.Fax = Utility.ReplaceString(fax.getText().toString().trim());
		c.PostCode = Utility.ReplaceString(postcode.getText().toString().trim());
		c.NetAddress = Utility.ReplaceString(netaddress.getText().toString().trim());
		c.Rem = Utility.ReplaceString(rem.getText().toString().trim());
		c.Corp_ID = Globle.curUser.Corp_ID;
		// Both times are sent as SQL expression text rather than a value. The update paths replace
		// CreateTime with the stored one, so edits keep the original creation time.
		c.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		c.UpdaterID = Globle.curUser.User_ID;
		return c;

	}

	/**界面------修改客户基本信息
	 */
	public void updateData() {
		// Only this overload opens a progress dialog. The image-id overload runs after
		// uploadPhoto, whose dialog is still open and is closed in to_UploadDataSuccess.
		pd = ProgressDialog.show(InsertUserActivity.this, "", "正在上传...");
		Customer c = getData();
		c.id = str_id;
		c.Cust_ID = str_cust_id;
		c.CreateTime = str_createTime;
		c.ImageID = str_imageid;// 图片id
		String strData = Globle.gson.toJson(c);
		Utility.updateForData("a_customer", strData, handler, MSG_WHAT_UpdateData);
	}
	
	/**
	 * 修改客户信息(有图)
	 * @param imageid
	 */
	public void updateData(String imageid) {
		Customer c = getData();
		c.id = str_id;
		c.Cust_ID = str_cust_id;
		c.ImageID = imageid;// 图片id
		c.CreateTime = str_createTime;
		String strData = Globle.gson.toJson(c);
		Utility.updateForData("a_customer", strData, handler, MSG_WHAT_UpdateData);
	}
	/**
	 * 提交客户信息
	 * @param imageid
	 */
	public void insertData(String imageid) {
		Customer c = getData();
		c.ImageID = imageid;// 取得图片的ID
		String strData = Globle.gson.toJson(c);
		// No id or Cust_ID is set here, unlike both update paths.
		Utility.createIdInsertForData("a_customer", strData, handler, MSG_WHAT_InsertData);
	}
	
	/**
	 * 上传图片
	 */
	private void uploadPhoto() {
		pd = getProgressDialog("上传图片...");
		// Uploads customer.jpg under the reply code MSG_WHAT_UploadPhoto, which to_UploadData
		// handles.
		FileUtil.cutFileUpload("图片", getPhotoPath(),
				"customer.jpg", handler,
				MSG_WHAT_UploadPhoto);
	}

	
	
	
	/** 文件块上传返回
	 * @param msg
	 */
	private void blockFileUploadResult(Message msg) {
		// Code 0 replies carry a block-upload result. On success, the returned file name is used
		// to compute progress, and the next block of the same file is sent under
		// MSG_WHAT_UploadPhoto.
		if (msg.what == 0) {
			LogUtil.e("文件块上传返回", msg.obj.toString()
					+ "*******************");
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(InsertUserActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(resp)) {
				String fileName = Utility.getQueryResultData(resp);
				String filePath = getPhotoPath();
				int progress = FileUtil.getUploadProgress(fileName, filePath);
				pd.setProgress(progress);
				FileUtil.blockFileUpload("文档", filePath, fileName, handler, MSG_WHAT_UploadPhoto);
			} else {
				// A failed block reply is reposted as an MSG_WHAT_UploadPhoto message with an
				// error body, so to_UploadData handles it.
				Message errMsg = new Message();
				errMsg.what = MSG_WHAT_UploadPhoto;
				errMsg.obj = "{'Err':'true','Data':'图片上传失败'}";
				handler.sendMessage(errMsg);
			}
		}

	}
	/**
	 * 图片上传返回
	 */
	private void to_UploadData(Message msg) {
		if (msg.what == MSG_WHAT_UploadPhoto) {
			String resp = msg.obj.toString();
			if (resp.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(InsertUserActivity.this, "操作超时，请检查网络后重试。");
				return;
			}
			if (Utility.isQuerySuccess(resp)) {
				// The returned data becomes the customer's ImageID in the update or insert.
				String link = Utility.getQueryResultData(resp);
				if (requestcode == 3) {
					updateData(link);
				} else {
					insertData(link);
				}
			} else {
				dismissPD(pd);
				Utility.messageBox(InsertUserActivity.this, "文档上传失败，与服务器交互出现故障");
				return;
			}
		}
	}

	/**
	 * 显示图片
	 * 
	 * @param msg
	 */
	private void to_ShowDownloadPhoto(Message msg) {
		if (msg.what == MSG_WHAT_DownLoadFile) {
			String str_msg = msg.obj.toString();
			// Once the user has taken a new photo, further blocks are ignored and the dialog is
			// closed, so the download cannot overwrite that photo.
			if (Utility.isQuerySuccess(str_msg) && !istaked) {
				String data = Utility.getQueryResultData(str_msg);
				FileUtil.CombFileBlock(getPhotoPath(), data);

				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(str_msg));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(str_msg));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				// blockNum counts from zero. With totalBlock 3, the replies for blocks 0 and 1
				// request the next block, and the reply for block 2 shows the image.
				if (totalBlock - 1 > blockNum) {// 下载完成一个块
					Utility.downLoadFileByBlock(str_imageid, "图片", 
							Globle.curUser.Corp_ID,  blockNum + 1, 200 * 1024,
							handler, MSG_WHAT_DownLoadFile);
				} else if (totalBlock - 1 == blockNum) {
					Uri uri =Uri.parse(getPhotoPath());
					mImageView.setImageURI(uri);
					dismissPD(pd);
				}
			} else {
				
				dismissPD(pd);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The application-held view references are cleared so the application keeps no views of
		// this finished activity.
		mLocClient.stop();
		// 退出时销毁定位
		((LocationApplication) getApplication()).et_location = null;
		((LocationApplication) getApplication()).et_location_discribe = null;
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 已拍照时重新显示缩放后的照片
		if (istaked) {
			// The stored full bitmap is rescaled again. bitmap is set only in onActivityResult,
			// which is also where istaked is set.
			Bitmap ret = getNewBitmap(bitmap);
			mImageView.setImageBitmap(ret);
		}
	}
	
}
