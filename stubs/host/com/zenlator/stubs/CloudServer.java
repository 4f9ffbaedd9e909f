package com.zenlator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (see README) for the maker's cloud, a small HTTP server on 127.0.0.1 under
 * /backend/datacenter/cgm-record/. authorization and verificationAuthority are licence checks and
 * always refuse. saveCgmRecordData and saveOtaUpdateRecord keep the JSON they get and answer
 * code 200 for a well-formed body, 400 otherwise. getOtaVersion lists the configuration and
 * firmware files present in its folder with their md5 and a url under /files/, where it serves them.
 */
public class CloudServer implements AutoCloseable {
    private static final String BASE = "/backend/datacenter/cgm-record/";
    private static final String[][] FILES = {{"ini7", "settings7.json"}, {"ini10", "settings10.json"},
            {"ini14", "settings14.json"}, {"G7_T01", "G7_T01.zip"}, {"G7_T01A", "G7_T01A.zip"},
            {"G7_T01B", "G7_T01B.zip"}};
    private static final String[] RECORD_KEYS = {"deviceSn", "deviceTime", "data", "sensorId"};
    private static final String[] OTA_KEYS = {"userId", "deviceSn", "operationType", "oldVersion",
            "concurrentVersion", "updatedTime", "result"};

    private final HttpServer server;
    private final File folder;
    private final String version;
    /** Each upload's records, in the order they came. */
    public final List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> otaRecords = Collections.synchronizedList(new ArrayList<>());
    /** The path of every request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Serves the files of folder as the given firmware version, on a free port.
     */
    public CloudServer(File folder, String version) throws IOException {
        this.folder = folder;
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.startsWith("/files/")) {
                File file = new File(folder, path.substring("/files/".length()));
                if (file.isFile() && file.getParentFile().equals(folder)) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            switch (path.startsWith(BASE) ? path.substring(BASE.length()) : "") {
                case "authorization":
                case "verificationAuthority":
                    answer = new JSONObject().put("code", 401).put("msg", "not licensed");
                    break;
                case "saveCgmRecordData":
                    answer = code(keepRecords(body));
                    break;
                case "saveOtaUpdateRecord":
                    answer = code(keepOtaRecord(body));
                    break;
                case "getOtaVersion":
                    answer = new JSONObject().put("code", 200).put("data", listing());
                    break;
                default:
                    send(exchange, 404, new byte[0]);
                    return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | NoSuchAlgorithmException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private boolean keepRecords(String body) {
        try {
            JSONArray list = new JSONObject(body).getJSONArray("list");
            List<JSONObject> kept = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject record = list.getJSONObject(i);
                if (!hasAll(record, RECORD_KEYS)) {
                    return false;
                }
                kept.add(record);
            }
            records.addAll(kept);
            return !kept.isEmpty();
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean keepOtaRecord(String body) {
        try {
            JSONObject record = new JSONObject(body);
            if (!hasAll(record, OTA_KEYS)) {
                return false;
            }
            otaRecords.add(record);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean hasAll(JSONObject object, String[] keys) {
        for (String key : keys) {
            if (object.isNull(key)) {
                return false;
            }
        }
        return true;
    }

    private JSONObject listing() throws JSONException, IOException, NoSuchAlgorithmException {
        JSONObject data = new JSONObject().put("version", version);
        for (String[] entry : FILES) {
            File file = new File(folder, entry[1]);
            if (file.isFile()) {
                data.put(entry[0], new JSONObject().put("md5", md5(Files.readAllBytes(file.toPath())))
                        .put("url", url() + "/files/" + entry[1]));
            }
        }
        return data;
    }

    private static JSONObject code(boolean wellFormed) throws JSONException {
        return new JSONObject().put("code", wellFormed ? 200 : 400);
    }

    private static String md5(byte[] bytes) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
