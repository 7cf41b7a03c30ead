package com.qualezo.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.Notice;
import com.qualezo.tool.Globle;
import com.qualezo.tool.Utility;

/**
 * 通知服务：定时查询发给当前用户、尚未阅读（没有反馈）的有效通知，在通知栏提示新通知
 */
public class QueryNoticeService extends Service {

	private static final long INTERVAL = 60 * 1000;
	private static final int MSG_WHAT_QueryNotice = 1;
	private final Set<String> notified = new HashSet<String>();

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WHAT_QueryNotice) {
				notifyNew(msg.obj.toString());
				sendEmptyMessageDelayed(0, INTERVAL);
			} else {
				queryNotice();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!handler.hasMessages(0))
			handler.sendEmptyMessage(0);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void queryNotice() {
		if (Globle.curUser == null)
			return;
		String user = Globle.curUser.User_ID.replace("'", "''");
		String now = Utility.getSysTime();
		String condition = "Corp_ID='" + Globle.curUser.Corp_ID.replace("'", "''") + "'"
				+ " and NoticeStatus='发布' and ReleaseUserID!='" + user + "'"
				+ " and ReleaseTime<='" + now + "' and ExpireTime>='" + now + "'"
				+ " and (ReadLevel='全公司' or (ReadLevel='本部门' and Depart='" + Globle.curUser.Depart + "')"
				+ " or (ReadLevel='个别' and concat(',',AcceptUserIDS,',') like '%," + user + ",%'))"
				+ " and NoticeID not in (select NoticeID from a_noticeFeedBack where User_ID='" + user + "')";
		Utility.querryForData("a_notice", condition, handler, MSG_WHAT_QueryNotice);
	}

	private void notifyNew(String resp) {
		if (!Utility.isQuerySuccess(resp))
			return;
		List<Notice> list = Globle.gson.fromJson(Utility.getQueryResultRowsStr(resp),
				new TypeToken<List<Notice>>() {
				}.getType());
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("notice", "通知公告",
				NotificationManager.IMPORTANCE_DEFAULT));
		for (Notice notice : list) {
			if (!notified.add(notice.NoticeID))
				continue;
			Intent intent = new Intent().setClassName(this, getPackageName() + ".yidongbangong.NoticeContentActivity");
			intent.putExtra("Notice", notice);
			PendingIntent pi = PendingIntent.getActivity(this, notice.NoticeID.hashCode(), intent,
					PendingIntent.FLAG_IMMUTABLE);
			Notification n = new Notification.Builder(this, "notice")
					.setSmallIcon(R.drawable.ic_launcher).setContentTitle("新通知：" + notice.NoticeType)
					.setContentText(notice.Topic).setContentIntent(pi).setAutoCancel(true).build();
			nm.notify(notice.NoticeID.hashCode(), n);
		}
	}
}
