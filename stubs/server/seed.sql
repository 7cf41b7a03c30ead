-- Seed rows of the small working replacement of the app's SOAP web service (stubs/server/backend), for runs and tests.
-- Company demo with users admin/admin, manager/manager, sales/sales (PassMd5 = lowercase hex MD5 of the password).
-- Its roles, tiles, role operations and parameters are also the template that corpRegist copies for a new company.

INSERT INTO a_corp (Corp_ID, Corp_Name, Contact_Name, Mobile, MaxUser, Mail, DiskSpace, CrCode, IsOk, CreateTime, UpdateTime) VALUES
  ('demo', '演示企业', '管理员', '13800000000', '5', 'admin@demo.example', '100', '20140101000000', '1', '20140101000000', '20140101000000');

INSERT INTO a_depart (id, DepartName, DepartID, SuperDepartID, HeadRoleID, Rem, Corp_ID) VALUES
  (1, '销售部', '1', '', 'manager', '', 'demo');

INSERT INTO a_user (Corp_ID, User_ID, PassMd5, Name, Depart, RoleID, Superviser, IMSI, CreateTime, UpdateTime, UpdaterID) VALUES
  ('demo', 'admin', '21232f297a57a5a743894a0e4a801fc3', '管理员', '1', 'admin', '', '', '20140101000000', '20140101000000', 'admin'),
  ('demo', 'manager', '1d0258c2440a8d19e716292b231e3190', '经理', '1', 'manager', '', '', '20140101000000', '20140101000000', 'admin'),
  ('demo', 'sales', '9ed083b1436e5f40ef984b28255eef18', '销售员', '1', 'sales', 'manager', '', '20140101000000', '20140101000000', 'admin');

-- Tiles of the four tabs: PermissionId = activity class in the tab's package, PermissionResName = drawable.
INSERT INTO a_termPermission (PermissionId, PermissionTabId, PermissionNo, PermissionResName, PermissionTitle, Corp_ID) VALUES
  ('UserManagerActivity', '0', '0101', 'kehuguanli', '客户管理', 'demo'),
  ('TongXunLuActivity', '0', '0102', 'qiyetongxunlu', '企业通讯录', 'demo'),
  ('ActionManagerActivity', '0', '0103', 'lianluoguanli', '联络管理', 'demo'),
  ('ChanceManagerActivity', '0', '0104', 'shangjiguanli', '商机管理', 'demo'),
  ('QuoteManagerActivity', '0', '0105', 'baojiaguanli', '报价管理', 'demo'),
  ('ApprovalQuoteListActivity', '0', '0106', 'baojiashenpi', '报价审批', 'demo'),
  ('OrderManagerActivity', '0', '0107', 'dingdanguanli', '订单管理', 'demo'),
  ('ApprovalOrderListActivity', '0', '0108', 'dingdanshenpi', '订单审批', 'demo'),
  ('PaymentManagerActivity', '0', '0109', 'fukuanguanli', '付款管理', 'demo'),
  ('FenXiTongJiActivity', '0', '0110', 'fenxitongji', '分析统计', 'demo'),
  ('ProductManagerActivity', '0', '0111', 'chanpinguanli', '产品管理', 'demo'),
  ('TongZhiGongGaoActivity', '1', '0201', 'tongzhitonggao', '通知公告', 'demo'),
  ('PlanManagerActivity', '1', '0202', 'jihuatixing', '计划提醒', 'demo'),
  ('NewWorkLogActivity', '1', '0203', 'gongzuorizhi', '工作日志', 'demo'),
  ('NewTaskActivity', '1', '0204', 'renwuxiada', '任务下达', 'demo'),
  ('UndoTaskActivity', '1', '0205', 'daibanrenwu', '待办任务', 'demo'),
  ('ReviewTaskActivity', '1', '0206', 'daishenrenwu', '待审任务', 'demo'),
  ('ApplyManagerActivity', '1', '0207', 'shenqingguanli', '申请管理', 'demo'),
  ('ApprovalApplyActivity', '1', '0208', 'shenqingpifu', '申请批复', 'demo'),
  ('MeetingRoomActivity', '1', '0209', 'huiyishiyuyue', '会议室预约', 'demo'),
  ('StartFlowListActivity', '1', '0210', 'liuchengfaqi', '流程发起', 'demo'),
  ('TodoFlowListActivity', '1', '0211', 'daibanliucheng', '待办流程', 'demo'),
  ('DispatchListActivity', '1', '0212', 'fawenguanli', '发文管理', 'demo'),
  ('ReceiptListActivity', '1', '0213', 'shouwenguanli', '收文管理', 'demo'),
  ('AttendanceActivity', '2', '0301', 'tuogangkaoqin', '脱岗考勤', 'demo'),
  ('RealTimePositionActivity', '2', '0302', 'jishidingwei', '即时定位', 'demo'),
  ('FileManagerActivity', '2', '0303', 'wenjianshangchuan', '文件上传', 'demo'),
  ('UploadPhotosActivity', '2', '0304', 'paizhaoshangchuan', '拍照上传', 'demo'),
  ('UploadRecordActivity', '2', '0305', 'luyinshangchuan', '录音上传', 'demo'),
  ('InterestManagerActivity', '2', '0306', 'xingqudianbiaozhu', '兴趣点标注', 'demo'),
  ('RemoteDataActivity', '2', '0307', 'yuanchengshuju', '远程数据', 'demo'),
  ('UserSetActivity', '3', '0401', 'yonghusheding', '用户设定', 'demo');

