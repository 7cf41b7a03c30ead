/*
 * Static helpers that send data requests to a web service, unpack its replies, and show dialogs
 * for an Android app. Each request method fills a WebServiceRequest with an action name, an object
 * name and a hand-built Data string. It serializes the request with the shared Globle.gson and
 * starts a worker that receives the caller's Handler and message number, so no request method
 * returns a result. The parse helpers read the serialized WebService_Result replies. Each dialog
 * sends the user's choice to a Handler through sendMsg. The remaining helpers convert
 * yyyyMMddHHmmss strings and read or write the private "xPreference" store.
 */
package com.qualezo.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.qualezo.R;
import com.qualezo.model.WebServiceRequest;
import com.qualezo.model.WebService_Result;
import com.qualezo.model.WebService_ResultRows;
import com.qualezo.model.user;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * WebService调用类，处理WebService请求与结果数据解析
 */
public final class Utility {

	/*
	 * 激活用户
	 */
	public static void corpRegist(String str_Obj, String strCondition,
			Handler returnMessageHandler, int msgNo) {
		// The id is escaped because it is placed between double quotes below. A quote or backslash
		// in it would otherwise end the string early; a"b becomes a\"b.
		strCondition = ReplaceString(strCondition);
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "corpRegist";
		wsr.Obj = str_Obj;
		// Data is built by hand rather than by gson, with a single-quoted key and a double-quoted
		// value.
		wsr.Data = "{'id':\"" + strCondition + "\"}";
		// The whole request is serialized again, so Data travels as a JSON string nested inside
		// the outer JSON.
		String str_req = Globle.gson.toJson(wsr);

		// The first argument names the remote method and the second names its parameter. The reply
		// is not returned here.
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	/**
	 * 选择日期
	 * 
	 * @param defaultDate
	 *            默认日期
	 * @param activity
	 *            Activity
	 * @param returnMessageHandler
	 *            事件处理
	 * @param msgNo
	 *            消息号
	 */
	public static void selectDate(String defaultDate, Activity activity,
			final Handler returnMessageHandler, final int msgNo) {
		// An empty default falls back to the current time. A null default throws here.
		if (defaultDate.equals(""))
			defaultDate = getSysTime();
		// Only the first eight characters are read and must be digits in yyyyMMdd order. Shorter
		// or non-numeric input throws.
		int defaultYear = Integer.parseInt(defaultDate.substring(0, 4));
		int defaultMonth = Integer.parseInt(defaultDate.substring(4, 6));
		int defaultDay = Integer.parseInt(defaultDate.substring(6, 8));
		Dialog datePicker = new DatePickerDialog(activity,
				new DatePickerDialog.OnDateSetListener() {
					// This counter belongs to this one listener. Once it is nonzero, later
					// onDateSet calls are ignored, so the handler gets at most one message per
					// dialog.
					int times = 0;

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// 只处理第一次回调
						if (times == 0) {
							times++;
							// The picker's month is zero-based, hence +1. DecimalFormat "00" pads
							// to two digits, so month index 0 and day 5 give yyyy0105.
							String str_date = new StringBuilder()
									.append(year)
									.append(new DecimalFormat("00")
											.format(monthOfYear + 1))
									.append(new DecimalFormat("00")
											.format(dayOfMonth)).toString();
							sendMsg(returnMessageHandler, str_date, msgNo);
						}
					}
				}, defaultYear, defaultMonth - 1, defaultDay);
		datePicker.show();
	}

