/*
 * Stand-in for the MagicPro backend (batch API, location and subdivision search, report and its
 * PDF export) and for the street view image service. It listens on 127.0.0.1 and is reached as
 * the JVM's HTTP proxy, so the app's URLs keep their own hosts; replies are computed from the
 * data file and the request.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    /** Per list condition: condition id, plot attribute, data list, reply id key, reply name key. */
    private static final String[][] LISTS = {
            {"64", "city", "cities", "CITYID", "CITY"},
            {"128", "mastPlan", "mastPlans", "MPID", "MASTPLAN"},
            {"256", "builder", "builders", "BuilderId", "BUILDER"},
            {"512", "prodType", "prodTypes", "ID", "name"}};
    /** Quick condition key and the plot row key it sets a minimum for. */
    private static final String[][] QUICK = {
            {"numbdrms", "NUM BDRMS"}, {"numbaths", "NUM BATHS"}, {"numgar", "NUM GAR"}, {"numlevels", "LEVELS"}};

    private final JSONObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> levels = new HashMap<>();
    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private final List<List<JSONObject>> reports = new ArrayList<>();
    private int nextRequestId = 1;
    private HttpServer server;

    public BackendServer(String dataFile) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Binds a free port on 127.0.0.1 and makes it the JVM's HTTP proxy. */
    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every account answers level 4 (expired) until a call here gives it another. */
    public synchronized void setAccountLevel(String email, int level) {
        levels.put(email, level);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (ex.getRequestURI().getPath()) {
                case "/api/batch":
                    reply(ex, "application/json", batch(ex, new JSONArray(body)).toString());
                    break;
                case "/api/locations":
                    reply(ex, "application/json", new JSONObject().put("locations", locations(query.get("term").toLowerCase())).toString());
                    break;
                case "/api/subdivisions":
                    reply(ex, "text/xml", "<string>" + escape(subdivisions(query).toString()) + "</string>");
                    break;
                case "/api/report":
                    reply(ex, "text/html", report(new JSONObject(params(body)), ex.getRequestHeaders().getFirst("Host")));
                    break;
                case "/api/report.pdf":
                    reply(ex, "application/pdf", pdf(reportLines(reports.get(Integer.parseInt(query.get("key"))))));
                    break;
                case "/maps/api/streetview":
                    // Answers with a flat one-colour PNG, unlike the Street View Static API, which
                    // returns a street photo and requires the size parameter that this stub
                    // defaults to 640x400.
                    reply(ex, "image/png", image(query.getOrDefault("size", "640x400")));
                    break;
                default:
                    ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject batch(HttpExchange ex, JSONArray commands) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            JSONObject args = command.getJSONObject("args");
            String user = sessions.get(sessionId(ex));
            switch (command.getString("cmdCode")) {
                case "Custom":
                    command.put("CustRes", custom(ex, user, args.getString("cmdCode"), args.optJSONObject("args")));
                    break;
                case "GetPDTable":
                    command.put("tableRes", new JSONObject().put("rows", pdTable(args.getString("pdName"), args.getJSONObject("args"))));
                    break;
                case "DelRow":
                    savedRequests(user).remove(savedRequest(user, args.getString("rowId")));
                    // fall through: the reply lists the remaining rows
                case "GetPage":
                    JSONArray rows = new JSONArray();
                    for (JSONObject request : savedRequests(user)) {
                        rows.put(new JSONObject().put("Id", request.get("Id")).put("Name", request.get("Name")).put("RequestDate", request.get("RequestDate")));
                    }
                    command.put("tableRes", new JSONObject().put("rows", rows));
                    break;
            }
            results.put(command);
        }
        return new JSONObject().put("d", results);
    }

    private String custom(HttpExchange ex, String user, String name, JSONObject args) throws JSONException {
        switch (name) {
            case "Login":
                JSONObject account = account(args.getString("email"));
                if (account == null || !account.getString("password").equals(args.getString("password"))) {
                    return "Invalid email or password";
                }
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, account.getString("email"));
                ex.getResponseHeaders().add("Set-Cookie", "session=" + sessionId + "; Path=/");
                return "success";
            case "LoginInfo":
                JSONArray info = new JSONArray();
                if (user != null) {
                    info.put(new JSONObject().put("Level", levels.getOrDefault(user, 4)).put("DataRoles", account(user).getInt("dataRoles")));
                }
                return info.toString();
            case "Logout":
                sessions.remove(sessionId(ex));
                return "success";
            case "SrcTables":
                return data.getJSONArray("reportTypes").toString();
            case "GetPlots":
                JSONArray rows = new JSONArray();
                for (JSONObject plot : plots(args)) {
                    rows.put(plot.getJSONObject("row"));
                }
                return rows.toString();
            case "SaveUserRequest":
                return save(user, args.getString("userRequestName"), args);
            case "SendCustomRequest":
                JSONObject sent = savedRequest(user, args.getString("reqid"));
                if (sent == null) {
                    return "Request not found";
                }
                save(args.getString("user"), sent.getString("Name"), sent.getJSONObject("data"));
                return "success";
            case "LoadUserRequest":
                JSONObject loaded = savedRequest(user, args.getString("requestId"));
                if (loaded == null) {
                    return "Request not found";
                }
                JSONObject filter = loaded.getJSONObject("data");
                // every stored condition carries all five keys, whatever its kind
                JSONArray conditions = new JSONArray();
                JSONArray sentConditions = new JSONArray(filter.getString("conditions"));
                for (int i = 0; i < sentConditions.length(); i++) {
                    JSONObject c = sentConditions.getJSONObject(i);
                    conditions.put(new JSONObject().put("Id", c.getInt("Id"))
                            .put("MinValue", c.optString("MinValue")).put("MaxValue", c.optString("MaxValue"))
                            .put("Values", c.has("Values") ? c.get("Values") : JSONObject.NULL)
                            .put("AllSelected", c.optBoolean("AllSelected")));
                }
                args.put("sourceTable", filter.getString("sourceTable")).put("shapes", filter.getString("shapes"))
                        .put("conditions", conditions.toString()).put("location", filter.getString("location"));
                return "success";
            default:
                return "Unknown command " + name;
        }
    }

    private String save(String user, String name, JSONObject filter) throws JSONException {
        String id = String.valueOf(nextRequestId++);
        savedRequests(user).add(new JSONObject().put("Id", id).put("Name", name)
                .put("RequestDate", "/Date(" + System.currentTimeMillis() + ")/").put("data", filter));
        return id;
    }

    /** Saved searches of a user; guests (no session) share one list. */
    private List<JSONObject> savedRequests(String user) {
        return requests.computeIfAbsent(user == null ? "" : user.toLowerCase(), k -> new ArrayList<>());
    }

    private JSONObject savedRequest(String user, String id) throws JSONException {
        for (JSONObject request : savedRequests(user)) {
            if (request.getString("Id").equals(id)) {
                return request;
            }
        }
        return null;
    }

    private JSONObject account(String email) throws JSONException {
        for (JSONObject account : list("accounts")) {
            if (account.getString("email").equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private JSONArray pdTable(String pdName, JSONObject args) throws JSONException {
        JSONArray rows = new JSONArray();
        if (pdName.equals("State")) {
            for (JSONObject state : list("states")) {
                rows.put(new JSONObject().put("Column1", "'" + state.getString("id") + "'").put("State", state.getString("name")));
            }
        } else if (pdName.equals("Counties")) {
            List<String> states = Arrays.asList(args.getString("States").replace("'", "").split(","));
            for (JSONObject county : list("counties")) {
                if (states.contains(county.getString("state"))) {
                    rows.put(new JSONObject().put("ID", county.getString("id")).put("County", county.getString("name")));
                }
            }
        } else {
            String[] condition = listCondition(args.getString("conditionId"));
            for (JSONObject item : list(condition[2])) {
                if (used(condition[1], item.getString("id"), args.optString("sourceTableId"), args.optString("Counties"))) {
                    rows.put(new JSONObject().put(condition[3], item.getString("id")).put(condition[4], item.getString("name")));
                }
            }
        }
        return rows;
    }

    /** Whether a plot of the table (any if empty) in the counties (any if empty) has this value. */
    private boolean used(String key, String value, String table, String counties) throws JSONException {
        for (JSONObject plot : list("plots")) {
            if (value.equals(value(plot, key)) && (table.isEmpty() || table.equals(plot.getString("table")))
                    && (counties.isEmpty() || Arrays.asList(counties.split(",")).contains(plot.getString("county")))) {
                return true;
            }
        }
        return false;
    }

    private JSONArray subdivisions(Map<String, String> query) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject subdivision : list("subdivisions")) {
            if (subdivision.getString("name").toLowerCase().contains(query.get("term").toLowerCase())
                    && used("SUBID", subdivision.getString("id"), query.get("tableid"), query.get("counties"))) {
                found.put(new JSONObject().put("value", subdivision.getString("id")).put("name", subdivision.getString("name")));
            }
        }
        return found;
    }

    /** Cities, subdivisions and zip codes; a value names the plot key and the value it selects. */
    private JSONArray locations(String term) throws JSONException {
        Map<String, String> all = new LinkedHashMap<>();
        for (JSONObject city : list("cities")) {
            all.put("city:" + city.getString("id"), city.getString("name"));
        }
        for (JSONObject subdivision : list("subdivisions")) {
            all.put("SUBID:" + subdivision.getString("id"), subdivision.getString("name"));
        }
        for (JSONObject plot : list("plots")) {
            String zip = plot.getJSONObject("row").optString("ZIP");
            all.put("ZIP:" + zip, zip);
        }
        JSONArray found = new JSONArray();
        for (Map.Entry<String, String> location : all.entrySet()) {
            if (location.getValue().toLowerCase().contains(term)) {
                found.put(new JSONObject().put("name", location.getValue()).put("value", location.getKey()));
            }
        }
        return found;
    }

    /** The plots the filter data selects (the payload of GetPlots and of the report form). */
    private List<JSONObject> plots(JSONObject filter) throws JSONException {
        JSONArray shapes = new JSONArray(filter.optString("shapes", "[]"));
        JSONArray conditions = new JSONArray(filter.optString("conditions", "[]"));
        JSONObject quick = new JSONObject(filter.optString("qconditions", "{}"));
        JSONArray counties = new JSONObject(filter.optString("location", "{}")).optJSONArray("Counties");
        String[] location = quick.optString("location").split(":", 2);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject plot : list("plots")) {
            JSONObject row = plot.getJSONObject("row");
            boolean match = plot.getString("table").equals(filter.optString("sourceTable"))
                    && (counties == null || counties.length() == 0 || contains(counties, plot.getString("county")))
                    && (location.length < 2 || location[1].equals(value(plot, location[0])))
                    && (shapes.length() == 0 || inShapes(shapes, row.getDouble("LATITUDE"), row.getDouble("LONGITUDE")));
            for (String[] q : QUICK) {
                String min = quick.optString(q[0]);
                match &= min.isEmpty() || row.optDouble(q[1], -1) >= Double.parseDouble(min);
            }
            for (int i = 0; i < conditions.length(); i++) {
                JSONObject c = conditions.getJSONObject(i);
                JSONArray values = c.optJSONArray("Values");
                String min = c.optString("MinValue"), max = c.optString("MaxValue");
                if (values != null) {
                    match &= values.length() == 0 || contains(values, value(plot, listCondition(c.getString("Id"))[1]));
                } else if (c.getInt("Id") == 32) {
                    match &= min.isEmpty() || min.equals(row.optString("ZIP"));
                } else if (c.getInt("Id") == 1024) {
                    match &= max.isEmpty() || max.equals(row.optString("SUBID"));
                }
            }
            if (match) {
                found.add(plot);
            }
        }
        return found;
    }

    private static boolean inShapes(JSONArray shapes, double lat, double lng) throws JSONException {
        for (int s = 0; s < shapes.length(); s++) {
            JSONArray points = shapes.getJSONObject(s).getJSONArray("Points");
            boolean inside = false;
            for (int i = 0, j = points.length() - 1; i < points.length(); j = i++) {
                double latI = points.getJSONObject(i).getDouble("Latitude"), lngI = points.getJSONObject(i).getDouble("Longitude");
                double latJ = points.getJSONObject(j).getDouble("Latitude"), lngJ = points.getJSONObject(j).getDouble("Longitude");
                if ((latI > lat) != (latJ > lat) && lng < (lngJ - lngI) * (lat - latI) / (latJ - latI) + lngI) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    private String report(JSONObject filter, String host) throws JSONException {
        reports.add(plots(filter));
        String title = "Report";
        for (JSONObject type : list("reportTypes")) {
            if (type.getString("id").equals(filter.optString("sourceTable"))) {
                title = type.getString("sourcetablename");
            }
        }
        StringBuilder html = new StringBuilder("<html><body><h2>").append(escape(title))
                .append("</h2><div id=\"ReportViewer1_ctl06_ctl04_ctl00_Menu\"><a href=\"javascript:window.print()\">Print</a> <a href=\"http://")
                .append(host).append("/api/report.pdf?key=").append(reports.size() - 1).append("\">PDF</a></div><table>");
        for (String[] cells : reportLines(reports.get(reports.size() - 1))) {
            html.append("<tr>");
            for (String cell : cells) {
                html.append("<td>").append(escape(cell)).append("</td>");
            }
            html.append("</tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private List<String[]> reportLines(List<JSONObject> plots) throws JSONException {
        List<String[]> lines = new ArrayList<>();
        lines.add(new String[]{"Marker", "Builder", "Subdivision", "City", "Zip"});
        for (JSONObject plot : plots) {
            JSONObject row = plot.getJSONObject("row");
            lines.add(new String[]{row.getString("PlotNumber"), row.optString("BUILDER"),
                    name("subdivisions", row.optString("SUBID")), name("cities", plot.optString("city")), row.optString("ZIP")});
        }
        return lines;
    }

    /** A one-page PDF with a line of text per report line. */
    private static byte[] pdf(List<String[]> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 14 TL 40 760 Td");
        for (String[] cells : lines) {
            text.append(" (").append(String.join("   ", cells).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A plain PNG of the requested size ("640x400"). */
    private static byte[] image(String size) throws IOException {
        String[] wh = size.split("x");
        // Takes any width and height, where the Street View Static API caps each side of a
        // standard request at 640 pixels.
        int width = Integer.parseInt(wh[0]), height = Integer.parseInt(wh[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0x8FA8BF);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private String name(String listName, String id) throws JSONException {
        for (JSONObject item : list(listName)) {
            if (item.getString("id").equals(id)) {
                return item.getString("name");
            }
        }
        return "";
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static String[] listCondition(String id) {
        for (String[] condition : LISTS) {
            if (condition[0].equals(id)) {
                return condition;
            }
        }
        throw new IllegalArgumentException("Not a list condition: " + id);
    }

    /** A plot attribute (city, builder, ...) or else a key of its row (SUBID, ZIP, ...). */
    private static String value(JSONObject plot, String key) throws JSONException {
        return plot.has(key) ? plot.getString(key) : plot.getJSONObject("row").optString(key);
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String sessionId(HttpExchange ex) {
        Matcher m = Pattern.compile("session=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        reply(ex, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        reply(ex, 200, type, body);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