INSERT INTO a_role (Corp_ID, RoleID, RoleName, PcPermissionIdList, TermPermissionIdList) VALUES
  ('demo', 'admin', '管理员', '', 'UserManagerActivity,TongXunLuActivity,ActionManagerActivity,ChanceManagerActivity,QuoteManagerActivity,ApprovalQuoteListActivity,OrderManagerActivity,ApprovalOrderListActivity,PaymentManagerActivity,FenXiTongJiActivity,ProductManagerActivity,TongZhiGongGaoActivity,PlanManagerActivity,NewWorkLogActivity,NewTaskActivity,UndoTaskActivity,ReviewTaskActivity,ApplyManagerActivity,ApprovalApplyActivity,MeetingRoomActivity,StartFlowListActivity,TodoFlowListActivity,DispatchListActivity,ReceiptListActivity,AttendanceActivity,RealTimePositionActivity,FileManagerActivity,UploadPhotosActivity,UploadRecordActivity,InterestManagerActivity,RemoteDataActivity,UserSetActivity'),
  ('demo', 'manager', '经理', '', 'UserManagerActivity,TongXunLuActivity,ActionManagerActivity,ChanceManagerActivity,QuoteManagerActivity,ApprovalQuoteListActivity,OrderManagerActivity,ApprovalOrderListActivity,PaymentManagerActivity,FenXiTongJiActivity,ProductManagerActivity,TongZhiGongGaoActivity,PlanManagerActivity,NewWorkLogActivity,NewTaskActivity,UndoTaskActivity,ReviewTaskActivity,ApplyManagerActivity,ApprovalApplyActivity,MeetingRoomActivity,StartFlowListActivity,TodoFlowListActivity,DispatchListActivity,ReceiptListActivity,AttendanceActivity,RealTimePositionActivity,FileManagerActivity,UploadPhotosActivity,UploadRecordActivity,InterestManagerActivity,RemoteDataActivity,UserSetActivity'),
  ('demo', 'sales', '销售员', '', 'UserManagerActivity,TongXunLuActivity,ActionManagerActivity,ChanceManagerActivity,QuoteManagerActivity,ApprovalQuoteListActivity,OrderManagerActivity,ApprovalOrderListActivity,PaymentManagerActivity,FenXiTongJiActivity,ProductManagerActivity,TongZhiGongGaoActivity,PlanManagerActivity,NewWorkLogActivity,NewTaskActivity,UndoTaskActivity,ReviewTaskActivity,ApplyManagerActivity,ApprovalApplyActivity,MeetingRoomActivity,StartFlowListActivity,TodoFlowListActivity,DispatchListActivity,ReceiptListActivity,AttendanceActivity,RealTimePositionActivity,FileManagerActivity,UploadPhotosActivity,UploadRecordActivity,InterestManagerActivity,RemoteDataActivity,UserSetActivity');

