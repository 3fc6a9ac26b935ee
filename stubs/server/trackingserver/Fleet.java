/*
 * Builds an in-memory fleet from a JSON seed, turning seed day offsets and times into instants
 * relative to today's Berlin date, and keeps accounts, vehicles with time-sorted tracks, messages,
 * files, rules, jobs, grants and catalogues. derive() sorts a vehicle's track and fills each
 * point's odometer, speed, heading, driving and engine flags from positions and times alone.
 * Queries for the live point, trips, current state, visibility and FMS values read those fields,
 * so fix() inserts an interpolated point and runs derive() again. One nextId counter numbers
 * accounts, messages, files and jobs, and seeded rule ids raise it.
 */
package trackingserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The in-memory state of the stand-in tracking server (see TrackingServer): accounts, vehicles with their
 * tracks, messages, device files, rules, jobs, web-access grants, contacts, Bluetooth tags and the FMS catalogue,
 * seeded from data.json, plus the computations on a track (live point, trips, haversine).
 * All access goes through TrackingServer's lock.
 */
final class Fleet {
    static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    static final long MINUTE = 60_000L;
    /** a vehicle "receives" what is sent to it (message, file, job) this long after it was sent */
    static final long DELIVERY = 2 * MINUTE;
    /** a segment counts as driving when the vehicle moved at least this far, within MAX_GAP */
    static final double MIN_MOVE_M = 30;
    static final long MAX_GAP = 15 * MINUTE;

    static final class Account {
        int id;
        String user, password, email, sharekey;
        boolean activated;
        int dataoverip, geofencing, manpos, webaccess;
        List<Integer> devices = new ArrayList<>();
        Map<String, String> config = new HashMap<>();   // overipapp -> JSON text
    }

    static final class Vehicle {
        int id;
        String name;
        JsonObject seed, fms;
        int digi, status, rawBits, height, satellites;
        double odo0;
        boolean mobile;
        List<Point> track = new ArrayList<>();
    }

    static final class Point {
        long t;
        double lat, lon;
        // derived by derive(): odometer km, km/h, degrees, driving into/out of this point
        double km, speed, heading;
        boolean movingIn, engine;

