// Stand-in for the back-office server (absws4mobile SOAP and absmobilerestservices REST), which cannot be
// had here: one loopback port answering the seven operations of shared/notes/server-protocol.md from its data
// file (layout in stubs/backoffice/README.md) and storing what the app sends, in memory and in a state file.
package backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

public final class BackOfficeServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final Set<String> PLANT_ONLY = Set.of("PC", "devices", "lookupMCUL");
    private static final Set<String> DEVICE_ONLY = Set.of("MC", "users", "base");
    private static final Pattern DATE_TOKEN = Pattern.compile("\\$\\{(TODAY|NOW)([+-]\\d+)?}");
    private static final String OK = "OK";

    private final HttpServer http;
    private final JsonObject data;
    private final Path stateFile;
    /**
     * {"uploads":{"PC/MC":[tx]}, "exported":{"PC/MC":[routeId]}, "marks":{"PC/MC":[request]}, "matUnits":{"PC/MC":[{IDC,RCID,ID}]},
     * "notes":{"PC":[note]}}
     */
    private final JsonObject state = new JsonObject();

    private BackOfficeServer(HttpServer http, JsonObject data, Path stateFile) {
        this.http = http;
        this.data = data;
        this.stateFile = stateFile;
        for (String bucket : new String[]{"uploads", "exported", "marks", "matUnits", "notes"}) {
            state.add(bucket, new JsonObject());
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port); the state file is dataFile + ".state.json", started empty. */
    public static BackOfficeServer start(int port, Path dataFile) throws IOException {
        return start(port, dataFile, Paths.get(dataFile + ".state.json"));
    }

    public static BackOfficeServer start(int port, Path dataFile, Path stateFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        BackOfficeServer server = new BackOfficeServer(http, data, stateFile);
        server.save();
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** args: [port (default 8090)] [dataFile (default stubs/backoffice/data.json)] [stateFile]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/backoffice/data.json");
        BackOfficeServer server = args.length > 2 ? start(port, dataFile, Paths.get(args[2])) : start(port, dataFile);
        System.out.println("Back-office stand-in on http://127.0.0.1:" + server.getPort()
                + " (SOAP /absws4mobileapps/absws4mobile, REST /absmobilerestservices/rest/ra/v1/<op>), state in "
                + server.stateFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Path stateFile() {
        return stateFile;
    }

    /** Transactions uploaded by the device, as sent (SOAP: arg6 attributes as strings; REST: the JSON items). */
    public synchronized List<JsonObject> uploadedTransactions(String plant, String device) {
        return objects(stored("uploads", plant + "/" + device));
    }

    /** Route ids (ORID) the device marked as exported, in order, without repeats. */
    public synchronized List<Long> exportedRoutes(String plant, String device) {
        List<Long> ids = new ArrayList<>();
        stored("exported", plant + "/" + device).forEach(e -> ids.add(e.getAsLong()));
        return ids;
    }

    /** The markRoutesAsExportedToPDA requests as sent, without the password (REST: AV PC MC RL FT; SOAP: AV MU PC MC arg6). */
    public synchronized List<JsonObject> markRequests(String plant, String device) {
        return objects(stored("marks", plant + "/" + device));
    }

    /** Mat carry units handed out by loadMatCarryUnitAsExtraUnit: {"IDC","RCID","ID"}. */
    public synchronized List<JsonObject> loadedMatCarryUnits(String plant, String device) {
        return objects(stored("matUnits", plant + "/" + device));
    }

    /** Follow-up notes made from synchronizeContactData transactions, all plants: {"ID","CI","NO","CN","FN","CT"}. */
    public synchronized List<JsonObject> contactNotes() {
        List<JsonObject> all = new ArrayList<>();
        state.getAsJsonObject("notes").entrySet().forEach(e -> all.addAll(objects(e.getValue().getAsJsonArray())));
        return all;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            int rest = path.indexOf("/rest/ra/v1/");
            if (rest >= 0) {
                String op = path.substring(rest + 12).replaceAll("/+$", "");
                JsonObject req;
                try {
                    req = body.length == 0 ? new JsonObject()
                            : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    reply(ex, 400, "text/plain", "bad JSON: " + e.getMessage());
                    return;
                }
                Object res = call(op, req, false, ex.getRequestHeaders().getFirst("Authorization"));
                if (res == null) {
                    reply(ex, 404, "text/plain", "unknown operation " + op);
                } else {
                    reply(ex, 200, "application/json;charset=utf-8",
                            GSON.toJson(res instanceof String ? new JsonPrimitive((String) res) : (JsonElement) res));
                }
            } else if (path.endsWith("/absws4mobile") && "POST".equals(ex.getRequestMethod())) {
                String soapType = "application/soap+xml;charset=utf-8";
                Element method;
                try {
                    method = SoapXml.method(body);
                } catch (Exception e) {
                    reply(ex, 500, soapType, SoapXml.fault("bad SOAP request: " + e.getMessage()));
                    return;
                }
                String op = SoapXml.localName(method);
                Object res = call(op, SoapXml.request(method), true, null);
                if (res == null) {
                    reply(ex, 500, soapType, SoapXml.fault("unknown operation " + op));
                } else {
                    boolean noSuffix = op.equals("synchronizeDeliveryPointImages") || op.equals("loadMatCarryUnitAsExtraUnit");
                    reply(ex, 200, soapType, SoapXml.envelope(op + "Response", noSuffix ? op : op + "Response", res));
                }
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /**
     * The answer of one operation: a String error code or a REST-shaped object; null for an unknown operation.
     * auth is REST's Authorization header (SOAP sends the user and password as arguments).
     */
    private synchronized Object call(String op, JsonObject req, boolean soap, String auth) {
        String[] login = soap ? new String[]{str(req, "MU"), soapPassword(str(req, "PW"))} : restLogin(auth);
        Object res;
        switch (op) {
            case "testConnection":
                return OK;
            case "downloadAllData":
                res = download(identify(req, login));
                break;
            case "markRoutesAsExportedToPDA":
                return mark(identify(req, login), req, soap);
            case "uploadRouteData":
                return upload(identify(req, login), req, soap);
            case "synchronizeDeliveryPointImages":
                res = images(identify(req, login), req);
                break;
            case "loadMatCarryUnitAsExtraUnit":
                res = matCarryUnit(identify(req, login), req, soap);
                break;
            case "synchronizeContactData":
                res = soap ? null : contacts(identify(req, login), req);
                break;
            default:
                return null;
        }
        if (res != null) {
            resolveDates((JsonElement) res);
        }
        return res;
    }

    /** The caller's plant, device and user, or the error code the protocol gives for the first failing check. */
    private static final class Caller {
        JsonObject plant;
        JsonObject device;
        JsonObject user;
        String error;

        String key() {
            return str(plant, "PC") + "/" + str(device, "MC");
        }
    }

    /** login: the user name and the clear password the app sent (null when it cannot be read). */
    private Caller identify(JsonObject req, String[] login) {
        Caller c = new Caller();
        JsonElement minAV = data.get("minAV");
        String user = login[0];
        if (minAV != null && toLong(str(req, "AV"), -1) < minAV.getAsLong()) {
            c.error = "998";
        } else if (user.isEmpty()) {
            c.error = "ERR_LOGIN_001";
        } else if ((c.plant = find(array(data, "plants"), "PC", str(req, "PC"))) == null) {
            c.error = "ERR_LOGIN_002";
        } else if ((c.device = find(array(c.plant, "devices"), "MC", str(req, "MC"))) == null) {
            c.error = "ERR_LOGIN_003";
        } else {
            c.user = find(array(c.device, "users"), "MU", user);
            if (c.user == null || !str(c.user, "PW").equals(login[1])) {
                c.user = null;
                c.error = "ERR_LOGIN_006";
            }
        }
        return c;
    }

    /**
     * Plant data with the device's entries over it (over those of the device named by its "base" first): a deep copy
     * in the REST download shape. A device's configuration rows (CFL) replace the rows of the same name (PN).
     */
    private static JsonObject view(Caller c) {
        JsonObject v = new JsonObject();
        c.plant.entrySet().stream().filter(e -> !PLANT_ONLY.contains(e.getKey()))
                .forEach(e -> v.add(e.getKey(), e.getValue().deepCopy()));
        JsonObject base = find(array(c.plant, "devices"), "MC", str(c.device, "base"));
        for (JsonObject device : base == null ? List.of(c.device) : List.of(base, c.device)) {
            for (Map.Entry<String, JsonElement> e : device.entrySet()) {
                if (DEVICE_ONLY.contains(e.getKey())) {
                    continue;
                }
                if (!"CFL".equals(e.getKey())) {
                    v.add(e.getKey(), e.getValue().deepCopy());
                    continue;
                }
                JsonArray rows = array(v, "CFL");
                for (JsonElement row : e.getValue().getAsJsonArray()) {
                    JsonObject same = find(rows, "PN", str(row.getAsJsonObject(), "PN"));
                    if (same != null) {
                        rows.remove(same);
                    }
                    rows.add(row.deepCopy());
                }
                v.add("CFL", rows);
            }
        }
        return v;
    }

    /**
     * The device's routes except those ended (an uploaded type-101 transaction for the ORID) and those the device
     * marked as exported (it has them already); no such route gives ERR_ROUTE_002 with only the device row and
     * configuration.
     */
    private JsonObject download(Caller c) {
        JsonObject r = new JsonObject();
        r.addProperty("EC", c.error != null ? c.error : OK);
        r.add("ABSV", data.get("ABSV"));
        if (c.error != null) {
            return r;
        }
        JsonObject v = view(c);
        if (c.user != null && c.user.has("SUID")) {
            r.add("SUID", c.user.get("SUID"));
        }
        JsonArray routes = new JsonArray();
        JsonArray exported = stored("exported", c.key());
        for (JsonElement route : array(v, "RTL")) {
            long id = num(route.getAsJsonObject(), "ORID");
            if (!ended(c, id) && !exported.contains(new JsonPrimitive(id))) {
                routes.add(route);
            }
        }
        if (routes.size() == 0) {
            r.addProperty("EC", "ERR_ROUTE_002");
            for (String key : new String[]{"ABSV", "MBID", "PN", "PA", "PCI", "PS", "CFL"}) {
                if (v.has(key)) {
                    r.add(key, v.get(key));
                }
            }
            return r;
        }
        v.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        r.add("RTL", routes);
        if (v.has("CNL")) {
            r.add("CNL", contactList(c, null));
        }
        return r;
    }

    private boolean ended(Caller c, long routeId) {
        for (JsonElement t : stored("uploads", c.key())) {
            if (t.isJsonObject() && "101".equals(str(t.getAsJsonObject(), "type")) && num(t.getAsJsonObject(), "rID") == routeId) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the request as sent, less the password (REST's FT token among it), and records the route ids (SOAP arg6 rID, REST RL[].RID). */
    private String mark(Caller c, JsonObject req, boolean soap) {
        if (c.error != null) {
            return c.error;
        }
        JsonObject kept = req.deepCopy();
        kept.remove("PW");
        stored("marks", c.key()).add(kept);
        JsonArray ids = stored("exported", c.key());
        for (JsonElement e : array(req, soap ? "arg6" : "RL")) {
            long id = num(e.getAsJsonObject(), soap ? "rID" : "RID");
            if (id != 0 && !ids.contains(new JsonPrimitive(id))) {
                ids.add(id);
            }
        }
        save();
        return OK;
    }

    private String upload(Caller c, JsonObject req, boolean soap) {
        if (c.error != null) {
            return c.error;
        }
        stored("uploads", c.key()).addAll(soap ? array(req, "arg6") : transactions(req));
        save();
        return OK;
    }

    /** REST transaction list: key "TRL", else the first list in the request (the key is not fixed by the client). */
    private static JsonArray transactions(JsonObject req) {
        if (req.has("TRL") && req.get("TRL").isJsonArray()) {
            return req.getAsJsonArray("TRL");
        }
        for (Map.Entry<String, JsonElement> e : req.entrySet()) {
            if (e.getValue().isJsonArray()) {
                return e.getValue().getAsJsonArray();
            }
        }
        return new JsonArray();
    }

    /** Images (DPIL) of the delivery points of the requested routes' customers and stops, minus those in DIL. */
    private JsonObject images(Caller c, JsonObject req) {
        JsonObject r = new JsonObject();
        r.addProperty("EC", c.error != null ? c.error : OK);
        JsonArray list = new JsonArray();
        r.add("DPIL", list);
        if (c.error != null) {
            return r;
        }
        JsonObject v = view(c);
        Set<Long> routeIds = longs(array(req, "RCL"));
        array(req, "DPR").forEach(e -> routeIds.add(num(e.getAsJsonObject(), "RC")));
        Set<Long> held = longs(array(req, "DIL"));
        Set<Long> customers = new HashSet<>();
        Set<Long> points = new HashSet<>();
        for (JsonElement route : array(v, "RTL")) {
            if (routeIds.isEmpty() || routeIds.contains(num(route.getAsJsonObject(), "ORID"))) {
                for (JsonElement stop : array(route.getAsJsonObject(), "STL")) {
                    customers.add(num(stop.getAsJsonObject(), "CUSTID"));
                    points.add(num(stop.getAsJsonObject(), "DPI"));
                }
            }
        }
        for (JsonElement dp : array(v, "DPL")) {
            if (customers.contains(num(dp.getAsJsonObject(), "CU"))) {
                points.add(num(dp.getAsJsonObject(), "ID"));
            }
        }
        for (JsonElement image : array(v, "DPIL")) {
            JsonObject o = image.getAsJsonObject();
            if (points.contains(num(o, "DP")) && !held.contains(num(o, "DPI"))) {
                list.add(o);
            }
        }
        return r;
    }

    /**
     * Looks IDC up (ID or SID) in the plant's lookupMCUL and the download MCUL. REST always gets an MCU object
     * (empty on error: the client saves it unchecked); SOAP leaves matCarryUnit out on error.
     */
    private JsonObject matCarryUnit(Caller c, JsonObject req, boolean soap) {
        JsonObject r = new JsonObject();
        String ec = c.error;
        JsonObject unit = null;
        String idc = str(req, "IDC");
        long routeId = num(req, "RCID");
        if (ec == null) {
            JsonArray candidates = array(c.plant, "lookupMCUL").deepCopy();
            candidates.addAll(array(view(c), "MCUL"));
            for (JsonElement e : candidates) {
                JsonObject u = e.getAsJsonObject();
                if (!idc.isEmpty() && (idc.equals(str(u, "ID")) || idc.equals(str(u, "SID")))) {
                    unit = u;
                    break;
                }
            }
            long preparedFor = unit == null ? 0 : num(unit, "RT");
            ec = unit == null ? "ERR_MAT_CARRY_UNIT_001" : preparedFor > 0 && preparedFor != routeId ? "ERR_MAT_CARRY_UNIT_003" : OK;
        }
        r.addProperty("EC", ec);
        if (OK.equals(ec)) {
            if (routeId > 0) {
                unit.addProperty("RT", routeId);
            }
            r.add("MCU", unit);
            JsonObject record = new JsonObject();
            record.addProperty("IDC", idc);
            record.addProperty("RCID", routeId);
            record.addProperty("ID", str(unit, "ID"));
            stored("matUnits", c.key()).add(record);
            save();
        } else if (!soap) {
            r.add("MCU", new JsonObject());
        }
        return r;
    }

    /**
     * Stores each sent type-205 transaction with a note text as a follow-up note (CI=l5, NO=s2, CN=s3,
     * FN=author's name by suID, CT=cs), then answers the contacts (CNL, with their FNL) of the customers on
     * the route RCID (all device routes when absent) and all their notes (FNL).
     */
    private JsonObject contacts(Caller c, JsonObject req) {
        JsonObject r = new JsonObject();
        r.addProperty("EC", c.error != null ? c.error : OK);
        if (c.error != null) {
            return r;
        }
        JsonArray notes = stored("notes", str(c.plant, "PC"));
        long nextId = 1;
        for (JsonElement contact : contactList(c, null)) {
            for (JsonElement note : array(contact.getAsJsonObject(), "FNL")) {
                nextId = Math.max(nextId, num(note.getAsJsonObject(), "ID") + 1);
            }
        }
        for (JsonElement e : transactions(req)) {
            JsonObject t = e.getAsJsonObject();
            if (!"205".equals(str(t, "type")) || str(t, "s2").isEmpty()) {
                continue;
            }
            JsonObject note = new JsonObject();
            note.addProperty("ID", nextId++);
            note.addProperty("CI", num(t, "l5"));
            note.addProperty("NO", str(t, "s2"));
            note.addProperty("CN", str(t, "s3"));
            note.addProperty("FN", fullName(c, num(t, "suID")));
            note.addProperty("CT", num(t, "cs"));
            notes.add(note);
        }
        save();
        long routeId = Math.max(num(req, "RCID"), Math.max(num(req, "RID"), num(req, "RC")));
        Set<Long> customers = new HashSet<>();
        for (JsonElement route : array(view(c), "RTL")) {
            if (routeId == 0 || num(route.getAsJsonObject(), "ORID") == routeId) {
                array(route.getAsJsonObject(), "STL").forEach(s -> customers.add(num(s.getAsJsonObject(), "CUSTID")));
            }
        }
        JsonArray contacts = contactList(c, customers);
        JsonArray followUps = new JsonArray();
        contacts.forEach(contact -> followUps.addAll(array(contact.getAsJsonObject(), "FNL")));
        r.add("CNL", contacts);
        r.add("FNL", followUps);
        return r;
    }

    /** CNL (of customers, or all), each contact's FNL extended with the stored notes for its ORID. */
    private JsonArray contactList(Caller c, Set<Long> customers) {
        JsonArray stored = stored("notes", str(c.plant, "PC"));
        JsonArray out = new JsonArray();
        for (JsonElement e : array(view(c), "CNL")) {
            JsonObject contact = e.getAsJsonObject();
            if (customers != null && !customers.contains(num(contact, "CUID"))) {
                continue;
            }
            JsonArray notes = array(contact, "FNL");
            for (JsonElement note : stored) {
                if (num(note.getAsJsonObject(), "CI") == num(contact, "ORID")) {
                    notes.add(note.deepCopy());
                }
            }
            if (notes.size() > 0) {
                contact.add("FNL", notes);
            }
            out.add(contact);
        }
        return out;
    }

    private static String fullName(Caller c, long systemUserId) {
        for (JsonElement u : array(c.device, "users")) {
            if (num(u.getAsJsonObject(), "SUID") == systemUserId) {
                return str(u.getAsJsonObject(), "FN");
            }
        }
        return c.user != null ? str(c.user, "FN") : "";
    }

    /** SOAP's PW: the app's ABSCripto.encryptPassword (PBEWithMD5AndDES, Base64) undone; null when it does not decrypt. */
    private static String soapPassword(String pw) {
        try {
            byte[] salt = {(byte) 0x28, (byte) 0x9A, (byte) 0x7B, (byte) 0xA8, (byte) 0xF4, (byte) 0x4E, (byte) 0x3B, (byte) 0x8A};
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES")
                    .generateSecret(new PBEKeySpec("PASSWORD".toCharArray())), new PBEParameterSpec(salt, 542));
            return new String(cipher.doFinal(Base64.getDecoder().decode(pw)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * REST's Authorization header: Basic of the user name and password, each encrypted by the app's
     * AESCripto.encryptAES256 (PBKDF2 key, AES/GCM, Base64). {user, password}; {"", null} when absent or unreadable.
     */
    private static String[] restLogin(String header) {
        try {
            String pair = new String(Base64.getDecoder().decode(header.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return new String[]{aesDecrypt(pair.substring(0, colon)), aesDecrypt(pair.substring(colon + 1))};
        } catch (Exception e) {
            return new String[]{"", null};
        }
    }

    private static String aesDecrypt(String text) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                "QlnxzswiNA4f4VhruK5c5XSV".toCharArray(), "fkP7xWV93DQjTMPR".getBytes(StandardCharsets.UTF_8), 2048, 256)).getEncoded();
        byte[] iv = {(byte) 0x45, (byte) 0x98, (byte) 0x62, (byte) 0xCA, (byte) 0x5D, (byte) 0x42, (byte) 0x46, (byte) 0x64,
                (byte) 0xAF, (byte) 0x8B, (byte) 0xD2, (byte) 0x56};
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** "${TODAY}", "${TODAY+n}", "${TODAY-n}" -> yyyyMMdd; "${NOW}" (+/-n days) -> yyyyMMddHHmmss in UTC. */
    private static void resolveDates(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                JsonElement date = date(x.getValue());
                if (date != null) {
                    x.setValue(date);
                } else {
                    resolveDates(x.getValue());
                }
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                JsonElement date = date(a.get(i));
                if (date != null) {
                    a.set(i, date);
                } else {
                    resolveDates(a.get(i));
                }
            }
        }
    }

    private static JsonElement date(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            return null;
        }
        Matcher m = DATE_TOKEN.matcher(e.getAsString());
        if (!m.matches()) {
            return null;
        }
        int days = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        String digits = m.group(1).equals("TODAY")
                ? LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE)
                : LocalDateTime.now(ZoneOffset.UTC).plusDays(days).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        return new JsonPrimitive(Long.parseLong(digits));
    }

    /** The state list for bucket/key, created when absent. */
    private JsonArray stored(String bucket, String key) {
        JsonObject map = state.getAsJsonObject(bucket);
        if (!map.has(key)) {
            map.add(key, new JsonArray());
        }
        return map.getAsJsonArray(key);
    }

    private void save() {
        try {
            Files.writeString(stateFile, PRETTY.toJson(state));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsJsonObject().deepCopy()));
        return list;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (!value.isEmpty() && e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The list under key (the live one), or a new empty list. */
    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static Set<Long> longs(JsonArray array) {
        Set<Long> set = new HashSet<>();
        array.forEach(e -> set.add(toLong(e.isJsonPrimitive() ? e.getAsString() : "", 0)));
        return set;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key) {
        return toLong(str(o, key), 0);
    }

    private static long toLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
