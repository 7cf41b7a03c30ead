/*
 * Handles incoming XMPP file offers and the later download of each one. fileTransferRequest turns
 * an offer into a chat message saved through MessageManager, stores the request in a shared static
 * list at the index recorded as the message's requestId, broadcasts the message, and posts a
 * notification unless that sender's chat is on screen. Later, a receiveFile overload accepts the
 * request and writes the file to a receive folder, and a Timer task polls every 10 ms, sending
 * Handler codes 2 (started), 3 (percent), 5 (done), 6 (error) or 4 (refused or cancelled). The
 * static file field links the overloads: the click path sets it and the download-manager path
 * reuses its folder.
 */
package com.qualezo.listener;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualezo.R;
import com.qualezo.manager.MessageManager;
import com.qualezo.model.IMFileRequestInfo;
import com.qualezo.model.IMMessage;
import com.qualezo.other.ChatActivity;
import com.qualezo.tool.FilePath;
import com.qualezo.tool.LogUtil;
import com.qualezo.tool.NumberHelper;
import com.qualezo.tool.TransferUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/**
 * 接收文件的监听类
 */
public class RecFileTransferListener implements FileTransferListener {
	/**
	 * Used to save messages, broadcast, read running tasks and post notifications.
	 */
	private Context context ;
	/**
	 * Shared by all instances. An entry's index equals the requestId stored in its message,
	 * because the id is taken from size() just before the add. After clearFileRequestList or a
	 * restart, older ids no longer index their request: see getRequest.
	 */
	static final List<IMFileRequestInfo> fileRequest_list = new ArrayList<IMFileRequestInfo>();
	
	/**
	 * Set by the click-receive overload; the download-manager overload receives into its folder,
	 * or the default receive folder until the first has run.
	 */
	static File file;

	public RecFileTransferListener(Context context) {
		this.context = context ;
		LogUtil.e("", "添加文件传输监听。。。");
	}

	/**
	 * 清除请求列表集合内的数据 。
	 */
	public static void clearFileRequestList(){
		// After clearing, new requests reuse indices from 0, so an old message's requestId may
		// point at a newer, unrelated request; getRequest's sender and file-name check rejects
		// that pairing.
		fileRequest_list.clear() ;
	}
	/**
	 * 消息对应的文件请求：编号在本次运行的列表内，且请求的发送方与文件名和消息相符；
	 * 应用重启或列表清空后的旧消息没有请求，为 null。
	 */
	public static FileTransferRequest getRequest(IMMessage message) {
		// An id at or past the list size comes from before a restart or clear, so there is nothing
		// to look up.
		if (message.getRequestId() >= fileRequest_list.size())
			return null;
		FileTransferRequest request = fileRequest_list.get(message.getRequestId()).request;
		// The requestor is a full JID such as "alice@host/phone", cut to "alice@host" to match the
		// stored bare sender; the content must contain "report.pdf(" as built by
		// fileTransferRequest. Both must hold, so a reused index with another sender or file
		// yields null.
		return request.getRequestor().split("/")[0].equals(message.getFromSubJid())
				&& message.getContent().contains(request.getFileName() + "(") ? request : null;
	}

	/**
	 * 拒绝接收文件
	 * 
	 * @param requestId
	 */
	public static void rejectFile(int requestId) {
		// Indexes the list directly, without getRequest's bounds or identity check, so requestId
		// must be valid in the current list.
		fileRequest_list.get(requestId).request.reject();
	}

	/**
	 * 拒绝接收文件.
	 * 
	 * @param request
	 */
	public static void rejectFile(FileTransferRequest request) {
		request.reject();
	}

