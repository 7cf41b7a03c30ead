/*
 * Lets the user create a product record, or edit one when the launching intent's "requestCode" is
 * 3, with a camera photo kept in a single local file. In edit mode the fields are filled from the
 * passed Product and any stored image is downloaded block by block into that file. Saving
 * validates the input, asks for confirmation, uploads the photo in blocks if one is needed, then
 * sends the product as JSON for insert or update. Every step reports back through one Handler,
 * which hands each message to all the result methods, and each acts only on its own "what" code.
 * The progress dialog, the photo flag and the chosen customer IDs are fields shared across these
 * steps.
 */
package com.qualezo.paidactivity;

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
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.Product;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.CustomerListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewProductActivity extends BaseActivity implements View.OnClickListener{
	
	//控件声明
	private TextView title;
	private EditText et_Product_name;
	private EditText et_Style;
	private EditText et_Param;
	private EditText et_Price;
	private EditText et_Productor;
	private EditText et_Distributer_ID;
	private EditText et_Supplier_ID;
	private EditText et_Servicer_ID;
	private ImageView camera;
	private ImageView mImageView;
	
	public static final int CAMERA_RESULT = 8888;
	
	/**
	 * Set true only after a camera photo has been written to the photo file; creating requires it,
	 * and when editing it decides whether saving uploads a new photo first.
	 */
	private boolean istaked = false;
	
	//数据传递量存储
			private String str_createtime;
			/**
			 * Camera bitmap kept at full size so the 150x150 preview can be rebuilt in
			 * onConfigurationChanged.
			 */
			private Bitmap bitmap;
			/**
			 * 3 means edit mode; any other value means create. Also returned as the result code
			 * when the activity finishes.
			 */
			private int requestcode;
			/**
			 * One dialog shared by the download, upload and save steps; each step dismisses
			 * whichever dialog is current.
			 */
			private ProgressDialog pd;
			private String str_id;
			private String str_product_id;
			/**
			 * Server path of the existing image in edit mode; used for the download and kept
			 * unchanged when an edit saves without a new photo.
			 */
			private String str_imagePath;
			/**
			 * The four str_ customer fields hold IDs chosen in CustomerListActivity and sent to
			 * the server, while the matching EditTexts show only the names.
			 */
			private String str_productor;
			private String str_supplier;
			private String str_servicer;
			private String str_distributer;
			
			/**
			 * Handler "what" codes. Block-upload replies arrive with what 0, which
			 * blockFileUploadResult handles, so these codes must stay non-zero.
			 */
			private int MSG_WHAT_UpdateData = 1;
			private int MSG_WHAT_InsertData = 2;
			private int MSG_WHAT_UploadPhoto = 3;
			private int MSG_WHAT_ConfirmSubmit = 4;
			private int MSG_WHAT_ConfirmUpdate = 5;
			private int MSG_WHAT_SetResult = 6;
			private int MSG_WHAT_DownLoadFile = 7;
			
			/**
			 * Used as request codes when launching the picker, but onActivityResult matches them
			 * against resultCode, so the picker must return the same value as its result code.
			 */
			private int RequestCode_GetProductor = 8;
			private int RequestCode_GetServicer = 9;
			private int RequestCode_GetSupplier = 10;
			private int RequestCode_GetDistributer = 11;
			/**
			 * Reused for every picker launch; the "requestCode" extra is overwritten each time, so
			 * only the latest value is sent.
			 */
			private Intent cIntent = new Intent();
			private int getCustomerCode;
			 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
		setContentView(R.layout.activity_newproduct);	
		initView();
		loadIntentData();
	}
	
	private void initView() {
		// 控件绑定
		title = (TextView) findViewById(R.id.newproduct_title);
		et_Product_name = (EditText) findViewById(R.id.newproduct_product_name);
		et_Style = (EditText) findViewById(R.id.newproduct_style);
		et_Param = (EditText) findViewById(R.id.newproduct_param);
		et_Price = (EditText) findViewById(R.id.newproduct_price);
		et_Productor = (EditText) findViewById(R.id.newproduct_productor);
		et_Supplier_ID = (EditText) findViewById(R.id.newproduct_supplier_id);
		et_Servicer_ID = (EditText) findViewById(R.id.newproduct_servicer_id);
		et_Distributer_ID = (EditText) findViewById(R.id.newproduct_distributer_id);
		camera = (ImageView) findViewById(R.id.newproduct_camera);
		mImageView = (ImageView) findViewById(R.id.newproduct_image);
		
		// 绑定监听器
		findViewById(R.id.newproduct_back).setOnClickListener(this);
		findViewById(R.id.newproduct_save).setOnClickListener(this);
		camera.setOnClickListener(this);
		et_Productor.setOnClickListener(this);
		et_Supplier_ID.setOnClickListener(this);
		et_Servicer_ID.setOnClickListener(this);
		et_Distributer_ID.setOnClickListener(this);
		
		// Text fields are limited to 200 characters and the customer fields to 20; the price
		// watcher also gets an extra true flag.
		et_Product_name.addTextChangedListener(new MaxLengthWatcher(this, 200, et_Product_name));
		et_Style.addTextChangedListener(new MaxLengthWatcher(this, 200, et_Style));
		et_Param.addTextChangedListener(new MaxLengthWatcher(this, 200, et_Param));
		et_Price.addTextChangedListener(new MaxLengthWatcher(this,200,et_Price,true));
		et_Productor.addTextChangedListener(new MaxLengthWatcher(this,200,et_Productor));
		et_Supplier_ID.addTextChangedListener(new MaxLengthWatcher(this,20,et_Supplier_ID));
		et_Servicer_ID.addTextChangedListener(new MaxLengthWatcher(this,20,et_Servicer_ID));
		et_Distributer_ID.addTextChangedListener(new MaxLengthWatcher(this,20,et_Distributer_ID));
	}
	
	// 获得照片存储路径
	private String getPhotPath() {
		String path;
		if(Utility.ReadPreference(this, "Path").equals("")){
			//未设置存储路径时使用默认路径
			path = FilePath.getFilePath(File.separator+"MCRM"+File.separator+"pics"
					+File.separator);
		}else{
			path = Utility.ReadPreference(this, "Path")+File.separator+"pics"+File.separator;
			
			File saveDir = new File(path);
	        // mkdir creates only the final folder, so the preferred path itself must already
	        // exist.
	        if (!saveDir.exists()){
	        	saveDir.mkdir();
	        }
		}
		return path + "product.jpg";
	}
	
	private void loadIntentData() {
		// 加载传递的数据
		requestcode = getIntent().getExtras().getInt("requestCode");
		if (requestcode == 3) {
			this.title.setText("编辑产品");
			Product p = (Product) getIntent().getSerializableExtra("Product");
			str_id = p.id;
			str_product_id = p.Product_ID;
			str_imagePath = p.ImagePath;
			str_createtime = p.CreateTime;
			et_Product_name.setText(p.Product_Name);
			et_Style.setText(p.Style);
			et_Param.setText(p.Param);
			et_Price.setText(p.Price);
			et_Productor.setText(p.PName);
			et_Supplier_ID.setText(p.Supplier_IDName);
			et_Servicer_ID.setText(p.Servicer_IDName);
			et_Distributer_ID.setText(p.Distributer_IDName);
			
			str_productor = p.Productor;
			str_supplier = p.Supplier_ID;
			str_servicer = p.Servicer_ID;
			str_distributer = p.Distributer_ID;

			if (str_imagePath != null && !str_imagePath.equals("")) {				
				Utility.checkLoadStatus(this);
				// Removes any earlier photo so none is left at the path the download writes to.
				File file = new File(getPhotPath());
				if (file.exists()) {
					file.delete();
				}
				
				pd = getProgressDialog("正在加载图片...");
				
				// Requests block 0 with a block size argument of 204800; each reply comes back as
				// MSG_WHAT_DownLoadFile and to_ShowDownloadPhoto asks for the next block.
				Utility.downLoadFileByBlock(str_imagePath,"图片",Globle.curUser.Corp_ID,
						0,204800,this.handler,
						MSG_WHAT_DownLoadFile);
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			to_UploadDataSuccess(msg);
			to_SetResult(msg);
			to_ConfirmSubmit(msg);
			to_ConfirmUpdate(msg);
			to_ShowDownloadPhoto(msg);
			uploadFileResult(msg);
			blockFileUploadResult(msg);
		}
	};

	// 数据提交至服务器返回信息
	private void to_UploadDataSuccess(Message msg) {		
		String str_msg = msg.obj.toString();
		if (msg.what == MSG_WHAT_UpdateData) {
			dismissPD(pd);
			if(str_msg.equals("timeout")){
				Utility.messageBox(NewProductActivity.this,"操作超时，请检查网络后重试。");
			}else{
				if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(this, "修改产品信息成功",handler,MSG_WHAT_SetResult);
				} else {
					Utility.messageBox(NewProductActivity.this, "与服务器交互出现故障");
				}
			}
		}
		if (msg.what == MSG_WHAT_InsertData) {
			dismissPD(pd);
			if(str_msg.equals("timeout")){
				Utility.messageBox(NewProductActivity.this,"操作超时，请检查网络后重试。");
			}else if (Utility.isQuerySuccess(str_msg)) {
					Utility.confirmMessageBox2(this, "新增产品信息成功",handler, MSG_WHAT_SetResult);
			}else {
					Utility.messageBox(NewProductActivity.this, "与服务器交互出现故障");
			}
		}
	}

	private void to_SetResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			// Passes requestcode as the result code, so the caller can tell an edit from a create.
			setResult(requestcode);
			finish();
		}
	}

	/**
	 * Runs after the edit confirmation returns "Ok": with a new photo it uploads first and updates
	 * with the new link, otherwise it updates at once and keeps str_imagePath.
	 */
	private void to_ConfirmUpdate(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmUpdate
				&& msg.obj.toString().equals("Ok")) {
			if(istaked){
				uploadPhoto();
			}else{
				updateData();
			}
		}
	}

	/**
	 * Creating always uploads the photo first, since checkInput allows a create only after a photo
	 * is taken.
	 */
	private void to_ConfirmSubmit(Message msg) {
		if (msg.what == MSG_WHAT_ConfirmSubmit
				&& msg.obj.toString().equals("Ok")) {
			uploadPhoto();	
		}
	}

	/**
	 * Appends each downloaded block to the photo file and chains to the next block. For example,
	 * with 3 blocks, replies for blocks 0 and 1 request blocks 1 and 2, and block 2 equals
	 * TotalBlockCount-1, so the image is shown and the dialog closes. A failed reply closes the
	 * dialog and leaves the image empty.
	 */
	private void to_ShowDownloadPhoto(Message msg) {
		if (msg.what == MSG_WHAT_DownLoadFile) {
			
			String str_msg = msg.obj.toString();
			if(!Utility.isQuerySuccess(str_msg)){
				dismissPD(pd);
				
				return;
			}
			
			String data = Utility.getQueryResultData(str_msg);
			FileUtil.CombFileBlock(this.getPhotPath(),data);
			
			//计算文件下载进度
			int TotalBlockCount = Integer.parseInt(
					Utility.getDownloadFileTotalBlock(str_msg));
			int curBlock = Integer.parseInt(
					Utility.getDownloadFileBlockNum(str_msg));
			int progress = FileUtil.getDownloadProgress(TotalBlockCount,curBlock);
			
			pd.setProgress(progress);
			if((TotalBlockCount-1)>curBlock){
				Utility.downLoadFileByBlock(str_imagePath,"图片",Globle.curUser.Corp_ID,
					curBlock+1,204800,this.handler,
					MSG_WHAT_DownLoadFile);
			}else if((TotalBlockCount-1)==curBlock){
				// A plain file path parsed as a Uri, which ImageView loads as a local file.
				Uri uri = Uri.parse(getPhotPath());
				mImageView.setImageURI(uri);
				
				dismissPD(pd);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.newproduct_back:
			finish();
			break;
		case R.id.newproduct_save:
			if (checkInput()) {
				if (requestcode == 3) {
					Utility.confirmMessageBox(NewProductActivity.this, "你确定编辑该产品信息吗？",
							handler, MSG_WHAT_ConfirmUpdate);
				} else {
					Utility.confirmMessageBox(NewProductActivity.this, "你确定提交该产品信息吗？",
							handler, MSG_WHAT_ConfirmSubmit);
				}
			}

			break;
		case R.id.newproduct_productor:
			// Each picker case stores the code, sends it as the "requestCode" extra and also uses
			// it as the request code.
			getCustomerCode = RequestCode_GetProductor;
			cIntent.setClass(NewProductActivity.this, CustomerListActivity.class);
			cIntent.putExtra("requestCode", getCustomerCode);
			startActivityForResult(cIntent, getCustomerCode);
			break;
		case R.id.newproduct_supplier_id:
			getCustomerCode = RequestCode_GetSupplier;
			cIntent.setClass(NewProductActivity.this, CustomerListActivity.class);
			cIntent.putExtra("requestCode", getCustomerCode);
			startActivityForResult(cIntent, getCustomerCode);
			break;
		case R.id.newproduct_servicer_id:
			getCustomerCode = RequestCode_GetServicer;
			cIntent.setClass(NewProductActivity.this, CustomerListActivity.class);
			cIntent.putExtra("requestCode", getCustomerCode);
			startActivityForResult(cIntent, getCustomerCode);
			break;
		case R.id.newproduct_distributer_id:
			getCustomerCode = RequestCode_GetDistributer;
			cIntent.setClass(NewProductActivity.this, CustomerListActivity.class);
			cIntent.putExtra("requestCode", getCustomerCode);
			startActivityForResult(cIntent, getCustomerCode);
			break;
		case R.id.newproduct_camera:
			// 拍照
			try {
				// No output location is given, so the camera returns only a small bitmap in the
				// "data" extra, which onActivityResult reads.
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, CAMERA_RESULT);
			} catch (Exception e) {
				Log.e("拍照异常", e.toString());
			}
			break;

		default:
			break;
		}
	}
	
	// 验证是否有未填寫數據
		private boolean checkInput() {
			boolean isOk = false;
			if(et_Product_name.getText().toString().trim().equals("")){
				Utility.messageBox(this, "请输入产品名称");				
			}else if(et_Price.getText().toString().trim().equals("")){
				Utility.messageBox(this, "请输入标准价格");				
			}else if(et_Productor.getText().toString().trim().equals("")){
				Utility.messageBox(this, "请输入生产企业");
			}else if(istaked){
				isOk = true;
			}else{				
				if (requestcode == 3) {
					isOk = true;
				} else {
					Utility.messageBox(this, "请拍照后提交");	
				}
			}
			return isOk;
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(resultCode==RESULT_OK){
				bitmap = (Bitmap) data.getExtras().get("data");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(getPhotPath());
					// Saves the camera bitmap as JPEG at quality 100 to the shared photo path,
					// which uploadPhoto later reads.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					// Set only after the write and flush succeed; the catch resets it, so a failed
					// save blocks a create.
					istaked = true;
					Bitmap newbm = getNewBitmap(bitmap);
					mImageView.setImageBitmap(newbm);
				} catch (IOException e) {
					e.printStackTrace();
					istaked = false;
					Utility.messageBox(this, "图片保存失败，请重新拍照");
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}else if(resultCode==RequestCode_GetDistributer){
				str_distributer = data.getExtras().getString("Cust_ID");	
				et_Distributer_ID.setText(data.getExtras().getString("Cust_Name"));
			}else if(resultCode==RequestCode_GetProductor){
				str_productor = data.getExtras().getString("Cust_ID");	
				et_Productor.setText(data.getExtras().getString("Cust_Name"));
			}else if(resultCode==RequestCode_GetServicer){
				str_servicer = data.getExtras().getString("Cust_ID");	
				et_Servicer_ID.setText(data.getExtras().getString("Cust_Name"));
			}else if(resultCode==RequestCode_GetSupplier){
				str_supplier = data.getExtras().getString("Cust_ID");	
				et_Supplier_ID.setText(data.getExtras().getString("Cust_Name"));
			}
		}
		
		 /**
		  * Stretches to exactly 150x150 whatever the aspect ratio: a 320x240 bitmap gives scales
		  * 0.46875 and 0.625.
		  */
		 private Bitmap getNewBitmap(Bitmap bitmap){
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int newWidth = 150;
				int newHeight = 150;
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);

				Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				return newbm;
		}
		 
		 /**
		  * Builds the product from the fields and the chosen customer IDs, not the shown names.
		  * Both time fields hold MySQL DATE_FORMAT(NOW()) expression text rather than a timestamp;
		  * updates replace CreateTime with the stored value.
		  */
		 private Product getData() {
				Product p = new Product();
				p.Product_Name = et_Product_name.getText().toString();
				p.Style = et_Style.getText().toString();
				p.Param = et_Param.getText().toString();
				p.Price = et_Price.getText().toString();
				p.Productor = str_productor;
				p.Supplier_ID = str_supplier;
				p.Servicer_ID = str_servicer;
				p.Distributer_ID = str_distributer;
				p.Corp_ID = Globle.curUser.Corp_ID;
				p.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				p.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
				p.UpdaterID = Globle.curUser.User_ID;
				return p;
			}

			/**
			 * Used when an edit saves without a new photo, so it opens its own dialog and keeps
			 * the existing image path.
			 */
			public void updateData() {
				Utility.checkLoadStatus(this);
				pd = ProgressDialog.show(this, "", "正在上传...");
				Product p = getData();
				
				p.id = str_id;
				p.Product_ID = str_product_id;
				p.ImagePath = str_imagePath;
				p.CreateTime = str_createtime;
				
				String strData = Globle.gson.toJson(p);
				Utility.updateForData("a_product", strData, handler,
						MSG_WHAT_UpdateData);
			}
			
			/**
			 * Called after a photo upload, so it reuses the dialog uploadPhoto opened and stores
			 * the new link as ImagePath.
			 */
			public void updateData(String imagePath) {
				Utility.checkLoadStatus(this);
				Product p = getData();
				
				p.id = str_id;
				p.Product_ID = str_product_id;
				p.ImagePath = imagePath;
				p.CreateTime = str_createtime;
				
				String strData = Globle.gson.toJson(p);
				Utility.updateForData("a_product", strData, handler,
						MSG_WHAT_UpdateData);
			}

			/**
			 * Sets no id or Product_ID and uses createIdInsertForData, leaving the record ID to
			 * that call.
			 */
			public void insertData(String imagePath) {
				Utility.checkLoadStatus(this);
				Product p = getData();
				
				p.ImagePath = imagePath;
				
				String strData = Globle.gson.toJson(p);
				Utility.createIdInsertForData("a_product", strData, handler,
						MSG_WHAT_InsertData);
			}
			
			/**
			 * Starts a block upload of the local photo under the name product.jpg; block replies
			 * come back with what 0 and the final reply as MSG_WHAT_UploadPhoto.
			 */
			private void uploadPhoto() {
				pd = this.getProgressDialog("上传图片...");
				FileUtil.cutFileUpload("图片", getPhotPath(), 
							"product.jpg",this.handler,this.MSG_WHAT_UploadPhoto);
			}
				
			/*
			 * 分段上传文件，返回结果
			 */
			private void blockFileUploadResult(Message msg){
				if(msg.what==0){
					LogUtil.e("文件块上传返回", msg.obj.toString()+"*******************");
					
					String resp = msg.obj.toString();
					if(resp.equals("timeout")){
						dismissPD(pd);
						Utility.messageBox(this,"操作超时，请检查网络后重试。");
					}else if(Utility.isQuerySuccess(resp)){
						String fileName = Utility.getQueryResultData(resp);
						
						String filePath = this.getPhotPath();
						int progress = FileUtil.getUploadProgress(fileName, filePath);
						pd.setProgress(progress);
						
						FileUtil.blockFileUpload("文档", filePath, fileName, 
								handler,this.MSG_WHAT_UploadPhoto);
					}else{
						Message errMsg = new Message();
						errMsg.what = MSG_WHAT_UploadPhoto;
						errMsg.obj = "{'Err':'true','Data':'图片上传失败'}";
						handler.sendMessage(errMsg);
					}

				}
			}
			
			/**
			 * On success the returned data is the server link of the photo, which becomes
			 * ImagePath in the update or insert that follows.
			 */
			private void uploadFileResult(Message msg) {
				// 新增时与编辑时上传文档后的操作不同
				if (msg.what == MSG_WHAT_UploadPhoto) {
					String resp = msg.obj.toString();
					if(resp.equals("timeout")){
						dismissPD(pd);
						Utility.messageBox(this,"操作超时，请检查网络后重试。");
					}else if(Utility.isQuerySuccess(resp)){
						String link = Utility.getQueryResultData(resp);
						if (requestcode == 3) {
							updateData(link);
						} else {
							insertData(link);
						}
					}else{
						dismissPD(pd);
						Utility.messageBox(this,"文档上传失败，与服务器交互出现故障");
					}
				
				}
			}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Only a camera photo is rebuilt here; a downloaded image is shown from its file and
			// has no kept bitmap.
			if(istaked){
				Bitmap newbm = getNewBitmap(bitmap);
				mImageView.setImageBitmap(newbm);
			}
		}
}
