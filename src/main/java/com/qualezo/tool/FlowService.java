/*
 * Client calls for a server-side workflow: each public method builds a JSON data string from its
 * arguments and hands it to workFlowOperate under an action name equal to the method name.
 * workFlowOperate wraps action and data in a WebServiceRequest with object "workFlow", serialises
 * it with Globle.gson and starts an xWebServiceRequest that carries the caller's handler and
 * msgNo.
 */
package com.qualezo.tool;

import android.os.Handler;

import com.qualezo.model.WebServiceRequest;

/**
 * 手机端调用的服务类
 * */
public class FlowService 
{
	public static void ExecAction(String str_nodeId,String str_actionTypeId,String str_actionUserId,String str_actionMessage,
			Handler returnMessageHandler,int msgNo)
	{
		// The data is built by string concatenation, not by a JSON library; only the free-text
		// message goes through Utility.ReplaceString, and the ids are inserted as given.
		String data="{\"str_nodeId\":\""+str_nodeId+"\",";
		data+="\"str_actionTypeId\":\""+str_actionTypeId+"\",";
		data+="\"str_actionUserId\":\""+str_actionUserId+"\",";
		data+="\"str_actionMessage\":\""+Utility.ReplaceString(str_actionMessage)+"\"}";
		workFlowOperate("ExecAction",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 根据节点状态和用户id查询可以执行的动作类型
	 * @param nodeStatusId 节点状态
	 * @param str_userId 用户id
	 * */
	public static void GetNodeActionIdAndName(String nodeId,String nodeStatusId,String str_userId,
			Handler returnMessageHandler,int msgNo)
	{
		// The key names differ between actions (here "nodeId", in ExecAction "str_nodeId") and are
		// sent exactly as written.
		String data="{\"nodeId\":\""+nodeId+"\",";
		data+="\"nodeStatusId\":\""+nodeStatusId+"\",";
		data+="\"str_userId\":\""+str_userId+"\"}";
		workFlowOperate("GetNodeActionIdAndName",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 根据流程类型id找到起始节点
	 * */
	public static void findStartNode(String flowTypeId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"flowTypeId\":\""+flowTypeId+"\"}";
		workFlowOperate("findStartNode",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 创建新的流程表
	 * */
	public static void CreateFlow(String str_flowTypeId,String UserId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"str_flowTypeId\":\""+str_flowTypeId+"\",";
		data+="\"UserId\":\""+UserId+"\"}";
		workFlowOperate("CreateFlow",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 创建新节点
	 * */
	public static void CreateNode(String flowId,String nodeTypeId,String str_UserId,String nodeStatusId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"flowId\":\""+flowId+"\",";
		data+="\"nodeTypeId\":\""+nodeTypeId+"\",";
		data+="\"str_UserId\":\""+str_UserId+"\",";
		data+="\"nodeStatusId\":\""+nodeStatusId+"\"}";
		workFlowOperate("CreateNode",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 根据流程类型id,查询起始节点的状态
	 * */
	public static void getFlowStartStatus_id(String flowTypeId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"flowTypeId\":\""+flowTypeId+"\"}";
		workFlowOperate("getFlowStartStatus_id",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 根据起始节点获得下一个要执行的节点
	 * */
	public static void getNextNode(String flowTypeId,String str_startStatus,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"flowTypeId\":\""+flowTypeId+"\",";
		data+="\"str_startStatus\":\""+str_startStatus+"\"}";
		workFlowOperate("getNextNode",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 判断节点类型是否是会签类型
	 * */
	public static void IsNodeJoint(String str_nodeTypeId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"str_nodeTypeId\":\""+str_nodeTypeId+"\"}";
		workFlowOperate("IsNodeJoint",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 根据角色id查询流程
	 * */
	public static void getRoleStartFlow(String roleId,Handler returnMessageHandler,int msgNo)
	{
		String data="{\"roleId\":\""+roleId+"\"}";
		workFlowOperate("getRoleStartFlow",data,returnMessageHandler,msgNo);
	}
	
	/**
	 * 执行操作
	 * */
	public static void workFlowOperate(String action,String data,Handler returnMessageHandler,int msgNo)
	{
		 WebServiceRequest wsr = new WebServiceRequest();
         wsr.Action =  action;
         wsr.Obj="workFlow";
         wsr.Data=data ;    
         //对象转字符串
         String str_req = Globle.gson.toJson(wsr);    
         LogUtil.e("工作流操作语句",str_req);

         // The serialised request goes as parameter "str_req" of "dataRequest"; handler and msgNo
         // are passed along with it, and the call returns right after start().
         xWebServiceRequest wsRequest=new xWebServiceRequest("dataRequest", "str_req", str_req,returnMessageHandler,msgNo);
         wsRequest.start();
	}
	
	

}
