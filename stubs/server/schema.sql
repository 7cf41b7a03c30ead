-- Schema of the small working replacement of the app's SOAP web service (stubs/server/backend), for runs and tests.
-- Tables are named as the client's Obj names; columns are the model classes' fields (com.qualezo.model), exact case.
-- Every column is text (the client sends and reads strings); '' by default, '0' for amounts, a_flow.documentId '-1'.
-- Run by backend.Backend.start() into a fresh database (utf8mb4, utf8mb4_general_ci), then seed.sql.

CREATE TABLE a_corp (
  id INT AUTO_INCREMENT PRIMARY KEY, Corp_ID TEXT NOT NULL DEFAULT '', Corp_Name TEXT NOT NULL DEFAULT '',
  Contact_Name TEXT NOT NULL DEFAULT '', Mobile TEXT NOT NULL DEFAULT '', MaxUser TEXT NOT NULL DEFAULT '',
  Mail TEXT NOT NULL DEFAULT '', DiskSpace TEXT NOT NULL DEFAULT '', CrCode TEXT NOT NULL DEFAULT '',
  IsOk TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_user (
  id INT AUTO_INCREMENT PRIMARY KEY, Corp_ID TEXT NOT NULL DEFAULT '', User_ID TEXT NOT NULL DEFAULT '',
  PassMd5 TEXT NOT NULL DEFAULT '', PassExpaireDate TEXT NOT NULL DEFAULT '', Name TEXT NOT NULL DEFAULT '',
  Depart TEXT NOT NULL DEFAULT '', Position TEXT NOT NULL DEFAULT '', RoleID TEXT NOT NULL DEFAULT '',
  Superviser TEXT NOT NULL DEFAULT '', CellPhone TEXT NOT NULL DEFAULT '', IMSI TEXT NOT NULL DEFAULT '',
  Rem TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_depart (
  id INT AUTO_INCREMENT PRIMARY KEY, DepartName TEXT NOT NULL DEFAULT '', DepartID TEXT NOT NULL DEFAULT '',
  SuperDepartID TEXT NOT NULL DEFAULT '', HeadRoleID TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_role (
  id INT AUTO_INCREMENT PRIMARY KEY, Corp_ID TEXT NOT NULL DEFAULT '', RoleID TEXT NOT NULL DEFAULT '',
  RoleName TEXT NOT NULL DEFAULT '', PcPermissionIdList TEXT NOT NULL DEFAULT '',
  TermPermissionIdList TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_roleOperate (
  id INT AUTO_INCREMENT PRIMARY KEY, PermissionId TEXT NOT NULL DEFAULT '', RoleID TEXT NOT NULL DEFAULT '',
  OpType TEXT NOT NULL DEFAULT '', OperateList TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_termPermission (
  id INT AUTO_INCREMENT PRIMARY KEY, PermissionId TEXT NOT NULL DEFAULT '', PermissionTabId TEXT NOT NULL DEFAULT '',
  PermissionNo TEXT NOT NULL DEFAULT '', PermissionResName TEXT NOT NULL DEFAULT '',
  PermissionTitle TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_sysParameter (
  id INT AUTO_INCREMENT PRIMARY KEY, ParaID TEXT NOT NULL DEFAULT '', ParaName TEXT NOT NULL DEFAULT '',
  Data TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_notice (
  id INT AUTO_INCREMENT PRIMARY KEY, NoticeID TEXT NOT NULL DEFAULT '', ReleaseUserID TEXT NOT NULL DEFAULT '',
  Depart TEXT NOT NULL DEFAULT '', ReadLevel TEXT NOT NULL DEFAULT '', NoticeType TEXT NOT NULL DEFAULT '',
  Topic TEXT NOT NULL DEFAULT '', Content TEXT NOT NULL DEFAULT '', NoticeStatus TEXT NOT NULL DEFAULT '',
  ReleaseTime TEXT NOT NULL DEFAULT '', ExpireTime TEXT NOT NULL DEFAULT '', AcceptUserIDS TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_noticeAttach (
  id INT AUTO_INCREMENT PRIMARY KEY, NoticeID TEXT NOT NULL DEFAULT '', FileName TEXT NOT NULL DEFAULT '',
  DownloadLink TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_noticeFeedBack (
  id INT AUTO_INCREMENT PRIMARY KEY, NoticeID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '',
  User_ID TEXT NOT NULL DEFAULT '', FeedBack TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_plan (
  id INT AUTO_INCREMENT PRIMARY KEY, PlanID TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  PlanType TEXT NOT NULL DEFAULT '', PlanContent TEXT NOT NULL DEFAULT '', PlanStatus TEXT NOT NULL DEFAULT '',
  Plan_UserID TEXT NOT NULL DEFAULT '', Record TEXT NOT NULL DEFAULT '', StartTime TEXT NOT NULL DEFAULT '',
  EndTime TEXT NOT NULL DEFAULT '', PlanReviewUserID TEXT NOT NULL DEFAULT '', AlarmTime TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_task (
  id INT AUTO_INCREMENT PRIMARY KEY, ReleaseUserID TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  TaskContent TEXT NOT NULL DEFAULT '', PerformUserID TEXT NOT NULL DEFAULT '', ReleaseTime TEXT NOT NULL DEFAULT '',
  StartTime TEXT NOT NULL DEFAULT '', EndTime TEXT NOT NULL DEFAULT '', TaskStatus TEXT NOT NULL DEFAULT '',
  Result TEXT NOT NULL DEFAULT '', FinishTime TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_workLog (
  id INT AUTO_INCREMENT PRIMARY KEY, LogID TEXT NOT NULL DEFAULT '', LogUserID TEXT NOT NULL DEFAULT '',
  Topic TEXT NOT NULL DEFAULT '', Content TEXT NOT NULL DEFAULT '', LogStatus TEXT NOT NULL DEFAULT '',
  LogDate TEXT NOT NULL DEFAULT '', SubmitTime TEXT NOT NULL DEFAULT '', Superviser TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_apply (
  id INT AUTO_INCREMENT PRIMARY KEY, ApplyID TEXT NOT NULL DEFAULT '', ApplyContent TEXT NOT NULL DEFAULT '',
  ApplyType TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '', ApplyTime TEXT NOT NULL DEFAULT '',
  StartTime TEXT NOT NULL DEFAULT '', EndTime TEXT NOT NULL DEFAULT '', Apply_UserID TEXT NOT NULL DEFAULT '',
  Approve_UserID TEXT NOT NULL DEFAULT '', ApplyStarus TEXT NOT NULL DEFAULT '', Comment TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_meetingRoom (
  id INT AUTO_INCREMENT PRIMARY KEY, RoomName TEXT NOT NULL DEFAULT '', Locate TEXT NOT NULL DEFAULT '',
  Status TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '', Tel TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', RoleList TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_meetingRoomApply (
  id INT AUTO_INCREMENT PRIMARY KEY, MeetingRoomID TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  StartTime TEXT NOT NULL DEFAULT '', EndTime TEXT NOT NULL DEFAULT '', ApplyStatus TEXT NOT NULL DEFAULT '',
  UserID TEXT NOT NULL DEFAULT '', UserApartment TEXT NOT NULL DEFAULT '', UserTel TEXT NOT NULL DEFAULT '',
  Participants TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '', ApplyDate TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_attendance (
  id INT AUTO_INCREMENT PRIMARY KEY, UserID TEXT NOT NULL DEFAULT '', Date TEXT NOT NULL DEFAULT '',
  ArriveTime TEXT NOT NULL DEFAULT '', LeaveTime TEXT NOT NULL DEFAULT '', ArriveLocation TEXT NOT NULL DEFAULT '',
  LeaveLocation TEXT NOT NULL DEFAULT '', ArriveCord TEXT NOT NULL DEFAULT '', LeaveCord TEXT NOT NULL DEFAULT '',
  Rem TEXT NOT NULL DEFAULT '', AttendStatus TEXT NOT NULL DEFAULT '', ReviewStatus TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_realtimeLocation (
  id INT AUTO_INCREMENT PRIMARY KEY, User_ID TEXT NOT NULL DEFAULT '', Description TEXT NOT NULL DEFAULT '',
  Location TEXT NOT NULL DEFAULT '', Time TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_interest (
  id INT AUTO_INCREMENT PRIMARY KEY, Corp_ID TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', PickUserID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  InterestType TEXT NOT NULL DEFAULT '', Location TEXT NOT NULL DEFAULT '', Loc_Describe TEXT NOT NULL DEFAULT '',
  FileID TEXT NOT NULL DEFAULT '', PickTIme TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  Rem TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_remoteData (
  id INT AUTO_INCREMENT PRIMARY KEY, Corp_ID TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', FileID TEXT NOT NULL DEFAULT '', Data1 TEXT NOT NULL DEFAULT '',
  Data2 TEXT NOT NULL DEFAULT '', Data3 TEXT NOT NULL DEFAULT '', Data4 TEXT NOT NULL DEFAULT '',
  Data5 TEXT NOT NULL DEFAULT '', Data6 TEXT NOT NULL DEFAULT '', Data7 TEXT NOT NULL DEFAULT '',
  Data8 TEXT NOT NULL DEFAULT '', Data9 TEXT NOT NULL DEFAULT '', DataID TEXT NOT NULL DEFAULT '',
  PickUserID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', PicKTime TEXT NOT NULL DEFAULT '',
  Topic TEXT NOT NULL DEFAULT '', PickLocation TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_fileInfo (
  id INT AUTO_INCREMENT PRIMARY KEY, FileID TEXT NOT NULL DEFAULT '', FileName TEXT NOT NULL DEFAULT '',
  Location TEXT NOT NULL DEFAULT '', Loc_Describe TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '',
  Size TEXT NOT NULL DEFAULT '', Author TEXT NOT NULL DEFAULT '', FileType TEXT NOT NULL DEFAULT '',
  Share TEXT NOT NULL DEFAULT '', ShareLevel TEXT NOT NULL DEFAULT '', Depart TEXT NOT NULL DEFAULT '',
  DownloadLink TEXT NOT NULL DEFAULT '', Cust_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_fileAttach (
  id INT AUTO_INCREMENT PRIMARY KEY, FileID TEXT NOT NULL DEFAULT '', FileName TEXT NOT NULL DEFAULT '',
  DownloadLink TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_customer (
  id INT AUTO_INCREMENT PRIMARY KEY, Cust_ID TEXT NOT NULL DEFAULT '', Cust_Name TEXT NOT NULL DEFAULT '',
  Address TEXT NOT NULL DEFAULT '', NetAddress TEXT NOT NULL DEFAULT '', CustType TEXT NOT NULL DEFAULT '',
  User_ID TEXT NOT NULL DEFAULT '', Tel TEXT NOT NULL DEFAULT '', Location TEXT NOT NULL DEFAULT '',
  HigherLevelUnits TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '',
  ImageID TEXT NOT NULL DEFAULT '', PostCode TEXT NOT NULL DEFAULT '', Fax TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_contacts (
  id INT AUTO_INCREMENT PRIMARY KEY, Contact_ID TEXT NOT NULL DEFAULT '', CustID TEXT NOT NULL DEFAULT '',
  Name TEXT NOT NULL DEFAULT '', Sex TEXT NOT NULL DEFAULT '', Tel TEXT NOT NULL DEFAULT '',
  CellPhone TEXT NOT NULL DEFAULT '', Email TEXT NOT NULL DEFAULT '', IM TEXT NOT NULL DEFAULT '',
  ContactPosition TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '', ContactDepartment TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_action (
  id INT AUTO_INCREMENT PRIMARY KEY, Action_ID TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  Cust_ID TEXT NOT NULL DEFAULT '', Contactor_ID TEXT NOT NULL DEFAULT '', Location TEXT NOT NULL DEFAULT '',
  User_ID TEXT NOT NULL DEFAULT '', ActType TEXT NOT NULL DEFAULT '', StarTime TEXT NOT NULL DEFAULT '',
  EndTime TEXT NOT NULL DEFAULT '', Result TEXT NOT NULL DEFAULT '', Description TEXT NOT NULL DEFAULT '',
  Rem TEXT NOT NULL DEFAULT '', Site TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_chance (
  id INT AUTO_INCREMENT PRIMARY KEY, Chance_ID TEXT NOT NULL DEFAULT '', Topic TEXT NOT NULL DEFAULT '',
  Cust_ID TEXT NOT NULL DEFAULT '', Contactor_ID TEXT NOT NULL DEFAULT '', Requirement TEXT NOT NULL DEFAULT '',
  ChanceStatus TEXT NOT NULL DEFAULT '', Chance_Date TEXT NOT NULL DEFAULT '', Est_Success TEXT NOT NULL DEFAULT '',
  Est_Amount TEXT NOT NULL DEFAULT '0', Operator_ID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_quote (
  id INT AUTO_INCREMENT PRIMARY KEY, Quote_ID TEXT NOT NULL DEFAULT '', Cust_ID TEXT NOT NULL DEFAULT '',
  Contactor_ID TEXT NOT NULL DEFAULT '', Quote_Date TEXT NOT NULL DEFAULT '', TotalAmount TEXT NOT NULL DEFAULT '0',
  Chance_ID TEXT NOT NULL DEFAULT '', Feadback TEXT NOT NULL DEFAULT '', Status TEXT NOT NULL DEFAULT '',
  DocPath TEXT NOT NULL DEFAULT '', Review_ID TEXT NOT NULL DEFAULT '', Operator_ID TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_quoteline (
  id INT AUTO_INCREMENT PRIMARY KEY, Quote_ID TEXT NOT NULL DEFAULT '', Product_ID TEXT NOT NULL DEFAULT '',
  Number TEXT NOT NULL DEFAULT '0', UnitPrice TEXT NOT NULL DEFAULT '0', Amount TEXT NOT NULL DEFAULT '0',
  Rem TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_order (
  id INT AUTO_INCREMENT PRIMARY KEY, Order_ID TEXT NOT NULL DEFAULT '', TotalAmount TEXT NOT NULL DEFAULT '0',
  Balance TEXT NOT NULL DEFAULT '0', Cust_ID TEXT NOT NULL DEFAULT '', Contact_ID TEXT NOT NULL DEFAULT '',
  Operator_ID TEXT NOT NULL DEFAULT '', Order_Date TEXT NOT NULL DEFAULT '', Require_Date TEXT NOT NULL DEFAULT '',
  Review_ID TEXT NOT NULL DEFAULT '', Status TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '',
  DocPath TEXT NOT NULL DEFAULT '', Quote_ID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_orderline (
  id INT AUTO_INCREMENT PRIMARY KEY, Order_ID TEXT NOT NULL DEFAULT '', Product_ID TEXT NOT NULL DEFAULT '',
  Number TEXT NOT NULL DEFAULT '0', UnitPrice TEXT NOT NULL DEFAULT '0', Amount TEXT NOT NULL DEFAULT '0',
  Rem TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '',
  UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_product (
  id INT AUTO_INCREMENT PRIMARY KEY, Product_ID TEXT NOT NULL DEFAULT '', Product_Name TEXT NOT NULL DEFAULT '',
  Price TEXT NOT NULL DEFAULT '0', Style TEXT NOT NULL DEFAULT '',
  Productor TEXT NOT NULL DEFAULT '', Param TEXT NOT NULL DEFAULT '', ImagePath TEXT NOT NULL DEFAULT '',
  Distributer_ID TEXT NOT NULL DEFAULT '', Supplier_ID TEXT NOT NULL DEFAULT '',
  Servicer_ID TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT '',
  CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_payment (
  id INT AUTO_INCREMENT PRIMARY KEY, Payment_ID TEXT NOT NULL DEFAULT '', Cust_ID TEXT NOT NULL DEFAULT '',
  Payment_Date TEXT NOT NULL DEFAULT '', Payment_Type TEXT NOT NULL DEFAULT '', InvoiceNo TEXT NOT NULL DEFAULT '',
  TransType TEXT NOT NULL DEFAULT '', Operator_ID TEXT NOT NULL DEFAULT '', Amount TEXT NOT NULL DEFAULT '0',
  Review_ID TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '', DocPath TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', CreateTime TEXT NOT NULL DEFAULT '', UpdateTime TEXT NOT NULL DEFAULT '',
  UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_receive (
  id INT AUTO_INCREMENT PRIMARY KEY, Receive_ID TEXT NOT NULL DEFAULT '', Cust_ID TEXT NOT NULL DEFAULT '',
  Order_ID TEXT NOT NULL DEFAULT '', Service_ID TEXT NOT NULL DEFAULT '', Receive_Date TEXT NOT NULL DEFAULT '',
  TransType TEXT NOT NULL DEFAULT '', Receive_Type TEXT NOT NULL DEFAULT '', InvoiceNo TEXT NOT NULL DEFAULT '',
  Operator_ID TEXT NOT NULL DEFAULT '', Amount TEXT NOT NULL DEFAULT '0', Review_ID TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', Rem TEXT NOT NULL DEFAULT '', DocPath TEXT NOT NULL DEFAULT '',
  CreateDate TEXT NOT NULL DEFAULT '', UpdateDate TEXT NOT NULL DEFAULT '', UpdaterID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_dispatch (
  id INT AUTO_INCREMENT PRIMARY KEY, dispatchNo TEXT NOT NULL DEFAULT '', topic TEXT NOT NULL DEFAULT '',
  toUnit TEXT NOT NULL DEFAULT '', secret TEXT NOT NULL DEFAULT '', urgent TEXT NOT NULL DEFAULT '',
  grade TEXT NOT NULL DEFAULT '', author TEXT NOT NULL DEFAULT '', signDate TEXT NOT NULL DEFAULT '',
  copy TEXT NOT NULL DEFAULT '', attachCount TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_dispatchAttach (
  id INT AUTO_INCREMENT PRIMARY KEY, dispatchId TEXT NOT NULL DEFAULT '', fileName TEXT NOT NULL DEFAULT '',
  serverFileName TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_receipt (
  id INT AUTO_INCREMENT PRIMARY KEY, fileType TEXT NOT NULL DEFAULT '', fromUnit TEXT NOT NULL DEFAULT '',
  fromNo TEXT NOT NULL DEFAULT '', topic TEXT NOT NULL DEFAULT '', receiptNo TEXT NOT NULL DEFAULT '',
  receiptDate TEXT NOT NULL DEFAULT '', receiptor TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_receiptAttach (
  id INT AUTO_INCREMENT PRIMARY KEY, receiptId TEXT NOT NULL DEFAULT '', fileName TEXT NOT NULL DEFAULT '',
  serverFileName TEXT NOT NULL DEFAULT ''
);

-- Workflow: a_flow and a_flowaction are read and written by the client; the rest are the server's flow definitions.
CREATE TABLE a_flow (
  id INT AUTO_INCREMENT PRIMARY KEY, flowNo TEXT NOT NULL DEFAULT '', documentId TEXT NOT NULL DEFAULT '-1',
  documentNo TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', flowTypeId TEXT NOT NULL DEFAULT '',
  startTime TEXT NOT NULL DEFAULT '', updateTime TEXT NOT NULL DEFAULT '', startUserId TEXT NOT NULL DEFAULT '',
  Corp_ID TEXT NOT NULL DEFAULT '', flowStatusId TEXT NOT NULL DEFAULT '', flag TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_flowaction (
  id INT AUTO_INCREMENT PRIMARY KEY, flowId TEXT NOT NULL DEFAULT '', userId TEXT NOT NULL DEFAULT '',
  actionTypeId TEXT NOT NULL DEFAULT '', actionTime TEXT NOT NULL DEFAULT '', note TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_flowType (
  id INT AUTO_INCREMENT PRIMARY KEY, flowName TEXT NOT NULL DEFAULT '', issue TEXT NOT NULL DEFAULT '',
  Rem TEXT NOT NULL DEFAULT '', Corp_ID TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_flowStatus (
  id INT AUTO_INCREMENT PRIMARY KEY, flowTypeId TEXT NOT NULL DEFAULT '', statusName TEXT NOT NULL DEFAULT '',
  isStart TEXT NOT NULL DEFAULT '', isEnd TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_nodeType (
  id INT AUTO_INCREMENT PRIMARY KEY, flowTypeId TEXT NOT NULL DEFAULT '', nodeTypeNo TEXT NOT NULL DEFAULT '',
  nodeName TEXT NOT NULL DEFAULT '', RoleId_ID TEXT NOT NULL DEFAULT '', Joint TEXT NOT NULL DEFAULT '0',
  termUrl TEXT NOT NULL DEFAULT '', termNodeUrlName TEXT NOT NULL DEFAULT '', pcUrl TEXT NOT NULL DEFAULT '',
  pcNodeUrlName TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_actionType (
  id INT AUTO_INCREMENT PRIMARY KEY, actionName TEXT NOT NULL DEFAULT '', noticeFlag TEXT NOT NULL DEFAULT '',
  startStatus TEXT NOT NULL DEFAULT '', endStatus TEXT NOT NULL DEFAULT '', nodeTypeId TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_node (
  id INT AUTO_INCREMENT PRIMARY KEY, flowId TEXT NOT NULL DEFAULT '', nodeTypeId TEXT NOT NULL DEFAULT '',
  userId TEXT NOT NULL DEFAULT '', updateTime TEXT NOT NULL DEFAULT '', releaseTime TEXT NOT NULL DEFAULT '',
  finish TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT ''
);

CREATE TABLE a_roleStartFlow (
  id INT AUTO_INCREMENT PRIMARY KEY, RoleId_ID TEXT NOT NULL DEFAULT '', flowTypeId TEXT NOT NULL DEFAULT ''
);

-- Views: the rows the client reads into its models; every join is LEFT and also matches Corp_ID where both
-- sides carry one. Ids stored in text columns are compared with CAST(id AS CHAR).
CREATE VIEW v_user AS
SELECT u.*, IFNULL(d.DepartName, '') AS DepartName, IFNULL(CAST(r.id AS CHAR), '') AS RoleID_id
FROM a_user u
LEFT JOIN a_depart d ON CAST(d.id AS CHAR) = u.Depart AND d.Corp_ID = u.Corp_ID
LEFT JOIN a_role r ON r.RoleID = u.RoleID AND r.Corp_ID = u.Corp_ID;

CREATE VIEW v_termPermission AS
SELECT * FROM a_termPermission;

CREATE VIEW v_customer AS
SELECT c.*, IFNULL(u.Superviser, '') AS Superviser
FROM a_customer c
LEFT JOIN a_user u ON u.User_ID = c.User_ID AND u.Corp_ID = c.Corp_ID;

CREATE VIEW v_contacts AS
SELECT ct.*, IFNULL(c.Cust_Name, '') AS Cust_Name
FROM a_contacts ct
LEFT JOIN a_customer c ON c.Cust_ID = ct.CustID AND c.Corp_ID = ct.Corp_ID;

CREATE VIEW v_action AS
SELECT a.*, IFNULL(c.Cust_Name, '') AS Cust_Name, IFNULL(ct.Name, '') AS Name, IFNULL(u.Superviser, '') AS Superviser
FROM a_action a
LEFT JOIN a_customer c ON c.Cust_ID = a.Cust_ID AND c.Corp_ID = a.Corp_ID
LEFT JOIN a_contacts ct ON ct.Contact_ID = a.Contactor_ID AND ct.Corp_ID = a.Corp_ID
LEFT JOIN a_user u ON u.User_ID = a.User_ID AND u.Corp_ID = a.Corp_ID;

CREATE VIEW v_chance AS
SELECT ch.*, IFNULL(c.Cust_Name, '') AS Cust_Name, IFNULL(ct.Name, '') AS Contactor_Name,
  IFNULL(u.Name, '') AS Operator_Name, IFNULL(u.Superviser, '') AS Superviser
FROM a_chance ch
LEFT JOIN a_customer c ON c.Cust_ID = ch.Cust_ID AND c.Corp_ID = ch.Corp_ID
LEFT JOIN a_contacts ct ON ct.Contact_ID = ch.Contactor_ID AND ct.Corp_ID = ch.Corp_ID
LEFT JOIN a_user u ON u.User_ID = ch.Operator_ID AND u.Corp_ID = ch.Corp_ID;

CREATE VIEW v_quote AS
SELECT q.*, IFNULL(c.Cust_Name, '') AS Cust_Name, IFNULL(ct.Name, '') AS Contactor_Name
FROM a_quote q
LEFT JOIN a_customer c ON c.Cust_ID = q.Cust_ID AND c.Corp_ID = q.Corp_ID
LEFT JOIN a_contacts ct ON ct.Contact_ID = q.Contactor_ID AND ct.Corp_ID = q.Corp_ID;

CREATE VIEW v_quoteline AS
SELECT l.*, IFNULL(p.Product_Name, '') AS Product_Name
FROM a_quoteline l
LEFT JOIN a_product p ON p.Product_ID = l.Product_ID AND p.Corp_ID = l.Corp_ID;

CREATE VIEW v_order AS
SELECT o.*, IFNULL(c.Cust_Name, '') AS Cust_Name, IFNULL(ct.Name, '') AS Contactor_Name
FROM a_order o
LEFT JOIN a_customer c ON c.Cust_ID = o.Cust_ID AND c.Corp_ID = o.Corp_ID
LEFT JOIN a_contacts ct ON ct.Contact_ID = o.Contact_ID AND ct.Corp_ID = o.Corp_ID;

CREATE VIEW v_orderline AS
SELECT l.*, IFNULL(p.Product_Name, '') AS Product_Name
FROM a_orderline l
LEFT JOIN a_product p ON p.Product_ID = l.Product_ID AND p.Corp_ID = l.Corp_ID;

CREATE VIEW v_payment AS
SELECT pm.*, IFNULL(c.Cust_Name, '') AS Cust_Name
FROM a_payment pm
LEFT JOIN a_customer c ON c.Cust_ID = pm.Cust_ID AND c.Corp_ID = pm.Corp_ID;

-- TotalAmount is the order's total, which the receive list hands to NewReceiveActivity for the balance.
CREATE VIEW v_receive AS
SELECT rv.*, IFNULL(c.Cust_Name, '') AS Cust_Name, IFNULL(NULLIF(o.TotalAmount, ''), '0') AS TotalAmount
FROM a_receive rv
LEFT JOIN a_customer c ON c.Cust_ID = rv.Cust_ID AND c.Corp_ID = rv.Corp_ID
LEFT JOIN a_order o ON o.Order_ID = rv.Order_ID AND o.Corp_ID = rv.Corp_ID;

-- PName and the *_IDName columns are the names of the customers a product names as producer, distributor,
-- supplier and servicer.
CREATE VIEW v_product AS
SELECT p.*, IFNULL(pc.Cust_Name, '') AS PName, IFNULL(dc.Cust_Name, '') AS Distributer_IDName,
  IFNULL(sc.Cust_Name, '') AS Supplier_IDName, IFNULL(vc.Cust_Name, '') AS Servicer_IDName
FROM a_product p
LEFT JOIN a_customer pc ON pc.Cust_ID = p.Productor AND pc.Corp_ID = p.Corp_ID
LEFT JOIN a_customer dc ON dc.Cust_ID = p.Distributer_ID AND dc.Corp_ID = p.Corp_ID
LEFT JOIN a_customer sc ON sc.Cust_ID = p.Supplier_ID AND sc.Corp_ID = p.Corp_ID
LEFT JOIN a_customer vc ON vc.Cust_ID = p.Servicer_ID AND vc.Corp_ID = p.Corp_ID;

CREATE VIEW v_fileInfo AS
SELECT f.*, IFNULL(u.Superviser, '') AS Superviser
FROM a_fileInfo f
LEFT JOIN a_user u ON u.User_ID = f.Author AND u.Corp_ID = f.Corp_ID;

CREATE VIEW v_dispatch AS
SELECT d.*, IFNULL(u.User_ID, '') AS User_ID, IFNULL(u.Name, '') AS Name, IFNULL(u.Depart, '') AS DepartID,
  IFNULL(dp.DepartName, '') AS DepartName
FROM a_dispatch d
LEFT JOIN a_user u ON CAST(u.id AS CHAR) = d.author AND u.Corp_ID = d.Corp_ID
LEFT JOIN a_depart dp ON CAST(dp.id AS CHAR) = u.Depart AND dp.Corp_ID = u.Corp_ID;

-- Workflow views (their web actions: backend/Workflow.java).
CREATE VIEW v_flow AS
SELECT f.*, IFNULL(ft.flowName, '') AS flowName, IFNULL(u.User_ID, '') AS User_ID, IFNULL(u.Name, '') AS Name,
  IFNULL(s.statusName, '') AS statusName
FROM a_flow f
LEFT JOIN a_flowType ft ON CAST(ft.id AS CHAR) = f.flowTypeId AND ft.Corp_ID = f.Corp_ID
LEFT JOIN a_user u ON CAST(u.id AS CHAR) = f.startUserId AND u.Corp_ID = f.Corp_ID
LEFT JOIN a_flowStatus s ON CAST(s.id AS CHAR) = f.flowStatusId;

-- Nodes of existing flows only: StartFlowListActivity deletes a flow by its a_flow row alone.
CREATE VIEW v_node AS
SELECT n.id, n.userId, n.flowId, n.nodeTypeId, n.releaseTime, n.updateTime, n.status, n.finish AS nodeFinish,
  IFNULL(f.status, '') AS flowFinish, IFNULL(f.flowTypeId, '') AS flowTypeId, IFNULL(f.documentId, '-1') AS documentId,
  IFNULL(f.documentNo, '') AS documentNo, IFNULL(f.flowNo, '') AS flowNo, IFNULL(f.status, '') AS flowStatus,
  IFNULL(f.Corp_ID, '') AS Corp_ID, IFNULL(nt.nodeName, '') AS nodeName, IFNULL(nt.termUrl, '') AS termUrl,
  IFNULL(nt.termNodeUrlName, '') AS termNodeUrlName, IFNULL(nt.pcUrl, '') AS pcUrl,
  IFNULL(nt.pcNodeUrlName, '') AS pcNodeUrlName, IFNULL(ft.flowName, '') AS flowName,
  IFNULL(s.statusName, '') AS nodeStatus, IFNULL(u.User_ID, '') AS User_ID, IFNULL(u.Name, '') AS Name
FROM a_node n
JOIN a_flow f ON CAST(f.id AS CHAR) = n.flowId
LEFT JOIN a_nodeType nt ON CAST(nt.id AS CHAR) = n.nodeTypeId
LEFT JOIN a_flowType ft ON CAST(ft.id AS CHAR) = f.flowTypeId
LEFT JOIN a_flowStatus s ON CAST(s.id AS CHAR) = n.status
LEFT JOIN a_user u ON CAST(u.id AS CHAR) = n.userId;

-- One row per action of each node type of a flow type; RoleId_ID shows the role's name; actionTypeId orders the rows.
CREATE VIEW v_flowtype AS
SELECT ft.id, nt.nodeTypeNo, nt.nodeName, IFNULL(r.RoleName, '') AS RoleId_ID, IFNULL(at.actionName, '') AS actionName,
  IFNULL(ss.statusName, '') AS startStatusName, IFNULL(es.statusName, '') AS endStatusName, nt.Joint, at.id AS actionTypeId
FROM a_flowType ft
JOIN a_nodeType nt ON nt.flowTypeId = CAST(ft.id AS CHAR)
LEFT JOIN a_role r ON CAST(r.id AS CHAR) = nt.RoleId_ID
LEFT JOIN a_actionType at ON at.nodeTypeId = CAST(nt.id AS CHAR)
LEFT JOIN a_flowStatus ss ON CAST(ss.id AS CHAR) = at.startStatus
LEFT JOIN a_flowStatus es ON CAST(es.id AS CHAR) = at.endStatus;

-- The users who hold a node type's role (id = the node type's id).
CREATE VIEW v_nodeUser AS
SELECT nt.id, CAST(u.id AS CHAR) AS UserId_id, u.RoleID, u.User_ID, u.Name
FROM a_nodeType nt
JOIN a_role r ON CAST(r.id AS CHAR) = nt.RoleId_ID
JOIN a_user u ON u.RoleID = r.RoleID AND u.Corp_ID = r.Corp_ID;

CREATE VIEW v_flowaction AS
SELECT fa.*, IFNULL(u.User_ID, '') AS User_ID, IFNULL(u.Name, '') AS Name, IFNULL(at.actionName, '') AS actionName
FROM a_flowaction fa
LEFT JOIN a_user u ON CAST(u.id AS CHAR) = fa.userId
LEFT JOIN a_actionType at ON CAST(at.id AS CHAR) = fa.actionTypeId;
