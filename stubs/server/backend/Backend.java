// The small working replacement of the app's SOAP web service (androidservice.asmx), for runs and tests:
// SOAP 1.1 over HTTP on 127.0.0.1, data in a MariaDB database made from stubs/server/schema.sql and seed.sql.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Backend {
	static final String NAMESPACE = "http://x.Android.Service/";
	static final String PATH = "/crm/androidservice.asmx";
	static final String DEFAULT_JDBC = "jdbc:mariadb://localhost/?localSocket=/run/mysqld/mysqld.sock&user=root";

	private final String jdbcUrl;
	private final String database;
	private final DataRequest dataRequest;
	private final FileStore files;
	private HttpServer http;
	private ExecutorService workers;

	private Backend(String jdbcUrl, String database) {
		this.jdbcUrl = jdbcUrl;
		this.database = database;
		this.dataRequest = new DataRequest(this);
		this.files = new FileStore(this, Path.of(System.getProperty("backend.files",
				System.getProperty("java.io.tmpdir") + "/qualezo-files"), database));
	}

	/** Creates (drop+create) MariaDB database `database`, runs stubs/server/schema.sql then stubs/server/seed.sql
	 *  (paths relative to the working dir = project root), listens on 127.0.0.1:port (0 = free port). */
	public static Backend start(int port, String database) throws Exception {
		if (!database.matches("[A-Za-z0-9_]+"))
			throw new IllegalArgumentException("database name: " + database);
		Backend b = new Backend(System.getProperty("backend.jdbc", DEFAULT_JDBC), database);
		try (Connection c = DriverManager.getConnection(b.jdbcUrl); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS `" + database + "`");
			st.execute("CREATE DATABASE `" + database + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci");
		}
		b.files.clear();
		b.runScript(Path.of("stubs/server/schema.sql"));
		b.runScript(Path.of("stubs/server/seed.sql"));
		b.dataRequest.loadSchema();
		b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.http.createContext(PATH, b::handle);
		b.workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-http");
			t.setDaemon(true);
			return t;
		});
		b.http.setExecutor(b.workers);
		b.http.start();
		return b;
	}

	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
	}

	/** Runs a query with parameters and returns its rows (column label -> value as text), for tests. */
	public List<Map<String, String>> rows(String sql, Object... params) throws SQLException {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			if (!ps.execute())
				return new ArrayList<>();
			try (ResultSet rs = ps.getResultSet()) {
				return read(rs);
			}
		}
	}

	/** The folder of a company's stored files (the uploads' links are names in it), for tests. */
	public Path files(String corp) throws java.io.IOException {
		return files.folder(corp);
	}

	/** Stops HTTP, drops the database and removes its stored files. */
	public void stop() {
		if (http != null)
			http.stop(0);
		if (workers != null)
			workers.shutdownNow();
		try (Connection c = DriverManager.getConnection(jdbcUrl); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS `" + database + "`");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		files.clear();
	}

	/** args: [port] [database]; runs until killed, prints the address. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String database = args.length > 1 ? args[1] : "qualezo";
		Backend b = start(port, database);
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		System.out.println(b.address());
	}

	Connection connect() throws SQLException {
		Connection c = DriverManager.getConnection(jdbcUrl);
		try (Statement st = c.createStatement()) {
			c.setCatalog(database);
			st.execute("SET NAMES utf8mb4 COLLATE utf8mb4_general_ci");
		} catch (SQLException e) {
			c.close();
			throw e;
		}
		return c;
	}

	String database() {
		return database;
	}

	static List<Map<String, String>> read(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		List<Map<String, String>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i <= md.getColumnCount(); i++)
				row.put(md.getColumnLabel(i), rs.getString(i));
			rows.add(row);
		}
		return rows;
	}

	/** Runs a file of statements separated by ';' (outside quotes and comments). */
	private void runScript(Path file) throws Exception {
		String sql = Files.readString(file, StandardCharsets.UTF_8);
		try (Connection c = connect(); Statement st = c.createStatement()) {
			StringBuilder cur = new StringBuilder();
			char quote = 0;
			for (int i = 0; i < sql.length(); i++) {
				char ch = sql.charAt(i);
				if (quote != 0) {
					cur.append(ch);
					if (ch == '\\' && quote != '`' && i + 1 < sql.length())
						cur.append(sql.charAt(++i));
					else if (ch == quote)
						quote = 0;
				} else if (ch == '-' && sql.startsWith("--", i)) {
					while (i < sql.length() && sql.charAt(i) != '\n')
						i++;
					cur.append('\n');
				} else if (ch == ';') {
					if (!cur.toString().isBlank())
						st.execute(cur.toString());
					cur.setLength(0);
				} else {
					if (ch == '\'' || ch == '"' || ch == '`')
						quote = ch;
					cur.append(ch);
				}
			}
			if (!cur.toString().isBlank())
				st.execute(cur.toString());
		}
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String method = "Request";
			String result;
			try {
				Element call = soapCall(body);
				method = call.getLocalName();
				result = call(method, parameters(call));
			} catch (Exception e) {
				// Any exception here, such as a body that is not XML or lacks a SOAP Body element,
				// still gets HTTP 200 and a result with Err "true" in this stub, whereas an
				// ASP.NET .asmx service answers such a request with a SOAP Fault and HTTP status
				// 500.
				result = DataRequest.fail(String.valueOf(e));
			}
			byte[] out = envelope(method, result).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The web methods. Every reply is the WebService_Result JSON text. */
	private String call(String method, Map<String, String> p) throws Exception {
		switch (method) {
		case "dataRequest":
			return dataRequest.handle(p.get("str_req"));
		case "GetCorpFreeSpace":
		case "UploadFileBlock":
		case "DownloadFileBlock":
		case "DeletFile":
		case "DeletFiles":
			return files.call(method, p);
		default:
			return DataRequest.fail("unknown web method " + method);
		}
	}

	/** The first element inside soap:Body, read by local names (namespaces, attributes and SOAPAction ignored). */
	private static Element soapCall(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		for (Element e : children(env))
			if ("Body".equals(e.getLocalName()))
				for (Element call : children(e))
					return call;
		throw new IllegalArgumentException("no SOAP body element");
	}

	private static Map<String, String> parameters(Element call) {
		Map<String, String> p = new HashMap<>();
		for (Element e : children(call))
			p.put(e.getLocalName(), e.getTextContent());
		return p;
	}

	private static List<Element> children(Element parent) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	private static String envelope(String method, String result) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body><" + method + "Response xmlns=\"" + NAMESPACE + "\"><" + method + "Result>"
				+ result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
	}
}
