package com.qualezo.model;

import java.io.Serializable;

public class vNode implements Serializable{
	
	private static final long serialVersionUID = 1L;
	public String id;//流程节点ID
	public String userId;//对应工人
	public String flowId;//对应流程ID
	public String nodeTypeId;//节点类型ID
	public String flowTypeId;//流程类型ID
	public String nodeFinish;//是否接收
	public String flowFinish;//按顺序是否可接收
	public String status;//状态ID
	public String updateTime;//更新时间
	public String documentId;//对应表格ID
	public String releaseTime;//执行时间
	public String pcNodeUrlName; //电脑端表格名称
	public String pcUrl; //电脑端表格地址
	public String termUrl; //手机端表格地址
	public String termNodeUrlName; //手机端表格名称
	public String flowNo; //流程编号
	public String User_ID; //工号
	public String Name; //工人姓名
	public String documentNo; //表号
	public String flowName; //流程名称
	public String nodeName; //节点名称
	public String nodeStatus; //节点状态
	public String flowStatus; //流程状态
}
