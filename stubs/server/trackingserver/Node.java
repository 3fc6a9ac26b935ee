/*
 * Answers the node REST calls from the in-memory fleet state, and imitates Google Translate v2 and
 * the Google Time Zone API without contacting either service.
 */
package trackingserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import trackingserver.Fleet.Account;
import trackingserver.Fleet.Grant;
import trackingserver.Fleet.Point;
import trackingserver.Fleet.Vehicle;
import trackingserver.TrackingServer.ApiError;
import trackingserver.TrackingServer.Req;

import static trackingserver.Commands.map;
import static trackingserver.TrackingServer.bad;

/** The node REST API (/v1/..) and the third-party pages (translate, time zone, FMS dashboard) of the stand-in. */
final class Node {
    private Node() {
    }

    static Object handle(Req req) throws ApiError {
        Fleet fleet = TrackingServer.fleet;
        long now = TrackingServer.now();
        String route = req.method + " " + req.path;
        Account acc;
        try {
            acc = TrackingServer.auth(req, req.path.startsWith("/v1/mobile/"));
        } catch (ApiError e) {
            throw new ApiError(401, e.code, e.getMessage());
        }
        switch (route) {
            case "GET /v1/devices": {
                List<Object> out = new ArrayList<>();
                for (Vehicle v : fleet.visible(acc, now)) {
                    JsonObject s = v.seed;
                    Point p = Fleet.live(v, now);
                    Grant g = fleet.sharedWith(acc, v, now);
                    Map<String, Object> o = map("device_id", v.id, "name", v.name);
                    for (String k : new String[]{"home_net", "sms_driver"}) o.put(k, Fleet.str(s, k));
                    for (String k : new String[]{"sms", "drivers_book"}) o.put(k, s.has(k) ? s.get(k).getAsInt() : 0);
                    o.put("shared", g == null ? 0 : 1);
                    o.put("shared_by", g == null ? "" : g.by);
                    o.put("shared_from", g == null ? null : Fleet.utc(g.created));
                    o.put("timestamp", p == null ? null : Fleet.utc(p.t));
                    o.put("raw_bits", p == null ? v.rawBits : Fleet.bits(v, p));
                    for (String k : new String[]{"pm_mode", "fz_mode", "akku_status"}) {
                        o.put(k, s.has(k) ? s.get(k).getAsInt() : 0);
                    }
                    o.put("zm3_factor", Fleet.str(s, "zm3_factor"));
                    o.put("zm3_delta", Fleet.str(s, "zm3_delta"));
                    o.put("disabled", false);
                    out.add(o);
                }
                return out;
            }
            case "GET /v1/positions/live": {
                List<Object> out = new ArrayList<>();
                for (Vehicle v : fleet.visible(acc, now)) {
                    int i = Fleet.at(v, now);
                    if (i < 0) continue;
                    Point p = v.track.get(i);
                    long since = Fleet.since(v, i);
                    int unread = 0;
                    for (Fleet.Message m : fleet.messages) {
                        if (m.device == v.id && m.inout == 1 && !m.deleted && m.readAt == 0 && m.written <= now) unread++;
                    }
                    Map<String, Object> o = map("device_id", v.id, "name", v.name);
                    o.put("shared", fleet.sharedWith(acc, v, now) == null ? 0 : 1);
                    o.put("pm_mode", v.seed.get("pm_mode").getAsInt());
                    o.put("position_age", (now - p.t) / Fleet.MINUTE);
                    o.put("pk", p.t / 1000);
                    o.put("seit", Fleet.utc(since));
                    o.put("seit_sec", (now - since) / 1000);
                    o.put("fms_time", v.fms.has("canbus") ? p.t / 1000 : 0);
                    o.put("engine_on", p.engine ? 1 : 0);
                    o.put("akku_status", v.seed.get("akku_status").getAsInt());
                    o.put("unread_messages", unread);
                    o.put("latitude", p.lat);
                    o.put("longitude", p.lon);
                    o.put("speed", Math.round(p.speed * 10) / 10.0);
                    o.put("direction", Math.round(p.heading));
                    o.put("satellites", v.satellites);
                    o.put("height", Fleet.altitude(v, p));
                    o.put("raw_bits", Fleet.bits(v, p));
                    o.put("mileage", (long) p.km);
                    o.put("timestamp", Fleet.utc(p.t));
                    o.put("usrbt", 0);
                    o.put("digi", v.digi);
                    o.put("digit", v.digi == 0 ? "" : "D" + v.digi);
                    o.put("status", v.status);
                    o.put("taxi", v.seed.get("taxi").getAsInt());
                    out.add(o);
                }
                return out;
            }
            case "GET /v1/positions": {
                long from = utc(req.need("from")), to = Math.min(utc(req.need("to")), now);
                List<Object> out = new ArrayList<>();
                for (String id : req.need("devices").split(",")) {
                    Vehicle v = fleet.vehicles.get(Integer.parseInt(id.trim()));
                    if (v == null || !fleet.visible(acc, now).contains(v)) {
                        throw new ApiError(404, 5, "unknown device " + id);
                    }
                    for (Point p : v.track) {
                        if (p.t < from || p.t > to) continue;
                        out.add(Arrays.asList(v.id, Fleet.utc(p.t), p.lat, p.lon, Math.round(p.speed * 10) / 10.0,
                                Math.round(p.heading), Fleet.altitude(v, p), v.satellites, Math.round(p.km * 1000) / 1000.0,
                                Fleet.bits(v, p)));
                    }
                }
                return out;
            }
            case "GET /v1/bluetooth/additional/last": {
                int ident = req.num("ident");
                String name = null;
                for (JsonElement e : fleet.idents) {
                    if (e.getAsJsonObject().get("id").getAsInt() == ident) name = Fleet.str(e.getAsJsonObject(), "name");
                }
                if (name == null) throw new ApiError(404, 4, "unknown ident " + ident);
                List<String> macs = Arrays.asList(req.get("mac", "").toUpperCase(Locale.ROOT).replace(":", "").split(","));
                List<Object> out = new ArrayList<>();
                for (JsonElement e : fleet.tags) {
                    JsonObject tag = e.getAsJsonObject();
                    String mac = Fleet.str(tag, "mac").toUpperCase(Locale.ROOT).replace(":", "");
                    Vehicle v = fleet.vehicles.get(tag.get("device").getAsInt());
                    if (!macs.contains(mac) || !tag.getAsJsonObject("values").has(name)) continue;
                    if (v != null && !fleet.visible(acc, now).contains(v)) continue;
                    long ts = fleet.seededAt - tag.get("age_min").getAsLong() * Fleet.MINUTE;
                    out.add(Arrays.asList(ident, Fleet.utc(ts), tag.getAsJsonObject("values").get(name).getAsDouble(),
                            v == null ? 0 : v.id, mac));
                }
                return out;
            }
            case "POST /v1/mobile/register/explorer": {
                // the phone becomes a tracker of the account: a vehicle without a track yet
                Vehicle v = new Vehicle();
                v.id = 1000;
                for (int id : fleet.vehicles.keySet()) v.id = Math.max(v.id, id + 1);
                v.name = req.get("device_name", "Mobile " + v.id);
                v.mobile = true;
                v.seed = new JsonObject();
                v.seed.addProperty("private_phone", req.get("phone", ""));
                v.seed.addProperty("pm_mode", 0);
                v.seed.addProperty("akku_status", 0);
                v.seed.addProperty("taxi", 0);
                v.fms = new JsonObject();
                fleet.vehicles.put(v.id, v);
                acc.devices.add(v.id);
                return Arrays.asList(map("device_id", v.id, "token", UUID.randomUUID().toString()));
            }
            case "DELETE /v1/mobile/device": {
                boolean removed = false;
                for (String id : req.need("devices").split(",")) {
                    Vehicle v = fleet.vehicles.get(Integer.parseInt(id.trim()));
                    if (v != null && v.mobile && acc.devices.remove((Integer) v.id)) {
                        fleet.vehicles.remove(v.id);
                        removed = true;
                    }
                }
                return map("success", removed);
            }
            default:
                throw new ApiError(404, 9, "no such node route " + route);
        }
    }

