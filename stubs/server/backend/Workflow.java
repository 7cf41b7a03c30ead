// The workflow actions of the replacement's dataRequest (Obj workFlow, the client's tool/FlowService.java):
// a flow of a flow type moves from node to node by the actions taken, over the a_flow*, a_node*, a_actionType tables.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * The flow rules:
 * - a flow type's start status is its a_flowStatus row with isStart '1'; the node type that handles a status is the
 *   one (lowest nodeTypeNo) having an action that starts at it; a status no node type handles is final;
 * - an action's user finishes their node; the flow takes the action's end status once none of its nodes is left
 *   unfinished, so a countersign node (several users of one node type) moves the flow with its last user's action,
 *   and ends it (status 完成) when that end status is final;
 * - a new node is created only while the flow has no unfinished node of another node type: the next step of a
 *   countersign node is created by its last user.
 */
final class Workflow {
	static final String OPEN = "未完成", DONE = "完成";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Backend backend;

	Workflow(Backend backend) {
		this.backend = backend;
	}

	String handle(String action, String data) throws SQLException {
		JsonObject d = JsonParser.parseString(data).getAsJsonObject();
		try (Connection c = backend.connect()) {
			switch (action) {
			case "getRoleStartFlow":
				return DataRequest.ok(rows(DataRequest.select(c, "SELECT CAST(ft.id AS CHAR) AS id, ft.flowName"
						+ " FROM a_roleStartFlow rs JOIN a_flowType ft ON CAST(ft.id AS CHAR) = rs.flowTypeId"
						+ " WHERE rs.RoleId_ID = ? ORDER BY ft.id", text(d, "roleId"))));
			case "findStartNode": {
				String node = handler(c, text(d, "flowTypeId"), startStatus(c, text(d, "flowTypeId")));
				return node == null ? DataRequest.fail("该流程未设置起始节点") : DataRequest.ok(node);
			}
			case "getFlowStartStatus_id": {
				String status = startStatus(c, text(d, "flowTypeId"));
				return status == null ? DataRequest.fail("该流程未设置起始状态") : DataRequest.ok(status);
			}
			case "CreateFlow":
				return createFlow(c, text(d, "str_flowTypeId"), text(d, "UserId"));
			case "IsNodeJoint": {
				String joint = value(c, "SELECT Joint FROM a_nodeType WHERE CAST(id AS CHAR) = ?", text(d, "str_nodeTypeId"));
				return DataRequest.ok("1".equals(joint) ? "1" : "0");
			}
			case "CreateNode":
				return createNode(c, text(d, "flowId"), text(d, "nodeTypeId"), text(d, "str_UserId"), text(d, "nodeStatusId"));
			case "GetNodeActionIdAndName":
				return nodeActions(c, text(d, "nodeId"), text(d, "nodeStatusId"), text(d, "str_userId"));
			case "getNextNode": {
				String node = handler(c, text(d, "flowTypeId"), text(d, "str_startStatus"));
				return DataRequest.ok(node == null ? "" : node);
			}
			case "ExecAction":
				return execAction(c, text(d, "str_nodeId"), text(d, "str_actionTypeId"), text(d, "str_actionUserId"),
						text(d, "str_actionMessage"));
			default:
				return DataRequest.fail("unknown action " + action);
			}
		}
	}

	private static String createFlow(Connection c, String flowTypeId, String userId) throws SQLException {
		String corp = value(c, "SELECT Corp_ID FROM a_user WHERE CAST(id AS CHAR) = ?", userId);
		String status = startStatus(c, flowTypeId);
		if (corp == null || status == null)
			return DataRequest.fail("流程类型或用户不存在");
		String now = DataRequest.now(c);
		DataRequest.execute(c, "INSERT INTO a_flow (documentId, status, flowTypeId, startTime, updateTime, startUserId,"
				+ " Corp_ID, flowStatusId) VALUES ('-1', ?, ?, ?, ?, ?, ?, ?)", OPEN, flowTypeId, now, now, userId, corp, status);
		String id = value(c, "SELECT CAST(LAST_INSERT_ID() AS CHAR)");
		DataRequest.execute(c, "UPDATE a_flow SET flowNo = CONCAT('LC', ?, LPAD(id, 4, '0')) WHERE id = ?", now, id);
		return DataRequest.ok(id);
	}

	private static String createNode(Connection c, String flowId, String nodeTypeId, String userId, String statusId)
			throws SQLException {
		if (value(c, "SELECT f.id FROM a_flow f JOIN a_nodeType nt ON nt.flowTypeId = f.flowTypeId WHERE CAST(f.id AS CHAR) = ?"
				+ " AND f.status = ? AND CAST(nt.id AS CHAR) = ?", flowId, OPEN, nodeTypeId) == null)
			return DataRequest.fail("流程不存在或已完成");
		if (value(c, "SELECT id FROM a_node WHERE flowId = ? AND finish = ? AND (nodeTypeId != ? OR userId = ?) LIMIT 1",
				flowId, OPEN, nodeTypeId, userId) != null)
			return DataRequest.ok("");
		String now = DataRequest.now(c);
		DataRequest.execute(c, "INSERT INTO a_node (flowId, nodeTypeId, userId, updateTime, releaseTime, finish, status)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?)", flowId, nodeTypeId, userId, now, now, OPEN, statusId);
		return DataRequest.ok(value(c, "SELECT CAST(LAST_INSERT_ID() AS CHAR)"));
	}

