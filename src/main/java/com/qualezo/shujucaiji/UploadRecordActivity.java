/*
 * Records microphone audio into one 3GP file, plays it back, takes a map location and uploads the
 * recording with its details to a server. Every click goes through onClick, which calls the start
 * or stop method for the current toggle flag and then flips that flag. Timer threads and upload
 * callbacks post Messages to myHandler, which updates the views on the UI thread. Uploading is a
 * chain of handler messages: the file goes up block by block, then an a_fileInfo row is inserted,
 * then an a_fileAttach row, and then the record list opens.
 */
package com.qualezo.shujucaiji;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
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
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class UploadRecordActivity extends BaseActivity implements OnClickListener
{
    private String LOG_TAG = "AudioRecord ";
    /**
     * Set by loadFileName; the same path is the recorder output, the player source, the upload
     * source and the size source, so each new recording overwrites the last one.
     */
    private String mFileName = null;
    private Button mRecordButton = null;
    private MediaRecorder mRecorder = null;
    private Button mPlayButton = null;
    private MediaPlayer mPlayer = null; // 播放
    /**
     * true means the next click on the play button starts playback; onClick flips it after calling
     * onPlay, and the completion listener resets it to true.
     */
    boolean mStartPlaying = true; // 播放开始
    /**
     * true means the next click on the record button starts recording; startRecording sets it to
     * false on failure so that onClick's flip brings it back to true.
     */
    boolean mStartRecording = true; // 开始录音
    private TextView tv_time;
    private ProgressBar pb_volume;
    private ImageView iv_flash;
    /**
     * Elapsed recording seconds, incremented by MyTimerTask and reset to 0 on stop and in onPause.
     */
    private int time = 0;
    private TimerTask timerTask = null; // 录音计时器
    private Timer timer = null; // 录音计时器

    private TimerTask playTask = null; // 播放进度计时器
    private Timer timer1 = null; // 播放进度计时器
    private PowerManager powerManager = null;
    /**
     * A SCREEN_DIM wake lock created in onCreate, acquired in onResume and released in onPause, so
     * the screen stays on while this screen is in front.
     */
    private WakeLock wakeLock = null;

    /* 位置相关 */
    private LocationClient mLocClient;
    private TextView tv_location;
    private EditText et_loc_describe, et_describe, et_filename;
    private Button btn_refresh, btn_save, btn_map;
    /**
     * Download link from the recording upload, stored so that submitData and submitFileAttach both
     * send the same value.
     */
    private String link;
    /* 位置相关end */

    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // initView must run before the application fields below are set, because they take the
        // view references that initView looks up; onDestroy clears them again.
        super.onCreate(savedInstanceState);
        /* 去除界面标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_uploadrecord);
        /* 获取控件 */
        initView();

         /* 获得定位SDK实例 */
        mLocClient = ((LocationApplication) getApplication()).mLocationClient;
        /* 给 application_tool定义的公共变量赋值 */
        ((LocationApplication) getApplication()).et_location_discribe = et_loc_describe;
        ((LocationApplication) getApplication()).tv_location = tv_location;

        /* 录音文件名 */
        loadFileName();

        /*************【防止息屏】*************/
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; acquire and release are paired in onResume and onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Lock");
        /*************【防止息屏】*************/
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        /*************【防止息屏】*************/
        wakeLock.acquire();
        /*************【防止息屏】*************/
    }

    /* 录音文件名 */
    private void loadFileName()
    {
        // An empty "Path" preference falls back to an MCRM folder from FilePath.getFilePath;
        // otherwise, for example, "/sdcard/rec" gives "/sdcard/rec/mRecord.3gp".
        String Path = Utility.ReadPreference(this, "Path");
        if (Path.equals(""))
        {
            String mOriFilePath;// 存储的文件路径
            mOriFilePath = File.separator + "MCRM" + File.separator;
            String path = FilePath.getFilePath(mOriFilePath);
            mFileName = path + "mRecord.3gp";
        } else
        {
            mFileName = Path + File.separator + "mRecord.3gp";
        }
    }

    /**
     * Play and save start disabled, so neither can be used until a recording has been made and
     * stopped.
     */
    private void initView()
    {
        mRecordButton = (Button) findViewById(R.id.uploadrecord_record);
        mPlayButton = (Button) findViewById(R.id.uploadrecord_play);
        mRecordButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mPlayButton.setEnabled(false);
        tv_time = (TextView) findViewById(R.id.uploadrecord_time);
        pb_volume = (ProgressBar) findViewById(R.id.uploadrecord_volume);
        iv_flash = (ImageView) findViewById(R.id.uploadrecord_flash);
        /* 位置控件 */
        tv_location = (TextView) findViewById(R.id.uploadrecord_location);
        et_loc_describe = (EditText) findViewById(R.id.uploadrecord_loc_describe);
        et_describe = (EditText) findViewById(R.id.uploadrecord_description);
        et_filename = (EditText) findViewById(R.id.uploadrecord_filename);
        btn_refresh = (Button) findViewById(R.id.uploadrecord_refresh);
        btn_save = (Button) findViewById(R.id.uploadrecord_save);
        btn_map = (Button) findViewById(R.id.uploadrecord_map);
        et_filename.addTextChangedListener(new MaxLengthWatcher(this, 200, et_filename)); // 限制字数
        et_loc_describe.addTextChangedListener(new MaxLengthWatcher(this, 200, et_loc_describe));
        btn_refresh.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_save.setEnabled(false);
        findViewById(R.id.uploadrecord_back).setOnClickListener(this);
        findViewById(R.id.uploadrecord_search).setOnClickListener(this);
        btn_map.setOnClickListener(this);

        /* 位置控件end */

        /** 录音文件播放部分 */
        createPlayer();
    }

    /* 创建播放器并设置播放完成监听 */
    private void createPlayer()
    {
        // Every player is built with the same completion listener, because stopPlaying releases
        // and nulls mPlayer and startPlaying has to rebuild it.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // At the end of playback this puts the play toggle back in its idle state and
                // releases the player, so the next play click uses a new MediaPlayer.
                mStartPlaying = true;
                mPlayButton.setText("播放");
                btn_save.setEnabled(true); // 播放完，允许保存
                stopPlaying();
                /* 音量显示归零 */
                pb_volume.setProgress(0);
            }
        });
    }

    /* 控制录音 */
    private void onRecord(boolean start)
    {
        // Called by onClick with the current mStartRecording value; true starts and false stops.
        if (start)
        {
            startRecording();
        } else
        {
            stopRecording();
        }
    }

    /* 播放录音 */
    private void onPlay(boolean start)
    {
        // Called by onClick with the current mStartPlaying value.
        if (start)
        {
            startPlaying();
        } else
        {
            stopPlaying();
        }
    }

    /**
     * A MediaPlayer accepts setDataSource only in its idle state, so playback relies on
     * stopPlaying having released the previous player and on this method creating a new one.
     */
    private void startPlaying()
    {
        /* 播放器已释放时重新创建 */
        if (mPlayer == null)
        {
            createPlayer();
        }
        try
        {
            /* 设置播放源 */
            mPlayer.setDataSource(mFileName);
            /* 准备播放 */
            mPlayer.prepare();
            /* 开始播放 */
            mPlayer.start();
        } catch (IOException e)
        {
            Log.e(LOG_TAG, "prepare() failed");
            // Releases the half-set-up player; the false flag makes onClick take its stopped
            // branch and then flip the flag back to true.
            stopPlaying();
            /* onClick 随后取反，界面保持未播放状态 */
            mStartPlaying = false;
            return;
        }
        /* 开始播放计时器，播放时间 */
        playTask = new MyPlayTask();
        // A daemon timer starting at once with a 1000 ms period; MyPlayTask posts position updates
        // until stopPlaying cancels it.
        timer1 = new Timer(true);
        timer1.scheduleAtFixedRate(playTask, 0, 1000);
    }

    /**
     * Called on completion, on a stop click, after a failed start and from onPause; each field is
     * checked for null, so repeated calls do nothing extra.
     */
    private void stopPlaying()
    {
        if (playTask != null)
        {
            playTask.cancel();
            playTask = null;
        }
        if (timer1 != null)
        {

            timer1.cancel();
            timer1 = null;
        }
        if (mPlayer != null)
            mPlayer.release();
        mPlayer = null;
    }

    /**
     * MediaRecorder needs this order: audio source, then output format, then output file and
     * encoder, then prepare and start; setting them in another order throws IllegalStateException.
     */
    private void startRecording()
    {
        mRecorder = new MediaRecorder();
        /* 麦克风录音 */
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        /* 设置输出格式 */
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        /* 设置录音存放文件 */
        mRecorder.setOutputFile(mFileName);
        /* 声音编码 */
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try
        {
            mRecorder.prepare();
        } catch (IOException e)
        {
            // The recorder is dropped and the flag is set so that onClick leaves the screen in its
            // not-recording state and isRecord stays unset.
            Log.e(LOG_TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
            /* onClick 随后取反，界面保持未录音状态 */
            mStartRecording = false;
            return;
        }
        mRecorder.start();
        timerTask = new MyTimerTask();
        timer = new Timer(true);
        // The counter task starts with no delay; its loop, not the period, sets the one-second
        // pace.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Only reached when a start has succeeded, so mRecorder is non-null; nulling timerTask first
     * lets MyTimerTask's loop see that it has been replaced and exit.
     */
    private void stopRecording()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null)
        {

            timer.cancel();
            timer = null;
        }
        iv_flash.setVisibility(View.GONE);
        try
        {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example after a very short press; it is logged and the recorder is still released.
            mRecorder.stop();
        } catch (RuntimeException e)
        {
            Log.e(LOG_TAG, "stop() failed");
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * Leaving the screen ends any recording or playback and resets the record toggle, its text and
     * the counter, so a recorder or timer never outlives the foreground screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        /*************【防止息屏】*************/
        wakeLock.release();
        /*************【防止息屏】*************/
        mRecordButton.setText("录音");
        /* 计时归零 */
        time = 0;
        mStartRecording = true;
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
        iv_flash.setVisibility(View.GONE);

        // Unlike stopRecording, this checks for null because onPause also runs when nothing is
        // being recorded.
        if (mRecorder != null)
        {
            try
            {
                mRecorder.stop();
            } catch (RuntimeException e)
            {
                Log.e(LOG_TAG, "stop() failed");
            }
            mRecorder.release();
            mRecorder = null;
        }
        stopPlaying();
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        /* 位置相关：终止定位SDK服务 */
        mLocClient.stop();
        /* 删掉公共引用 */
        ((LocationApplication) getApplication()).tv_location = null;
        ((LocationApplication) getApplication()).et_location_discribe = null;
        // Stops the shared location client and clears the application's references to this
        // screen's views before the base class is destroyed.
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        // Each record or play case calls its start or stop method first and only then reads and
        // flips the toggle, so a failed start that reset the flag is shown as stopped.
        switch (v.getId())
        {
            case R.id.uploadrecord_back:
                finish();
                break;
            case R.id.uploadrecord_search:
                Intent i = new Intent();
                i.setClass(this, RecordListActivity.class);
                startActivity(i);
                finish();
                break;
            // The options are set again on every click before start and requestLocation, and both
            // views show a loading text until a result replaces it.
            case R.id.uploadrecord_refresh: /* 点击刷新，加载位置信息 */
                /* 控制显示 */
                et_loc_describe.setText("正在加载位置信息...");
                tv_location.setText("正在加载位置信息...");
                et_loc_describe.setTextSize(12);
                this.setLocationOption();
                mLocClient.start(); // 首次点击，开启定位服务
                mLocClient.requestLocation();
                break;
            case R.id.uploadrecord_map: /* 点击，看地图 */
                intent2map();
                break;
            case R.id.uploadrecord_record:
                onRecord(mStartRecording);
                if (mStartRecording)
                {
                    // isRecord is set when recording starts, not when it ends, and nothing here
                    // clears it, so checkInput accepts the screen from then on.
                    isRecord = true;
                    mRecordButton.setText("结束");
                    mPlayButton.setEnabled(false); // 开始录音，不允许播放
                    btn_save.setEnabled(false);
                } else
                {
                    /* 计时归零 */
                    time = 0;
                    mRecordButton.setText("录音");
                    mPlayButton.setEnabled(true); // 结束录音，允许播放
                    btn_save.setEnabled(true);
                }
                mStartRecording = !mStartRecording;
                break;
            case R.id.uploadrecord_play:
                onPlay(mStartPlaying);
                if (mStartPlaying)
                {
                    mPlayButton.setText("停止");
                    btn_save.setEnabled(false);
                } else
                {
                    mPlayButton.setText("播放");
                    btn_save.setEnabled(true);
                }
                mStartPlaying = !mStartPlaying;
                break;
            // Only valid input opens the confirm box; the answer comes back to myHandler as
            // MSG_WAHT_ConfirmSubmit.
            case R.id.uploadrecord_save:
                if (checkInput())
                {
                    Utility.checkLoadStatus(this);
                    Utility.confirmMessageBox(this, "确定要上传该录音文件吗？", myHandler, MSG_WAHT_ConfirmSubmit);
                }

                break;
        }
    }

    /**
     * Works only when tv_location holds digits, commas and dots, read as "lon,lat": for example
     * "116.40,39.91" sends lon 116.40 under "lon" and 39.91 under "LAT".
     */
    private void intent2map()
    {
        Intent i2map = new Intent(this, UserContentLocationActivity.class);
        /* 获取定位信息 */
        String str_location = tv_location.getText().toString().trim();
        if (Utility.isMatch(str_location, "^[0-9,\\.]*$"))
        {
            String[] coords = str_location.split(",");
            double lon = Double.parseDouble(coords[0]);
            double lat = Double.parseDouble(coords[1]);
            i2map.putExtra("lon", lon);
            i2map.putExtra("LAT", lat);
            String strShow = et_loc_describe.getText().toString().trim();
            i2map.putExtra("show", strShow); // 可以不传
            startActivity(i2map);
        } else
        {
            Utility.messageBox(this, "没有坐标，不能显示地图");
        }
    }

    private boolean isRecord = false; // 是否已经录音
    /**
     * The checks run in order and stop at the first failure with its message: recording made, file
     * name filled, location in numeric "lon,lat" form, then description filled.
     */
    private boolean checkInput()
    {
        if (!isRecord)
        {
            Utility.messageBox(this, "请录音后上传");
            return false;
        }
        if (et_filename.getText().toString().equals(""))
        {
            Utility.messageBox(this, "请填写文件名后上传");
            return false;
        }
        if (!Utility.isMatch(tv_location.getText().toString(), "^[0-9,\\.]*$"))
        {
            Utility.messageBox(this, "请刷新位置后上传");
            return false;
        }
        if (et_describe.getText().toString().equals(""))
        {
            Utility.messageBox(this, "请填写描述后上传");
            return false;
        }
        return true;
    }

    /**
     * 设置位置相关的相关属性
     */
    private void setLocationOption()
    {
        // Asks for high-accuracy positioning with an address and the device direction, with
        // results in bd09ll coordinates.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationMode.Hight_Accuracy);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setCoorType("bd09ll");// 可选，默认gcj02，设置返回的定位结果坐标系
        option.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要
        option.setNeedDeviceDirect(true);// 可选，设置是否需要设备方向结果
        mLocClient.setLocOption(option);
    }

    class MyTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            // The loop, not the Timer, drives the count. run() never returns while recording, so
            // the fixed-rate schedule only starts it once. It ends when stopRecording() or
            // onPause() sets mRecorder to null or timerTask no longer refers to this task;
            // cancelling the task does not stop a run that is already going.
            do
            {
                // Counts before sleeping, so the first message, about one second after start,
                // carries 1 and shows 00:01.
                time++;
                try
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                /* 录音已停止 */
                if (mRecorder == null || timerTask != this)
                {
                    return;
                }

                // The count goes to the UI thread in arg2 because views cannot be changed from the
                // timer thread.
                Message msg = new Message();
                // 要传递的数据
                msg.what = MSG_WHAT_ChangeTime;
                msg.arg2 = time;
                myHandler.sendMessage(msg);
            } while (true);
        }
    }

    /**
     * Unlike MyTimerTask, each run returns after one sleep and one post, so the fixed-rate timer
     * calls it again about once a second until stopPlaying cancels it.
     */
    class MyPlayTask extends TimerTask
    {
        @Override
        public void run()
        {
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            Message msg = new Message();
            // 要传递的数据
            msg.what = MSG_WHAT_Play;
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Message codes, one for each handler step; every msg_ method compares msg.what with its own
     * code, and blockFileUploadResult handles what 0, which none of these use.
     */
    private int MSG_WAHT_ConfirmSubmit = 0x01;
    private int MSG_WHAT_SaveRecord = 0x02;
    private int MSG_WHAT_SaveInfo = 0x03;
    private int MSG_WHAT_Play = 0x04;
    private int MSG_WHAT_IntentList = 0x05;
    private int MSG_WHAT_ChangeTime = 0x06;
    private int MSG_WHAT_SubmitFileAttach = 0x07;

    /**
     * Created with the activity on the main thread, so its messages are handled there; each
     * message goes to all eight methods, and each method ignores codes other than its own.
     */
    @SuppressLint("HandlerLeak")
    final Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            msg_to_changeTime(msg);
            msg_to_confirmSubmit(msg);
            msg_to_Intent(msg);
            msg_to_playRecord(msg);
            msg_to_saveRecordResult(msg);
            msg_to_saveResult(msg);
            blockFileUploadResult(msg);
            submitFileAttachResult(msg);
        }
    };

    /**
     * Formats the count as mm:ss, for example 75 gives "01:15"; the flash icon shows on odd
     * seconds and hides on even ones, so it blinks once a second.
     */
    private void msg_to_changeTime(Message msg)
    {
        if (msg.what == MSG_WHAT_ChangeTime)
        {
            int time = msg.arg2;
            /* 秒数格式化一下 */
            String second = new DecimalFormat("00").format(time % 60);
            String minute = new DecimalFormat("00").format(time / 60);
            tv_time.setText(minute + ":" + second);
            if (time % 2 == 1)
            {
                iv_flash.setVisibility(View.VISIBLE);
            } else
            {
                iv_flash.setVisibility(View.GONE);
            }
        }
    }

    /* 播放录音获取进度更新播放音量 */
    private void msg_to_playRecord(Message msg)
    {
        // The progress bar's maximum is the duration and its value is the current position, both
        // in milliseconds; once mPlayer has been released no more updates are made.
        if (msg.what == MSG_WHAT_Play)
        {
            if (mPlayer != null)
            {
                int CurrentPosition = mPlayer.getCurrentPosition();
                int mMax = mPlayer.getDuration();
                pb_volume.setMax(mMax);
                pb_volume.setProgress(CurrentPosition);
            }
        }
    }

    private void msg_to_confirmSubmit(Message msg)
    {
        // Only an obj of "Ok" starts the upload; any other answer does nothing.
        if (msg.what == MSG_WAHT_ConfirmSubmit)
        { // 确定要插入，上传位置信息
            if (msg.obj.toString().equals("Ok"))
            {
                submitRecord();
            }
        }
    }

    /* 上传录音 */
    private void submitRecord()
    {
        // Starts the chunked upload under the name "record" plus the file's extension; the result
        // or the next block arrives as a message to myHandler.
        pd = getProgressDialog("上传录音...");
        String end = FileUtil.getPathEnd(mFileName);
        FileUtil.cutFileUpload("录音", mFileName, "record" + end, myHandler, MSG_WHAT_SaveRecord);
    }

    /**
     * A successful block response gives the server file name, which is used to update the dialog's
     * progress and to send the next block; a failed one is turned into a MSG_WHAT_SaveRecord error
     * so the normal result step reports it.
     */
    private void blockFileUploadResult(Message msg)
    {
        if (msg.what == 0)
        { // 分段上传
            String resp = msg.obj.toString();
            LogUtil.e("录音上传返回", resp);
            if (resp.equals("timeout"))
            {
                dismissPD(pd);
                Utility.messageBox(this, "操作超时，请检查网络后重试。");
            } else
            {
                if (Utility.isQuerySuccess(resp))
                {
                    String fileName = Utility.getQueryResultData(resp); // 文件名
                    /* 获取完上传大小，再上传这个文件的其他块 */
                    int progress = FileUtil.getUploadProgress(fileName, mFileName);
                    pd.setProgress(progress);
                    FileUtil.blockFileUpload("录音", mFileName, fileName, myHandler, MSG_WHAT_SaveRecord);
                } else
                {
                    // 可能断网了、可能文件路径不存在
                    Message errMsg = new Message();
                    errMsg.what = MSG_WHAT_SaveRecord;
                    errMsg.obj = "{'Err':'true','Data':'录音上传失败'}";
                    myHandler.sendMessage(errMsg);
                }
            }
        }
    }

    /**
     * A successful result stores the returned link in the link field and goes on to the a_fileInfo
     * insert, keeping the dialog open; timeout or failure closes it with a message.
     */
    private void msg_to_saveRecordResult(Message msg)
    {
        if (msg.what == MSG_WHAT_SaveRecord)
        {
            String str_msg = msg.obj.toString();
            if (str_msg.equals("timeout"))
            {
                dismissPD(pd);
                Utility.messageBox(this, "操作超时，请检查网络后重试。");
            } else
            {
                if (Utility.isQuerySuccess(str_msg))
                {
                    link = Utility.getQueryResultData(str_msg);
                    submitData(link);
                } else
                {
                    dismissPD(pd);
                    Utility.messageBox(this, "上传失败，与服务器交互出现故障");
                }
            }
        }
    }

    /* 向服务器插入 基础信息 */
    private void submitData(String link)
    {
        // 获取大小
        File recordFile = new File(mFileName);
        // Size in bytes as text; File.length returns 0 if the file is missing.
        String str_size = recordFile.length() + "";
        FileInfo fi = new FileInfo();
        fi.FileName = et_filename.getText().toString();
        fi.FileType = "录音";
        fi.Size = str_size;
        fi.DownloadLink = link; // 下载链接
        fi.Cust_ID = ""; // 不关联客户
        fi.Location = tv_location.getText().toString();
        fi.Loc_Describe = et_loc_describe.getText().toString();
        fi.Rem = et_describe.getText().toString();
        fi.Author = Globle.curUser.User_ID;
        fi.Corp_ID = Globle.curUser.Corp_ID;
        // The times are sent as the text of a MySQL DATE_FORMAT(NOW()) expression, not as a time
        // taken on the device.
        fi.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
        fi.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
        fi.UpdaterID = Globle.curUser.User_ID;
        String strData = Globle.gson.toJson(fi);
        // The result of this insert, which carries the new file ID, comes back as
        // MSG_WHAT_SaveInfo.
        Utility.createIdInsertForData("a_fileInfo", strData, myHandler, MSG_WHAT_SaveInfo);
    }

    private void msg_to_saveResult(Message msg)
    {
        if (msg.what == MSG_WHAT_SaveInfo)
        {
            // The dialog is closed here before the a_fileAttach insert is sent, so that last step
            // runs without it.
            dismissPD(pd);
            String str_msg = msg.obj.toString();
            if (str_msg.equals("timeout"))
            {
                Utility.messageBox(this, "操作超时，请检查网络后重试。");
            } else
            {
                if (Utility.isQuerySuccess(str_msg))
                { // 提交-A_FileAttach
                    submitFileAttach(str_msg);
                } else
                {
                    Utility.messageBox(this, "上传失败，与服务器交互出现故障");
                }
            }
        }
    }

    /* 提交附件 */
    private void submitFileAttach(String resp)
    {
        // The ID returned by the a_fileInfo insert links this attachment row to it; its name is
        // the typed file name plus ".3gp", for example "meeting" gives "meeting.3gp".
        String fileID = Utility.getQueryResultData(resp);
        FileAttach fa = new FileAttach();
        fa.FileID = fileID;
        fa.FileName = et_filename.getText().toString() + ".3gp"; // 文件实际名字为多少
        fa.DownloadLink = link; // 录音上传返回的链接
        fa.Corp_ID = Globle.curUser.Corp_ID;
        fa.CreateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
        fa.UpdateTime = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
        fa.UpdaterID = Globle.curUser.User_ID;
        String strData = Globle.gson.toJson(fa);
        Utility.insertForData("a_fileAttach", strData, myHandler, MSG_WHAT_SubmitFileAttach);
    }

    /* 附件插入返回 */
    private void submitFileAttachResult(Message msg)
    {
        // Last step of the chain: on success a message box is shown whose answer comes back as
        // MSG_WHAT_IntentList, which opens the record list.
        if (msg.what == MSG_WHAT_SubmitFileAttach)
        {
            dismissPD(pd);
            String str_msg = msg.obj.toString();
            if (str_msg.equals("timeout"))
            {
                Utility.messageBox(this, "操作超时，请检查网络后重试。");
            } else
            {
                if (Utility.isQuerySuccess(str_msg))
                {
                    Utility.confirmMessageBox2(this, "上传成功", myHandler, MSG_WHAT_IntentList);
                } else
                {
                    Utility.messageBox(this, "上传失败，与服务器交互出现故障");
                }
            }
        }
    }

    /**
     * Opens the record list and finishes this screen, as the search button does.
     */
    private void msg_to_Intent(Message msg)
    {
        if (msg.what == MSG_WHAT_IntentList)
        { // 跳转附件列表
            Intent i = new Intent();
            i.setClass(this, RecordListActivity.class);
            startActivity(i);
            finish();
        }
    }
}
