// Stands in for the app's server (the auth host, the data host that a login reply names in
// "server", and the heartbeat host), which cannot be reached here: a small working replacement on
// loopback that keeps its data in memory, seeded from stubs/server-data.json.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Serves every endpoint that utils/Server, HTTPUtils.uploadFile, DownloadImagesService and
 * FilesActivity call. A login opens a session whose token the data endpoints read from the
 * Authentication header (401 when missing or unknown); a client whose User-Agent names a version
 * code below minVersionCode gets 406. JSON replies are gzipped when the client accepts gzip.
 */
public class ServerReplacement {

    private static final Path DATA_FILE = Path.of("stubs", "server-data.json");

    private static final String API = "/api/v1";
    private static final String DATA = API + "/selnoza";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The version code in the app's User-Agent, e.g. 12 in "Selnoza/1.2 (12; Android 14)".
     */
    private static final Pattern VERSION_CODE = Pattern.compile("\\((\\d+);");

    /**
     * A device as the server knows it, found again by the androidId of its deviceInfo.
     */
    private static class Device {
        final String id;
        final String androidId;
        JsonNode info;
        final List<ObjectNode> messages = new ArrayList<>();
        final List<ObjectNode> heartbeats = new ArrayList<>();

        Device(String id, String androidId) {
            this.id = id;
            this.androidId = androidId;
        }
    }

    /**
     * One login: the user and the device it was made from.
     */
    private record Session(ObjectNode user, Device device) {}

    /**
     * A record's file, or an uploaded image (formData null: the upload does not name its record).
     */
    private record StoredFile(String formData, String field, String filename, String type, byte[] bytes) {}

    private final int minVersionCode;
    private final List<ObjectNode> users = new ArrayList<>();
    private final ArrayNode formTypes;
    private final Map<String, ObjectNode> records = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private HttpServer http;
    private String url;

    /**
     * Seeded from DATA_FILE, read from the working directory (the project's root).
     */
    public ServerReplacement() throws IOException {
        JsonNode seed = MAPPER.readTree(Files.readAllBytes(DATA_FILE));
        minVersionCode = seed.path("minVersionCode").asInt(0);
        seed.path("users").forEach(u -> users.add((ObjectNode) u));
        formTypes = (ArrayNode) seed.path("formTypes");
        seed.path("records").forEach(r -> records.put(r.path("_id").asText(), (ObjectNode) r));
        for (JsonNode f : seed.path("files")) {
            files.put(f.path("_id").asText(), new StoredFile(f.path("formData").asText(), f.path("field").asText(),
                    f.path("filename").asText(), f.path("contentType").asText(),
                    f.path("text").asText().getBytes(StandardCharsets.UTF_8)));
        }
        for (JsonNode d : seed.path("devices")) {
            Device device = new Device(d.path("_id").asText(), d.path("androidId").asText());
            d.path("messages").forEach(m -> device.messages.add((ObjectNode) m));
            devices.put(device.id, device);
        }
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 takes a free one) and returns the base URL, which
     * is also what a login reply names as "server".
     */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The heartbeats stored for a device, oldest first (none for an unknown device).
     */
    public List<ObjectNode> heartbeats(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? List.of() : device.heartbeats;
    }

    /**
     * The deviceInfo that the last login from a device sent, or null.
     */
    public JsonNode deviceInfo(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.info;
    }

