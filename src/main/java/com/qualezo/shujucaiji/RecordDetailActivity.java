/*
 * Shows one recorded audio file passed in by intent, and lets the user download it block by block,
 * play it with a progress bar, or open its coordinates on a map. Download and playback both use
 * the local path built by getpath, so the button states depend on whether that file exists. Block
 * replies and playback ticks arrive as messages on myHandler: each block reply requests the next
 * block, and each tick from a daemon Timer reads the player position. mPlayer and mStartPlaying
 * are shared state: startPlaying creates the player when it is null, stopPlaying releases and
 * nulls it, and the completion listener resets the toggle.
 */
package com.qualezo.shujucaiji;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualezo.R;
import com.qualezo.activity.BaseActivity;
import com.qualezo.model.FileInfo;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.FileUtil;
import com.qualezo.tool.Globle;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.Utility;
import com.qualezo.yidongxiaoshou.UserContentLocationActivity;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordDetailActivity extends BaseActivity implements OnClickListener {
	private TextView tv_fileID, tv_fileName, tv_author, tv_url, tv_fileType, tv_des, tv_loca;
	private Button btn_down, btn_map, btn_play;
	private ProgressDialog pd;
	/**
	 * Message codes routed through myHandler; both receiveFile and playRecord filter on msg.what,
	 * so the two codes must stay distinct.
	 */
	private int MSG_WHAT_DownLoadFile = 1;
	private int MSG_WHAT_PlayRecord = 2;
	private ProgressBar pb_volume;
	private TimerTask playTask = null;
	private Timer timer1 = null;
	/**
	 * Null whenever no playback holds a player: created in initView, released and nulled by
	 * stopPlaying or a failed start, and recreated lazily by startPlaying.
	 */
	private MediaPlayer mPlayer = null;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	/**
	 * True means the next press of the play button starts playback; false means it stops playback.
	 */
	boolean mStartPlaying = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recorddetail);

		initView();
		loadIntentData();
	}

	@Override
	protected void onDestroy() {
		// Only release when a player is still held, because stopPlaying dereferences mPlayer
		// without a check.
		if (mPlayer != null) {
			stopPlaying();
		}
		super.onDestroy();
	}



	// 根据文件名获取存储路径
	private String getpath(String fileName) {
		String mFilePath = "";
		if (Utility.ReadPreference(RecordDetailActivity.this, "Path").equals("")) {// 没有存储路径
			if (!fileName.trim().equals("")) {
				mFilePath = FilePath.getFilePath(File.separator + "MCRM" + File.separator) + fileName + ".3gp";
			} else {
				mFilePath = FilePath.getFilePath(File.separator + "MCRM" + File.separator) + "mRecord" + ".3gp";
			}
		} else {
			if (!fileName.trim().equals("")) {
				mFilePath = Utility.ReadPreference(RecordDetailActivity.this, "Path") + File.separator + fileName
						+ ".3gp";
			} else {
				mFilePath = Utility.ReadPreference(RecordDetailActivity.this, "Path") + File.separator + "mRecord"
						+ ".3gp";
			}
		}
		return mFilePath;
	}

	private void initView() {
		tv_fileID = (TextView) findViewById(R.id.recorddetail_tv_fileid);
		tv_fileName = (TextView) findViewById(R.id.recorddetail_tv_fileName);
		tv_author = (TextView) findViewById(R.id.recorddetail_tv_author);
		tv_url = (TextView) findViewById(R.id.recorddetail_tv_rul);
		tv_fileType = (TextView) findViewById(R.id.recorddetail_tv_type);
		tv_des = (TextView) findViewById(R.id.recorddetail_tv_des);
		tv_loca = (TextView) findViewById(R.id.recorddetail_tv_loc);
		btn_down = (Button) findViewById(R.id.recorddetail_down);
		btn_map = (Button) findViewById(R.id.recorddetail_map);
		btn_play = (Button) findViewById(R.id.recorddetail_play);
		pb_volume = (ProgressBar) findViewById(R.id.uploadrecord_volume);
		findViewById(R.id.recorddetail_back).setOnClickListener(this);
		btn_down.setOnClickListener(this);
		btn_map.setOnClickListener(this);
		btn_play.setOnClickListener(this);
		
		//播放完毕监听
		mPlayer = new MediaPlayer();
		// The toggle and label are reset before stopPlaying releases the player, so the next press
		// goes through startPlaying and builds a fresh player.
		onCompletionListener = new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mStartPlaying = true;
				btn_play.setText("播放");
				stopPlaying();
				pb_volume.setProgress(0);
			}
		};
		mPlayer.setOnCompletionListener(onCompletionListener);
	}

	private void loadIntentData() {
		// Expects the "FileInfo" extra that the list screen puts in the intent.
		FileInfo fi = (FileInfo) getIntent().getSerializableExtra("FileInfo");
		tv_fileID.setText(fi.FileID);
		tv_fileName.setText(fi.FileName);
		tv_author.setText(fi.Author);
		tv_url.setText(fi.DownloadLink);
		tv_fileType.setText(fi.FileType);
		tv_des.setText(fi.Loc_Describe);
		tv_loca.setText(fi.Location);
		// An existing local copy disables download and enables play; with a blank name both
		// buttons keep their layout state.
		if (fi.FileName != null && !fi.FileName.trim().equals("")) {
			File file = new File(getpath(fi.FileName));
			if (file.exists()) {
				btn_down.setEnabled(false);
				btn_play.setEnabled(true);
			} else {
				btn_play.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.recorddetail_back:
			this.finish();
			break;
		case R.id.recorddetail_map:
			intent2map();
			break;
		case R.id.recorddetail_down:
			// Requests block 0 in blocks of 200 * 1024 bytes; receiveFile asks for each following
			// block as each reply arrives.
			pd = getProgressDialog("正在下载...");
			Utility.downLoadFileByBlock(tv_url.getText().toString(), "录音",
					Globle.curUser.Corp_ID, 0, 200 * 1024, myHandler,
					MSG_WHAT_DownLoadFile);
			break;
		case R.id.recorddetail_play:
			if (checkFileType()) {
				// mStartPlaying is read before it is flipped below, so this call starts playback
				// when it is true and stops when it is false.
				onPlay(mStartPlaying, getpath(tv_fileName.getText().toString()));
				// startPlaying nulls mPlayer when it fails, so breaking here leaves the label and
				// toggle unchanged and the next press retries a start.
				if (mStartPlaying && mPlayer == null) {// 播放失败，保持原状态
					break;
				}
				if (mStartPlaying) {
					btn_play.setText("停止");
				} else {
					btn_play.setText("播放");
				}
				mStartPlaying = !mStartPlaying;
			} else {
				Utility.messageBox(this, "文件格式不支持播放");
			}
			break;
		}
	}
	
	// 检查文件格式是否支持播放
	private boolean checkFileType(){
		// Checks the extension of the same path that playback will open.
		String path = getpath(tv_fileName.getText().toString());
		String type = FileUtil.getEnd(path);
		LogUtil.e("要播放的音频文件", path + ";" + type);
		return type.equalsIgnoreCase(".3gp") 
				|| type.equalsIgnoreCase(".mp3")
				|| type.equalsIgnoreCase(".amr")
				|| type.equalsIgnoreCase(".mp3")
				|| type.equalsIgnoreCase(".wav")
				|| type.equalsIgnoreCase(".midi")
				|| type.equalsIgnoreCase(".mid")
				|| type.equalsIgnoreCase(".mmf")
				|| type.equalsIgnoreCase(".aac")
				|| type.equalsIgnoreCase(".wma") ;
	}

	private void intent2map() {
		Intent mapIntent = new Intent(RecordDetailActivity.this, UserContentLocationActivity.class);
		// 拼接坐标数据
		double lon, lat;
		String str_location = tv_loca.getText().toString().trim();
		// 正则表达式：只允许数字、逗号和小数点
		if (Utility.isMatch(str_location, "^[0-9,\\.]*$")) {
			String[] location = str_location.split(",");
			lon = Double.parseDouble(location[0]);
			lat = Double.parseDouble(location[1]);
			mapIntent.putExtra("lon", lon);
			mapIntent.putExtra("LAT", lat);
			// 拼接要标注的数据
			String strShow = tv_des.getText().toString().trim();
			mapIntent.putExtra("show", strShow);
			startActivity(mapIntent);
		} else {
			Utility.messageBox(RecordDetailActivity.this, "没有坐标，不能显示地图");
		}

	}

	/**
	 * 播放录音
	 * @param start 是否开始播放
	 * @param af 音频文件路径
	 */
	private void onPlay(boolean start, String af) {
		
		if (start) {
			startPlaying(af);
		} else {
			stopPlaying();
		}
	}

	private void startPlaying(String af) {
		if (mPlayer == null) {
			// 上次播放结束时播放器已释放，重新创建
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(onCompletionListener);
		}
		try {
			mPlayer.setDataSource(af);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e("播放录音异常", "prepare() failed");
			// The player is released and nulled on failure so onClick can detect the failure and
			// the next start builds a new player.
			mPlayer.release();
			mPlayer = null;
			Utility.messageBox(RecordDetailActivity.this, "录音文件无法播放");
			return;
		}
		playTask = new MyPlayTask();
		timer1 = new Timer(true);
		// A daemon timer firing every second from now; it is cancelled in stopPlaying.
		timer1.scheduleAtFixedRate(playTask, 0, 1000);
	}

	private void stopPlaying() {
		// The task and timer are cancelled before release so no new tick reads a released player;
		// playRecord also checks for null for ticks already queued.
		if (playTask != null) {
			playTask.cancel();
			playTask = null;
		}
		if (timer1 != null) {
			timer1.cancel();
			timer1 = null;
		}

		mPlayer.release();
		mPlayer = null;
	}

	private void playRecord(Message msg) {
		if ((msg.what == MSG_WHAT_PlayRecord) && (mPlayer != null)) {
			// Max is the duration in milliseconds, so progress can be the raw position, for
			// example 4000 of 10000 shows 40 percent.
			int CurrentPosition = mPlayer.getCurrentPosition();
			int mMax = mPlayer.getDuration();
			pb_volume.setMax(mMax);
			pb_volume.setProgress(CurrentPosition);
			LogUtil.e("播放", mMax + " vs " + CurrentPosition);
		}
	}

	/**
	 * Runs on the timer thread and only posts a tick after a one-second sleep, leaving the UI work
	 * to the handler's thread.
	 */
	class MyPlayTask extends TimerTask {

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			myHandler.sendEmptyMessage(MSG_WHAT_PlayRecord);
		}
	}

	/**
	 * Every message goes to both routines, and each one acts only on its own msg.what.
	 */
	public Handler myHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			receiveFile(msg);
			playRecord(msg);
			return true;
		}
	});

	private void receiveFile(Message msg) {
		if (msg.what == MSG_WHAT_DownLoadFile) {
			// resp is either the string "timeout" or a server reply read through Utility helpers.
			String resp = msg.obj.toString();
			String data = Utility.getQueryResultData(resp);
			if (resp.equals("timeout")) {// 超时
				dismissPD(pd);
				// Deletes the partial file so that loadIntentData does not treat a broken download
				// as present.
				new File(getpath(tv_fileName.getText().toString())).delete();
				Utility.messageBox(RecordDetailActivity.this, "操作超时，请检查网络后重试。");
			} else if (Utility.isQuerySuccess(resp)) {
				// Appends this block's data to the local file before computing progress.
				FileUtil.CombFileBlock(getpath(tv_fileName.getText().toString()), data);
				int totalBlock = Integer.parseInt(Utility.getDownloadFileTotalBlock(resp));
				int blockNum = Integer.parseInt(Utility.getDownloadFileBlockNum(resp));
				int progress = FileUtil.getDownloadProgress(totalBlock, blockNum);
				pd.setProgress(progress);
				// Block numbers start at 0: with totalBlock 5, blockNum 3 requests block 4, and
				// blockNum 4 completes the download.
				if (totalBlock - 1 > blockNum) {// 还有未下载的块，继续下载下一块
					Utility.downLoadFileByBlock(tv_url.getText().toString(), "录音", Globle.curUser.Corp_ID,
							blockNum + 1, 200 * 1024, myHandler, MSG_WHAT_DownLoadFile);
				} else if (totalBlock - 1 == blockNum) {// 文件已经下载完毕
					dismissPD(pd);
					btn_down.setEnabled(false);
					btn_play.setEnabled(true);
				}
			} else {
				dismissPD(pd);
				new File(getpath(tv_fileName.getText().toString())).delete();
				// The server's error texts are compared literally to pick the message shown.
				if (data.equals("文件类型不存在.")) {
					Utility.messageBox(RecordDetailActivity.this, "下载失败，文件类型不存在");
				} else if (data.equals("文件不存在.")) {
					Utility.messageBox(RecordDetailActivity.this, "下载失败，文件不存在");
				} else {
					Utility.messageBox(RecordDetailActivity.this, "下载失败,与服务器交互出现故障");
				}
			}
		}
	}

}
