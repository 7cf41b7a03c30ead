/*
 * Plays a splash animation, then checks the network and compares the installed versionCode with
 * the ApkVersion value in a_sysParameter. If the server number is higher and the user agrees, it
 * looks up ApkPath. It then downloads that file on a background thread and offers to install it.
 * Every other outcome ends in intentGo, which opens LoginActivity. All steps report back through
 * myHandler with distinct codes, and pd spans the path lookup and the download.
 */
package com.qualezo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.SysParameter;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WelcomeActivity extends Activity {

	private boolean network;
	private ProgressDialog pd;

	/**
	 * Conditions for the two a_sysParameter rows. The download is saved and installed under
	 * ApkName in the folder getPath returns.
	 */
	String QueryApkVersion="ParaID = 'ApkVersion'";
	String QueryApkPath="ParaID = 'ApkPath'";
	String ApkName="jncrm.apk";
	
	/**
	 * Codes 1 to 8 must stay distinct, since every message reaches every handler method and each
	 * one filters on what.
	 */
	private int Msg_what_checkVersion=1;
	private int Msg_what_confirmUpdate=2;
	private int Msg_what_checkAPKPath=3;
	private int Msg_what_confirmInstall=4;
	private int Msg_what_downloadSuccess=5;
	private int Msg_what_updateApk=6;
	private int Msg_what_noSD=7;
	private int Msg_what_setNetWork=8;
	@SuppressLint("HandlerLeak")
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			setNetWork(msg);
			checkVersion(msg);
			confirmUpdate(msg);
			checkApkPath(msg);
			confirmInstall(msg);
			UpdateApk(msg);

			// The download thread sends this when the request or the file write fails, so the
			// update is abandoned and the app moves on to login.
			if (msg.what==Msg_what_noSD) {
				pd.dismiss();
				intentGo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		// 加入动画
		initView();
	}

	protected void initView() {

		final ImageView mSplashItem_iv = (ImageView) this
				.findViewById(R.id.welcome_loading);

		Animation translate = AnimationUtils.loadAnimation(this,
				R.anim.alpha_in);
		translate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The version check starts only after the splash animation has finished.
				VersionCheck();
			}
		});
		mSplashItem_iv.setAnimation(translate);

	}
	
	private void VersionCheck() {
		
		network = Utility.checkNetworkOk(WelcomeActivity.this);// 检查网络

		if (network) {

			try {

				PackageInfo packageInfo = getApplicationContext()
						.getPackageManager().getPackageInfo(getPackageName(), 0);
				// If the package lookup fails, localVersion keeps its previous value and
				// checkVersion compares against that.
				Globle.localVersion = packageInfo.versionCode;
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// 查询apk版本号
			Utility.querryForData("a_sysParameter",QueryApkVersion,myHandler,Msg_what_checkVersion);

			
		} else {
		
			// The user's answer comes back as Msg_what_setNetWork and is handled by setNetWork.
			Utility.confirmMessageBox(this,"没有可用的网络,请设置网络连接",myHandler,Msg_what_setNetWork);
		}
	}
	private String getPath() {
		
    	String storagePath;
	
		// An empty "Path" preference falls back to an MCRM folder from FilePath. Otherwise a
		// separator is appended, so "/data/x" gives "/data/x/".
		if(Utility.ReadPreference(this,"Path").equals(""))
		{
			storagePath=FilePath.getFilePath(File.separator + "MCRM" + File.separator);
		}
		else
		{
			storagePath=Utility.ReadPreference(this,"Path")+File.separator;
		}
		return storagePath;
		
	}
	
	private void setNetWork(Message msg) {
		
		if (msg.what == Msg_what_setNetWork) {
			
			if (msg.obj.toString().equals("Ok")) {
				
				// Above API level 10 the general settings screen opens, otherwise the wireless
				// settings. Returning from either reruns the check through onActivityResult. Any
				// answer other than "Ok" closes the activity.
				if(Build.VERSION.SDK_INT>10)
				{
					startActivityForResult(new Intent(
							android.provider.Settings.ACTION_SETTINGS),Msg_what_setNetWork);
				}
				else
					startActivityForResult(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS),Msg_what_setNetWork);
					
			} else {
			
				finish();
			}
		}

	}

	private void intentGo(){
		
		try {
			// Pauses the calling thread for 3 seconds. Every caller here runs inside myHandler on
			// the main thread.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent mainIntent = new Intent(this, LoginActivity.class);

		WelcomeActivity.this.startActivity(mainIntent);
		WelcomeActivity.this.finish();
	
	}
	
	private void checkVersion(Message msg) {
		if (msg.what == Msg_what_checkVersion) {

			String str_msg = msg.obj.toString();

			if (Utility.isQuerySuccess(str_msg)) {

				List<SysParameter> list_version = Globle.gson
						.fromJson(Utility.getQueryResultRowsStr(str_msg),
								new TypeToken<List<SysParameter>>() {
								}.getType());

				// A missing ApkVersion row or a failed query skips the update. Otherwise Data is
				// parsed as an int and an update is offered only if it is strictly greater: server
				// 12 against local 11 prompts, while 11 against 11 goes to login.
				if(list_version.size()==0)
				{
					intentGo();
				}
				else
				{
					int newVersion = Integer.parseInt(list_version.get(0).Data);
					if (newVersion > Globle.localVersion) {
						
						Utility.confirmMessageBox(this,"发现新版本，是否更新",myHandler,Msg_what_confirmUpdate);
						
					} else {
						intentGo();
					}
				}
			} else {
				intentGo();
			}
		}
	}
	
	private void confirmUpdate(Message msg) {

		if (msg.what == Msg_what_confirmUpdate) {
			
			if (msg.obj.toString().equals("Ok")) {
				
				pd=ProgressDialog.show(WelcomeActivity.this,"更新版本", "正在查询下载路径...");
				// 查询apk下载路径

				Utility.querryForData("a_sysParameter",QueryApkPath,myHandler,Msg_what_checkAPKPath);
			} else {
				intentGo();
			}
		}
	}
	
	private void checkApkPath(Message msg){
		
		String str_resp;
		
		if (msg.what == Msg_what_checkAPKPath) {

			str_resp = msg.obj.toString();

			if (Utility.isQuerySuccess(str_resp)) {

				List<SysParameter> list_path = Globle.gson.fromJson(Utility
						.getQueryResultRowsStr(str_resp),
						new TypeToken<List<SysParameter>>() {
						}.getType());

				if (list_path.size() > 0) {
										
					// All spaces are removed before the value is used as the download URL, so "a
					// b.apk" becomes "ab.apk".
					String apkPath=list_path.get(0).Data.replace(" ", "");
					
					pd.setMessage("开始下载Apk...");
					downFile(apkPath);
					
				} else {
					pd.dismiss();
					intentGo();
				}
			} else {
				pd.dismiss();
				intentGo();
			}
		}
	}
	public void downFile(final String url) {
		new Thread() {
			public void run() {
				// Runs off the main thread and reports only through myHandler. Any status other
				// than 200 becomes an IOException and is handled like a failed write.
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				
				try {
					response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200)
						throw new IOException(response.getStatusLine().toString());
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						File file = new File(getPath(),
								ApkName);

						// Overwrites any earlier file of this name, copying up to 1024 bytes per
						// read until read returns -1.
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];

						int ch = -1;
						
						while ((ch = is.read(buf)) != -1) {

							fileOutputStream.write(buf, 0, ch);
						}
					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}

					myHandler.sendEmptyMessage(Msg_what_downloadSuccess);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(Msg_what_noSD);
				} catch (IOException e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(Msg_what_noSD);
				}
			}
		}.start();

	}
	private void confirmInstall(Message msg){
		
		if(msg.what==Msg_what_downloadSuccess)
		{
			// The install answer returns as Msg_what_confirmInstall, and an "Ok" is forwarded as
			// Msg_what_updateApk rather than handled directly.
			pd.dismiss();
			pd=null;
			
			Utility.confirmMessageBox(this,"下载完成，点击安装",myHandler,Msg_what_confirmInstall);
		}
		
		if(msg.what==Msg_what_confirmInstall)
		{
			if(msg.obj.toString().equals("Ok"))
			{
				myHandler.sendEmptyMessage(Msg_what_updateApk);
			}
			else
			{
				intentGo();
			}
		}
	}
	private void UpdateApk(Message msg){
		
		if(msg.what==Msg_what_updateApk)
		{
			// The splash screen finishes before the installer opens on the saved file, so login is
			// never opened on this path.
			this.finish();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(
					getPath(), ApkName)),
					"application/vnd.android.package-archive");

			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the result code, returning from settings runs the network and version check
		// again.
		VersionCheck();
	}

}