    /**
     * Starts on the port of the first argument (8080 without one) and prints the base URL.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        System.out.println(new ServerReplacement().start(port));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            Matcher version = VERSION_CODE.matcher(agent == null ? "" : agent);
            if (version.find() && Integer.parseInt(version.group(1)) < minVersionCode) {
                error(ex, 406, "update the app");
                return;
            }
            List<String> a;
            if (match(ex, "POST " + API + "/selnoza-auth/login") != null) {
                login(ex);
            } else if (match(ex, "POST " + API + "/selnoza-auth/glogin") != null) {
                googleLogin(ex);
            } else if (match(ex, "POST " + API + "/validate/google") != null) {
                validateGoogle(ex);
            } else if ((a = match(ex, "POST " + API + "/heartbeats/*")) != null) {
                heartbeat(ex, a.get(0));
            } else if (ex.getRequestURI().getPath().startsWith(DATA + "/")) {
                Session s = sessions.get(ex.getRequestHeaders().getFirst("Authentication"));
                if (s == null) {
                    error(ex, 401, "unknown token");
                } else if (match(ex, "GET " + DATA + "/form-types") != null) {
                    json(ex, 200, formTypes);
                } else if (match(ex, "GET " + DATA + "/form-data-list") != null) {
                    ArrayNode ids = MAPPER.createArrayNode();
                    records.keySet().forEach(ids::add);
                    json(ex, 200, ids);
                } else if (match(ex, "POST " + DATA + "/form-datas") != null) {
                    formDatas(ex);
                } else if (match(ex, "POST " + DATA + "/form-datas/new") != null) {
                    createFormData(ex, s);
                } else if (match(ex, "PUT " + DATA + "/form-datas/new") != null) {
                    updateFormData(ex, s);
                } else if ((a = match(ex, "POST " + DATA + "/images/new/*")) != null) {
                    uploadImage(ex, a.get(0));
                } else if ((a = match(ex, "GET " + DATA + "/messages/*")) != null) {
                    messages(ex, a.get(0));
                } else if ((a = match(ex, "POST " + DATA + "/messages/*")) != null) {
                    markMessages(ex, a.get(0));
                } else if ((a = match(ex, "GET " + DATA + "/files-info/*/*")) != null) {
                    filesInfo(ex, a.get(0), a.get(1));
                } else if ((a = match(ex, "GET " + DATA + "/download/*/file/*")) != null) {
                    download(ex, a.get(0), a.get(1));
                } else {
                    error(ex, 404, "no such endpoint");
                }
            } else {
                error(ex, 404, "no such endpoint");
            }
        } catch (IOException | RuntimeException e) {
            // A body that does not parse is the client's fault.
            error(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /**
     * The path segments that "*" stands for, when the request's method and path fit the pattern
     * ("GET /a/ * /b"), else null.
     */
    private static List<String> match(HttpExchange ex, String pattern) {
        String[] want = pattern.split(" ", 2);
        if (!want[0].equals(ex.getRequestMethod())) return null;
        String[] p = want[1].split("/", -1), got = ex.getRequestURI().getPath().split("/", -1);
        if (p.length != got.length) return null;
        List<String> params = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals("*") && !got[i].isEmpty()) params.add(got[i]);
            else if (!p[i].equals(got[i])) return null;
        }
        return params;
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        ObjectNode user = user(form.get("username"));
        if (user == null || !user.path("password").asText().equals(form.get("password"))) {
            error(ex, 401, "wrong username or password");
        } else {
            json(ex, 200, openSession(user, form.get("deviceInfo")));
        }
    }

    /**
     * Names the users whose Google token is the one sent: {"users": ["ana", ...]}.
     */
    private void validateGoogle(HttpExchange ex) throws IOException {
        String token = form(ex).get("gtoken");
        ArrayNode names = MAPPER.createArrayNode();
        for (ObjectNode u : users) {
            if (!u.path("googleToken").asText().isEmpty() && u.path("googleToken").asText().equals(token)) {
                names.add(u.path("username").asText());
            }
        }
        if (names.isEmpty()) {
            error(ex, 401, "unknown Google token");
        } else {
            json(ex, 200, MAPPER.createObjectNode().set("users", names));
        }
    }

    private void googleLogin(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        ObjectNode user = user(form.get("username"));
        String token = form.get("gtoken");
        if (user == null || token == null || !token.equals(user.path("googleToken").asText())) {
            error(ex, 401, "unknown Google token");
        } else {
            json(ex, 200, openSession(user, form.get("deviceInfo")));
        }
    }

    /**
     * Registers the device that deviceInfo describes (the same androidId finds the same device)
     * and answers the user, without its secrets, with a new token, this server and the device id.
     */
    private ObjectNode openSession(ObjectNode user, String deviceInfo) throws IOException {
        JsonNode info = MAPPER.readTree(deviceInfo == null ? "{}" : deviceInfo);
        String androidId = info.path("androidId").asText();
        Device device = null;
        for (Device d : devices.values()) {
            if (!androidId.isEmpty() && androidId.equals(d.androidId)) device = d;
        }
        if (device == null) {
            device = new Device("dev-" + UUID.randomUUID(), androidId);
            devices.put(device.id, device);
        }
        device.info = info;
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, device));
        ObjectNode reply = user.deepCopy();
        reply.remove(List.of("password", "googleToken"));
        reply.put("server", url).put("authToken", token).put("deviceId", device.id);
        return reply;
    }

    private ObjectNode user(String username) {
        for (ObjectNode u : users) {
            if (u.path("username").asText().equals(username)) return u;
        }
        return null;
    }

    /**
     * Stores the positions sent, with the app and Android versions, under the device.
     */
    private void heartbeat(HttpExchange ex, String deviceId) throws IOException {
        Map<String, String> form = form(ex);
        Device device = devices.get(deviceId);
        JsonNode payload = MAPPER.readTree(form.getOrDefault("payload", ""));
        if (device == null) {
            error(ex, 404, "unknown device");
        } else if (payload == null || !payload.isArray()) {
            error(ex, 400, "payload must be an array");
        } else {
            ObjectNode beat = MAPPER.createObjectNode().put("receivedAt", System.currentTimeMillis())
                    .put("appVersion", form.get("appVersion")).put("appVersionCode", form.get("appVersionCode"))
                    .put("androidVersion", form.get("androidVersion"));
            beat.set("payload", payload);
            device.heartbeats.add(beat);
            json(ex, 200, MAPPER.createObjectNode().put("stored", payload.size()));
        }
    }

    /**
     * The records of the ids sent (a JSON array in the "ids" field); unknown ids are left out.
     */
    private void formDatas(HttpExchange ex) throws IOException {
        ArrayNode found = MAPPER.createArrayNode();
        for (JsonNode id : MAPPER.readTree(form(ex).get("ids"))) {
            if (records.containsKey(id.asText())) found.add(records.get(id.asText()));
        }
        json(ex, 200, found);
    }

    /**
     * {_id, formType, data}: a known form type and a new id are stored (409 for an id in use).
     */
    private void createFormData(HttpExchange ex, Session s) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        String id = body.path("_id").asText();
        if (id.isEmpty() || formType(body.path("formType").asText()) == null || !body.path("data").isObject()) {
            error(ex, 400, "_id, a known formType and data are needed");
        } else if (records.containsKey(id)) {
            error(ex, 409, "id in use");
        } else {
            json(ex, 200, store(s, body, "new"));
        }
    }

    /**
     * An unknown record is 404; one whose form type may not be edited, or that the payload gives
     * another form type, is 409 (no access).
     */
    private void updateFormData(HttpExchange ex, Session s) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        ObjectNode stored = records.get(body.path("_id").asText());
        if (!body.path("data").isObject()) {
            error(ex, 400, "data is needed");
        } else if (stored == null) {
            error(ex, 404, "unknown record");
        } else if (!stored.path("formType").asText().equals(body.path("formType").asText())
                || !formType(stored.path("formType").asText()).path("edit").asBoolean(false)) {
            error(ex, 409, "record may not be changed");
        } else {
            json(ex, 200, store(s, body, "update"));
        }
    }

    /**
     * Stores the record as of now and leaves a message for every other device with a session, so
     * that its users fetch the record again.
     */
    private ObjectNode store(Session s, JsonNode body, String type) {
        ObjectNode record = MAPPER.createObjectNode().put("_id", body.path("_id").asText())
                .put("formType", body.path("formType").asText());
        record.set("data", body.path("data"));
        record.put("updatedAt", System.currentTimeMillis());
        records.put(record.path("_id").asText(), record);
        for (Session other : sessions.values()) {
            if (other.device() == s.device() || hasUnread(other, record)) continue;
            other.device().messages.add(MAPPER.createObjectNode().put("id", UUID.randomUUID().toString())
                    .put("user", other.user().path("_id").asText()).put("type", type)
                    .put("formType", record.path("formType").asText()).put("formDataId", record.path("_id").asText())
                    .put("code", record.path("data").path("code").asText()));
        }
        return record;
    }

    private static boolean hasUnread(Session s, ObjectNode record) {
        for (ObjectNode m : s.device().messages) {
            if (!m.path("read").asBoolean() && m.path("user").asText().equals(s.user().path("_id").asText())
                    && m.path("formDataId").asText().equals(record.path("_id").asText())) return true;
        }
        return false;
    }

    private JsonNode formType(String hardname) {
        for (JsonNode ft : formTypes) {
            if (ft.path("hardname").asText().equals(hardname)) return ft;
        }
        return null;
    }

    /**
     * The single "file" part of a multipart form is stored under the id that ends the path.
     */
    private void uploadImage(HttpExchange ex, String id) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = at < 0 ? null : "--" + contentType.substring(at + 9).trim();
        int head = boundary == null ? -1 : text.indexOf(boundary);
        int start = head < 0 ? -1 : text.indexOf("\r\n\r\n", head);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
        if (end < 0) {
            error(ex, 400, "a multipart file is needed");
            return;
        }
        String headers = text.substring(head, start);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
        byte[] bytes = new byte[end - start - 4];
        System.arraycopy(body, start + 4, bytes, 0, bytes.length);
        files.put(id, new StoredFile(null, null, name.find() ? name.group(1) : id,
                type.find() ? type.group(1) : "application/octet-stream", bytes));
        json(ex, 201, MAPPER.createObjectNode().put("_id", id).put("size", bytes.length));
    }

    /**
     * The device's unread messages.
     */
    private void messages(HttpExchange ex, String deviceId) throws IOException {
        Device device = devices.get(deviceId);
        if (device == null) {
            error(ex, 404, "unknown device");
            return;
        }
        ArrayNode unread = MAPPER.createArrayNode();
        for (ObjectNode m : device.messages) {
            if (!m.path("read").asBoolean()) unread.add(m.deepCopy().without("read"));
        }
        json(ex, 200, unread);
    }

    private void markMessages(HttpExchange ex, String deviceId) throws IOException {
        Device device = devices.get(deviceId);
        JsonNode ids = MAPPER.readTree(form(ex).get("ids"));
        if (device == null) {
            error(ex, 404, "unknown device");
            return;
        }
        int marked = 0;
        for (ObjectNode m : device.messages) {
            for (JsonNode id : ids) {
                if (id.asText().equals(m.path("id").asText()) && !m.path("read").asBoolean()) {
                    m.put("read", true);
                    marked++;
                }
            }
        }
        json(ex, 200, MAPPER.createObjectNode().put("marked", marked));
    }

    /**
     * The files of one field of a record: [{_id, filename}].
     */
    private void filesInfo(HttpExchange ex, String formDataId, String field) throws IOException {
        if (!records.containsKey(formDataId)) {
            error(ex, 404, "unknown record");
            return;
        }
        ArrayNode list = MAPPER.createArrayNode();
        files.forEach((id, f) -> {
            if (formDataId.equals(f.formData()) && field.equals(f.field())) {
                list.addObject().put("_id", id).put("filename", f.filename());
            }
        });
        json(ex, 200, list);
    }

    private void download(HttpExchange ex, String formDataId, String fileId) throws IOException {
        StoredFile f = files.get(fileId);
        if (f == null || (f.formData() != null && !f.formData().equals(formDataId))) {
            error(ex, 404, "unknown file");
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.filename() + "\"");
        send(ex, 200, f.bytes(), f.type());
    }

    /**
     * The fields of a form-encoded body.
     */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, MAPPER.createObjectNode().put("error", message));
    }

    private static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, MAPPER.writeValueAsBytes(body), JSON);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (JSON.equals(type) && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
