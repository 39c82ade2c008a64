// Stand-in for a ServiceNow instance (Table and Attachment REST API over HTTPS) for the 001_ps steps and dialogs.
package stubs.servicenow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for a ServiceNow instance: the REST Table API ({@code /api/now[/v1]/table/...}) and
 * Attachment API ({@code /api/now/attachment...}) as the 001_ps steps and dialogs call them.
 * HTTPS on loopback with a self-signed certificate made at start by the JDK's keytool; Basic auth
 * with the user and password of the system properties {@code servicenow.user} and
 * {@code servicenow.password} (default admin / admin). Tables live in memory, seeded from
 * {@code seed.json} beside this class; {@code sys_db_object} (table list) and {@code sys_dictionary}
 * (columns) are derived from the seed, {@code sys_attachment} holds the attachments.
 * sysparm_query takes conditions joined by ^: field=value, !=, LIKE, STARTSWITH, ISEMPTY, ISNOTEMPTY.
 */
public class Server {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Pattern TABLE_PATH = Pattern.compile("/api/now/(?:v\\d+/)?table/([^/]+)(?:/([^/]+))?/?");
	private static final Pattern ATTACHMENT_PATH = Pattern.compile("/api/now/(?:v\\d+/)?attachment(?:/([^/]+)(/file)?)?/?");
	private static final Pattern CONDITION = Pattern.compile("([a-z0-9_.]+?)(ISNOTEMPTY|ISEMPTY|!=|=|LIKE|STARTSWITH)(.*)");

	private final HttpsServer http;
	private final String authorization;
	private final Map<String, List<ObjectNode>> tables = new LinkedHashMap<>();
	private final Map<String, String> prefixes = new HashMap<>();
	private final Map<String, Integer> numbers = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	private Server(int port) throws Exception {
		String user = System.getProperty("servicenow.user", "admin");
		String password = System.getProperty("servicenow.password", "admin");
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		seed();
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		http.createContext("/", this::handle);
		http.start();
	}

