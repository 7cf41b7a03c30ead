package com.qualezo.model;

public class vFlowType {
	
	public String id;//流程ID
	public String RoleId_ID;//SID
	public String endStatusName; //流程结束状态
	public String startStatusName; //流程开始状态
	public String nodeName; //节点名称
	public String nodeTypeNo; //节点类型编号
	public String actionName; //方式名称
	public String Joint; //JoinStatus
}
