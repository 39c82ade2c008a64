/*
 * Answers the SWIS Query and Acknowledge calls from one in-memory H2 database in SQL Server mode,
 * so the query text runs as H2 SQL rather than as SWQL, and SWQL-only syntax such as navigation
 * properties fails with 400 here where SolarWinds would answer it.
 */
package stubs.solarwinds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;

/**
 * Stands in for the SolarWinds Information Service (SWIS) REST API v3 that the 002_ps steps and dialogs call.
 * HTTPS on 127.0.0.1 with a self-signed certificate made at start (by the ServiceNow stand-in's maker); Basic auth
 * with user {@value #USER} and password {@value #PASSWORD}, anything else gets 403.
 * <ul>
 * <li>GET /SolarWinds/InformationService/v3/Json/Query?query=SWQL runs the query on an in-memory H2 database
 * holding Orion.Nodes, Orion.AlertObjects, Orion.AlertActive and Metadata.Property (seed.sql beside this class)
 * and answers {"results":[{column:value,...},...]}, or 400 with {"Message":...} when the query fails.</li>
 * <li>POST /SolarWinds/InformationService/v3/Json/Invoke/Orion.AlertActive/Acknowledge with [[alertObjectIds],"note"]
 * marks those active alerts acknowledged with the note and answers true when one was found.</li>
 * </ul>
 * Start: {@code stubs/bin/stub-server solarwinds PORT}.
 */
public class Server {
    public static final String USER = "admin";
    public static final String PASSWORD = "swis-secret";
    private static final String BASE = "/SolarWinds/InformationService/v3/Json/";

    private final HttpsServer http;
    private final Connection db;

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]));
        System.out.println("SolarWinds Information Service stand-in on https://127.0.0.1:" + server.port());
    }

    public static Server start(int port) throws Exception {
        return new Server(port);
    }

    private Server(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
                + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;INIT=RUNSCRIPT FROM 'classpath:/stubs/solarwinds/seed.sql'");
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(stubs.servicenow.Server.selfSignedContext()));
        http.createContext(BASE + "Query", this::query);
        http.createContext(BASE + "Invoke/Orion.AlertActive/Acknowledge", this::acknowledge);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            db.close();
        } catch (SQLException e) {
            // the in-memory database goes with the connection either way
        }
    }

    private void query(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String swql = "";
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            // Only the query URL parameter is read and any request body is ignored, while
            // SolarWinds also accepts a POST to Query carrying the query and its parameters as
            // JSON.
            if (pair.startsWith("query=")) swql = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        JsonArray results = new JsonArray();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(swql)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JsonObject row = new JsonObject();
                for (int c = 1; c <= md.getColumnCount(); c++) row.add(md.getColumnLabel(c), json(rs.getObject(c)));
                results.add(row);
            }
        } catch (SQLException e) {
            fail(ex, e);
            return;
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        send(ex, 200, body);
    }

    private void acknowledge(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        int found = 0;
        try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8);
             PreparedStatement ps = db.prepareStatement("UPDATE Orion.AlertActive SET Acknowledged = TRUE, AcknowledgedBy = ?,"
                     + " AcknowledgedDateTime = CURRENT_TIMESTAMP, AcknowledgedNote = ? WHERE AlertObjectID = ?")) {
            JsonArray args = JsonParser.parseReader(in).getAsJsonArray();
            for (JsonElement id : args.get(0).getAsJsonArray()) {
                ps.setString(1, USER);
                ps.setString(2, args.get(1).isJsonNull() ? null : args.get(1).getAsString());
                ps.setInt(3, id.getAsInt());
                found += ps.executeUpdate();
            }
        } catch (SQLException | RuntimeException e) {
            fail(ex, e);
            return;
        }
        send(ex, 200, new JsonPrimitive(found > 0));
    }

    private static boolean authorized(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) return true;
        JsonObject body = new JsonObject();
        body.addProperty("Message", "Access denied: invalid user name or password.");
        send(ex, 403, body);
        return false;
    }

    private static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Timestamp) return new JsonPrimitive(((Timestamp) value).toLocalDateTime().toString());
        return new JsonPrimitive(value.toString());
    }

    private static void fail(HttpExchange ex, Exception e) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("Message", e.getMessage());
        body.addProperty("ExceptionType", e.getClass().getName());
        send(ex, 400, body);
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
