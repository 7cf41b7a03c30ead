/*
 * Gathers application-wide constants and mutable global state in static fields. The int constants
 * are identifiers, such as chart kinds and request codes, and are told apart only by value. The
 * String constants are key or field names whose text must match exactly, including case. The last
 * block holds state shared by every class that reads it: the current user, permissions, a version
 * number, location text, two flags and one Gson instance, each starting at the default given here.
 */
package com.qualezo.tool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualezo.model.TermPermission;
import com.qualezo.model.user;

import java.util.List;

/**
 * All members are static, so they are reached through the class name and every reader sees the
 * same values.
 */
public class Globle {

	/****************** 标识 **********************/
	public final static String SHOW = "show";// 标识
	/**
	 * Chart kinds take the values 1 to 4. Each value is distinct, so the four charts can be told
	 * apart by number alone.
	 */
	public final static int CHT_BVS = 1;// 员工运营动态表ChartView

	public final static int CHT_LC = 2;// 员工运营动态表ChartView

	public final static int CHT_P = 3;// 上班出勤状况ChartView饼状图

	public final static int CHT_SC = 4;// 上班出勤状况ChartView堆积图

	/******************* REQUEST **************************/
	public static final int UCLXR_REQUESTCODE = 1;// 联系人 获得客户
	public static final int NEW_REQUESTCODE = 2;// 联系人 获得联系人
	public static final int BJ_REQUESTCODE = 3;// 编辑界面标识

	public static final String REQUESTCODE = "requestCode";// 添加编辑界面code

	public static final int GETDATA_REQUESTCODE = 4;// 获得默认数据
	/**
	 * Numbered 7 although it is declared beside 4. Keep the value when reordering lines, since
	 * only the number identifies the request.
	 */
	public static final int GETDATA_REQUESTCODE1 = 7;// 获得默认数据
	public static final int REVIEW_REQUESTCODE = 5;// 发表评论code
	public static final int REPORT_REQUESTCODE = 6;// 汇报code
	public static final int QUOTE_GETCUST = 8;
	public static final int QUOTELINE_FLAG = 13;

	public static final int QUOTE_GETCONTACT = 9;

	public static final int QUOTE_GETCHANCE = 10;

	public static final int Record_FLAG = 12;

	public static final int CLASSED_FLAG = 17;

	public static final int MEETING_FLAG = 18;

	/****************** 字段 **********************/
	public final static String ADDRESS = "Address";// 地址
	public final static String RECEIPT = "receipt";
	public final static String AUTHOR = "Author";// 联系人或会议的创建者
	public final static String CHANCE = "Chance";// 机会
	public final static String CONTACTOR = "Contactor";// 联系人
	public final static String CONTENT = "Content";// 内容
	public final static String CREATETIME = "CreateTime";// 创建或添加时间
	public final static String CUSTID = "CustID";// CustID....
	public final static String CUSTOMER = "Customer";// 客户
	public final static String DATE = "Date";// 时间
	public final static String DOWNLOADLINK = "DownLoadLink";// 下载路径
	public final static String ENDTIME = "EndTime";// 结束时间
	public final static String FILEID = "FileID";// 文件ID
	public final static String FILEINFO = "FileInfo";// 文件信息
	public final static String FILENAME = "FileName";// 文件名称
	public final static String FILETYPE = "FileType";// 文件类型
	public final static String FLOWTYPE = "FlowType";// 流程类型
	/**
	 * Lower-case "id", unlike most keys here. Keys are case-sensitive, so use the constant rather
	 * than retyping the text.
	 */
	public final static String ID = "id";// Series 配置的id
	public final static String LOCATION = "Location";// 地点
	public final static String MEETINGROOMID = "MeetingRoomID";// 会议室ID
	public final static String NAME = "Name";// 姓名
	public final static String NUMBER = "Number";// 号码
	public final static String PARTICIPANTS = "Participants";// 参与人
	public final static String PERCENT = "Percent";// 百分比
	public final static String PRODUCT = "Product";// 产品
	public final static String RECEIVE = "Receive";// 接收者
	public final static String REM = "Rem";// 说明
	public final static String ROOMNAME = "RoomName";// 会议室名称
	public final static String SHARE = "Share";// 共享
	public final static String SIZE = "Size";// 大小
	public final static String STARTTIME = "StartTime";// 开始时间
	public final static String STATUS = "Status";// 状态
	public final static String TITLE1 = "Title1";
	public final static String TITLE2 = "Title2";
	public final static String TITLE3 = "Title3";
	public final static String TOPIC = "Topic";// 主题
	public final static String USERIDS = "userIds";// user IDs
	public final static String USERMSG = "UserMSG";// 用户信息
	public final static String USERTEL = "UserTel";// 用户电话
	public final static String TEL = "Tel";// 电话
	/**
	 * LAT is upper case while LON is the lower-case "lon". Only the exact spelling matches, so
	 * both must be used as written.
	 */
	public final static String LAT = "LAT";// 纬度
	public final static String LON = "lon";// 经度
	public final static String NODE = "Node";// 第*步骤
	public final static String ACTION = "Action";// 活动
	public final static String FLOW = "Flow";// 流程