	/** The actions of an unfinished node of the user, from its status; "" when there are none. */
	private static String nodeActions(Connection c, String nodeId, String statusId, String userId) throws SQLException {
		List<Map<String, String>> actions = DataRequest.select(c, "SELECT CAST(at.id AS CHAR) AS id, at.actionName,"
				+ " at.endStatus FROM a_node n JOIN a_actionType at ON at.nodeTypeId = n.nodeTypeId"
				+ " WHERE CAST(n.id AS CHAR) = ? AND n.userId = ? AND n.finish = ? AND at.startStatus = ? ORDER BY at.id",
				nodeId, userId, OPEN, statusId);
		return DataRequest.ok(actions.isEmpty() ? "" : rows(actions));
	}

	private static String execAction(Connection c, String nodeId, String actionId, String userId, String note)
			throws SQLException {
		c.setAutoCommit(false);
		try {
			List<Map<String, String>> found = DataRequest.select(c, "SELECT n.flowId, at.endStatus, f.flowTypeId"
					+ " FROM a_node n JOIN a_actionType at ON at.nodeTypeId = n.nodeTypeId AND at.startStatus = n.status"
					+ " JOIN a_flow f ON CAST(f.id AS CHAR) = n.flowId WHERE CAST(n.id AS CHAR) = ? AND n.userId = ?"
					+ " AND n.finish = ? AND CAST(at.id AS CHAR) = ? FOR UPDATE", nodeId, userId, OPEN, actionId);
			if (found.isEmpty()) {
				c.rollback();
				return DataRequest.fail("该节点已处理或活动不可用");
			}
			Map<String, String> f = found.get(0);
			String now = DataRequest.now(c);
			DataRequest.execute(c, "INSERT INTO a_flowaction (flowId, userId, actionTypeId, actionTime, note)"
					+ " VALUES (?, ?, ?, ?, ?)", f.get("flowId"), userId, actionId, now, note);
			DataRequest.execute(c, "UPDATE a_node SET finish = ?, updateTime = ? WHERE id = ?", DONE, now, nodeId);
			if (value(c, "SELECT id FROM a_node WHERE flowId = ? AND finish = ? LIMIT 1", f.get("flowId"), OPEN) == null) {
				boolean last = handler(c, f.get("flowTypeId"), f.get("endStatus")) == null;
				DataRequest.execute(c, "UPDATE a_flow SET flowStatusId = ?, updateTime = ?, status = ? WHERE id = ?",
						f.get("endStatus"), now, last ? DONE : OPEN, f.get("flowId"));
			}
			c.commit();
			return DataRequest.ok("");
		} catch (SQLException e) {
			c.rollback();
			throw e;
		}
	}

	private static String startStatus(Connection c, String flowTypeId) throws SQLException {
		return value(c, "SELECT CAST(id AS CHAR) FROM a_flowStatus WHERE flowTypeId = ? AND isStart = '1' ORDER BY id",
				flowTypeId);
	}

	/** The node type of the flow type that handles the status, or null when the status is final. */
	private static String handler(Connection c, String flowTypeId, String statusId) throws SQLException {
		return value(c, "SELECT CAST(nt.id AS CHAR) FROM a_nodeType nt JOIN a_actionType at"
				+ " ON at.nodeTypeId = CAST(nt.id AS CHAR) WHERE nt.flowTypeId = ? AND at.startStatus = ?"
				+ " ORDER BY nt.nodeTypeNo + 0, nt.id", flowTypeId, statusId);
	}

	/** The first column of the first row, or null. */
	private static String value(Connection c, String sql, String... params) throws SQLException {
		List<Map<String, String>> r = DataRequest.select(c, sql, params);
		return r.isEmpty() ? null : r.get(0).values().iterator().next();
	}

	/** {"total":N,"rows":[...]}, rows last. */
	private static String rows(List<Map<String, String>> rows) {
		JsonArray list = new JsonArray();
		for (Map<String, String> row : rows) {
			JsonObject o = new JsonObject();
			row.forEach((k, v) -> o.addProperty(k, v == null ? "" : v));
			list.add(o);
		}
		JsonObject d = new JsonObject();
		d.addProperty("total", rows.size());
		d.add("rows", list);
		return GSON.toJson(d);
	}

	private static String text(JsonObject d, String name) {
		JsonElement e = d.get(name);
		if (e == null || e.isJsonNull())
			throw new IllegalArgumentException("Data without " + name);
		return e.getAsString();
	}
}