	/**
	 * 选择时间
	 * 
	 * @param defaultTime
	 * @param activity
	 * @param returnMessageHandler
	 * @param msgNo
	 */
	public static void selectTime(String defaultTime, Activity activity,
			final Handler returnMessageHandler, final int msgNo) {
		// An empty default uses the HHmmss part (characters 8 to 14) of the system time. Only the
		// first four characters are parsed.
		if (defaultTime.equals(""))
			defaultTime = getSysTime().substring(8, 14);
		int d_Hour = Integer.parseInt(defaultTime.substring(0, 2));
		int d_Minute = Integer.parseInt(defaultTime.substring(2, 4));

		Dialog time_dialog = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// The result is HHmmss with seconds always "00"; 9:05 becomes "090500".
						String str_time = new StringBuilder()
								.append(new DecimalFormat("00")
										.format(hourOfDay))
								.append(new DecimalFormat("00").format(minute))
								.append("00").toString();
						sendMsg(returnMessageHandler, str_time, msgNo);
					}
				}, d_Hour, d_Minute, true);
		time_dialog.show();
	}

	/**
	 * 整点时间，分钟不为零时进到下一小时
	 * 
	 * @param defaultTime
	 * @param activity
	 * @param returnMessageHandler
	 * @param msgNo
	 */
	public static void selectWholeTime(String defaultTime, Activity activity,
			final Handler returnMessageHandler, final int msgNo) {
		if (defaultTime.equals(""))
			defaultTime = getSysTime().substring(8, 14);
		int d_Hour = Integer.parseInt(defaultTime.substring(0, 2));
		int d_Minute = Integer.parseInt(defaultTime.substring(2, 4));

		Dialog time_dialog = new TimePickerDialog(activity,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						String str_time;
						// A whole hour is kept as it is. Any other minute rounds up to the next
						// hour, so 14:20 gives "150000". No wrap is applied, so 23:30 gives
						// "240000".
						if (minute == 0) {
							str_time = new StringBuilder()
									.append(new DecimalFormat("00")
											.format(hourOfDay))
									.append(new DecimalFormat("00")
											.format(minute)).append("00")
									.toString();
						} else {
							str_time = new StringBuilder()
									.append(new DecimalFormat("00")
											.format(hourOfDay + 1))
									.append("0000").toString();
						}
						sendMsg(returnMessageHandler, str_time, msgNo);
					}
				}, d_Hour, d_Minute, true);
		time_dialog.show();
	}

	/**
	 * 消息提示对话框
	 * 
	 * @param context
	 * @param msg
	 */
	public static void messageBox(Context context, String msg) {
		// The positive button has a null listener, so it only closes the dialog and the caller
		// gets no message.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定", null).setIcon(R.drawable.ic_launcher);// 设置Icon

		builder.show();
	}

	/**
	 * 带确认命令
	 * 
	 * @param activity
	 * @param str_info
	 * @param returnMessageHandler
	 * @param msgNo
	 */
	public static void confirmMessageBox(Activity activity, final String str_info,
			final Handler returnMessageHandler, int msgNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(str_info);
		builder.setTitle("提示");
		// msgNo is not final, so it is copied into a final local that the anonymous listeners
		// below can capture.
		final int msg_id = msgNo;
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The caller tells the two buttons apart by msg.obj, "Ok" or "Cancel", under the
				// same what. Closing with the back key sends nothing.
				sendMsg(returnMessageHandler, "Ok", msg_id);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendMsg(returnMessageHandler, "Cancel", msg_id);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 带选择的对话框
	 */
	public static void selectMessageBox(Activity activity, String[] items,
			final Handler returnMessageHandler, final int msgNo) {
		new AlertDialog.Builder(activity)
				.setTitle("请选择")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen item's zero-based index is sent as a decimal string, so the
						// third item sends "2". Cancel sends no message.
						sendMsg(returnMessageHandler, Integer.toString(which),
								msgNo);
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * The string becomes msg.obj and the id becomes msg.what. The message is handled on the
	 * Handler's thread, and msgHandler must not be null.
	 */
	public static void sendMsg(Handler msgHandler, String str_Info, int msgId) {
		Message msg = new Message();
		msg.what = msgId;
		msg.obj = str_Info;
		msgHandler.sendMessage(msg);
	}

	/**
	 * 确认的对话框
	 * 
	 * @param activity
	 * @param msg
	 */
	public static void confirmMessageBox2(Activity activity, String msg,
			final Handler returnMessageHandler, final int msgNo) {
		// Only a positive button exists, so the only message this dialog can send is "Ok".
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMsg(returnMessageHandler, "Ok", msgNo);
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/*
	 * 查询
	 */
	public static void querryForData(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		// This works like corpRegist, but the escaped text goes under a 'condition' key. The full
		// request is logged before sending.
		strCondition = ReplaceString(strCondition);
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "query";
		wsr.Obj = str_Obj;
		wsr.Data = "{'condition':\"" + strCondition + "\"}";
		String str_req = Globle.gson.toJson(wsr);
		LogUtil.e("查询语句", str_req);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}
	/*
	 * 查询
	 */
	public static void getChartData(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		// Unlike query, nothing is escaped. strCondition is placed bare between braces, so the
		// caller passes complete key:value text; 'a':"1" yields {'a':"1"}.
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "getChartData";
		wsr.Obj = str_Obj;
		wsr.Data = "{"+strCondition+"}";
		String str_req = Globle.gson.toJson(wsr);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}
	/*
	 * 查询
	 */
	public static void getHistogramData(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		// Same shape as getChartData; only the action name differs.
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "getHistogramData";
		wsr.Obj = str_Obj;
		wsr.Data = "{"+strCondition+"}";
		String str_req = Globle.gson.toJson(wsr);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}
	/*
	 * 对象是否存在
	 */
	public static void ExistOrNot(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		// Same as querryForData except for the action name, ObjExist.
		strCondition = ReplaceString(strCondition);
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "ObjExist";
		wsr.Obj = str_Obj;
		wsr.Data = "{'condition':\"" + strCondition + "\"}";
		String str_req = Globle.gson.toJson(wsr);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	public static void loadSeverTime(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "DbTime";
		wsr.Obj = str_Obj;
		// Unlike querryForData, the condition here is not escaped before it is quoted.
		wsr.Data = "{'condition':\"" + strCondition + "\"}";
		String str_req = Globle.gson.toJson(wsr);

		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	public static void getCorpFreeSpace(String Corp_ID,
			Handler returnMessageHandler, int msgNo) {
		// This calls a remote method directly with Corp_ID as its single parameter, with no
		// WebServiceRequest wrapper.
		xWebServiceRequest wsRequest = new xWebServiceRequest(
				"GetCorpFreeSpace", "Corp_ID", Corp_ID, returnMessageHandler,
				msgNo);
		wsRequest.start();
	}

	/**
	 * 删除服务器上文件
	 * 
	 * @param serverFileName
	 * @param Corp_ID
	 * @param returnMessageHandler
	 * @param msgNo
	 */
	public static void deleteFile(String serverFileName, String Corp_ID,
			Handler returnMessageHandler, int msgNo) {
		// Names and values are parallel arrays, so their order must match pair by pair.
		xWebServiceRequest wsRequest = new xWebServiceRequest(
				"DeletFile", new String[] { "serverFileName", "Corp_ID" },
				new String[] { serverFileName, Corp_ID }, returnMessageHandler,
				msgNo);
		wsRequest.start();
	}

	public static void UploadFileBlock(byte[] fileBytesArry,
			String fileBlockName, int totalBlock, String fileType,
			String Corp_ID, Handler returnMessageHandler, int msgNo) {
		// Each call hands one block's bytes to its own upload worker. totalBlock tells the worker
		// how many blocks make up the file.
		xWebServiceBigFileUpload bigFileUpload = new xWebServiceBigFileUpload(
				fileBytesArry, fileBlockName, totalBlock, fileType, Corp_ID,
				returnMessageHandler, msgNo);
		bigFileUpload.start();
	}

	/**
	 * 根据文件块下载文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @param fileType
	 *            文件类型
	 * @param Corp_ID
	 *            公司ID
	 * @param BlockNum
	 *            文件块编号
	 * @param BlockSize
	 *            文件块大小
	 * @param returnMessageHandler
	 *            WebService回调消息处理
	 * @param msgNo
	 *            WebService消息处理号
	 */
	public static void downLoadFileByBlock(String fileName, String fileType,
			String Corp_ID, int BlockNum, int BlockSize,
			Handler returnMessageHandler, int msgNo) {
		// Each call fetches one block. The reply's block count and number can be read with
		// getDownloadFileTotalBlock and getDownloadFileBlockNum.
		xWebServiceBigFileDownload wsFileDownload = new xWebServiceBigFileDownload(
				fileName, fileType, Corp_ID, BlockNum, BlockSize,
				returnMessageHandler, msgNo);
		wsFileDownload.start();
	}

	/*
	 * 删除文件 多个
	 */
	public static void deleteFiles(String serverFileNames, String Corp_ID,
			Handler returnMessageHandler, int msgNo) {
		xWebServiceFileDeletes wsDeletes = new xWebServiceFileDeletes(
				"DeletFiles", serverFileNames, Corp_ID, returnMessageHandler,
				msgNo);
		wsDeletes.start();
	}

	/*
	 * 提交
	 */
	public static void insertForData(String str_Obj, String strData,
			final Handler returnMessageHandler, int msgNo) {
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "insert";
		wsr.Obj = str_Obj;
		// strData is sent exactly as given. The caller supplies the whole Data text, already
		// escaped.
		wsr.Data = strData;
		String str_req = Globle.gson.toJson(wsr);
		LogUtil.e("提交", str_req);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	/*
	 * 上传
	 */
	public static void createIdInsertForData(String str_Obj, String strData,
			final Handler returnMessageHandler, int msgNo) {
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "createIdInsert";
		wsr.Obj = str_Obj;
		wsr.Data = strData;
		String str_req = Globle.gson.toJson(wsr);
		LogUtil.e("上传数据", str_req);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	/*
	 * 更新
	 */
	public static void updateForData(String str_Obj, String strData,
			final Handler returnMessageHandler, int msgNo) {
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "update";
		wsr.Obj = str_Obj;
		wsr.Data = strData;
		String str_req = Globle.gson.toJson(wsr);
		LogUtil.e("更新条件", str_req);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	/*
	 * 删除
	 */
	public static void deletesForData(String str_Obj, String strCondition,
			final Handler returnMessageHandler, int msgNo) {
		WebServiceRequest wsr = new WebServiceRequest();
		wsr.Action = "deletesByCondition";
		wsr.Obj = str_Obj;
		// Unlike querryForData, the condition is not passed through ReplaceString.
		wsr.Data = "{'condition':\"" + strCondition + "\"}";
		String str_req = Globle.gson.toJson(wsr);
		LogUtil.e("删除语句", str_req);
		xWebServiceRequest wsRequest = new xWebServiceRequest("dataRequest",
				"str_req", str_req, returnMessageHandler, msgNo);
		wsRequest.start();
	}

	/**
	 * 返回一个对象列表 取出返回的相关数据
	 * 
	 * @param str_Data
	 * @return
	 */
	public static String getQueryResultRowsStr(String str_Data) {
		// The result stays null when the reply reports Err "true", when the input parses to
		// nothing, or when any step throws.
		String s = null;
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			if (rt.Err.equals("true")) {
			} else {
				// The slice runs from the first '[' up to, but not including, the last character.
				// A Data value of {"total":2,"rows":[a,b]} yields [a,b]. With no '[', the start is
				// -1, substring throws, and null is returned.
				int start = rt.Data.indexOf("[");
				int end = rt.Data.length() - 1;
				s = rt.Data.substring(start, end);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return s;
	}

	/**
	 * 从返回的数据取出记录总数
	 * 
	 * @param str_Data
	 * @return
	 */
	public static int getQueryResultCount(String str_Data) {
		// The result is 0 when the reply is an error or cannot be parsed. Otherwise Data is parsed
		// a second time to read its total.
		int i = 0;
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			if (rt.Err.equals("true")) {
			} else {
				WebService_ResultRows rr = Globle.gson.fromJson(rt.Data,
						WebService_ResultRows.class);
				i = rr.total;
			}
		} catch (Exception e) {

		}
		return i;
	}

	/**
	 * 查询是否成功
	 */
	public static boolean isQuerySuccess(String str_Data) {
		// The result is true only when the reply parses and Err is not "true". A missing Err
		// throws inside the try, which gives false.
		boolean z = false;
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			if (rt.Err.equals("true")) {
				z = false;
			} else {
				z = true;
			}
		} catch (Exception e) {
		}
		return z;
	}

	/**
	 * 返回普通对象 取出返回的相关数据
	 * 
	 * @param str_Data
	 * @return
	 */
	public static String getQueryResultData(String str_Data) {
		// The default "0" is returned only on a parse failure. Err is not checked, so an error
		// reply still returns its Data, and a missing Data returns null.
		String s = "0";
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			s = rt.Data;
		} catch (Exception e) {
		}
		return s;
	}

	public static String getDownloadFileTotalBlock(String str_Data) {
		// A missing TotalBlock makes trim throw, which leaves the default "0".
		String s = "0";
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			s = rt.TotalBlock.trim();

		} catch (Exception e) {
		}
		return s;
	}

	public static String getDownloadFileBlockNum(String str_Data) {
		String s = "0";
		try {
			WebService_Result rt;
			rt = Globle.gson.fromJson(str_Data, WebService_Result.class);
			s = rt.BlockNum.trim();
		} catch (Exception e) {
		}
		return s;
	}

	/*
	 * 下拉列表初始化
	 */
	public static void initSpinner(Activity activity, Spinner sp, String title,
			String[] l_Items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, l_Items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The prompt is only set when a title is given. A null title keeps the Spinner's existing
		// prompt.
		if (title != null)
			sp.setPrompt(title);
		sp.setAdapter(adapter);
	}

	/**
	 * 返回s在l_s中的位置，找不到时返回数组长度
	 * 
	 * @param s
	 * @param l_s
	 * @return
	 */
	public static int getStringPosition(String s, String[] l_s) {
		// This is a linear search. Not found returns l_s.length, so callers must check p < length
		// before indexing: "b" in {a,b} gives 1, and "z" gives 2. A null element throws.
		int p = 0;
		while (p < l_s.length && !l_s[p].equals(s)) {
			p++;
		}
		return p;
	}

	public static boolean isMatch(String strToCheck, String str_Pattern) {
		boolean z;
		// Empty input is always rejected, even when the pattern would match "". Otherwise
		// matches() must cover the whole string, and the pattern is compiled on every call.
		if (strToCheck.equals(""))
			z = false;
		else {
			Pattern regex = Pattern.compile(str_Pattern);
			Matcher matcher = regex.matcher(strToCheck);
			z = matcher.matches();
		}
		return z;
	}

	/**
	 * 返回系统时间,结果为:yyyyMMddHHmmss
	 */
	public static String getSysTime() {
		// The time uses the device's default time zone and is always 14 digits.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	/**
	 * 写入到应用程序配置文件中
	 * 
	 * @param context
	 * @param str_name
	 * @param str_value
	 * @return
	 */
	public static boolean WritePreference(Context context, String str_name,
			String str_value) {
		boolean z = false;
		SharedPreferences sp = context.getSharedPreferences("xPreference",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String str_saved = sp.getString(str_name, "");
		// The value is written only when it differs from the stored one, and the result reports
		// whether a write happened. Writing "" when "" is stored still counts as written. commit()
		// writes synchronously.
		if (str_saved.equals("") || !str_saved.equals(str_value)) {
			editor.putString(str_name, str_value);
			editor.commit();
			z = true;
		}
		return z;
	}

	/**
	 * 读取应用程序配置
	 * 
	 * @param context
	 * @param str_name
	 * @return
	 */
	public static String ReadPreference(Context context, String str_name) {
		SharedPreferences sp = context.getSharedPreferences("xPreference",
				Context.MODE_PRIVATE);
		// A missing key and a stored empty string both read as "".
		return sp.getString(str_name, "");
	}

	/**
	 * 检查是否存储当前用户基础信息
	 */
	public static void checkLoadStatus(Context context) {
		// The user is loaded only once per process, while Globle.curUser is null. "UserMSG" must
		// hold a whole reply in the format getQueryResultRowsStr expects.
		if (Globle.curUser == null) {
			String str = Utility.ReadPreference(context, "UserMSG");
			str = Utility.getQueryResultRowsStr(str);
			List<user> lUser = Globle.gson.fromJson(str,
					new TypeToken<List<user>>() {
					}.getType());
			// The first row becomes the current user. If the preference is missing, gson yields
			// null and this throws; an empty list throws as well.
			Globle.curUser = lUser.get(0);
		}
	}

	/**
	 * 把连续的yyyyMMddHHmmss变为yyyy-MM-dd HH:mm:ss方式
	 * 
	 * @param ds
	 * @return
	 */
	public static String separateDateString(String ds) {
		String s;
		// Any input that is not exactly 14 characters gives "". Fourteen digits become yyyy-MM-dd
		// HH:mm:ss.
		if (ds == null || ds.length() != 14)
			s = "";
		else {
			String date = separateDate(ds.substring(0, 8));
			String time = separateTime(ds.substring(8, 14));
			s = new StringBuilder().append(date).append(" ").append(time)
					.toString();
		}
		return s;
	}

	/**
	 * 把连续的yyyyMMdd变为yyyy-MM-dd方式
	 * 
	 * @param str_date
	 * @return
	 */
	public static String separateDate(String str_date) {
		// Null gives "", and text shorter than 8 characters is returned unchanged. Longer text
		// keeps only its first eight characters.
		if (str_date == null)
			str_date = "";
		else if (str_date.length() < 8)
			return str_date;
		else {
			String date = str_date.substring(0, 8);
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, 8);
			str_date = new StringBuilder().append(year).append("-")
					.append(month).append("-").append(day).toString();
		}
		return str_date;
	}

	/**
	 * 把连续的HHmmss变为HH:mm:ss方式
	 * 
	 * @param str_time
	 * @return
	 */
	public static String separateTime(String str_time) {
		String s;
		// Only exactly six characters are converted, and any other length gives "". Null throws
		// here.
		if (str_time.length() != 6)
			s = "";
		else {

			String HH = str_time.substring(0, 2);
			String MM = str_time.substring(2, 4);
			String DD = str_time.substring(4, 6);
			s = new StringBuilder().append(HH).append(":").append(MM)
					.append(":").append(DD).toString();
		}
		return s;
	}

	/**
	 * 把[yyyy-MM-dd HH:mm:ss]变为[yyyyMMddHHmmss]方式
	 * 
	 * @param ds
	 * @return
	 */
	public static String combineDateString(String ds) {
		// Every ':', '-' and space is removed, which undoes separateDateString. Null input throws.
		return ds.replace(":", "").replace("-", "").replace(" ", "");
	}

	/*
	 * 金钱使用小数点后两位
	 */
	public static String getDecimal(double d) {
		// The result always has two decimals, so 3 becomes "3.00". DecimalFormat rounds half-even
		// by default.
		DecimalFormat df2 = new DecimalFormat("0.00");
		return df2.format(d);
	}

	public static boolean checkNetworkOk(Context context) {
		boolean netWorkOk = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When there is no usable network, a short toast is also shown, so this method has a
		// visible side effect.
		if (info != null && info.isAvailable()) {
			netWorkOk = true;
		} else {
			Toast.makeText(context, "无互联网连接", Toast.LENGTH_SHORT).show();
		}
		return netWorkOk;
	}

	// 判断sd卡是否存在
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as present, so a card mounted read-only returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 转义字符串中的特殊字符，用于拼接JSON
	 */
	public static String ReplaceString(String sContent) {
		// Null is returned unchanged. JSON control characters, quotes, backslash and '/' are
		// escaped, and so is the single quote, so it's becomes it\'s. Other control characters
		// pass through as they are.
		if (sContent != null) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sContent.length(); i++) {
				char c = sContent.charAt(i);
				switch (c) {
				case '\"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '/':
					sb.append("\\/");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\'':
					sb.append("\\'");
					break;
				default:
					sb.append(c);
				}
			}
			sContent = sb.toString();
		}
		return sContent;
	}
	
}