	public final static String PLAN = "Plan";// 计划
	public final static String OPERATEARRAY = "OperateArray";// 检测流程步骤中的开关项
	public final static String ROLELIST = "RoleList";// 会议室角色列表信息
	public final static String NODEID = "nodeId";// 节点ID
	public final static String LIST_NODEUSER = "list_NodeUser";
	public final static String STATUSID = "statusId";// 状态ID

	public final static String CUST_ID = "Cust_ID";// 客户ID
	public final static String CUST_NAME = "Cust_Name";// 客户名称
	public final static String CONTACTOR_ID = "Contactor_ID";// 联系人ID
	public final static String CONTACTOR_NAME = "Contactor_Name";// 联系人名称
	public final static String CHANCE_ID = "Chance_ID";// 机会ID
	public final static String PRODUCT_ID = "Product_ID";// 产品ID
	public final static String PRODUCT_NAME = "Product_Name";// 产品名称

	public final static String CONTACT_ID = "Contact_ID";
	public final static String ATTENDANCE = "Attendance";
	public final static String REVIEWSTATUS = "ReviewStatus";
	public final static String CORP_ID = "Corp_ID";
	public final static String USER_ID = "User_ID";
	public static final String ORDER = "Order";
	public static final String ORDER_ID = "Order_ID";
	public static final String OPERATOR_ID = "Operator_ID";

	public static final String QUOTE = "Quote";
	public static final String QUOTE_ID = "Quote_ID";

	public static final String ARRIVECORD = "ArriveCord";
	public static final String LEAVECORD = "LeaveCord";
	public static final String ARRIVELOCATION = "ArriveLocation";
	public static final String LEAVELOCATION = "LeaveLocation";
	public static final String LOCATE = "Locate";
	public static String REALTIMELOCATION = "RealTimeLocation";
	public static final String USERAPARTMENT = "UserApartment";
	public static final String ARRIVETIME = "ArriveTime";
	public static final String LEAVETIME = "LeaveTime";

	public static final String PRICE = "Price";
	public static final String NOTICESTATUS = "NoticeStatus";
	public static final String NOTICETYPE = "NoticeType";
	public static final String APPLYSTARUS = "ApplyStarus";

	public static final String APPLY = "Apply";
	public static final String NOTICE = "Notice";
	public static final String DISPATCH = "Dispatch";
	public static final String ORDERCOUNT = "OrderCount";
	public static final String TOTALAMOUNT = "TotalAmount";
	public static final String UNITPRICE = "UnitPrice";
	public static final String AMOUNT = "Amount";
	public static final String APPLYDATE = "ApplyDate";
	public static final String WORKLOG = "WorkLog";
	public static final String PATH = "Path";
	/**
	 * Size in bytes: 204800 = 200 × 1024, which is 200 KiB. This is the same byte unit that
	 * Separator's blockSize parameter takes.
	 */
	public static final int FILE_BLOCK_SIZE = 204800;
	public static final String TASK = "Task";

	public static final String PAYMENT = "Payment";
	/************* 全局 ****************************/
	public static user curUser;// 当前用户
	/**
	 * The version starts at 0 until code assigns the real local value.
	 */
	public static int localVersion = 0;// 本地版本
	/**
	 * Both curUser and this list have no initializer, so they are null until assigned, and readers
	 * must handle null.
	 */
	public static List<TermPermission> permissionList;// 用户权限
	public static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Both flags start true. UserPermission and lastLocation start as empty strings rather than
	 * null, so string methods can be called on them before any assignment.
	 */
	public static boolean ARRIVE_FLAG = true;
	public static boolean LEAVE_FLAG = true;
	public static String UserPermission = "";
	public static String lastLocation = "";
}