        Point(long t, double lat, double lon) {
            this.t = t;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Message {
        int id, device, inout;   // inout 1 = received from the vehicle, 0 = sent to it
        String text, lang, translation, translationLang;
        long written, readAt;
        boolean deleted;
    }

    static final class DevFile {
        int id, device;
        boolean in;   // true = received from the vehicle, false = sent to it
        String name, service;
        byte[] data;
        long written;
    }

    static final class Rule {
        int id, device;
        String type, mode, name, onevent;
        double value, lat = Double.NaN, lon = Double.NaN;
        long created;
    }

    static final class Job {
        int id, device, status;
        String name, uniqueid, type, mode, description;
        double lat, lon;
        long created, due;
    }

    static final class Grant {
        int device, hours, client;
        String email, by, licence;
        long created;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Vehicle> vehicles = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<DevFile> files = new ArrayList<>();
    final List<Rule> rules = new ArrayList<>();
    final List<Job> jobs = new ArrayList<>();
    final List<Grant> grants = new ArrayList<>();
    final Map<String, Integer> eventIds = new HashMap<>();
    final JsonArray contacts, places, fmsPages, idents, tags;
    final JsonObject uiStrings;
    final long seededAt;
    private int nextId = 1;

    Fleet(JsonObject d, long now) {
        seededAt = now;
        LocalDate today = Instant.ofEpochMilli(now).atZone(BERLIN).toLocalDate();
        for (JsonElement e : d.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = id();
            a.user = str(o, "user");
            a.password = str(o, "password");
            a.email = str(o, "email");
            a.sharekey = str(o, "sharekey");
            a.activated = o.get("activated").getAsBoolean();
            a.dataoverip = o.get("dataoverip").getAsInt();
            a.geofencing = o.get("geofencing").getAsInt();
            a.manpos = o.get("manpos").getAsInt();
            a.webaccess = o.get("webaccess").getAsInt();
            for (JsonElement v : o.getAsJsonArray("devices")) a.devices.add(v.getAsInt());
            for (Map.Entry<String, JsonElement> c : o.getAsJsonObject("config").entrySet()) {
                a.config.put(c.getKey(), c.getValue().toString());
            }
            accounts.put(a.user, a);
        }
        for (JsonElement e : d.getAsJsonArray("devices")) {
            JsonObject o = e.getAsJsonObject();
            Vehicle v = new Vehicle();
            v.seed = o;
            v.id = o.get("id").getAsInt();
            v.name = str(o, "name");
            v.fms = o.getAsJsonObject("fms");
            v.digi = o.get("digi").getAsInt();
            v.status = o.get("status").getAsInt();
            v.rawBits = o.get("raw_bits").getAsInt();
            v.height = o.get("height").getAsInt();
            v.satellites = o.get("satellites").getAsInt();
            v.odo0 = o.get("odometer_km").getAsDouble();
            for (JsonElement trip : o.getAsJsonArray("trips")) {
                int day = trip.getAsJsonObject().get("day").getAsInt();
                for (JsonElement pe : trip.getAsJsonObject().getAsJsonArray("points")) {
                    JsonArray p = pe.getAsJsonArray();
                    long t = at(today, day, p.get(0).getAsString());
                    v.track.add(new Point(t, p.get(1).getAsDouble(), p.get(2).getAsDouble()));
                }
            }
            derive(v);
            vehicles.put(v.id, v);
        }
        for (JsonElement e : d.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject();
            Message m = message(o.get("device").getAsInt(), o.get("inout").getAsInt(), str(o, "text"), str(o, "language"),
                    at(today, o.get("day").getAsInt(), str(o, "time")));
            if (o.get("read").getAsInt() == 1) m.readAt = m.written + DELIVERY;
        }
        for (JsonElement e : d.getAsJsonArray("files")) {
            JsonObject o = e.getAsJsonObject();
            file(o.get("device").getAsInt(), "in".equals(str(o, "mode")), str(o, "name"), str(o, "service"),
                    str(o, "text").getBytes(StandardCharsets.UTF_8), at(today, o.get("day").getAsInt(), str(o, "time")));
        }
        long trackStart = Long.MAX_VALUE;
        for (Vehicle v : vehicles.values()) trackStart = Math.min(trackStart, v.track.get(0).t);
        for (JsonElement e : d.getAsJsonArray("rules")) {
            JsonObject o = e.getAsJsonObject();
            Rule r = new Rule();
            r.id = o.get("ruleid").getAsInt();
            r.device = o.get("device").getAsInt();
            r.type = str(o, "type");
            r.mode = str(o, "mode");
            r.value = o.get("value").getAsDouble();
            r.name = str(o, "name");
            r.onevent = str(o, "onevent");
            if (o.has("lat")) {
                r.lat = o.get("lat").getAsDouble();
                r.lon = o.get("lon").getAsDouble();
            }
            r.created = trackStart;
            rules.add(r);
            nextId = Math.max(nextId, r.id + 1);
        }
        for (JsonElement e : d.getAsJsonArray("jobs")) {
            JsonObject o = e.getAsJsonObject();
            long created = at(today, o.get("day").getAsInt(), str(o, "time"));
            Job j = job(o.get("device").getAsInt(), str(o, "name"), str(o, "uniqueid"), "plain", "auto", "",
                    o.get("lat").getAsDouble(), o.get("lon").getAsDouble(), created);
            j.status = o.get("status").getAsInt();
            j.due = j.created + o.get("due_hours").getAsLong() * 60 * MINUTE;
        }
        contacts = d.getAsJsonArray("contacts");
        places = d.getAsJsonArray("places");
        idents = d.getAsJsonObject("bluetooth").getAsJsonArray("idents");
        tags = d.getAsJsonObject("bluetooth").getAsJsonArray("tags");
        fmsPages = d.getAsJsonObject("fms").getAsJsonArray("pages");
        uiStrings = d.getAsJsonObject("fms").getAsJsonObject("uistrings");
    }

    int id() {
        return nextId++;
    }

    Message message(int device, int inout, String text, String lang, long written) {
        Message m = new Message();
        m.id = id();
        m.device = device;
        m.inout = inout;
        m.text = text;
        m.lang = lang;
        m.written = written;
        messages.add(m);
        return m;
    }

    DevFile file(int device, boolean in, String name, String service, byte[] data, long written) {
        DevFile f = new DevFile();
        f.id = id();
        f.device = device;
        f.in = in;
        f.name = name;
        f.service = service;
        f.data = data;
        f.written = written;
        files.add(f);
        return f;
    }

    Job job(int device, String name, String uniqueid, String type, String mode, String description,
            double lat, double lon, long created) {
        Job j = new Job();
        j.id = id();
        j.device = device;
        j.name = name;
        j.uniqueid = uniqueid;
        j.type = type;
        j.mode = mode;
        j.description = description;
        j.lat = lat;
        j.lon = lon;
        j.created = created;
        jobs.add(j);
        return j;
    }

    // ---------------------------------------------------------------- visibility

    /** the account's own vehicles, then those shared with it by a valid web-access grant */
    List<Vehicle> visible(Account a, long now) {
        List<Vehicle> out = new ArrayList<>();
        for (int id : a.devices) if (vehicles.containsKey(id)) out.add(vehicles.get(id));
        for (Grant g : grants) {
            Vehicle v = vehicles.get(g.device);
            if (v != null && !out.contains(v) && g == sharedWith(a, v, now)) out.add(v);
        }
        return out;
    }

    /** the valid grant that shares the vehicle with the account, or null (own vehicle or none) */
    Grant sharedWith(Account a, Vehicle v, long now) {
        if (a.devices.contains(v.id)) return null;
        for (Grant g : grants) {
            if (g.device == v.id && g.email.equalsIgnoreCase(a.email) && now < g.created + g.hours * 60 * MINUTE) return g;
        }
        return null;
    }

    // ---------------------------------------------------------------- track

    /** odometer, speed, heading and driving flags of every point, from the points alone */
    static void derive(Vehicle v) {
        v.track.sort(Comparator.comparingLong(p -> p.t));
        double km = v.odo0, heading = 0;
        for (int i = 0; i < v.track.size(); i++) {
            Point p = v.track.get(i);
            p.speed = 0;
            p.movingIn = false;
            if (i > 0) {
                Point q = v.track.get(i - 1);
                double d = dist(q.lat, q.lon, p.lat, p.lon);
                long dt = p.t - q.t;
                km += d / 1000;
                if (d >= MIN_MOVE_M && dt > 0 && dt <= MAX_GAP) {
                    p.movingIn = true;
                    p.speed = d / (dt / 1000.0) * 3.6;
                    heading = bearing(q.lat, q.lon, p.lat, p.lon);
                }
            }
            p.km = km;
            p.heading = heading;
        }
        for (int i = 0; i < v.track.size(); i++) {
            Point p = v.track.get(i);
            p.engine = i + 1 < v.track.size() && v.track.get(i + 1).movingIn;
            if (!p.engine) p.speed = 0;   // arrived, or parked
        }
    }

    /** index of the last point at or before t, -1 if none */
    static int at(Vehicle v, long t) {
        int idx = -1;
        for (int i = 0; i < v.track.size() && v.track.get(i).t <= t; i++) idx = i;
        return idx;
    }

    static Point live(Vehicle v, long now) {
        int i = at(v, now);
        return i < 0 ? null : v.track.get(i);
    }

    static int bits(Vehicle v, Point p) {
        return p.engine ? v.rawBits | 1 : v.rawBits & ~1;
    }

    static int altitude(Vehicle v, Point p) {
        return v.height + (int) (Math.abs(p.lat * 1e4 + p.lon * 1e4) % 21) - 10;
    }

    /** since when the vehicle is in its current state: the start of the running trip, or the arrival */
    static long since(Vehicle v, int idx) {
        int j = idx;
        if (v.track.get(idx).engine) {
            while (j > 0 && v.track.get(j).movingIn) j--;
        } else {
            while (j > 0 && !v.track.get(j).movingIn) j--;
        }
        return v.track.get(j).t;
    }

    /** the trips between from and to: runs of driving segments, as {first index, last index} */
    static List<int[]> trips(Vehicle v, long from, long to) {
        List<int[]> out = new ArrayList<>();
        int start = -1, end = -1;
        for (int i = 1; i < v.track.size(); i++) {
            Point p = v.track.get(i);
            boolean driving = p.movingIn && v.track.get(i - 1).t >= from && p.t <= to;
            if (driving) {
                if (start < 0) start = i - 1;
                end = i;
            } else if (start >= 0) {
                out.add(new int[]{start, end});
                start = -1;
            }
        }
        if (start >= 0) out.add(new int[]{start, end});
        return out;
    }

    /** manual position request: a point at now, where the vehicle is along its track */
    void fix(Vehicle v, long now) {
        long t = now / 1000 * 1000;
        int i = at(v, t);
        if (i < 0 || v.track.get(i).t == t) return;
        Point p = v.track.get(i), n = i + 1 < v.track.size() ? v.track.get(i + 1) : p;
        double f = n == p ? 0 : (double) (t - p.t) / (n.t - p.t);
        v.track.add(i + 1, new Point(t, p.lat + f * (n.lat - p.lat), p.lon + f * (n.lon - p.lon)));
        derive(v);
    }

    // ---------------------------------------------------------------- FMS

    /** the vehicle's FMS values at its live point: the static ones of data.json, and those computed from the track */
    Map<String, String> fms(Vehicle v, long now) {
        Map<String, String> m = new LinkedHashMap<>();
        Point p = live(v, now);
        if (p == null) return m;
        for (Map.Entry<String, JsonElement> e : v.fms.entrySet()) {
            if (!e.getKey().equals("canbus") && !e.getKey().equals("driver") && !e.getKey().endsWith("_offset")) {
                m.put(e.getKey(), e.getValue().getAsString());
            }
        }
        m.put("gps_km", fmt("%.1f", p.km));
        if (v.fms.has("canbus")) {
            double used = (p.km - v.odo0) * 0.31;   // litres
            boolean working = !p.engine && now - since(v, at(v, now)) < 30 * MINUTE;
            m.put("total_vehicle_distance", fmt("%.1f", p.km + v.fms.get("total_vehicle_distance_offset").getAsDouble()));
            m.put("wheel_based_speed", fmt("%.0f", p.speed));
            m.put("engine_speed", p.engine ? fmt("%.0f", 650 + p.speed * 12) : "0");
            m.put("motion", p.speed > 0 ? "1" : "0");
            m.put("overspeed", p.speed > 80 ? "1" : "0");
            m.put("driver_1_workstate", p.speed > 0 ? "3" : working ? "2" : "0");
            m.put("total_fuel_used", fmt("%.1f", v.fms.get("total_fuel_used").getAsDouble() + used));
            // a 400 l tank, refuelled whenever 150 l are used
            m.put("fuel_level", fmt("%.0f", v.fms.get("fuel_level").getAsDouble() - used % 150 / 400 * 100));
            m.put("driverid_1", v.fms.get("driver").getAsString());
        }
        return m;
    }

    // ---------------------------------------------------------------- places

    /** the seeded place nearest to the position, within 3 km, or null */
    JsonObject placeNear(double lat, double lon) {
        JsonObject best = null;
        double bestD = 3000;
        for (JsonElement e : places) {
            JsonObject o = e.getAsJsonObject();
            double d = dist(lat, lon, o.get("lat").getAsDouble(), o.get("lon").getAsDouble());
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- helpers

    /** seed time: the Berlin date of "today" plus day, at a time of day "HH:mm:ss" (hours may exceed 23) */
    static long at(LocalDate today, int day, String hms) {
        String[] f = hms.split(":");
        long sec = Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60 + Long.parseLong(f[2]);
        return today.plusDays(day).atStartOfDay(BERLIN).plusSeconds(sec).toInstant().toEpochMilli();
    }

    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String fmt(String f, double v) {
        return String.format(java.util.Locale.US, f, v);
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC: node API dates, fms ts */
    static String utc(long t) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(t).atOffset(ZoneOffset.UTC));
    }

    /** "yyyy-MM-dd HH:mm:ss" in the JVM's default zone, which the app parses them in (events, jobs, messages, files) */
    static String local(long t) {
        ZoneId zone = TimeZone.getDefault().toZoneId();
        return t <= 0 ? "" : DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(t).atZone(zone));
    }

    /** NMEA (d)ddmm.mmmm of decimal degrees */
    static String nmea(double deg) {
        double a = Math.abs(deg), d = Math.floor(a);
        return fmt("%.4f", Math.signum(deg) * (d * 100 + (a - d) * 60));
    }

    static double fromNmea(double nmea) {
        double a = Math.abs(nmea), d = Math.floor(a / 100);
        return Math.signum(nmea) * (d + (a - d * 100) / 60);
    }
}
