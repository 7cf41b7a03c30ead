/*
 * Captures a photo with the system camera, shows a scaled thumbnail and uploads it along with a
 * file name, a description and location text. A save click validates the input and opens a
 * confirmation dialog that posts back to the handler. The photo is then sent in chunks through
 * FileUtil, and the returned download link is inserted into a_fileInfo. The id that insert returns
 * is used to insert an a_fileAttach row, and a final success dialog closes the activity. Every
 * step reports through the one handler, whose result methods each filter on msg.what. The location
 * views are handed to LocationApplication in onCreate and those references are cleared in
 * onDestroy.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.adpter.MaxLengthWatcher;
import com.qualezo.model.FileAttach;
import com.qualezo.model.FileInfo;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LocationApplication;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadPhotosActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView mImageView;// 拍照显示
	private LocationClient mLocClient;// 百度地图定位
	private TextView tv_location;// 当前位置坐标
	private Button btn_refresh,btn_map;// 刷新定位, 查看地图
	private EditText et_filename, et_description;// 照片文件名称,描述
	private EditText et_location_describe;// 位置描述
	private ImageView iv_camera;// 拍照

	private File mPhotoFile;
	private Bitmap bitmap;
	private String mPhotoPath;// 拍照保存路径
	private String rootPath; // 根路径

	private ProgressDialog pd;// 进度条
	private String urlLink;
	/**
	 * Set true only after the photo has been written to disk; it gates submitData and the
	 * thumbnail redraw in onConfigurationChanged.
	 */
	private boolean istaked = false; // 是否已拍照

	/**
	 * Reply codes for the upload chain; per-chunk replies arrive with what 0, which none of these
	 * use.
	 */
	private int MSG_WHAT_UploadFile = 1;
	private int MSG_WHAT_SubmitFileInfo = 2;
	private int MSG_WHAT_ConfirmSubmit = 3;
	private int MSG_WHAT_SetResult = 4;
	private int MSG_WHAT_SubmitFileAttach = 5;
	public static final int CAMERA_RESULT = 8888;
	// 照片信息
	String str_filename, str_description, str_location, str_loc_describe;

	// 刷新执行结果显示
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every message is passed to every result method below, and each acts only when
			// msg.what matches its own code.
			super.handleMessage(msg);
			// 上传照片，返回urllink
			uploadPhotoResult(msg);
			// On a failed chunk this sends a new MSG_WHAT_UploadFile message with Err true, which
			// uploadPhotoResult then reports as a failure.
			blockFileUploadResult(msg);
			// 提交照片信息，返回FileID
			submitFileInfoResult(msg);
			// 确认是否提交文件信息（照片信息）
			confirmResult(msg);
			// 后台提交拍照信息到a_fileAttach。
			submitFileAttachResult(msg);
			setResult(msg);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_uploadphotos);
		init();
		// rootPath must be set before any camera result arrives, because onActivityResult builds
		// the photo path from it.
		rootPath = getFilePath();
		// The shared client is stopped in onDestroy, so it is obtained here once per activity
		// instance.
		mLocClient = ((LocationApplication) getApplication()).mLocationClient;
		((LocationApplication) getApplication()).et_location_discribe = et_location_describe;
		((LocationApplication) getApplication()).tv_location = tv_location;
		initListener();

	}

	public void init() {
		et_filename = (EditText) findViewById(R.id.uploadphoto_tv_filename); // 文件名称
		tv_location = (TextView) findViewById(R.id.uploadphoto_tv_location); // 地址
		et_location_describe = (EditText) findViewById(R.id.uploadphoto_tv_location_describe); // 地址描述
		btn_refresh = (Button) findViewById(R.id.uploadphoto_btn_refresh); // 地址定位刷新按钮
		btn_map = (Button) findViewById(R.id.uploadphoto_btn_map); //地图查看按钮
		iv_camera = (ImageView) findViewById(R.id.uploadphoto_iv_takephoto);
		mImageView = (ImageView) findViewById(R.id.uploadphoto_image); // 照片
		et_description = (EditText) findViewById(R.id.uploadphoto_et_description); // 文件描述

		mImageView.setBackgroundResource(R.drawable.no_pic);

		et_filename.addTextChangedListener(new MaxLengthWatcher(this, 200,
				et_filename));
		et_location_describe.addTextChangedListener(new MaxLengthWatcher(this,
				200, et_location_describe));

	}

	// 存储下载文件路径
	private String getFilePath() {
		String filepath = "";
		// An empty "Path" preference means the default MCRM/pics folder from FilePath; otherwise
		// pics goes under the chosen folder, and mkdir creates only that last directory.
		if (Utility.ReadPreference(this, "Path").equals("")) { // 从未修改过下载路径
			filepath = FilePath.getFilePath(File.separator + "MCRM"
					+ File.separator + "pics" + File.separator);
		} else { // 已修改过下载路径,直接打开上次选择文件夹
			filepath = Utility.ReadPreference(this, "Path") + File.separator
					+ "pics" + File.separator;
			File file = new File(filepath);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		return filepath;
	}

	public void initListener() {
		findViewById(R.id.uploadphoto_back).setOnClickListener(this);
		findViewById(R.id.uploadphoto_save).setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		iv_camera.setOnClickListener(this);
		btn_map.setOnClickListener(this);
	}

	// 设置定位显示参数
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// High accuracy mode, bd09ll coordinates, and address and direction requested; the option
		// is reapplied on each refresh before start.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		mLocClient.setLocOption(option);
	}

	protected void onDestroy() {
		mLocClient.stop();
		((LocationApplication) getApplication()).tv_location = null;
		((LocationApplication) getApplication()).et_location_discribe = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.uploadphoto_back:
			finish();
			break;
		case R.id.uploadphoto_save:
			submitData();
			break;
		case R.id.uploadphoto_btn_refresh:
			// Placeholder text stays until a location result replaces it, and it makes intent2map
			// reject the map button meanwhile.
			et_location_describe.setText("正在加载位置信息...");
			tv_location.setText("正在加载位置信息...");
			setLocationOption();
			mLocClient.start();
			mLocClient.requestLocation();
			break;
		case R.id.uploadphoto_btn_map:
			intent2map();
			break;
		case R.id.uploadphoto_iv_takephoto:
			// 调用系统照相机
			try {
				// No output file is given, so the camera returns only a small bitmap in the "data"
				// extra, which onActivityResult reads.
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent,
						CAMERA_RESULT);
			} catch (Exception e) {
				Log.e("拍照异常", e.toString());
			}

			break;

		default:
			break;
		}

	}

	// 传递经纬度和描述到地图显示界面
	private void intent2map() {
		Intent i2map = new Intent(this, UserContentLocationActivity.class);
		String str_location = tv_location.getText().toString().trim();
		// Only digits, commas and dots pass, so the loading placeholder fails; for "116.40,39.91"
		// lon is 116.40 and lat is 39.91, sent under the keys "lon" and "LAT".
		if (Utility.isMatch(str_location, "^[0-9,\\.]*$")) {
			String[] coordinate = str_location.split(",");
			double lon = Double.parseDouble(coordinate[0]);
			double lat = Double.parseDouble(coordinate[1]);
			i2map.putExtra("lon", lon);
			i2map.putExtra("LAT", lat);
			String strShow = et_location_describe.getText().toString().trim();
			i2map.putExtra("show", strShow);
			startActivity(i2map);
		} else {
			Utility.messageBox(this, "没有坐标，不能显示地图");
		}

	}

	// 提交数据
	private void submitData() {
		if (!istaked) {
			Utility.messageBox(this, "请拍照后再上传！");
		} else {
			getData();
			// getData has just refreshed str_filename, so this checks the current text; an empty
			// name stops before the confirmation dialog.
			if (str_filename.equals("")) {
				Utility.messageBox(this, "请填写文件名！");
			} else {
				Utility.checkLoadStatus(this);
				Utility.confirmMessageBox(this, "你确定要上传照片", handler,
						MSG_WHAT_ConfirmSubmit);
			}
		}
	}

	private void getData() {
		// 获取输入的信息
		str_filename = Utility.ReplaceString(et_filename.getText().toString()
				.trim());
		str_description = Utility.ReplaceString(et_description.getText()
				.toString().trim());
		// The coordinate text is taken as shown, without trimming or ReplaceString.
		str_location = tv_location.getText().toString();
		str_loc_describe = Utility.ReplaceString(et_location_describe.getText()
				.toString().trim());

	}
	



	// 返回拍照获取图片
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// requestCode is not checked, and each capture overwrites the same photo.jpg, so only
			// the latest photo is uploaded.
			mPhotoPath = rootPath + "photo.jpg";
			mPhotoFile = new File(mPhotoPath);
			bitmap = (Bitmap) data.getExtras().get("data");

			Bitmap newbmp = getNewBitmap(bitmap);
			mImageView.setImageBitmap(newbmp);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mPhotoPath);
				// The full returned bitmap is saved at quality 100, while the view shows only the
				// scaled copy.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				istaked = false;
				Utility.messageBox(this, "照片保存失败，请重新拍照");
				return;
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only when the stream opened; a FileNotFoundException has already returned
			// with istaked false.
			istaked = true;
		}
	}

	private Bitmap getNewBitmap(Bitmap bitmap2) {
		// 得到图片的宽，高
		int width = bitmap2.getWidth();
		int height = bitmap2.getHeight();
		// 设置想要的大小
		int newWidth = 120;
		int newHeight = 150;
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap2, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	// 提交拍照的文件块
	private void confirmResult(Message msg) {
		// The confirmation dialog posts obj "Ok" when the user accepts; any other reply leaves the
		// photo unsent.
		if ((msg.what == MSG_WHAT_ConfirmSubmit)
				&& (msg.obj.toString().equals("Ok"))) {
			submitPhoto();
		}
	}

	// 分块提交文件
	private void submitPhoto() {
		// pd is kept in a field so that the chunk and insert result methods can update and dismiss
		// it.
		pd = getProgressDialog("提交照片...");
		FileUtil.cutFileUpload("", mPhotoPath, "photo.jpg", handler,
				MSG_WHAT_UploadFile);
	}

	private void blockFileUploadResult(Message msg) {
		// For a successful chunk, the reply data gives the progress percentage and is passed to
		// blockFileUpload to send the next chunk; this loop repeats until a MSG_WHAT_UploadFile
		// reply ends it.
		if (msg.what == 0) {
			String rem2 = "*******************";
			LogUtil.e("文件块上传返回", msg.obj.toString() + rem2);
			String strMsg = msg.obj.toString();

			if (strMsg.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(UploadPhotosActivity.this,
						"操作超时，请检查网络后重试。");
			} else {

				boolean boo_err = Utility.isQuerySuccess(strMsg);
				if (boo_err) {
					String str = Utility.getQueryResultData(strMsg);
					int i_process = FileUtil.getUploadProgress(str, mPhotoPath);
					pd.setProgress(i_process);
					FileUtil.blockFileUpload("", mPhotoPath, str, handler,
							MSG_WHAT_UploadFile);
				} else {

					Message msgModel = new Message();
					msgModel.what = MSG_WHAT_UploadFile;
					String errmsg = "";
					String data = "照片上传失败";
					errmsg = "{'Err':'true','Data':'" + data + "'}";
					msgModel.obj = errmsg;
					handler.sendMessage(msgModel);
				}
			}
		}
	}

	private void uploadPhotoResult(Message msg) {
		if (msg.what == MSG_WHAT_UploadFile) {

			String strMsg = msg.obj.toString();

			if (strMsg.equals("timeout")) {
				dismissPD(pd);
				Utility.messageBox(UploadPhotosActivity.this,
						"操作超时，请检查网络后重试。");
			} else {

				boolean boo_err = Utility.isQuerySuccess(strMsg);
				if (boo_err) {
					// Stored in a field because submitFileAttach needs the same link after the
					// next round trip.
					urlLink = Utility.getQueryResultData(strMsg);
					// 提交拍照信息
					uploadFileInfo(urlLink);

				} else {
					dismissPD(pd);
					Utility.messageBox(UploadPhotosActivity.this,
							"提交照片失败，与服务器交互出现故障");

				}

			}
		}
	}
	// 提交照片信息
	public void uploadFileInfo(String loadlink) {
		// The size is read from the saved file, and the timestamps are sent as a database
		// expression string rather than a client clock value.
		String str_size = mPhotoFile.length() + "";
		FileInfo fileInfo = new FileInfo();
		fileInfo.FileName = str_filename + ".jpg";
		fileInfo.FileType = "照片";
		fileInfo.Size = str_size;
		fileInfo.DownloadLink = loadlink;
		fileInfo.Rem = str_description;
		fileInfo.Location = str_location;
		fileInfo.Loc_Describe = str_loc_describe;
		fileInfo.Author = Globle.curUser.User_ID;
		fileInfo.Corp_ID = Globle.curUser.Corp_ID;// 公司ID字段
		fileInfo.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fileInfo.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fileInfo.UpdaterID = Globle.curUser.User_ID;
		String input = Globle.gson.toJson(fileInfo);
		// The createId variant's reply carries the new row id, which submitFileAttach extracts.
		Utility.createIdInsertForData("a_fileInfo", input, handler,
				MSG_WHAT_SubmitFileInfo);

	}

	// 上传提交照片信息返回
	private void submitFileInfoResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFileInfo) {
			// The dialog is closed here even on success, so the attach insert runs without a
			// progress display.
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			String rem = "拍照上传返回";
			LogUtil.e(rem, str_msg);
			if (str_msg.equals("timeout")) {

				Utility.messageBox(UploadPhotosActivity.this,
						"操作超时，请检查网络后重试。");
			} else {

				boolean boo_err = Utility.isQuerySuccess(str_msg);
				if (boo_err) {
					// 提交文件attach字段
					submitFileAttach(str_msg);

				} else {

					Utility.messageBox(UploadPhotosActivity.this,
							"提交照片信息失败，与服务器交互出现故障");

				}

			}
		}
	}

	// 提交文件到附表
	private void submitFileAttach(String strMsg) {
		// The id from the a_fileInfo reply becomes FileID, which links the attach row to that info
		// row.
		String id = Utility.getQueryResultData(strMsg);

		FileAttach fa = new FileAttach();
		fa.FileID = id;
		fa.FileName = str_filename + ".jpg";
		fa.DownloadLink = urlLink;
		fa.Corp_ID = Globle.curUser.Corp_ID;// 公司ID字段
		fa.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fa.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		fa.UpdaterID = Globle.curUser.User_ID;
		String input = Globle.gson.toJson(fa);
		Utility.insertForData("a_fileAttach", input, handler,
				MSG_WHAT_SubmitFileAttach);
	}

	private void submitFileAttachResult(Message msg) {
		if (msg.what == MSG_WHAT_SubmitFileAttach) {
			dismissPD(pd);
			String str_msg = msg.obj.toString();
			String rem = "拍照上传返回";
			LogUtil.e(rem, str_msg);
			if (str_msg.equals("timeout")) {

				Utility.messageBox(UploadPhotosActivity.this,
						"操作超时，请检查网络后重试。");
			} else {

				boolean boo_err = Utility.isQuerySuccess(str_msg);
				if (boo_err) {

					// 显示上传成功的Message
					Utility.confirmMessageBox2(UploadPhotosActivity.this,
							"上传文件信息成功", handler, MSG_WHAT_SetResult);

				} else {

					Utility.messageBox(UploadPhotosActivity.this,
							"提交照片信息失败，与服务器交互出现故障");

				}

			}
		}
	}

	/**
	 * Takes a Message, so it does not replace Activity.setResult; it only finishes on the final
	 * code.
	 */
	private void setResult(Message msg) {
		if (msg.what == MSG_WHAT_SetResult) {
			finish();

		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The thumbnail is rebuilt from the kept full bitmap; without a photo the no_pic
		// background stays.
		if (istaked) {
			Bitmap newbmp = getNewBitmap(bitmap);
			mImageView.setImageBitmap(newbmp);
		}
	}
}