    private static long utc(String s) throws ApiError {
        try {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            return LocalDateTime.parse(s.trim(), f).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw bad("date is no yyyy-MM-dd HH:mm:ss: " + s);
        }
    }

    // ------------------------------------------------------------------------------------------ third-party pages

    /** Google Translate v2: no translation to be had here, so each text comes back marked with the target */
    static Object translate(Req req) throws ApiError {
        // No API key is read or checked here, whereas Google's Translate v2 rejects requests that
        // lack a valid key.
        String target = req.get("target", null);
        if (target == null || req.all("q").isEmpty()) {
            throw new ApiError(400, 400, "Required Text and target language");
        }
        List<Object> out = new ArrayList<>();
        for (String q : req.all("q")) {
            // Nothing is translated, unlike Google Translate, which returns the text in the target
            // language: the text comes back unchanged behind the bracketed target, so "Hallo" with
            // target en gives "[en] Hallo".
            Map<String, Object> t = map("translatedText", "[" + target + "] " + q);
            if (req.get("source", null) == null) {
                // Detection only chooses between de and en: any umlaut or ß, or one of these
                // German words standing as a whole word, gives de, and anything else gives en.
                // Google detects many languages.
                String words = "der|die|das|und|ist|nicht|bitte|ich|du|wir|hallo|mit|zu|bin";
                boolean german = q.matches("(?is).*([äöüß]|\\b(" + words + ")\\b).*");
                t.put("detectedSourceLanguage", german ? "de" : "en");
            }
            out.add(t);
        }
        return map("data", map("translations", out));
    }