	/**
	 * 接收文件(点击接收)。
	 * 
	 * @param context
	 * @param handler
	 * @param row
	 * @param messsage
	 */
	public static void receiveFile(final Context context, final Handler handler, final int row,
			final IMMessage messsage) {
		// All work runs on a new thread; the caller learns the outcome only through handler
		// messages carrying row in arg1.
		new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.e("点击position的request位置", "" + messsage.getRequestId());
				final FileTransferRequest request = getRequest(messsage);
				LogUtil.e("request == null", "" + request + ":" + (request == null));
				if (request == null) {// 请求已不在（应用重启过），接收失败
					// Code 6 here carries only row, with no "listdata" bundle, unlike the error
					// branch in the timer task.
					handler.sendMessage(handler.obtainMessage(6, row, 0));
					return;
				}

				final IncomingFileTransfer infiletransfer = request.accept();
				String filePath = FilePath.getPath(context, "/rec/");
				// 只取文件名部分，防止对方传来的文件名跳出接收目录
				file = new File(filePath + new File(String.valueOf(request.getFileName())).getName());
				try {
					// A failure is only printed; polling still starts, and its outcome then
					// follows the transfer's status.
					infiletransfer.recieveFile(file);
				} catch (XMPPException e) {
					 
					e.printStackTrace();
				}

				LogUtil.d("infiletransfer",
						"getFileName" + infiletransfer.getFileName()
								+ ";getFilePath" + infiletransfer.getFilePath()
								+ ";getAmountWritten"
								+ infiletransfer.getAmountWritten());
				//即刻更新condition
				handler.sendEmptyMessage(2);
				Timer timer = new Timer();
				TimerTask updateProgessBar = new TimerTask() {
					@Override
					public void run() {
						LogUtil.d("/***/",
								"getFileName:" + infiletransfer.getFileName()
										+ "--->getAmountWritten:"
										+ infiletransfer.getAmountWritten());
						// Byte count is tested before status, so completion is reported as soon as
						// the declared size is written. Each final branch cancels the task, so one
						// run sends at most one of 5, 6 or 4 and no later run follows.
						if (infiletransfer.getAmountWritten() >= request
								.getFileSize()) {
							this.cancel();
							LogUtil.e("Status", ">= request.getFileSize()");
							Message msg = new Message();
							msg.what = 5;
							msg.arg1 = row;
							Bundle b = new Bundle();// 存放数据
							b.putParcelable("listdata", messsage);
							msg.setData(b);

							handler.sendMessage(msg);
						} else if (infiletransfer.getStatus() == FileTransfer.Status.complete) {
							LogUtil.e("Status", "complete");
							this.cancel();
							Message msg = new Message();
							msg.what = 5;
							msg.arg1 = row;
							Bundle b = new Bundle();// 存放数据
							b.putParcelable("listdata", messsage);
							msg.setData(b);

							handler.sendMessage(msg);
						} else if (infiletransfer.getStatus() == FileTransfer.Status.error) {
							this.cancel();
							LogUtil.e("Status",
									"error:" + infiletransfer.getError());
							Message msg = new Message();
							msg.what = 6;
							msg.arg1 = row;
							Bundle b = new Bundle();// 存放数据
							b.putParcelable("listdata", messsage);
							msg.setData(b);
							handler.sendMessage(msg);

						} else if (infiletransfer.getStatus() == FileTransfer.Status.refused) {
							this.cancel();
							LogUtil.e("Status", "refused");
							Message msg = new Message();
							msg.what = 4;
							msg.arg1 = row;
							Bundle b = new Bundle();// 存放数据
							b.putParcelable("listdata", messsage);
							msg.setData(b);

							handler.sendMessage(msg);

						} else if (infiletransfer.getStatus() == FileTransfer.Status.cancelled) {
							this.cancel();
							LogUtil.e("Status", "cancelled");
							Message msg = new Message();
							msg.what = 4;
							msg.arg1 = row;
							Bundle b = new Bundle();// 存放数据
							b.putParcelable("listdata", messsage);
							msg.setData(b);
							handler.sendMessage(msg);
						} else {
							// Multiplying by 100L first keeps the percent from truncating to 0:
							// 300 of 1200 bytes gives 30000 / 1200 = 25. Math.round widens the
							// long to float and returns an int for arg1.
							long p = (infiletransfer.getAmountWritten() * 100L)
									/ infiletransfer.getFileSize();
							// Progress messages carry only the percent, with no row, so the
							// handler must already know which row is downloading.
							Message message = handler.obtainMessage();
							message.arg1 = Math.round(p);
							message.what = 3;
							message.sendToTarget();
						}
					}
				};
				// First run after 10 ms, then every 10 ms, on the Timer's own thread, not the
				// thread that started it.
				timer.scheduleAtFixedRate(updateProgessBar, 10, 10);

			}
		}).start();
	}

	/**
	 * 接收文件（下载管理中）。
	 * 
	 * @param handler
	 *            发送消息，更新UI。
	 * @param row
	 *            消息列表的位置
	 * @param messsage
	 *            消息
	 * @param request
	 *            文件传输请求
	 */
	public static void receiveFile(final Handler handler, final int row,
			final IMMessage messsage, FileTransferRequest request) {

		// Unlike the click overload, this runs on the caller's thread and takes the request as
		// given, with no getRequest check against a message.
		final IncomingFileTransfer infiletransfer = request.accept();

		try {
			// 存入点击接收所用的目录，文件名取本次请求的（只取文件名部分）
			infiletransfer.recieveFile(new File(file != null ? file.getParent() : FilePath.getFilePath("/MCRM/rec/"),
					new File(String.valueOf(request.getFileName())).getName()));

		} catch (XMPPException e) {
			e.printStackTrace();
		}
		// Uses the same codes and polling as the click overload, so one handler can serve both
		// paths.
		handler.sendEmptyMessage(2);
		Timer timer = new Timer();
		TimerTask updateProgessBar = new TimerTask() {

			@Override
			public void run() {

				// Same check order as the click overload: bytes written, then complete, error,
				// refused, cancelled, else progress.
				if (infiletransfer.getAmountWritten() >= request
						.getFileSize()) {
					this.cancel();
					LogUtil.e("Status", ">= request.getFileSize()");

					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = row;
					Bundle b = new Bundle();// 存放数据
					b.putParcelable("listdata", messsage);
					msg.setData(b);
					handler.sendMessage(msg);

				} else if (infiletransfer.getStatus() == FileTransfer.Status.complete) {
					LogUtil.e("Status", "complete");
					this.cancel();
					Message msg = new Message();
					msg.what = 5;
					msg.arg1 = row;
					Bundle b = new Bundle();// 存放数据
					b.putParcelable("listdata", messsage);
					msg.setData(b);
					handler.sendMessage(msg);

				} else if (infiletransfer.getStatus() == FileTransfer.Status.error) {
					this.cancel();
					LogUtil.e("Status", "error:" + infiletransfer.getError());
					Message msg = new Message();
					msg.what = 6;
					msg.arg1 = row;
					Bundle b = new Bundle();// 存放数据
					b.putParcelable("listdata", messsage);
					msg.setData(b);
					handler.sendMessage(msg);
				} else if (infiletransfer.getStatus() == FileTransfer.Status.refused) {
					this.cancel();
					LogUtil.e("Status", "refused");
					Message msg = new Message();
					msg.what = 4;
					msg.arg1 = row;
					Bundle b = new Bundle();// 存放数据
					b.putParcelable("listdata", messsage);
					msg.setData(b);
					handler.sendMessage(msg);
				} else if (infiletransfer.getStatus() == FileTransfer.Status.cancelled) {
					this.cancel();
					LogUtil.e("Status", "cancelled");
					Message msg = new Message() ;
					msg.what = 4 ;
					msg.arg1 = row ;
					Bundle b = new Bundle() ;//存放数据
					b.putParcelable("listdata", messsage);  
					msg.setData(b);  
					handler.sendMessage(msg);
				} else {
					// Same percent arithmetic: 600 of 2400 bytes gives 60000 / 2400 = 25.
					long p = (infiletransfer.getAmountWritten() * 100L) 
						/ infiletransfer.getFileSize();
						
						Message message = handler.obtainMessage();
						message.arg1 = Math.round(p);
						message.what = 3;				
						message.sendToTarget();

				}
			}
		};
		timer.scheduleAtFixedRate(updateProgessBar, 10, 10);
	}

	/**
	 * Called once for each incoming offer; it only records and announces the offer, and accepting
	 * happens later through receiveFile.
	 */
	@Override
	public void fileTransferRequest(FileTransferRequest prequest) {
		// 封装显示信息至消息类中
		LogUtil.e("The file received from: ", "" + prequest.getRequestor());// 得到发送方
		String from = prequest.getRequestor().split("/")[0];
	
		IMMessage msg = new IMMessage();
		String time = NumberHelper.date2Str(Calendar.getInstance(),
				"yyyy-MM-dd HH:mm:ss");
		msg.setTime(time);// 设置时间戳
		// This "name(size)" form is what getRequest later searches for, so the content format and
		// that check must change together.
		msg.setContent(prequest.getFileName() + "("
				+  TransferUtils.getAppropriateByteWithSuffix(prequest.getFileSize()) + ")");// 设置内容
		
		msg.setFromSubJid(from);
		msg.setMsgType(2);
		// The id is the list size before the add below, so it equals the index the new entry will
		// take; for example, with 3 entries stored the id is 3.
		msg.setRequestId(fileRequest_list.size());
		long msgId = MessageManager.getInstance(context).saveIMMessage(msg);
		LogUtil.e("msgId = ", msgId +"/*********/");
		
		final IMFileRequestInfo info = new IMFileRequestInfo();
		// position repeats the same index as the message's requestId.
		info.position = fileRequest_list.size();
		info.request = prequest;
		fileRequest_list.add(info);

		LogUtil.e("position", "" + fileRequest_list.size());
		LogUtil.e("空不空", "" + fileRequest_list.get(fileRequest_list.size() - 1).request);

		// Listeners receive the saved message under "immessage.key" on the "roster.newmessage"
		// action.
		Intent intent =new Intent("roster.newmessage");
		intent.putExtra("immessage.key", msg) ;
		context.sendBroadcast(intent) ;
		// Skips the notification only when the chat with this sender is already in front.
		if (!isRunningForeground(from)) {
			setNotiType(R.drawable.iconmail,
					context.getResources().getString(R.string.new_message),
				from.split("@")[0]
						+ "给你发送了文件。",
						ChatActivity.class, from);
		}
	}

	/**
	 * 判断程序是否在前台运行
	 * 
	 * @return
	 */
	public boolean isRunningForeground(String from) {
		// True only when the top activity is in this package, its class name ends with
		// "ChatActivity", and from starts with that chat's current partner.
		String packageName = getPackageName(context);
		String topActivityClassName = getTopActivityName(context);
		String to = ChatActivity.getTo() ;
		boolean isRunningForeground = false;
		if (packageName != null && topActivityClassName != null
				&& topActivityClassName.startsWith(packageName)
				&& topActivityClassName.endsWith("ChatActivity")) {
			if (from.startsWith(to)) {
				isRunningForeground = true;
			}
		}
		LogUtil.e("前台运行", "" + isRunningForeground);
		return isRunningForeground;
	}

	/**
	 * 获取当前运行的activity
	 * 
	 * @param context
	 * @return
	 */
	public String getTopActivityName(Context context) {
		String topActivityClassName = null;
		ActivityManager activityManager = (ActivityManager) (context
				.getSystemService(android.content.Context.ACTIVITY_SERVICE));
		// Reads only the top task; the name stays null if the system returns no tasks.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			topActivityClassName = topActivity.getClassName();
		}
		return topActivityClassName;
	}

	/**
	 * 获取应用的包名
	 * 
	 * @param context
	 * @return
	 */
	public String getPackageName(Context context) {
		return context.getPackageName();
	}

	private void setNotiType(int iconId, String contentTitle, String contenText,
			Class<?> activity, String from) {
		Intent notifyIntent = new Intent(context, activity);
		notifyIntent.putExtra("to", from);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent and
		// replace its "to" extra, so tapping opens the chat of the latest sender.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification myNoti = new Notification.Builder(context, "chat").setContentTitle(contentTitle)
				.setContentText(contenText).setContentIntent(appIntent).build();
		myNoti.flags = Notification.FLAG_AUTO_CANCEL;
		myNoti.icon = iconId;
		myNoti.tickerText = contentTitle;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists leaves its importance unchanged, so calling
		// this every time is harmless.
		notificationManager.createNotificationChannel(new NotificationChannel("chat", contentTitle, NotificationManager.IMPORTANCE_DEFAULT));
		// Fixed id 0 means each new notification replaces the previous one instead of stacking.
		notificationManager.notify(0, myNoti);
	}

}