INSERT INTO a_roleOperate (PermissionId, RoleID, OpType, OperateList, Corp_ID) VALUES
  ('UserManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongXunLuActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ActionManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ChanceManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('QuoteManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalQuoteListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('OrderManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalOrderListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PaymentManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FenXiTongJiActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ProductManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongZhiGongGaoActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PlanManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewWorkLogActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewTaskActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UndoTaskActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReviewTaskActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApplyManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalApplyActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('MeetingRoomActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('StartFlowListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TodoFlowListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('DispatchListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReceiptListActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('AttendanceActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RealTimePositionActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FileManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadPhotosActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadRecordActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('InterestManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RemoteDataActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UserSetActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UserManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongXunLuActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ActionManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ChanceManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('QuoteManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalQuoteListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('OrderManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalOrderListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PaymentManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FenXiTongJiActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ProductManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongZhiGongGaoActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PlanManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewWorkLogActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewTaskActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UndoTaskActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReviewTaskActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApplyManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalApplyActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('MeetingRoomActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('StartFlowListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TodoFlowListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('DispatchListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReceiptListActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('AttendanceActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RealTimePositionActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FileManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadPhotosActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadRecordActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('InterestManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RemoteDataActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UserSetActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UserManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongXunLuActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ActionManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ChanceManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('QuoteManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalQuoteListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('OrderManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalOrderListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PaymentManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FenXiTongJiActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ProductManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TongZhiGongGaoActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('PlanManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewWorkLogActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('NewTaskActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UndoTaskActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReviewTaskActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApplyManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ApprovalApplyActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('MeetingRoomActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('StartFlowListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('TodoFlowListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('DispatchListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReceiptListActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('AttendanceActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RealTimePositionActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('FileManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadPhotosActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UploadRecordActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('InterestManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('RemoteDataActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('UserSetActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo');

-- Global parameters (no company): the APK version check of WelcomeActivity.
INSERT INTO a_sysParameter (ParaID, ParaName, Data, Corp_ID) VALUES
  ('ApkVersion', 'APK版本', '1', ''),
  ('ApkPath', 'APK下载地址', '', '');

-- Per-company lists (Data = comma list).
INSERT INTO a_sysParameter (ParaID, ParaName, Data, Corp_ID) VALUES
  ('PlanType', '计划类型', '日计划,周计划,月计划,其他', 'demo'),
  ('ApplyType', '申请类型', '请假,出差,报销,采购,其他', 'demo'),
  ('NoticeType', '通知类型', '公司通知,部门通知,系统通知,预定通知', 'demo'),
  ('CustType', '客户类型', '潜在客户,普通客户,重要客户', 'demo'),
  ('ChanceStatus', '商机状态', '初步接触,需求确认,方案报价,商务谈判,成交,失败', 'demo'),
  ('ActType', '联络方式', '电话,拜访,邮件,会议,其他', 'demo'),
  ('ContactPosition', '联系人职务', '总经理,经理,主管,职员', 'demo'),
  ('ContactDepartment', '联系人部门', '总经办,销售部,采购部,技术部,财务部', 'demo'),
  ('FileType', '文件类型', '文档,录音,照片,其他', 'demo'),
  ('InterestType', '兴趣点类型', '客户,竞争对手,合作伙伴,其他', 'demo'),
  ('RemoteDataCaption', '远程数据项', '温度,湿度,电压,电流', 'demo');

-- meeting rooms: RoleList = the user ids that may book the room (comma list, no spaces)
INSERT INTO a_meetingRoom (RoomName, Locate, Status, Rem, Tel, Corp_ID, RoleList) VALUES
  ('第一会议室', '三楼301', '可用', '', '0531-88000301', 'demo', 'admin,manager,sales'),
  ('经理会议室', '五楼501', '可用', '', '0531-88000501', 'demo', 'admin,manager');
-- statistics
-- Orders of 2012 over four customers (classes A-D of the value analysis), a potential customer and one with
-- orders of 2011 only; operators sales 118000 and manager 132000.
INSERT INTO a_customer (Cust_ID, Cust_Name, CustType, User_ID, Tel, CreateTime, UpdateTime, UpdaterID, Corp_ID) VALUES
  ('CUTJ01', '华信机电', '普通客户', 'sales', '02150000001', '20120101000000', '20120101000000', 'sales', 'demo'),
  ('CUTJ02', '鼎盛贸易', '普通客户', 'sales', '02150000002', '20120101000000', '20120101000000', 'sales', 'demo'),
  ('CUTJ03', '远航物流', '普通客户', 'manager', '02150000003', '20120101000000', '20120101000000', 'manager', 'demo'),
  ('CUTJ04', '明达科技', '普通客户', 'sales', '02150000004', '20120101000000', '20120101000000', 'sales', 'demo'),
  ('CUTJ05', '恒通商贸', '潜在客户', 'sales', '02150000005', '20120101000000', '20120101000000', 'sales', 'demo'),
  ('CUTJ06', '金桥实业', '普通客户', 'sales', '02150000006', '20110101000000', '20110101000000', 'sales', 'demo');

INSERT INTO a_order (Order_ID, TotalAmount, Balance, Cust_ID, Operator_ID, Order_Date, Require_Date, Status, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('ORTJ001', '30000', '0', 'CUTJ01', 'sales', '20120115', '20120215', '下达', 'demo', '20120115090000', '20120115090000', 'sales'),
  ('ORTJ002', '40000', '0', 'CUTJ01', 'sales', '20120320', '20120420', '下达', 'demo', '20120320090000', '20120320090000', 'sales'),
  ('ORTJ003', '20000', '0', 'CUTJ01', 'manager', '20120610', '20120710', '下达', 'demo', '20120610090000', '20120610090000', 'manager'),
  ('ORTJ004', '30000', '0', 'CUTJ01', 'sales', '20121105', '20121205', '下达', 'demo', '20121105090000', '20121105090000', 'sales'),
  ('ORTJ005', '10000', '0', 'CUTJ02', 'manager', '20120208', '20120308', '下达', 'demo', '20120208090000', '20120208090000', 'manager'),
  ('ORTJ006', '8000', '0', 'CUTJ02', 'sales', '20120512', '20120612', '下达', 'demo', '20120512090000', '20120512090000', 'sales'),
  ('ORTJ007', '12000', '0', 'CUTJ02', 'manager', '20120918', '20121018', '下达', 'demo', '20120918090000', '20120918090000', 'manager'),
  ('ORTJ008', '90000', '0', 'CUTJ03', 'manager', '20120725', '20120825', '下达', 'demo', '20120725090000', '20120725090000', 'manager'),
  ('ORTJ009', '10000', '0', 'CUTJ04', 'sales', '20121220', '20130120', '下达', 'demo', '20121220090000', '20121220090000', 'sales'),
  ('ORTJ010', '50000', '0', 'CUTJ06', 'sales', '20110601', '20110701', '下达', 'demo', '20110601090000', '20110601090000', 'sales');
-- customers: customers, contacts, sales chances and sales actions of company demo.
-- 华东机械 has contacts, chances and an action; 东方物流 only a contact; 江南贸易 nothing hangs on it.
INSERT INTO a_customer (Cust_ID, Cust_Name, Address, NetAddress, CustType, User_ID, Tel, Location, HigherLevelUnits, CreateTime, Rem, ImageID, PostCode, Fax, UpdateTime, UpdaterID, Corp_ID) VALUES
  ('CU201401020900000001', '华东机械有限公司', '上海市浦东新区张江路100号', 'www.hdjx.example', '重要客户', 'sales', '021-50001111', '121.5447,31.2226', '华东机械集团', '20140102090000', '老客户', '', '201203', '021-50001110', '20140102090000', 'sales', 'demo'),
  ('CU201401020900000002', '江南贸易公司', '杭州市西湖区文三路8号', '', '普通客户', 'sales', '0571-88001234', '', '', '20140102090000', '', '', '310012', '', '20140102090000', 'sales', 'demo'),
  ('CU201401020900000003', '北方电子厂', '天津市滨海新区', '', '潜在客户', 'manager', '022-66001234', '', '', '20140102090000', '', '', '300450', '', '20140102090000', 'manager', 'demo'),
  ('CU201401020900000004', '东方物流', '宁波市北仑区', '', '普通客户', 'sales', '0574-86001234', '', '', '20140102090000', '', '', '315800', '', '20140102090000', 'sales', 'demo');

INSERT INTO a_contacts (Contact_ID, CustID, Name, Sex, Tel, CellPhone, Email, IM, ContactPosition, Rem, ContactDepartment, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('CT201401020900000001', 'CU201401020900000001', '张伟', '男', '021-50001112', '13900000001', 'zhangwei@hdjx.example', '10001', '经理', '', '销售部', 'demo', '20140102090000', '20140102090000', 'sales'),
  ('CT201401020900000002', 'CU201401020900000001', '李娜', '女', '021-50001113', '13900000002', 'lina@hdjx.example', '', '主管', '', '采购部', 'demo', '20140102090000', '20140102090000', 'sales'),
  ('CT201401020900000003', 'CU201401020900000004', '王强', '男', '0574-86001235', '13900000003', '', '', '职员', '', '财务部', 'demo', '20140102090000', '20140102090000', 'sales'),
  ('CT201401020900000004', 'CU201401020900000003', '赵敏', '女', '022-66001235', '13900000004', '', '', '总经理', '', '总经办', 'demo', '20140102090000', '20140102090000', 'manager');

INSERT INTO a_chance (Chance_ID, Topic, Cust_ID, Contactor_ID, Requirement, ChanceStatus, Chance_Date, Est_Success, Est_Amount, Operator_ID, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('CH201401020900000001', '生产线改造', 'CU201401020900000001', 'CT201401020900000001', '两条装配线自动化改造', '方案报价', '20140510', '中', '500000', 'sales', 'demo', '20140102090000', '20140102090000', 'sales'),
  ('CH201401020900000002', '设备维护合同', 'CU201401020900000001', 'CT201401020900000001', '年度设备维护', '初步接触', '20140601', '高', '80000', 'sales', 'demo', '20140102090000', '20140102090000', 'sales');

INSERT INTO a_action (Action_ID, Topic, Cust_ID, Contactor_ID, Location, User_ID, ActType, StarTime, EndTime, Result, Description, Rem, Site, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('AC201401020900000001', '上门拜访', 'CU201401020900000001', 'CT201401020900000002', '121.5447,31.2226', 'sales', '拜访', '20140512090000', '20140512110000', '达成初步意向', '介绍改造方案', '', '上海市浦东新区张江路100号', 'demo', '20140102090000', '20140102090000', 'sales');
-- workflow
-- A dispatch flow and a receipt flow (ids fixed for the references below): statuses, node types (termUrl = the
-- screen in package flow), their actions, and start rights for the manager and sales roles. Step 1 is sales', step 2
-- the manager's; the receipt's step 2 is a countersign node (Joint 1). 退回 sends a document back to step 1.
INSERT INTO a_flowType (id, flowName, issue, Rem, Corp_ID) VALUES
  (1, '发文流程', '', '发文拟稿、审核', 'demo'),
  (2, '收文流程', '', '收文登记、批阅', 'demo');

INSERT INTO a_flowStatus (id, flowTypeId, statusName, isStart, isEnd) VALUES
  (1, '1', '起草', '1', '0'), (2, '1', '待审核', '0', '0'), (3, '1', '已批准', '0', '1'),
  (4, '2', '登记', '1', '0'), (5, '2', '待批阅', '0', '0'), (6, '2', '已办结', '0', '1');

INSERT INTO a_nodeType (id, flowTypeId, nodeTypeNo, nodeName, RoleId_ID, Joint, termUrl, termNodeUrlName) VALUES
  (1, '1', '1', '发文拟稿', (SELECT CAST(id AS CHAR) FROM a_role WHERE RoleID = 'sales' AND Corp_ID = 'demo'), '0',
   'DispatchEditActivity', '发文拟稿'),
  (2, '1', '2', '发文审核', (SELECT CAST(id AS CHAR) FROM a_role WHERE RoleID = 'manager' AND Corp_ID = 'demo'), '0',
   'DispatchDetailActivity', '发文审核'),
  (3, '2', '1', '收文登记', (SELECT CAST(id AS CHAR) FROM a_role WHERE RoleID = 'sales' AND Corp_ID = 'demo'), '0',
   'ReceiptEditActivity', '收文登记'),
  (4, '2', '2', '收文批阅', (SELECT CAST(id AS CHAR) FROM a_role WHERE RoleID = 'manager' AND Corp_ID = 'demo'), '1',
   'ReceiptDetailActivity', '收文批阅');

INSERT INTO a_actionType (id, actionName, noticeFlag, startStatus, endStatus, nodeTypeId) VALUES
  (1, '提交审核', '0', '1', '2', '1'), (2, '批准', '0', '2', '3', '2'), (3, '退回', '0', '2', '1', '2'),
  (4, '提交批阅', '0', '4', '5', '3'), (5, '批阅', '0', '5', '6', '4'), (6, '退回', '0', '5', '4', '4');

INSERT INTO a_roleStartFlow (RoleId_ID, flowTypeId)
SELECT CAST(r.id AS CHAR), CAST(ft.id AS CHAR) FROM a_role r JOIN a_flowType ft ON ft.Corp_ID = r.Corp_ID
WHERE r.Corp_ID = 'demo' AND r.RoleID IN ('manager', 'sales') ORDER BY r.id, ft.id;
-- orders
-- Customers and contacts that the quote, order, payment and product screens pick (ids apart from other areas'),
-- products, quotes and orders in each state with their lines, a payment and a receive.
INSERT INTO a_customer (Cust_ID, Cust_Name, Address, CustType, User_ID, Tel, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('CU9001', '华信科技', '北京市海淀区中关村大街1号', '普通客户', 'sales', '010-62000001', 'demo', '20140301090000', '20140301090000', 'sales'),
  ('CU9002', '远达贸易', '上海市浦东新区世纪大道2号', '普通客户', 'sales', '021-58000002', 'demo', '20140301090000', '20140301090000', 'sales');

INSERT INTO a_contacts (Contact_ID, CustID, Name, Sex, Tel, CellPhone, ContactPosition, ContactDepartment, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('CT9001', 'CU9001', '王明', '男', '010-62000011', '13900000001', '职员', '采购部', 'demo', '20140301090000', '20140301090000', 'sales'),
  ('CT9002', 'CU9002', '李丽', '女', '021-58000012', '13900000002', '主管', '采购部', 'demo', '20140301090000', '20140301090000', 'sales');

INSERT INTO a_product (Product_ID, Product_Name, Price, Style, Productor, Param, Distributer_ID, Supplier_ID, Servicer_ID, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('PD9001', '笔记本电脑', '5000', 'T430', 'CU9001', '14英寸 8G内存', 'CU9002', 'CU9001', 'CU9001', 'demo', '20140301090000', '20140301090000', 'sales'),
  ('PD9002', '激光打印机', '1200', 'P1108', 'CU9002', 'A4 黑白', 'CU9002', 'CU9002', 'CU9001', 'demo', '20140301090000', '20140301090000', 'sales'),
  ('PD9003', '投影仪', '3000', 'X20', 'CU9001', '3000流明', 'CU9002', 'CU9001', 'CU9001', 'demo', '20140301090000', '20140301090000', 'sales');

-- QT9001 approved (an order can be made from it), QT9002/QT9003 submitted (to approve and to reject), QT9004 saved.
INSERT INTO a_quote (Quote_ID, Cust_ID, Contactor_ID, Quote_Date, TotalAmount, Chance_ID, Feadback, Status, Review_ID, Operator_ID, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('QT9001', 'CU9001', 'CT9001', '20140310', '10000', '', '', '下达', 'manager', 'sales', 'demo', '20140310090000', '20140310090000', 'manager'),
  ('QT9002', 'CU9002', 'CT9002', '20140312', '2400', '', '', '提交', 'manager', 'sales', 'demo', '20140312090000', '20140312090000', 'sales'),
  ('QT9003', 'CU9001', 'CT9001', '20140315', '3000', '', '', '提交', 'manager', 'sales', 'demo', '20140315090000', '20140315090000', 'sales'),
  ('QT9004', 'CU9002', 'CT9002', '20140316', '1200', '', '', '新建', 'manager', 'sales', 'demo', '20140316090000', '20140316090000', 'sales');

INSERT INTO a_quoteline (Quote_ID, Product_ID, Number, UnitPrice, Amount, Rem, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('QT9001', 'PD9001', '2', '5000', '10000', '', 'demo', '20140310090000', '20140310090000', 'sales'),
  ('QT9002', 'PD9002', '2', '1200', '2400', '', 'demo', '20140312090000', '20140312090000', 'sales'),
  ('QT9003', 'PD9003', '1', '3000', '3000', '', 'demo', '20140315090000', '20140315090000', 'sales'),
  ('QT9004', 'PD9002', '1', '1200', '1200', '', 'demo', '20140316090000', '20140316090000', 'sales');

-- OR9001 and OR9004 approved (receives are recorded against them), OR9002 submitted (to approve), OR9003 saved.
INSERT INTO a_order (Order_ID, TotalAmount, Cust_ID, Contact_ID, Operator_ID, Order_Date, Require_Date, Review_ID, Status, Rem, Quote_ID, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('OR9001', '10000', 'CU9001', 'CT9001', 'sales', '20140320', '20140420', 'manager', '下达', '', 'QT9001', 'demo', '20140320090000', '20140320090000', 'manager'),
  ('OR9002', '2400', 'CU9002', 'CT9002', 'sales', '20140322', '20140422', 'manager', '提交', '', '', 'demo', '20140322090000', '20140322090000', 'sales'),
  ('OR9003', '1200', 'CU9002', 'CT9002', 'sales', '20140324', '20140424', 'manager', '新建', '', '', 'demo', '20140324090000', '20140324090000', 'sales'),
  ('OR9004', '3000', 'CU9002', 'CT9002', 'sales', '20140326', '20140426', 'manager', '下达', '', '', 'demo', '20140326090000', '20140326090000', 'manager');

INSERT INTO a_orderline (Order_ID, Product_ID, Number, UnitPrice, Amount, Rem, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('OR9001', 'PD9001', '2', '5000', '10000', '', 'demo', '20140320090000', '20140320090000', 'sales'),
  ('OR9002', 'PD9002', '2', '1200', '2400', '', 'demo', '20140322090000', '20140322090000', 'sales'),
  ('OR9003', 'PD9002', '1', '1200', '1200', '', 'demo', '20140324090000', '20140324090000', 'sales'),
  ('OR9004', 'PD9003', '1', '3000', '3000', '', 'demo', '20140326090000', '20140326090000', 'sales');

INSERT INTO a_payment (Payment_ID, Cust_ID, Payment_Date, Payment_Type, InvoiceNo, TransType, Operator_ID, Amount, Review_ID, Rem, Corp_ID, CreateTime, UpdateTime, UpdaterID) VALUES
  ('PM9001', 'CU9002', '20140325', '预付款', 'FP9001', '现金', 'sales', '2000', 'manager', '', 'demo', '20140325090000', '20140325090000', 'sales');

INSERT INTO a_receive (Receive_ID, Cust_ID, Order_ID, Receive_Date, TransType, Receive_Type, InvoiceNo, Operator_ID, Amount, Review_ID, Rem, Corp_ID, CreateDate, UpdateDate, UpdaterID) VALUES
  ('RV9001', 'CU9001', 'OR9001', '20140401', '支票', '按订单收款', 'SK9001', 'sales', '4000', 'manager', '', 'demo', '20140401090000', '20140401090000', 'sales');

-- The receive list: a sales tile for every role (it starts NewReceiveActivity and ReceiveDetailActivity).
INSERT INTO a_termPermission (PermissionId, PermissionTabId, PermissionNo, PermissionResName, PermissionTitle, Corp_ID) VALUES
  ('ReceiveManagerActivity', '0', '0112', 'shoukuanguanli', '收款管理', 'demo');
UPDATE a_role SET TermPermissionIdList = CONCAT(TermPermissionIdList, ',ReceiveManagerActivity') WHERE Corp_ID = 'demo';
INSERT INTO a_roleOperate (PermissionId, RoleID, OpType, OperateList, Corp_ID) VALUES
  ('ReceiveManagerActivity', 'admin', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReceiveManagerActivity', 'manager', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo'),
  ('ReceiveManagerActivity', 'sales', 'term', '新增,查看,编辑,删除,填报,提交,审批,撤销任务,下属日志,新增联系人,自动上传', 'demo');