    /** Google Time Zone API: the zone computed from the longitude (the European zones by their bands) */
    static Object timeZone(Req req) throws ApiError {
        // No key is checked here either, although Google's Time Zone API requires one.
        String[] loc = req.get("location", "").split(",");
        double lat, lon;
        long ts;
        try {
            lat = Double.parseDouble(loc[0].trim());
            lon = Double.parseDouble(loc[1].trim());
            ts = Long.parseLong(req.need("timestamp").trim());
        } catch (RuntimeException e) {
            return map("status", "INVALID_REQUEST", "errorMessage", "location=lat,lng and timestamp are required");
        }
        String id;
        // The zone comes from fixed longitude bands, not from real borders as in Google's API. For
        // example, lat 48, lon 11 is below 19.5 and gives Europe/Berlin. Lat 40, lon -74 lies
        // outside the European box, so -74/15 rounds to -5 and gives Etc/GMT+5, which has no
        // daylight saving.
        if (lat >= 35 && lat <= 72 && lon >= -25 && lon < 40) {
            id = lon < -6.2 ? "Europe/Lisbon" : lon < 1.8 && lat > 49.9 ? "Europe/London" : lon < 19.5 ? "Europe/Berlin"
                    : lon < 30 ? "Europe/Athens" : "Europe/Moscow";
        } else {
            long h = Math.round(lon / 15);
            id = h == 0 ? "UTC" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
        }
        TimeZone tz = TimeZone.getTimeZone(id);
        boolean dst = tz.inDaylightTime(new java.util.Date(ts * 1000));
        Map<String, Object> r = map("dstOffset", dst ? tz.getDSTSavings() / 1000 : 0, "rawOffset", tz.getRawOffset() / 1000);
        r.put("status", "OK");
        r.put("timeZoneId", id);
        r.put("timeZoneName", tz.getDisplayName(dst, TimeZone.LONG, Locale.US));
        return r;
    }

    /** the FMS dashboard page: setProfile(name) and setValues(object), the labels from the FMS catalogue */
    static Object dashboard(Req req) {
        Map<String, Object> labels = map();
        for (JsonElement p : TrackingServer.fleet.fmsPages) {
            for (JsonElement b : p.getAsJsonObject().getAsJsonArray("blocks")) {
                for (Iterator<JsonElement> it = b.getAsJsonObject().getAsJsonArray("fields").iterator(); it.hasNext(); ) {
                    JsonObject f = it.next().getAsJsonObject();
                    String unit = Fleet.str(f, "unit");
                    labels.put(Fleet.str(f, "fname"), Fleet.str(f, "flabel") + (unit.isEmpty() ? "" : " [" + unit + "]"));
                }
            }
        }
        String profile = req.get("profile", "Car").replaceAll("[^A-Za-z]", "");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>FMS Dashboard</title>\n"
                + "<style>body{font-family:sans-serif;background:#1e1e1e;color:#eee}td{padding:2px 8px}</style>\n"
                + "<script>\nvar labels = " + TrackingServer.json(labels) + ";\nvar profile = \"" + profile + "\";\n"
                + "var values = {};\n"
                + "function setProfile(p) { profile = p; document.getElementById('profile').textContent = p; }\n"
                + "function setValues(v) {\n  values = v;\n  var rows = '';\n"
                + "  for (var k in v) { rows += '<tr><td>' + (labels[k] || k) + '</td><td>' + v[k] + '</td></tr>'; }\n"
                + "  document.getElementById('values').innerHTML = rows;\n}\n</script></head>\n"
                + "<body><h3>FMS &middot; <span id=\"profile\">" + profile + "</span></h3>\n"
                + "<table id=\"values\"></table></body></html>\n";
    }
}
