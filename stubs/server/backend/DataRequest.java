// The small working replacement of the app's SOAP web service, for runs and tests: its web method dataRequest,
// the generic table actions of the client's tool/Utility.java, over MariaDB.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataRequest {
	/** A value sent as this text means the server time as yyyyMMddHHmmss. */
	static final String NOW_TOKEN = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
	/** The seed company whose roles, tiles, role operations and parameters a newly registered company gets. */
	static final String TEMPLATE_CORP = "demo";
	/** Business key column and key prefix that createIdInsert generates per table (others answer the new id). */
	private static final Map<String, String[]> KEYS = Map.ofEntries(
			Map.entry("a_plan", new String[] { "PlanID", "PL" }),
			Map.entry("a_notice", new String[] { "NoticeID", "NT" }),
			Map.entry("a_apply", new String[] { "ApplyID", "AP" }),
			Map.entry("a_workLog", new String[] { "LogID", "LG" }),
			Map.entry("a_order", new String[] { "Order_ID", "OR" }),
			Map.entry("a_quote", new String[] { "Quote_ID", "QT" }),
			Map.entry("a_receive", new String[] { "Receive_ID", "RV" }),
			Map.entry("a_payment", new String[] { "Payment_ID", "PM" }),
			Map.entry("a_product", new String[] { "Product_ID", "PD" }),
			Map.entry("a_receipt", new String[] { "receiptNo", "SW" }),
			Map.entry("a_dispatch", new String[] { "dispatchNo", "FW" }),
			Map.entry("a_customer", new String[] { "Cust_ID", "CU" }),
			Map.entry("a_chance", new String[] { "Chance_ID", "CH" }),
			Map.entry("a_action", new String[] { "Action_ID", "AC" }),
			Map.entry("a_contacts", new String[] { "Contact_ID", "CT" }),
			Map.entry("a_fileInfo", new String[] { "FileID", "FI" }));
	/** The users the client promises after registration (RegistActivity): id, name, role, superviser. */
	private static final String[][] CORP_USERS = { { "admin", "管理员", "admin", "" },
			{ "manager", "经理", "manager", "" }, { "sales", "销售员", "sales", "manager" } };
	/** Row order of a query where id alone leaves it open: a flow type's steps by number, then their actions;
	 *  a node type's users by id. */
	private static final Map<String, String> ORDER = Map.of("v_flowtype", "id, nodeTypeNo + 0, actionTypeId",
			"v_nodeUser", "id, UserId_id + 0");
	/** The condition wrapper exactly as Utility builds it, for conditions sent without ReplaceString escaping. */
	private static final Pattern RAW_CONDITION = Pattern.compile("\\A\\{'condition':\"(.*)\"\\}\\z", Pattern.DOTALL);
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final Backend backend;
	private final AtomicInteger sequence = new AtomicInteger();
	private final Workflow workflow;
	/** The a_* tables and v_* views of the database -> their columns (lower case -> exact name). */
	private Map<String, Map<String, String>> objects = Collections.emptyMap();

	DataRequest(Backend backend) {
		this.backend = backend;
		this.workflow = new Workflow(backend);
	}

	void loadSchema() throws SQLException {
		Map<String, Map<String, String>> m = new HashMap<>();
		for (Map<String, String> r : backend.rows("SELECT TABLE_NAME AS t, COLUMN_NAME AS c FROM information_schema.COLUMNS"
				+ " WHERE TABLE_SCHEMA = ? AND (TABLE_NAME LIKE 'a\\_%' OR TABLE_NAME LIKE 'v\\_%') ORDER BY ORDINAL_POSITION",
				backend.database()))
			m.computeIfAbsent(r.get("t"), k -> new LinkedHashMap<>()).put(r.get("c").toLowerCase(Locale.ROOT), r.get("c"));
		objects = m;
	}

	/** str_req = {"Action":..,"Obj":..,"Data":"<JSON text>"}. */
	String handle(String strReq) {
		try {
			JsonObject req = JsonParser.parseString(strReq).getAsJsonObject();
			String action = text(req.get("Action"));
			String obj = text(req.get("Obj"));
			String data = text(req.get("Data"));
			switch (action) {
			case "query":
				return query(object(obj), field(data, "condition"));
			case "ObjExist":
				return exists(object(obj), field(data, "condition"));
			case "insert":
				try (Connection c = backend.connect()) {
					return ok(String.valueOf(insert(c, object(obj), fields(data))));
				}
			case "createIdInsert":
				return createIdInsert(object(obj), fields(data));
			case "update":
				return update(object(obj), fields(data));
			case "deletesByCondition":
				return delete(object(obj), rawCondition(data));
			case "DbTime":
				try (Connection c = backend.connect()) {
					return ok(now(c));
				}
			case "corpRegist":
				return corpRegist(field(data, "id"));
			case "getChartData":
				return chartData(field(data, "Corp_ID"), field(data, "Year"));
			case "getHistogramData":
				return histogramData(field(data, "Corp_ID"), field(data, "Year"));
			case "getRoleStartFlow":
			case "findStartNode":
			case "CreateFlow":
			case "getFlowStartStatus_id":
			case "IsNodeJoint":
			case "CreateNode":
			case "GetNodeActionIdAndName":
			case "getNextNode":
			case "ExecAction":
				return workflow.handle(action, data);
			default:
				return fail("unknown action " + action);
			}
		} catch (SQLException e) {
			return fail(e.getMessage());
		} catch (RuntimeException e) {
			return fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	static String ok(String data) {
		return reply("false", data);
	}

	static String fail(String data) {
		return reply("true", data);
	}

	private static String reply(String err, String data) {
		JsonObject o = new JsonObject();
		o.addProperty("Err", err);
		o.addProperty("Data", data == null ? "" : data);
		return GSON.toJson(o);
	}

	/** Data = {"total":N,"rows":[...]}, rows last; every value as a JSON string. */
	private String query(String table, String condition) throws SQLException {
		List<Map<String, String>> rows;
		try (Connection c = backend.connect(); Statement st = c.createStatement()) {
			st.setEscapeProcessing(false);
			try (ResultSet rs = st.executeQuery("SELECT * FROM `" + table + "` WHERE " + condition + "\nORDER BY "
					+ ORDER.getOrDefault(table, "id"))) {
				rows = Backend.read(rs);
			}
		}
		JsonArray list = new JsonArray();
		for (Map<String, String> row : rows) {
			JsonObject o = new JsonObject();
			row.forEach((k, v) -> o.addProperty(k, v == null ? "" : v));
			list.add(o);
		}
		JsonObject d = new JsonObject();
		d.addProperty("total", rows.size());
		d.add("rows", list);
		return ok(GSON.toJson(d));
	}

	/** Exists = Err false; none (or an SQL error) = Err true. */
	private String exists(String table, String condition) throws SQLException {
		try (Connection c = backend.connect(); Statement st = c.createStatement()) {
			st.setEscapeProcessing(false);
			try (ResultSet rs = st.executeQuery("SELECT 1 FROM `" + table + "` WHERE " + condition + "\nLIMIT 1")) {
				return rs.next() ? ok("1") : fail("0");
			}
		}
	}

	private String delete(String table, String condition) throws SQLException {
		try (Connection c = backend.connect(); Statement st = c.createStatement()) {
			st.setEscapeProcessing(false);
			return ok(String.valueOf(st.executeUpdate("DELETE FROM `" + table + "` WHERE " + condition)));
		}
	}

	/** Inserts the known columns of the object (id and unknown keys ignored) and answers the new id. */
	private long insert(Connection c, String table, JsonObject fields) throws SQLException {
		List<String> columns = new ArrayList<>();
		List<String> values = new ArrayList<>();
		String now = null;
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			String column = objects.get(table).get(e.getKey().toLowerCase(Locale.ROOT));
			if (column == null || column.equals("id") || e.getValue().isJsonNull())
				continue;
			String v = text(e.getValue());
			if (v.equals(NOW_TOKEN))
				v = now != null ? now : (now = now(c));
			columns.add("`" + column + "`");
			values.add(unescape(v));
		}
		String sql = "INSERT INTO `" + table + "` (" + String.join(", ", columns) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, values.get(i));
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** Inserts with a generated business key (a non-empty key sent is kept) and answers the key, else the new id. */
	private String createIdInsert(String table, JsonObject fields) throws SQLException {
		String[] key = KEYS.get(table);
		try (Connection c = backend.connect()) {
			String value = null;
			if (key != null) {
				JsonElement sent = fields.get(key[0]);
				if (sent != null && !sent.isJsonNull() && !text(sent).isEmpty()) {
					value = unescape(text(sent));
				} else {
					value = key[1] + now(c) + String.format("%04d", sequence.getAndIncrement() % 10000);
					fields.addProperty(key[0], value);
				}
			}
			long id = insert(c, table, fields);
			return ok(value != null ? value : String.valueOf(id));
		}
	}

	/** Writes the present known keys of the object to the row with its id. */
	private String update(String table, JsonObject fields) throws SQLException {
		JsonElement id = fields.get("id");
		if (id == null || id.isJsonNull())
			return fail("update without id");
		try (Connection c = backend.connect()) {
			List<String> sets = new ArrayList<>();
			List<String> values = new ArrayList<>();
			String now = null;
			for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
				String column = objects.get(table).get(e.getKey().toLowerCase(Locale.ROOT));
				if (column == null || column.equals("id") || e.getValue().isJsonNull())
					continue;
				String v = text(e.getValue());
				if (v.equals(NOW_TOKEN))
					v = now != null ? now : (now = now(c));
				sets.add("`" + column + "` = ?");
				values.add(unescape(v));
			}
			if (sets.isEmpty())
				return ok("0");
			try (PreparedStatement ps = c.prepareStatement(
					"UPDATE `" + table + "` SET " + String.join(", ", sets) + " WHERE id = ?")) {
				for (int i = 0; i < values.size(); i++)
					ps.setString(i + 1, values.get(i));
				ps.setString(values.size() + 1, text(id));
				return ok(String.valueOf(ps.executeUpdate()));
			}
		}
	}

	/** Provisions a company that RegistActivity stored with IsOk 0: its depart, users admin/manager/sales
	 *  (password = user id), and the template company's roles, tiles, role operations and parameters. */
	private String corpRegist(String corp) throws SQLException {
		try (Connection c = backend.connect()) {
			c.setAutoCommit(false);
			try {
				List<Map<String, String>> found = select(c, "SELECT IsOk FROM a_corp WHERE Corp_ID = ?", corp);
				if (found.isEmpty())
					return fail("企业账号" + corp + "不存在");
				for (Map<String, String> r : found)
					if ("1".equals(r.get("IsOk")))
						return fail("企业账号" + corp + "已注册");
				String now = now(c);
				for (String table : new String[] { "a_role", "a_termPermission", "a_roleOperate", "a_sysParameter" }) {
					List<String> columns = new ArrayList<>();
					for (String column : objects.get(table).values())
						if (!column.equals("id") && !column.equals("Corp_ID"))
							columns.add("`" + column + "`");
					String list = String.join(", ", columns);
					execute(c, "INSERT INTO `" + table + "` (" + list + ", Corp_ID) SELECT " + list + ", ? FROM `" + table
							+ "` WHERE Corp_ID = ? ORDER BY id", corp, TEMPLATE_CORP);
				}
				JsonObject depart = new JsonObject();
				depart.addProperty("DepartName", "销售部");
				depart.addProperty("HeadRoleID", "manager");
				depart.addProperty("Corp_ID", corp);
				String departId = String.valueOf(insert(c, "a_depart", depart));
				execute(c, "UPDATE a_depart SET DepartID = ? WHERE id = ?", departId, departId);
				for (String[] u : CORP_USERS)
					execute(c, "INSERT INTO a_user (Corp_ID, User_ID, PassMd5, Name, Depart, RoleID, Superviser, CreateTime,"
							+ " UpdateTime, UpdaterID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'admin')",
							corp, u[0], md5(u[0]), u[1], departId, u[2], u[3], now, now);
				execute(c, "UPDATE a_corp SET IsOk = '1', UpdateTime = ? WHERE Corp_ID = ?", now, corp);
				c.commit();
				return ok("");
			} catch (SQLException e) {
				c.rollback();
				throw e;
			}
		}
	}

	/** Per customer of the company, over its orders dated in the year: order count and summed amount. */
	private static List<Map<String, String>> customerTotals(Connection c, String corp, String year) throws SQLException {
		return select(c, "SELECT t.Cust_ID, COALESCE((SELECT cu.Cust_Name FROM a_customer cu WHERE cu.Cust_ID = t.Cust_ID"
				+ " AND cu.Corp_ID = ? ORDER BY cu.id LIMIT 1), '') AS Cust_Name, t.TotalAmount, t.OrderCount"
				+ " FROM (SELECT Cust_ID, SUM(TotalAmount) AS TotalAmount, COUNT(*) AS OrderCount FROM a_order"
				+ " WHERE Corp_ID = ? AND LEFT(Order_Date, 4) = ? GROUP BY Cust_ID) t ORDER BY t.Cust_ID", corp, corp, year);
	}

	/** Data = {"MaxAmount":d,"MaxOrderCount":n,"total":k,"rows":[{Cust_ID,Cust_Name,TotalAmount,OrderCount}]}. */
	private String chartData(String corp, String year) throws SQLException {
		List<Map<String, String>> totals;
		try (Connection c = backend.connect()) {
			totals = customerTotals(c, corp, year);
		}
		double maxAmount = 0;
		int maxCount = 0;
		JsonArray rows = new JsonArray();
		for (Map<String, String> t : totals) {
			double amount = Double.parseDouble(t.get("TotalAmount"));
			int count = Integer.parseInt(t.get("OrderCount"));
			maxAmount = Math.max(maxAmount, amount);
			maxCount = Math.max(maxCount, count);
			JsonObject o = new JsonObject();
			o.addProperty("Cust_ID", t.get("Cust_ID"));
			o.addProperty("Cust_Name", t.get("Cust_Name"));
			o.addProperty("TotalAmount", amount);
			o.addProperty("OrderCount", count);
			rows.add(o);
		}
		JsonObject d = new JsonObject();
		d.addProperty("MaxAmount", maxAmount);
		d.addProperty("MaxOrderCount", maxCount);
		d.addProperty("total", rows.size());
		d.add("rows", rows);
		return ok(GSON.toJson(d));
	}

	/** Data = {"Customer_A".."Customer_F"}: the customers with orders in the year in the classes A-D of
	 *  CustomerClassedActivity (orders and amount against half the maxima); of those without, E the potential
	 *  ones (type 潜在客户 or with a chance) and F the others. */
	private String histogramData(String corp, String year) throws SQLException {
		List<Map<String, String>> totals;
		List<Map<String, String>> customers;
		try (Connection c = backend.connect()) {
			totals = customerTotals(c, corp, year);
			customers = select(c, "SELECT cu.Cust_ID, cu.CustType = '潜在客户' OR EXISTS (SELECT 1 FROM a_chance ch"
					+ " WHERE ch.Cust_ID = cu.Cust_ID AND ch.Corp_ID = cu.Corp_ID) AS potential"
					+ " FROM a_customer cu WHERE cu.Corp_ID = ?", corp);
		}
		double maxAmount = 0;
		int maxCount = 0;
		for (Map<String, String> t : totals) {
			maxAmount = Math.max(maxAmount, Double.parseDouble(t.get("TotalAmount")));
			maxCount = Math.max(maxCount, Integer.parseInt(t.get("OrderCount")));
		}
		int[] n = new int[6];
		Set<String> ordering = new HashSet<>();
		for (Map<String, String> t : totals) {
			ordering.add(t.get("Cust_ID"));
			boolean many = Integer.parseInt(t.get("OrderCount")) >= maxCount / 2.0;
			boolean large = Double.parseDouble(t.get("TotalAmount")) >= maxAmount / 2.0;
			n[many ? (large ? 0 : 1) : (large ? 2 : 3)]++;
		}
		for (Map<String, String> cu : customers)
			if (ordering.add(cu.get("Cust_ID")))
				n["1".equals(cu.get("potential")) ? 4 : 5]++;
		JsonObject d = new JsonObject();
		for (int i = 0; i < n.length; i++)
			d.addProperty("Customer_" + (char) ('A' + i), n[i]);
		return ok(GSON.toJson(d));
	}

	static List<Map<String, String>> select(Connection c, String sql, String... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return Backend.read(rs);
			}
		}
	}

	static void execute(Connection c, String sql, String... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		}
	}

	static String now(Connection c) throws SQLException {
		return select(c, "SELECT DATE_FORMAT(NOW(), '%Y%m%d%H%i%s') AS t").get(0).get("t");
	}

	/** Obj must be an a_* table or v_* view of the database. */
	private String object(String obj) {
		if (!objects.containsKey(obj))
			throw new IllegalArgumentException("unknown object " + obj);
		return obj;
	}

	/** Data parsed leniently (single-quoted keys, \' escapes): this undoes the client's ReplaceString. */
	private static String field(String data, String name) {
		JsonElement e = JsonParser.parseString(data).getAsJsonObject().get(name);
		if (e == null || e.isJsonNull())
			throw new IllegalArgumentException("Data without " + name);
		return text(e);
	}

	private static JsonObject fields(String data) {
		return JsonParser.parseString(data).getAsJsonObject();
	}

	/** A condition the client did not escape, taken as it was written into the wrapper. */
	private static String rawCondition(String data) {
		Matcher m = RAW_CONDITION.matcher(data);
		return m.matches() ? m.group(1) : field(data, "condition");
	}

	private static String text(JsonElement e) {
		if (e == null || e.isJsonNull())
			return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** What MySQL makes of the backslash escapes in a string literal. */
	static String unescape(String s) {
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != '\\' || i + 1 == s.length()) {
				b.append(ch);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case '0': b.append('\0'); break;
			case 'b': b.append('\b'); break;
			case 'n': b.append('\n'); break;
			case 'r': b.append('\r'); break;
			case 't': b.append('\t'); break;
			case 'Z': b.append('\u001A'); break;
			case '%': case '_': b.append('\\').append(n); break;
			default: b.append(n);
			}
		}
		return b.toString();
	}

	static String md5(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", x));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
