// Stand-in for the game's LBS server (nearby players), not served here; a small working replacement that
// tests and the example start on 127.0.0.1 (ephemeral port) and point UNISDK_LBS_URL at.
package com.netease.ntunisdk.lbs.server;

import android.location.Location;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LbsServer {
    private final Map<String, Map<String, JSONObject>> games = new HashMap<>();
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String res;
        try {
            final String name = ex.getRequestURI().getPath().substring("/v1/".length());
            final Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            final JSONObject body = new JSONObject(read(ex.getRequestBody()));
            if (!"neighbor".equals(name)) {
                res = new JSONObject().put("respCode", 0).put("name", name)
                        .put("query", new JSONObject(query)).put("body", body).toString();
            } else if (TextUtils.isEmpty(ex.getRequestHeaders().getFirst("X-LBS-TOKEN"))) {
                status = 401;
                res = "{\"respCode\":401,\"respMsg\":\"no token\"}";
            } else {
                res = neighbor(query, body).toString();
            }
        } catch (Exception e) {
            status = 400;
            res = "{\"respCode\":400,\"respMsg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        final byte[] out = res.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JSONObject neighbor(Map<String, String> query, JSONObject body) throws JSONException {
        final double lat = Double.parseDouble(query.get("lat")), log = Double.parseDouble(query.get("log"));
        final JSONObject user = body.has("user") ? body.getJSONObject("user") : new JSONObject();
        final String me = user.optString("uid") + "#" + user.optString("roleid");
        final Map<String, JSONObject> players = games.computeIfAbsent(String.valueOf(query.get("gameid")), k -> new HashMap<>());
        players.put(me, new JSONObject().put("user", user)
                .put("location", new JSONObject().put("lat", lat).put("log", log)));

        final int distance = intOf(query, "distance"), limit = intOf(query, "limit"), cursor = intOf(query, "cursor");
        final List<JSONObject> near = new ArrayList<>();
        final Map<JSONObject, Float> dist = new HashMap<>();
        final float[] d = new float[1];
        for (Map.Entry<String, JSONObject> item : players.entrySet()) {
            final JSONObject loc = item.getValue().getJSONObject("location");
            Location.distanceBetween(lat, log, loc.getDouble("lat"), loc.getDouble("log"), d);
            if (!item.getKey().equals(me) && (distance <= 0 || d[0] <= distance)) {
                near.add(item.getValue());
                dist.put(item.getValue(), d[0]);
            }
        }
        near.sort((a, b) -> Float.compare(dist.get(a), dist.get(b)));
        final JSONArray results = new JSONArray();
        for (int i = cursor; i < near.size() && (limit <= 0 || results.length() < limit); ++i) {
            results.put(near.get(i));
        }
        return new JSONObject().put("respCode", 0).put("respMsg", "suc").put("results", results);
    }

    private static int intOf(Map<String, String> query, String key) {
        return query.containsKey(key) ? Integer.parseInt(query.get(key)) : 0;
    }

    private static Map<String, String> parseQuery(String raw) {
        final Map<String, String> map = new HashMap<>();
        if (null != raw) {
            for (String pair : raw.split("&")) {
                final int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String read(InputStream is) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        is.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