	public static Server start(int port) throws Exception {
		return new Server(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("ServiceNow stand-in on https://127.0.0.1:" + server.port());
	}

	private static SSLContext sslContext;

	/** A key pair and self-signed certificate for 127.0.0.1 and localhost, made by keytool once per JVM. */
	public static synchronized SSLContext selfSignedContext() throws Exception {
		if (sslContext != null) {
			return sslContext;
		}
		File store = File.createTempFile("servicenow", ".p12");
		store.delete();
		store.deleteOnExit();
		char[] pass = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "servicenow",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return sslContext = context;
	}

	/** Loads the seed tables and derives the table list, the column list and the attachments from them. */
	private void seed() throws IOException {
		JsonNode seed;
		try (InputStream in = Server.class.getResourceAsStream("seed.json")) {
			seed = MAPPER.readTree(in);
		}
		List<ObjectNode> objects = table("sys_db_object");
		List<ObjectNode> dictionary = table("sys_dictionary");
		table("sys_attachment");
		for (Iterator<Map.Entry<String, JsonNode>> it = seed.path("tables").fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> t = it.next();
			objects.add(record("name", t.getKey(), "label", t.getValue().path("label").asText()));
			prefixes.put(t.getKey(), t.getValue().path("prefix").asText());
			numbers.put(t.getKey(), t.getValue().path("records").size());
			t.getValue().path("columns").fields().forEachRemaining(c -> dictionary.add(record("name", t.getKey(), "element", c.getKey(),
					"column_label", c.getValue().asText())));
			List<ObjectNode> records = table(t.getKey());
			t.getValue().path("records").forEach(r -> records.add(((ObjectNode) r).deepCopy()));
		}
		for (JsonNode a : seed.path("attachments")) {
			attach(a.path("table_name").asText(), a.path("table_sys_id").asText(), a.path("file_name").asText(), "text/plain",
					a.path("content").asText().getBytes(StandardCharsets.UTF_8));
		}
	}

	private List<ObjectNode> table(String name) {
		return tables.computeIfAbsent(name, n -> new ArrayList<>());
	}

	private static ObjectNode record(String... namesAndValues) {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			node.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return node;
	}

	private ObjectNode attach(String table, String tableSysId, String fileName, String contentType, byte[] content) {
		ObjectNode a = record("file_name", fileName, "table_name", table, "table_sys_id", tableSysId, "content_type", contentType,
				"size_bytes", String.valueOf(content.length));
		tables.get("sys_attachment").add(a);
		files.put(a.path("sys_id").asText(), content);
		return a;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			// Only this exact Basic header is accepted; ServiceNow also takes OAuth bearer tokens
			// and session cookies, which get 401 here.
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				error(ex, 401, "User Not Authenticated", "Required to provide Auth information");
				return;
			}
			// the raw target, since a doubled slash ("B/" + "/api/...") would read as an authority
			String path = ex.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/{2,}", "/");
			Map<String, String> params = params(ex.getRequestURI().getRawQuery());
			Matcher table = TABLE_PATH.matcher(path);
			Matcher attachment = ATTACHMENT_PATH.matcher(path);
			if (table.matches()) {
				table(ex, table.group(1), table.group(2), params);
			} else if (attachment.matches()) {
				attachment(ex, attachment.group(1), attachment.group(2) != null, params);
			} else {
				error(ex, 400, "Requested URI does not represent any resource", path);
			}
		} catch (Exception e) {
			error(ex, 400, "Exception while reading request", e.getMessage());
		}
	}

	private void table(HttpExchange ex, String name, String sysId, Map<String, String> params) throws IOException {
		List<ObjectNode> records = tables.get(name);
		if (records == null) {
			error(ex, 400, "Invalid table " + name, null);
			return;
		}
		String method = ex.getRequestMethod();
		if (sysId == null && "GET".equals(method)) {
			reply(ex, 200, list(records, params, null));
		} else if (sysId == null && "POST".equals(method)) {
			ObjectNode created = record();
			// The body is merged as sent, with no check of its field names against the table's
			// columns, while ServiceNow drops fields that the table does not have.
			created.setAll((ObjectNode) MAPPER.readTree(ex.getRequestBody()));
			if (!prefixes.getOrDefault(name, "").isEmpty()) {
				created.put("number", String.format("%s%07d", prefixes.get(name), numbers.merge(name, 1, Integer::sum)));
			}
			records.add(created);
			reply(ex, 201, created);
		} else {
			ObjectNode found = records.stream().filter(r -> sysId.equals(r.path("sys_id").asText())).findFirst().orElse(null);
			if (found == null) {
				error(ex, 404, "No Record found", "Record doesn't exist or ACL restricts the record retrieval");
			} else if ("GET".equals(method)) {
				reply(ex, 200, found);
			} else if ("PUT".equals(method) || "PATCH".equals(method)) {
				found.setAll((ObjectNode) MAPPER.readTree(ex.getRequestBody()));
				found.put("sys_id", sysId);
				reply(ex, 200, found);
			} else if ("DELETE".equals(method)) {
				records.remove(found);
				ex.sendResponseHeaders(204, -1);
				ex.close();
			} else {
				error(ex, 405, "Method not Supported", method);
			}
		}
	}

	private void attachment(HttpExchange ex, String sysId, boolean file, Map<String, String> params) throws IOException {
		String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/now/attachment/";
		if (sysId == null && "GET".equals(ex.getRequestMethod())) {
			reply(ex, 200, list(tables.get("sys_attachment"), params, base));
		} else if ("upload".equals(sysId) && "POST".equals(ex.getRequestMethod())) {
			upload(ex, base);
		} else if (file && files.containsKey(sysId)) {
			JsonNode a = tables.get("sys_attachment").stream().filter(r -> sysId.equals(r.path("sys_id").asText())).findFirst().get();
			byte[] content = files.get(sysId);
			ex.getResponseHeaders().set("Content-Type", a.path("content_type").asText());
			ex.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + a.path("file_name").asText());
			ex.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(content);
			}
		} else {
			error(ex, 404, "No Record found", "Attachment " + sysId + " does not exist");
		}
	}

	/** multipart/form-data with the parts table_name, table_sys_id and the file part (any name). */
	private void upload(HttpExchange ex, String base) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) {
			error(ex, 400, "Failed to create the attachment", "The request is not multipart/form-data");
			return;
		}
		// ISO-8859-1 maps every byte to one char and back, so file bytes survive the split.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		String contentType = "application/octet-stream";
		String fileContent = null;
		for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
			if (file.find()) {
				fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				fileContent = content;
				contentType = type.find() ? type.group(1) : contentType;
			} else if (name.find()) {
				fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		String table = fields.get("table_name");
		String tableSysId = fields.get("table_sys_id");
		if (fileName == null || tables.get(table) == null
				|| tables.get(table).stream().noneMatch(r -> r.path("sys_id").asText().equals(tableSysId))) {
			error(ex, 400, "Failed to create the attachment", "Missing file, or no record " + tableSysId + " in table " + table);
			return;
		}
		ObjectNode a = attach(table, tableSysId, fileName, contentType, fileContent.getBytes(StandardCharsets.ISO_8859_1)).deepCopy();
		reply(ex, 201, a.put("download_link", base + a.path("sys_id").asText() + "/file"));
	}

	/** The records matching sysparm_query, paged by sysparm_offset/sysparm_limit, cut to sysparm_fields; attachments get their download_link. */
	private ArrayNode list(List<ObjectNode> records, Map<String, String> params, String attachmentBase) {
		// Only sysparm_query, sysparm_offset, sysparm_limit and sysparm_fields are read, so
		// parameters such as sysparm_display_value have no effect, and no X-Total-Count header is
		// sent, unlike ServiceNow.
		int offset = Integer.parseInt(params.getOrDefault("sysparm_offset", "0"));
		int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", "10000"));
		String fields = params.get("sysparm_fields");
		ArrayNode result = MAPPER.createArrayNode();
		records.stream().filter(r -> matches(r, params.getOrDefault("sysparm_query", ""))).skip(offset).limit(limit).forEach(r -> {
			ObjectNode copy = r.deepCopy();
			if (attachmentBase != null) {
				copy.put("download_link", attachmentBase + copy.path("sys_id").asText() + "/file");
			}
			if (fields != null && !fields.isBlank()) {
				copy.retain(fields.split(","));
			}
			result.add(copy);
		});
		return result;
	}

	private static boolean matches(ObjectNode record, String query) {
		for (String condition : query.split("\\^")) {
			Matcher m = CONDITION.matcher(condition);
			// ORDERBY terms are skipped, so results keep insertion order where ServiceNow would
			// sort them.
			if (condition.isEmpty() || condition.startsWith("ORDERBY")) {
				continue;
			}
			// Only lowercase field names with the six listed operators parse; any other term,
			// ServiceNow's ^OR and ^NQ forms included, makes the record fail, so such a query
			// returns nothing. A dotted field is looked up as one literal key, not dot-walked as
			// ServiceNow does.
			if (!m.matches()) {
				return false;
			}
			String value = record.path(m.group(1)).asText();
			boolean match;
			switch (m.group(2)) {
				case "ISNOTEMPTY": match = !value.isEmpty(); break;
				case "ISEMPTY": match = value.isEmpty(); break;
				case "!=": match = !value.equals(m.group(3)); break;
				case "LIKE": match = value.toLowerCase().contains(m.group(3).toLowerCase()); break;
				case "STARTSWITH": match = value.toLowerCase().startsWith(m.group(3).toLowerCase()); break;
				default: match = value.equals(m.group(3));
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange ex, int status, JsonNode result) throws IOException {
		ObjectNode body = MAPPER.createObjectNode();
		body.set("result", result);
		send(ex, status, body);
	}

	private static void error(HttpExchange ex, int status, String message, String detail) throws IOException {
		ObjectNode body = MAPPER.createObjectNode();
		body.putObject("error").put("message", message).put("detail", detail);
		body.put("status", "failure");
		send(ex, status, body);
	}

	private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(body);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
