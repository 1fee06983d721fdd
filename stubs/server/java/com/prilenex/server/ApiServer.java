/*
 * Stand-in for the app's API server and the social token server, which cannot be had: a small
 * in-memory HTTP server on 127.0.0.1 (JDK HttpServer), seeded from seed.json (stubs/server/resources,
 * read from the classpath), serving the requests ApiViewModel and AuthActivity send, the firmware
 * file DFU downloads, placeholder images and pages for the theme's urls, and one plain placeholder
 * clip (resources/media/placeholder.mp4, one solid colour) for every sync play's contentUrl.
 */
package com.prilenex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Keeps all state in one JSON tree that reset rebuilds from seed.json, plus two counters for new
 * ticket and device ids, so each start gives tests the same users, concerts and tickets; handle
 * sends image, firmware, media and page paths to generated content and every other path to api as
 * a JSON request.
 */
public final class ApiServer {
    private static ApiServer instance;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private JsonObject data;
    private int ticketCount;
    private int deviceCount;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server on the port, or keeps the running one; either way with fresh seed data. A server
     * of this class loaded by another class loader (each Robolectric sandbox loads it anew) is stopped first.
     */
    public static synchronized ApiServer start(int port) {
        try {
            if (instance == null) {
                // The system property, shared across class loaders, holds the previous sandbox's
                // stop action; running it frees the port before this class binds it again.
                Object other = System.getProperties().get(ApiServer.class.getName() + port);
                if (other instanceof Runnable) ((Runnable) other).run();
                instance = new ApiServer(port);
                System.getProperties().put(ApiServer.class.getName() + port, (Runnable) instance::stop);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        instance.reset();
        return instance;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            http.stop(0);
            instance = null;
        }
    }

    /** Starts the server (port argument, default 18080) and keeps it running. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("ApiServer listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    /** Back to the seed data; the seed tickets are registered as the app would. */
    public synchronized void reset() {
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ticketCount = 0;
        deviceCount = 0;
        // Seed tickets go back through registerTicket, so they get ids from TK0001 on, mapping
        // frames and owner names as app-registered ones do; their owners must already be among the
        // seed users, or reset throws.
        JsonArray seedTickets = data.remove("tickets").getAsJsonArray();
        data.add("tickets", new JsonArray());
        for (JsonElement ticket : seedTickets) registerTicket(ticket.getAsJsonObject());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/images/") && path.endsWith(".png")) {
                body = png(path);
                type = "image/png";
            } else if (path.startsWith("/firmware/") && path.endsWith(".zip")) {
                body = firmware(path.substring("/firmware/".length(), path.length() - 4));
                type = "application/zip";
            } else if (path.startsWith("/media/") && path.endsWith(".mp4")) {
                body = ApiServer.class.getResourceAsStream("/media/placeholder.mp4").readAllBytes();
                type = "video/mp4";
            } else if (path.startsWith("/pages/")) {
                body = ("<html><body><h1>" + path.substring(7) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject request = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                body = gson.toJson(api(path, request)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (NoSuchElementException e) {
            code = 404;
            body = error(e);
        } catch (RuntimeException e) {
            code = 400;
            body = error(e);
        }
        if (code != 200) type = "application/json; charset=utf-8";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] error(RuntimeException e) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", String.valueOf(e.getMessage()));
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private synchronized JsonObject api(String path, JsonObject q) {
        switch (path) {
            case "/verifyKakaoToken": return firebaseToken("kakao:", q);
            case "/verifyNaverToken": return firebaseToken("naver:", q);
            case "/api/user_account_status": {
                String userId = text(q, "userId");
                if (userId.isEmpty()) throw new IllegalArgumentException("userId missing");
                JsonObject users = data.getAsJsonObject("users");
                // An unknown userId is added on the spot with empty authInfo and devices, so the
                // first call answers JOINED and every later one SIGN_IN.
                if (users.has(userId)) return status(userId, "SIGN_IN");
                JsonObject user = new JsonObject();
                user.add("authInfo", new JsonObject());
                user.add("devices", new JsonArray());
                users.add(userId, user);
                return status(userId, "JOINED");
            }
            case "/api/user_auth": {
                String userId = text(q, "userId");
                if (!q.has("authInfo")) throw new IllegalArgumentException("authInfo missing");
                user(userId).add("authInfo", q.getAsJsonObject("authInfo"));
                return status(userId, "AUTHORIZED");
            }
            // Sign-out only echoes the status; the user and its devices stay in the data.
            case "/api/user_sign_out": return status(text(q, "userId"), "SIGN_OUT");
            case "/api/user_device_list": return deviceList(text(q, "userId"));
            case "/api/user_device_update": {
                String userId = text(q, "userId");
                JsonObject device = device(q);
                JsonArray devices = user(userId).getAsJsonArray("devices");
                if (text(device, "deviceId").isEmpty()) {
                    JsonObject known = find(devices, "deviceAddress", text(device, "deviceAddress"), false);
                    // A device without an id keeps the id of a stored device at the same address,
                    // else gets the next number: the first new one is DEV-N0001.
                    device.addProperty("deviceId", known != null ? text(known, "deviceId") : String.format("DEV-N%04d", ++deviceCount));
                }
                putByAddress(devices, device);
                return deviceList(userId);
            }
            case "/api/user_device_delete": {
                String userId = text(q, "userId");
                JsonArray devices = user(userId).getAsJsonArray("devices");
                devices.remove(find(devices, "deviceAddress", text(device(q), "deviceAddress"), true));
                return deviceList(userId);
            }
            case "/api/sync_play_list": return page(q, data.getAsJsonArray("syncPlays"), "syncPlayList", true);
            case "/api/concert_list": {
                JsonArray concerts = new JsonArray();
                for (JsonElement concert : data.getAsJsonArray("concerts")) concerts.add(concertInfo(concert.getAsJsonObject()));
                return page(q, concerts, "concertList", false);
            }
            case "/api/notice_list": return page(q, byLanguage("notices", q), "noticeList", false);
            case "/api/help_list": return page(q, byLanguage("faqs", q), "helpList", false);
            case "/api/member_list": {
                JsonObject reply = new JsonObject();
                reply.addProperty("artistName", text(q, "artistName"));
                JsonElement members = data.getAsJsonObject("members").get(text(q, "artistName"));
                if (members == null) throw new IllegalArgumentException("unknown artist " + text(q, "artistName"));
                reply.add("memberList", members);
                return reply;
            }
            case "/api/concert_ticket_list": return ticketList(text(q, "userId"), concert(text(q, "concertId")));
            case "/api/seat_range": {
                JsonObject concert = concertOfTime(text(q, "timeId"));
                JsonArray levels = concert.getAsJsonArray("seatLevels");
                int level = q.get("level").getAsInt();
                if (level < 0 || level >= levels.size()) throw new IllegalArgumentException("no seat level " + level);
                JsonObject range = new JsonObject();
                range.addProperty("index", level);
                range.add("titles", levels.get(level));
                JsonObject reply = new JsonObject();
                reply.addProperty("timeId", text(q, "timeId"));
                reply.addProperty("maxLevel", levels.size() - 1);
                reply.add("rangeInfo", range);
                return reply;
            }
            case "/api/ticket_register": {
                JsonObject ticket = registerTicket(q);
                return ticketList(text(q, "userId"), concert(text(ticket, "concertId")));
            }
            case "/api/ticket_delete": {
                JsonObject ticket = ownTicket(text(q, "ownerId"), text(q, "ticketId"));
                data.getAsJsonArray("tickets").remove(ticket);
                return ticketList(text(q, "ownerId"), concert(text(ticket, "concertId")));
            }
            case "/api/device_mapping": {
                JsonObject ticket = ownTicket(text(q, "userId"), text(q, "ticketId"));
                putByAddress(ticket.getAsJsonArray("devices"), device(q));
                return ticketList(text(q, "userId"), concert(text(ticket, "concertId")));
            }
            default: throw new NoSuchElementException("no such request " + path);
        }
    }

    private static JsonObject firebaseToken(String prefix, JsonObject q) {
        String token = text(q, "token");
        if (token.isEmpty()) throw new IllegalArgumentException("token missing");
        JsonObject reply = new JsonObject();
        reply.addProperty("firebase_token", prefix + token);
        return reply;
    }

    /** The string under key, "" when absent. */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject status(String userId, String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", userId);
        reply.addProperty("status", status);
        return reply;
    }

    private JsonObject user(String userId) {
        JsonObject user = data.getAsJsonObject("users").getAsJsonObject(userId);
        if (user == null) throw new IllegalArgumentException("unknown user " + userId);
        return user;
    }

    private JsonObject deviceList(String userId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", userId);
        reply.add("userDeviceList", user(userId).getAsJsonArray("devices"));
        return reply;
    }

    /** The request's device as stored: with an address, without the app's connection state, typed by its model. */
    private static JsonObject device(JsonObject q) {
        JsonObject device = q.getAsJsonObject("deviceInfo");
        if (device == null || text(device, "deviceAddress").isEmpty()) throw new IllegalArgumentException("device address missing");
        device.remove("connected");
        if (text(device, "deviceType").isEmpty()) device.addProperty("deviceType", text(device, "deviceName"));
        return device;
    }

    /** The element whose key has this value; when there is none, an error if required, else null. */
    private static JsonObject find(JsonArray array, String key, String value, boolean required) {
        for (JsonElement element : array) {
            if (text(element.getAsJsonObject(), key).equals(value)) return element.getAsJsonObject();
        }
        if (required) throw new IllegalArgumentException("no " + key + " " + value);
        return null;
    }

    private static void putByAddress(JsonArray devices, JsonObject device) {
        for (int i = 0; i < devices.size(); i++) {
            if (text(devices.get(i).getAsJsonObject(), "deviceAddress").equals(text(device, "deviceAddress"))) {
                devices.set(i, device);
                return;
            }
        }
        devices.add(device);
    }

    /** One page of items: pageInfo {pageIndex, pageSize} in, the same pageInfo and that page of the list out. */
    private static JsonObject page(JsonObject q, JsonArray items, String listKey, boolean byArtist) {
        String artist = text(q, "artistName");
        JsonObject pageInfo = q.getAsJsonObject("pageInfo");
        int index = pageInfo.get("pageIndex").getAsInt();
        int size = pageInfo.get("pageSize").getAsInt();
        if (index < 0 || size <= 0) throw new IllegalArgumentException("bad page " + index + "/" + size);
        List<JsonElement> matching = new ArrayList<>();
        for (JsonElement item : items) {
            if (!byArtist || text(item.getAsJsonObject(), "artistName").equals(artist)) matching.add(item);
        }
        JsonArray list = new JsonArray();
        for (int i = index * size; i < Math.min(matching.size(), (index + 1) * size); i++) list.add(matching.get(i));
        JsonObject reply = new JsonObject();
        reply.addProperty("artistName", artist);
        reply.add("pageInfo", pageInfo);
        reply.add(listKey, list);
        return reply;
    }

    /** The board in the request's language; English for any other. */
    private JsonArray byLanguage(String board, JsonObject q) {
        JsonObject boards = data.getAsJsonObject(board);
        String language = text(q, "language");
        return boards.getAsJsonArray(boards.has(language) ? language : "en");
    }

    private JsonObject concert(String concertId) {
        return find(data.getAsJsonArray("concerts"), "concertId", concertId, true);
    }

    private JsonObject concertOfTime(String timeId) {
        for (JsonElement concert : data.getAsJsonArray("concerts")) {
            for (JsonElement time : concert.getAsJsonObject().getAsJsonArray("concertTimes")) {
                if (text(time.getAsJsonObject(), "timeId").equals(timeId)) return concert.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("unknown concert time " + timeId);
    }

    /** The concert as the app sees it: status STARTED once its first performance has begun, else READY. */
    private static JsonObject concertInfo(JsonObject concert) {
        JsonObject info = concert.deepCopy();
        info.remove("seatLevels");
        info.remove("stampInfo");
        JsonObject first = concert.getAsJsonArray("concertTimes").get(0).getAsJsonObject();
        LocalDateTime start = LocalDateTime.parse(text(first, "date") + "T" + text(first, "startTime"));
        // The status follows the test machine's clock: a first performance dated in the past gives
        // STARTED, one in the future READY.
        info.addProperty("status", start.isAfter(LocalDateTime.now()) ? "READY" : "STARTED");
        return info;
    }

    private JsonObject ticketList(String userId, JsonObject concert) {
        JsonArray tickets = new JsonArray();
        for (JsonElement ticket : data.getAsJsonArray("tickets")) {
            JsonObject t = ticket.getAsJsonObject();
            if (text(t, "concertId").equals(text(concert, "concertId")) && text(t.getAsJsonObject("ownerInfo"), "ownerId").equals(userId)) tickets.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", userId);
        reply.add("concertInfo", concertInfo(concert));
        reply.add("ticketList", tickets);
        return reply;
    }

    private JsonObject ownTicket(String ownerId, String ticketId) {
        JsonObject ticket = find(data.getAsJsonArray("tickets"), "ticketId", ticketId, true);
        if (!text(ticket.getAsJsonObject("ownerInfo"), "ownerId").equals(ownerId)) throw new IllegalArgumentException("ticket " + ticketId + " is not of " + ownerId);
        return ticket;
    }

    /**
     * Registers the ticket of {userId, timeId, selectedSeats (one per seat level)}. Its mapping data
     * are three frames of 20 bytes: kind (31..33), ticket number, the seat's index at each level,
     * zeros, and a CRC-32 of ticket id and kind.
     */
    private JsonObject registerTicket(JsonObject q) {
        String userId = text(q, "userId");
        JsonObject user = user(userId);
        String timeId = text(q, "timeId");
        JsonObject concert = concertOfTime(timeId);
        JsonArray levels = concert.getAsJsonArray("seatLevels");
        JsonArray seats = q.getAsJsonArray("selectedSeats");
        if (seats == null || seats.size() != levels.size()) throw new IllegalArgumentException("one seat per level needed: " + levels.size());
        StringBuilder seatCode = new StringBuilder();
        List<String> seatNames = new ArrayList<>();
        for (int level = 0; level < levels.size(); level++) {
            int index = levels.get(level).getAsJsonArray().asList().indexOf(seats.get(level));
            if (index < 0) throw new IllegalArgumentException("no seat " + seats.get(level) + " at level " + level);
            seatCode.append(String.format("%02X", index));
            seatNames.add(seats.get(level).getAsString());
        }
        String seatId = timeId + "-" + String.join("-", seatNames);
        for (JsonElement other : data.getAsJsonArray("tickets")) {
            if (text(other.getAsJsonObject().getAsJsonObject("seatInfo"), "seatId").equals(seatId)) throw new IllegalArgumentException("seat taken " + seatId);
        }
        ticketCount++;
        String ticketId = String.format("TK%04d", ticketCount);
        JsonArray frames = new JsonArray();
        // With ticket 1 and seats at index 2 and 5, kind 0x31 gives 310001 then 0205, zeros up to
        // 32 hex digits, then the 8-digit CRC: 40 hex digits, one 20-byte frame.
        for (int kind = 0x31; kind <= 0x33; kind++) {
            CRC32 crc = new CRC32();
            crc.update((ticketId + kind).getBytes(StandardCharsets.UTF_8));
            StringBuilder frame = new StringBuilder(String.format("%02X%04X", kind, ticketCount)).append(seatCode);
            while (frame.length() < 32) frame.append('0');
            frames.add(frame.append(String.format("%08X", crc.getValue())).toString());
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticketId", ticketId);
        ticket.addProperty("concertId", text(concert, "concertId"));
        ticket.add("concertTime", find(concert.getAsJsonArray("concertTimes"), "timeId", timeId, true));
        JsonObject seatInfo = new JsonObject();
        seatInfo.addProperty("seatId", seatId);
        seatInfo.addProperty("seatName", String.join(" ", seatNames));
        ticket.add("seatInfo", seatInfo);
        JsonObject owner = new JsonObject();
        owner.addProperty("ownerId", userId);
        String name = text(user.getAsJsonObject("authInfo"), "authName");
        owner.addProperty("ownerName", name.isEmpty() ? userId : name);
        ticket.add("ownerInfo", owner);
        ticket.add("devices", new JsonArray());
        ticket.add("stampInfo", concert.get("stampInfo"));
        JsonObject mapping = new JsonObject();
        mapping.add("dataList", frames);
        ticket.add("mappingInfo", mapping);
        data.getAsJsonArray("tickets").add(ticket);
        return ticket;
    }

    /** A small firmware package (Nordic DFU zip: manifest, init packet, image) of a known model. */
    private byte[] firmware(String model) {
        JsonElement version = data.getAsJsonObject("firmware").get(model);
        if (version == null) throw new NoSuchElementException("no firmware " + model);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"" + model + ".bin\",\"dat_file\":\"" + model + ".dat\"}}}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(model + ".dat"));
            zip.write((model + " " + version.getAsString()).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(model + ".bin"));
            // The image is 1024 zero bytes; only the manifest and the model and version in the
            // .dat differ between models.
            zip.write(new byte[1024]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** A 64x64 PNG of one colour that the image's name picks. */
    private static byte[] png(String path) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // The hue comes from the path's hash, so the same url always gives the same colour.
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
