/*
 * Derives the steps of a flow from a list of vFlowType records and measures text for a
 * three-column table of them. The distinct nodeTypeNo values define the steps. getNodeTypes
 * collects them as strings and getSortedNodeTypes turns them into ints. getNodeRoles and
 * getNodeAction then look records up again by each number's decimal text. The width methods
 * measure each record's action, status transition and joint text through one shared Paint, and
 * getEachColumnMaxWidth adds padding to each column's maximum.
 */
package com.qualezo.tool;

import android.graphics.Paint;

import com.qualezo.model.vFlowType;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FlowStepFormUtil {

	/**
	 * Holds the most recent width measured by getsWidth; every call overwrites it.
	 */
	static float sWidth;

	private static Paint sPaint = new Paint();

	/**
	 * Resets the shared Paint to size 15 before measuring, so each width uses the same text size
	 * whatever the Paint held before.
	 */
	public static float getsWidth(String aStr) {
		sPaint.setTextSize(15);
		sWidth = sPaint.measureText(aStr);
		return sWidth;
	}

	/**
	 * 获得当前流程的步骤数量。
	 */
	public int getNodeAmount(List<vFlowType> list) {

		// A TreeSet both drops duplicate step numbers and orders them. An empty list gives 0, and
		// a null nodeTypeNo makes add throw NullPointerException.
		TreeSet<String> tr = new TreeSet<String>();
		for (int i = 0; i < list.size(); i++) {
			tr.add(list.get(i).nodeTypeNo);// 获取所有的不同的NodeTypeNo
		}

		String[] nodeTypes = new String[tr.size()];
		for (int i = 0; i < nodeTypes.length; i++) {
			nodeTypes[i] = tr.pollFirst();// 由小到大
		}
		// Draining the set fills the array but does not change its length, so the result is the
		// count of distinct node types.
		return nodeTypes.length;
	}

	/**
	 * 获得当前流程的所有NodeModel_ID。
	 */
	public static String[] getNodeTypes(List<vFlowType> list) {
		// Duplicates collapse into one entry, and the ordering is String order, so "10" sorts
		// before "9".
		TreeSet<String> tr = new TreeSet<String>();
		for (int i = 0; i < list.size(); i++) {
			tr.add(list.get(i).nodeTypeNo);// 获取所有的不同的NodeTypeNo
		}

		String[] nodeTypes = new String[tr.size()];
		for (int i = 0; i < nodeTypes.length; i++) {
			nodeTypes[i] = tr.pollFirst();// 由小到大
		}
		return nodeTypes;
	}

	/**
	 * 获得当前流程的所有NodeModel_ID(由小到大排好序)。
	 */
	public static int[] getSortedNodeTypes(List<vFlowType> list) {
		// The strings arrive in String order, so they are parsed and reordered numerically. A
		// value that is not a decimal integer makes parseInt throw NumberFormatException.
		String[] old_nodeTypes = getNodeTypes(list);
		int[] new_nodeTypes = new int[old_nodeTypes.length];
		// String字符串转化为int整型
		for (int i = 0; i < old_nodeTypes.length; i++) {
			new_nodeTypes[i] = Integer.parseInt(old_nodeTypes[i]);
		}

		// 从小到大排序
		for (int i = 0; i < new_nodeTypes.length; i++) {
			for (int j = 0; j < (new_nodeTypes.length - 1); j++) {
				// Swaps whenever the element at i is smaller than the one at j; for example, the
				// parsed array [10, 2] becomes [2, 10] at i=1, j=0.
				if (new_nodeTypes[i] < new_nodeTypes[j]) {
					int temp = new_nodeTypes[i];
					new_nodeTypes[i] = new_nodeTypes[j];
					new_nodeTypes[j] = temp;
				}
			}
		}
		return new_nodeTypes;
	}

	/**
	 * 获得某个步骤Node的角色。
	 * 
	 * @return 可能会有多个，为了方便请用","拼接成一个字符串。
	 */
	public static List<String> getNodeRoles(List<vFlowType> list) {
		List<String> list_NodeRoles = new ArrayList<String>();
		// Steps are visited in numeric order, so entry k of the result belongs to the k-th number
		// from getSortedNodeTypes.
		int[] nodeTypes = getSortedNodeTypes(list);
		List<String> tempList = new ArrayList<String>();
		String role = "";
		for (int i = 0; i < nodeTypes.length; i++) {
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j).nodeTypeNo.equals(nodeTypes[i] + ""))
					tempList.add(list.get(j).RoleId_ID);
			}

			// Role IDs of one step are deduplicated and ordered as strings before joining; for
			// example, records (1,"b"), (1,"a"), (1,"a"), (2,"c") give ["a,b", "c"].
			TreeSet<String> tr = new TreeSet<String>();
			for (int k = 0; k < tempList.size(); k++) {
				tr.add(tempList.get(k));// 获取所有的不同的RoleId_ID
			}

			String[] roleIDs = new String[tr.size()];
			for (int j = 0; j < roleIDs.length; j++) {
				roleIDs[j] = tr.pollFirst();
			}

			// The comma is skipped after the last ID, so a step with one role yields just that ID.
			for (int j = 0; j < roleIDs.length; j++) {
				if (j == (roleIDs.length - 1))
					role += roleIDs[j];
				else
					role += roleIDs[j] + ",";
			}
			list_NodeRoles.add(role);
			// Resetting role and tempList here keeps one step's roles out of the next step's
			// entry.
			role = "";
			tempList.clear();
		}
		return list_NodeRoles;
	}

	/**
	 * Returns the RoleId_ID of the first record whose nodeTypeNo equals the decimal text of
	 * nodeType, or null when no record matches.
	 */
	public static String getNodeRole(int nodeType, List<vFlowType> list) {
		String role = null;
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).nodeTypeNo.equals(nodeType + "")) {
				role = list.get(j).RoleId_ID;
				break;
			}
		}
		return role;
	}

	/**
	 * 根据nodeType获得某一步骤上的所有不同的活动。
	 */
	public static List<vFlowType> getNodeAction(int nodeType,
			List<vFlowType> list) {
		List<vFlowType> list_action = new ArrayList<vFlowType>();
		// Only the role of the first matching record is used, so records of the same step with a
		// different RoleId_ID are left out. A step with no records gives an empty list.
		String roleID = getNodeRole(nodeType, list);
		if (roleID != null) {
			for (int i = 0; i < list.size(); i++) {
				if ((list.get(i).nodeTypeNo).equals(nodeType + "")
						&& (list.get(i).RoleId_ID).equals(roleID))
					list_action.add(list.get(i));
			}
		}
		return list_action;
	}

	/**
	 * 获得每列最大长度。
	 * 
	 * @return 各列的最大宽度（包括各列的Padding），下标0-2代表第1-3列。
	 */
	public static List<Float> getEachColumnMaxWidth(List<vFlowType> list) {
		List<Float> list_width = new ArrayList<Float>();

		// Each column gets 20 added as padding. The add order (action, status, joint) fixes
		// indices 0 to 2, and an empty input yields 20 for each column.
		float actionWidth = getActionMaxWidth(list) + 20;
		float statusWidth = getStatusMaxWidth(list) + 20;
		float jointWidth = getJointMaxWidth(list) + 20;
		list_width.add(actionWidth);
		list_width.add(statusWidth);
		list_width.add(jointWidth);

		return list_width;
	}

	/**
	 * 获得列的最大宽度。
	 */
	public static float getActionMaxWidth(List<vFlowType> list) {
		List<Float> list_action = new ArrayList<Float>();
		for (int i = 0; i < list.size(); i++) {
			// A missing action name is measured as the placeholder text, so the column is at least
			// as wide as that label.
			if (list.get(i).actionName == null)
				list_action.add(getsWidth("活动"));// 默认值
			else
				list_action.add(getsWidth(list.get(i).actionName));
		}
		// Starting from 0 makes an empty list return 0, as in the other two width methods.
		float maxWidth = 0;
		for (int i = 0; i < list_action.size(); i++) {
			if (maxWidth < list_action.get(i))
				maxWidth = list_action.get(i);
		}
		return maxWidth;
	}

	/**
	 * 获得列的最大宽度。
	 */
	public static float getJointMaxWidth(List<vFlowType> list) {
		List<Float> list_joint = new ArrayList<Float>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).Joint == null)
				list_joint.add(getsWidth("会签"));// 默认值
			else
				list_joint.add(getsWidth(list.get(i).Joint));
		}
		float maxWidth = 0;
		for (int i = 0; i < list_joint.size(); i++) {
			if (maxWidth < list_joint.get(i))
				maxWidth = list_joint.get(i);
		}
		return maxWidth;
	}

	/**
	 * 获得列的最大宽度。
	 */
	public static float getStatusMaxWidth(List<vFlowType> list) {
		List<Float> list_status = new ArrayList<Float>();
		for (int i = 0; i < list.size(); i++) {
			// The status column shows a transition, so its width is that of the start name, "->"
			// and the end name joined into one string.
			list_status.add(getsWidth(list.get(i).startStatusName + "->"
					+ list.get(i).endStatusName));
		}
		float maxWidth = 0;
		for (int i = 0; i < list_status.size(); i++) {
			if (maxWidth < list_status.get(i))
				maxWidth = list_status.get(i);
		}
		return maxWidth;
	}
}
