// Stand-in for the servers that EyeGuide CF talks to: the content server (update check and pack download), the
// matchmaking API (profiles, matches, contacts, chat, groups, appointments), the favourites sync, push registration,
// crash reports, reviews, event registration, selfie upload, the route planner, the news feed, the book service
// (ISBN lookup) and the analytics endpoint. One HTTP server on this machine; plain Java 11 on the JDK alone
// (com.sun.net.httpserver), run with
//   java stubs/server/EyeGuideServer.java [--port 8765] [--packs target/packs] [--data target/server] [--capacity 20]
//        [--fair-days 2027-06-09,2027-06-10]   (the days of the fair: appointment slots, rooms)
// It keeps what is posted in memory (uploads also as files under --data) and answers as the app's callers parse.
// GET /_state shows what it keeps, /_reset forgets the matchmaking data. Content packs are the zips
// <data|pics|web>_<version>.zip in --packs (python3 build/content.py pack ... makes data packs); pictures for the image
// URLs lie in --packs/images/<kind>/; /files/<name>.pdf serves a one-page PDF for the documents that the content links to.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EyeGuideServer {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter UTC_SPACE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter RFC = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss xx", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);
    static final Pattern PACK_FILE = Pattern.compile("(data|pics|web)_(\\d{1,18})\\.zip");
    static final int PAGE_SIZE = 20;

    final Path packs;
    final Path data;
    final int capacity;
    final ZoneId fairZone = ZoneId.of("Europe/Berlin");
    final List<LocalDate> fairDays;
    final LocalTime fairOpens = LocalTime.of(9, 0);
    final LocalTime fairCloses = LocalTime.of(18, 0);

    // --- what the server keeps (guarded by this)
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Set<String>> contactRequests = new HashMap<>();   // from -> to
    final List<Message> messages = new ArrayList<>();
    final Map<String, Set<String>> groupSubscribers = new TreeMap<>();
    final Map<String, Appointment> appointments = new LinkedHashMap<>();
    final Map<String, List<Slot>> offeredSlots = new HashMap<>();       // "me|other" -> slots
    final Map<String, SyncAccount> syncAccounts = new LinkedHashMap<>();
    final List<Object> reviews = new ArrayList<>();
    final Map<String, Map<String, Object>> pushRegistrations = new LinkedHashMap<>();
    final List<Map<String, Object>> crashReports = new ArrayList<>();
    final Map<String, Map<String, Map<String, Object>>> eventRegistrations = new TreeMap<>(); // event -> device -> data
    final List<Map<String, Object>> selfies = new ArrayList<>();
    final List<Object> routeRequests = new ArrayList<>();
    final List<Map<String, Object>> trackingHits = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final Map<String, String> confirmationLinks = new LinkedHashMap<>();
    int nextId = 1;
    boolean refuseNextSend;     // POST /_refuseSend: the next chat message is answered with 403
    String mmBase = "";     // <matchmaking_url> as the current request addressed it, for the links in the answers

    EyeGuideServer(Path packs, Path data, int capacity, List<LocalDate> fairDays) {
        this.packs = packs;
        this.data = data;
        this.capacity = capacity;
        this.fairDays = fairDays;
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        Path packs = Paths.get("target", "packs");
        Path data = Paths.get("target", "server");
        int capacity = 20;
        List<LocalDate> fairDays = new ArrayList<>(List.of(LocalDate.of(2027, 6, 9), LocalDate.of(2027, 6, 10)));
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--packs": packs = Paths.get(args[++i]); break;
                case "--data": data = Paths.get(args[++i]); break;
                case "--capacity": capacity = Integer.parseInt(args[++i]); break;
                case "--fair-days":
                    fairDays.clear();
                    for (String day : args[++i].split(",")) fairDays.add(LocalDate.parse(day));
                    break;
                default:
                    System.err.println("usage: java stubs/server/EyeGuideServer.java [--port N] [--packs DIR] [--data DIR]"
                            + " [--capacity N] [--fair-days yyyy-MM-dd,...]");
                    System.exit(2);
            }
        }
        Files.createDirectories(packs);
        Files.createDirectories(data);
        EyeGuideServer server = new EyeGuideServer(packs, data, capacity, fairDays);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("EyeGuide server stand-in on http://127.0.0.1:" + port + "/ (packs " + packs.toAbsolutePath()
                + ", data " + data.toAbsolutePath() + ")");
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Dispatch

    void handle(HttpExchange exchange) throws IOException {
        Request req = new Request(exchange);
        Response res;
        try {
            res = dispatch(req);
        } catch (HttpError e) {
            res = Response.text(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Response.text(500, String.valueOf(e));
        }
        System.out.println(req.method + " " + exchange.getRequestURI() + " -> " + res.status);
        exchange.getResponseHeaders().set("Content-Type", res.contentType);
        byte[] body = res.body;
        if ("HEAD".equals(req.method)) {
            exchange.sendResponseHeaders(res.status, -1);
        } else {
            exchange.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    Response dispatch(Request req) throws Exception {
        String p = req.path;
        if (p.equals("/content/check")) return contentCheck(req);
        if (p.startsWith("/content/packs/")) return packDownload(req);
        if (p.startsWith("/images/")) return image(req);
        if (p.startsWith("/files/")) return document(req);
        if (p.startsWith("/mm/photos/")) return photo(req);
        if (p.startsWith("/mm/")) return matchmaking(req);
        if (p.equals("/sync")) return sync(req);
        if (p.equals("/sync/tours")) return tours(req);
        if (p.equals("/push/register")) return pushRegister(req);
        if (p.equals("/crash")) return crashReport(req);
        if (p.equals("/review")) return review(req);
        if (p.startsWith("/events/")) return events(req);
        if (p.equals("/selfie")) return selfieUpload(req);
        if (p.startsWith("/selfie/")) return selfieFile(req);
        if (p.startsWith("/route/")) return route(req);
        if (p.equals("/rss")) return rss(req);
        if (p.equals("/books")) return book(req);
        if (p.startsWith("/oauth/")) return oauthServer(req);
        if (p.equals("/ticket")) return ticket(req);
        if (p.equals("/voucher") || p.equals("/_vouchers")) return voucher(req);
        if (p.equals("/vote")) return vote(req);
        if (p.equals("/steps/update.php")) return steps(req);
        if (p.equals("/chat")) return chatPage(req);
        if (p.equals("/matomo.php")) return tracking(req);
        if (p.equals("/_state")) return state();
        if (p.equals("/_reset")) return reset();
        if (p.equals("/_refuseSend")) return refuseSend();
        if (p.equals("/")) return Response.text(200, "EyeGuide server stand-in");
        throw new HttpError(404, "not found: " + p);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Content update: the newest pack of each kind that is newer than the app's, and its download

    /** The packs in the packs folder: kind -> version -> file. */
    Map<String, TreeMap<Long, Path>> listPacks() throws IOException {
        Map<String, TreeMap<Long, Path>> result = new TreeMap<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(packs, "*.zip")) {
            for (Path file : dir) {
                Matcher m = PACK_FILE.matcher(file.getFileName().toString());
                if (m.matches()) {
                    result.computeIfAbsent(m.group(1), k -> new TreeMap<>()).put(Long.parseLong(m.group(2)), file);
                }
            }
        }
        return result;
    }

    Response contentCheck(Request req) throws IOException {
        List<Object> list = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, TreeMap<Long, Path>> kind : listPacks().entrySet()) {
            long installed = parseLong(req.query.get(kind.getKey()), 0);
            Map.Entry<Long, Path> newest = kind.getValue().lastEntry();
            if (newest.getKey() > installed) {
                list.add(Json.obj("package", kind.getKey(), "version", Long.toString(newest.getKey()),
                        "size", Files.size(newest.getValue())));
                text.append(text.length() > 0 ? ", " : "New content: ").append(kind.getKey()).append(' ')
                        .append(newest.getKey());
            }
        }
        return Response.json(Json.obj("text", text.toString(), "packagelist", list));
    }

    // <kdownload_url>/<app name base>[p]/<version>/<app prefix>_<kind>_<installed version>_<version>.zip
    Response packDownload(Request req) throws IOException {
        String name = req.path.substring(req.path.lastIndexOf('/') + 1);
        String[] parts = name.replaceFirst("\\.zip$", "").split("_");
        if (parts.length < 4) throw new HttpError(404, "not a pack name: " + name);
        String kind = parts[parts.length - 3];
        Long version = parseLong(parts[parts.length - 1], -1);
        TreeMap<Long, Path> versions = listPacks().get(kind);
        Path file = versions != null ? versions.get(version) : null;
        if (file == null) throw new HttpError(404, "no pack " + kind + " " + version);
        return new Response(200, "application/zip", Files.readAllBytes(file));
    }

    Response image(Request req) throws IOException {
        // /images/<app>/<kind>/<file>
        String[] parts = req.path.split("/", 5);
        if (parts.length < 5) throw new HttpError(404, "no image");
        Path file = packs.resolve("images").resolve(parts[3]).resolve(parts[4]).normalize();
        if (!file.startsWith(packs.resolve("images")) || !Files.isRegularFile(file)) throw new HttpError(404, "no image");
        return new Response(200, contentTypeOf(file.toString()), Files.readAllBytes(file));
    }

    // Documents that the content links to (EXTERNE_RESSOURCEN.URL = <server>/files/<name>.pdf): a one-page PDF that
    // names the file.
    Response document(Request req) {
        String name = req.path.substring("/files/".length());
        if (!name.matches("[A-Za-z0-9._-]+\\.pdf")) throw new HttpError(404, "no file " + name);
        String page = "BT /F1 18 Tf 72 720 Td (" + name + ") Tj ET";
        String pdf = "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj\n"
                + "3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R"
                + "/Resources<</Font<</F1<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>>>>>>> endobj\n"
                + "4 0 obj <</Length " + page.length() + ">> stream\n" + page + "\nendstream endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n";
        return new Response(200, "application/pdf", pdf.getBytes(StandardCharsets.US_ASCII));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Matchmaking API: <matchmaking_url>/<path>?me=<user id>&...

    synchronized Response matchmaking(Request req) throws Exception {
        String rest = req.path.substring("/mm/".length());
        int slash = rest.indexOf('/');
        String app = slash > 0 ? rest.substring(0, slash) : "";
        String path = slash > 0 ? rest.substring(slash + 1) : rest;
        String device = req.header("Authorization").replaceFirst("^Device ", "");
        mmBase = req.base() + "/mm/" + app + "/";
        if (path.startsWith("contact/") || path.startsWith("ignore/")) return answerRequest(req, path);
        switch (path) {
            case "register": return register(req, app, device);
            case "oauth": return oauth(req, app, device);
            case "confirm": return confirm(req);
            default:
                break;
        }
        User me = users.get(req.query.get("me"));
        if (me == null) throw new HttpError(403, "unknown user");
        switch (path) {
            case "resend": return resend(req, me);
            case "email/match": return emailMatch(req, me);
            case "user/device": {
                me.deviceToken = Json.str(Json.map(Json.parse(req.text())).get("deviceToken"));
                me.devices.add(device);
                return Response.json(Json.obj("deviceToken", me.deviceToken));
            }
            case "user/delete": return deleteUser(req, me, app);
            case "user": return userInfo(req, me);
            case "user/hide": return setHidden(req, me, true);
            case "user/unhide": return setHidden(req, me, false);
            case "user/exclude-recommendation": {
                me.excluded.add(otherId(req));
                return Response.json(Json.obj("excluded", otherId(req)));
            }
            case "contact": return contact(req, me);
            case "matches": return matches(req, me);
            case "chatusersV2": return chatUsers(req, me);
            case "messagesV2": return privateMessages(req, me);
            case "messages/send": return sendMessage(req, me, false);
            case "groups/messages": return groupMessages(req, me);
            case "groups/send": return sendMessage(req, me, true);
            case "groups/subscribe": return subscribe(req, me, true);
            case "groups/unsubscribe": return subscribe(req, me, false);
            case "appointment/getAppointments": return userData(me);
            case "appointment/findFreeSlots": return findFreeSlots(req, me);
            case "appointment/sendAppointmentRequest": return bookSlot(req, me);
            case "appointment/clearUnusedSlots": {
                offeredSlots.remove(me.id + "|" + req.query.get("other"));
                return Response.json(Json.obj());
            }
            case "appointment/suggestAppointment": return suggestAppointment(req, me);
            case "appointment/changeAppointment": return changeAppointment(req, me);
            case "appointment/cancelAppointment": return setAppointmentState(req, me, Appointment.CANCELLED);
            case "appointment/confirmAppointment": return setAppointmentState(req, me, Appointment.CONFIRMED);
            default:
                throw new HttpError(404, "unknown matchmaking call " + path);
        }
    }

    Response register(Request req, String app, String device) throws Exception {
        Map<String, Part> form = req.multipart();
        User user = users.get(form.containsKey("me") ? form.get("me").text() : null);
        if (user == null) {
            user = new User(newId("u"));
            users.put(user.id, user);
        }
        if (form.containsKey("vcf")) user.applyVCard(form.get("vcf").text(), this, req.base());
        if (form.containsKey("themes")) user.themes = Json.map(Json.parse(form.get("themes").text()));
        if (form.containsKey("lang")) user.lang = form.get("lang").text();
        if (form.containsKey("deviceToken")) user.deviceToken = form.get("deviceToken").text();
        if (form.containsKey("video_chat_allowed")) user.videoChat = "1".equals(form.get("video_chat_allowed").text());
        if (form.containsKey("email_notifications_disabled")) {
            user.emailOff = "1".equals(form.get("email_notifications_disabled").text());
        }
        if (form.containsKey("registration_completed")) {
            user.registrationCompleted = "1".equals(form.get("registration_completed").text());
        }
        user.devices.add(form.containsKey("device") ? form.get("device").text() : device);
        user.apps.add(app);
        if (form.containsKey("autoConfirm") && "1".equals(form.get("autoConfirm").text())) user.confirmed = true;
        if (!user.confirmed) confirmationLinks.put(user.id, req.base() + "/mm/" + app + "/confirm?user=" + user.id);
        user.touch();
        return Response.json(profileJson(user));
    }

    Response oauth(Request req, String app, String device) throws Exception {
        Map<String, Part> form = req.multipart();
        String type = form.containsKey("type") ? form.get("type").text() : "";
        String email = null;
        for (Map.Entry<String, Part> e : form.entrySet()) {
            if (!Set.of("type", "callback", "device", "platform", "lang", "deviceToken").contains(e.getKey())) {
                email = e.getValue().text();
            }
        }
        if (email == null || email.isEmpty()) {
            return Response.json(Json.obj("error", Json.obj("code", 400, "message", "no e-mail address for " + type)));
        }
        User user = null;
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.str("email"))) user = u;
        }
        if (user == null) {
            user = new User(newId("u"));
            user.fields.put("email", email);
            user.fields.put("fullName", email.replaceFirst("@.*", ""));
            users.put(user.id, user);
        }
        user.confirmed = true;
        user.apps.add(app);
        user.devices.add(form.containsKey("device") ? form.get("device").text() : device);
        if (form.containsKey("deviceToken")) user.deviceToken = form.get("deviceToken").text();
        if (form.containsKey("lang")) user.lang = form.get("lang").text();
        user.touch();
        return Response.json(Json.obj("user", profileJson(user)));
    }

    /** The link of the confirmation e-mail. */
    Response confirm(Request req) {
        User user = users.get(req.query.get("user"));
        if (user == null) throw new HttpError(404, "unknown user");
        user.confirmed = true;
        user.touch();
        confirmationLinks.remove(user.id);
        return Response.html("<html><body><p>Your networking profile is confirmed.</p></body></html>");
    }

    Response resend(Request req, User me) {
        if (me.confirmed) return Response.json(Json.obj("confirmed", true));
        String app = me.apps.isEmpty() ? "" : me.apps.iterator().next();
        confirmationLinks.put(me.id, req.base() + "/mm/" + app + "/confirm?user=" + me.id);
        return Response.json(Json.obj("sent", true, "email", me.str("email")));
    }

    Response emailMatch(Request req, User me) throws Exception {
        String email = Json.str(Json.map(Json.parse(req.text())).get("email"));
        for (User u : users.values()) {
            if (u != me && email != null && email.equalsIgnoreCase(u.str("email"))) {
                requests(me.id).add(u.id);
                requests(u.id).add(me.id);
                return Response.json(Json.obj("matched", true, "user", u.id));
            }
        }
        return Response.json(Json.obj("matched", false));
    }

    Response deleteUser(Request req, User me, String app) {
        // last=1 asks first: the number of apps (fairs) the profile is registered for; the app then deletes it from
        // this one or from all (ProfileEditFragment.showDeleteResultDialog)
        if ("1".equals(req.query.get("last"))) return Response.text(200, Integer.toString(me.apps.size()));
        if ("1".equals(req.query.get("all"))) {
            int count = me.apps.size();
            removeUser(me);
            return Response.text(200, Integer.toString(count));
        }
        me.apps.remove(app);
        if (me.apps.isEmpty()) removeUser(me);
        return Response.text(200, "1");
    }

    void removeUser(User user) {
        users.remove(user.id);
        contactRequests.remove(user.id);
        for (Set<String> to : contactRequests.values()) to.remove(user.id);
        messages.removeIf(m -> user.id.equals(m.from) || user.id.equals(m.to));
        appointments.values().removeIf(a -> a.involves(user.id));
        for (Set<String> subscribers : groupSubscribers.values()) subscribers.remove(user.id);
    }

    Response userInfo(Request req, User me) {
        if (req.query.containsKey("lastChanged")) {
            long since = parseLong(req.query.get("lastChanged"), 0);
            Map<String, Object> json = profileJson(me);
            json.put("changed", me.lastChanged > since);
            return Response.json(json);
        }
        User other = users.get(req.query.get("user"));
        if (other == null) {
            return Response.json(Json.obj("error", Json.obj("code", 404, "message", "The contact is not available.")));
        }
        return Response.json(contactJson(other, me));
    }

    String otherId(Request req) {
        String id = req.query.get("user_id");
        if (id == null || !users.containsKey(id)) throw new HttpError(404, "unknown user " + id);
        return id;
    }

    Response setHidden(Request req, User me, boolean hidden) {
        String other = otherId(req);
        if (hidden) me.hidden.add(other); else me.hidden.remove(other);
        return Response.json(Json.obj("user_id", other, "hidden", hidden));
    }

    /**
     * The links of a contact request (the contactUrl of a contact who asked me, and its /ignore/ twin), opened in the
     * app's web view: <matchmaking_url>contact/<other>?me=<me> accepts, ignore/<other>?me=<me> turns the request down.
     */
    Response answerRequest(Request req, String path) {
        User me = users.get(req.query.get("me"));
        User other = users.get(path.substring(path.indexOf('/') + 1));
        if (me == null || other == null || !requests(other.id).contains(me.id)) {
            return Response.html("<html><body><p>This contact request is no longer available.</p></body></html>");
        }
        if (path.startsWith("contact/")) {
            requests(me.id).add(other.id);
            return Response.html("<html><body><p>You are now connected with " + escapeHtml(other.str("fullName"))
                    + ".</p></body></html>");
        }
        requests(other.id).remove(me.id);
        return Response.html("<html><body><p>You have ignored the contact request of " + escapeHtml(other.str("fullName"))
                + ".</p></body></html>");
    }

    /** A contact request with a message. */
    Response contact(Request req, User me) {
        User other = users.get(req.query.get("contact"));
        if (other == null) {
            return Response.json(Json.obj("error", Json.obj("code", 404, "message", "The contact is not available.")));
        }
        if (requests(me.id).contains(other.id)) throw new HttpError(410, "already requested");
        requests(me.id).add(other.id);
        String text = req.form().getOrDefault("message", "");
        Message m = new Message(newId("m"), null, me.id, other.id, null, text, "text", Instant.now());
        messages.add(m);
        return Response.json(Json.obj("id", m.id, "match_requested", true,
                "match_confirmed", requests(other.id).contains(me.id)));
    }

    Response matches(Request req, User me) throws Exception {
        Map<String, Object> q = Json.map(Json.parse(req.text().isEmpty() ? "{}" : req.text()));
        String search = Json.str(q.get("search"));
        boolean unread = Boolean.TRUE.equals(q.get("unread"));
        boolean showHidden = Boolean.TRUE.equals(q.get("showHidden"));
        boolean withPhoto = Boolean.TRUE.equals(q.get("withPhoto"));
        boolean confirmedOnly = Boolean.TRUE.equals(q.get("confirmedOnly"));
        Map<String, Object> filter = Json.map(q.get("themes"));
        int page = (int) parseLong(Json.str(q.get("page")), 0);
        String sort = Json.str(q.get("sort"));
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || (confirmedOnly && !u.confirmed)) continue;
            if (withPhoto && u.str("photo").isEmpty()) continue;
            if (!showHidden && me.hidden.contains(u.id)) continue;
            if (unread && unreadFrom(u.id, me.id) == 0) continue;
            if (search != null && !search.isBlank() && !u.matchesText(search)) continue;
            if (filter != null && !u.matchesFilter(filter)) continue;
            found.add(u);
        }
        Comparator<User> order = Comparator.comparing(u -> u.str("fullName").toLowerCase(Locale.ROOT));
        if ("pc".equals(sort)) order = Comparator.comparingInt((User u) -> -matchPercent(me, u)).thenComparing(order);
        else if ("lastName".equals(sort)) order = Comparator.comparing((User u) -> u.str("lastName").toLowerCase(Locale.ROOT));
        else if ("updated_at".equals(sort)) order = Comparator.comparing((User u) -> u.updatedAt).reversed();
        else if ("created_at".equals(sort)) order = Comparator.comparing((User u) -> u.createdAt).reversed();
        found.sort(order);
        List<Object> usersJson = new ArrayList<>();
        for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
            usersJson.add(contactJson(found.get(i), me));
        }
        List<Object> recommendations = new ArrayList<>();
        if (page == 0) {
            List<User> recommended = new ArrayList<>();
            for (User u : found) {
                if (!me.excluded.contains(u.id) && !me.hidden.contains(u.id) && matchPercent(me, u) > 0) recommended.add(u);
            }
            recommended.sort(Comparator.comparingInt((User u) -> -matchPercent(me, u)));
            for (User u : recommended.subList(0, Math.min(5, recommended.size()))) recommendations.add(contactJson(u, me));
        }
        int maxPage = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        return Response.json(Json.obj("users", usersJson, "recommendations", recommendations, "maxPage", maxPage,
                "recommendations_title", "", "users_title", ""));
    }

    /** The inbox: the contacts with a request or messages, the requests to me, and the counts. */
    Response chatUsers(Request req, User me) {
        boolean confirmedOnly = "1".equals(req.query.get("confirmed")) || "true".equals(req.query.get("confirmed"));
        String search = req.query.get("search");
        List<Object> usersJson = new ArrayList<>();
        List<Object> requestsJson = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me) continue;
            boolean mine = requests(me.id).contains(u.id);
            boolean theirs = requests(u.id).contains(me.id);
            boolean talked = messages.stream().anyMatch(m -> m.group == null && m.between(me.id, u.id));
            if (search != null && !search.isBlank() && !u.matchesText(search)) continue;
            if (theirs && !mine) requestsJson.add(contactJson(u, me));
            else if ((mine && theirs) || (!confirmedOnly && (mine || theirs || talked))) usersJson.add(contactJson(u, me));
        }
        return Response.json(Json.obj("users", usersJson, "recommendations", requestsJson,
                "unread_messages", unreadTo(me.id), "contact_requests", requestsJson.size()));
    }

    Response privateMessages(Request req, User me) {
        User peer = users.get(req.query.get("peer"));
        Instant after = parseUtc(req.query.get("created_after"));
        List<Object> list = new ArrayList<>();
        if (peer != null) {
            List<Message> sorted = new ArrayList<>(messages);
            sorted.sort(Comparator.comparing(m -> m.createdAt));
            for (Message m : sorted) {
                if (m.group == null && m.between(me.id, peer.id) && (after == null || m.createdAt.isAfter(after))) {
                    list.add(Json.obj("id", m.id, "message", m.text, "created_at", ISO.format(m.createdAt),
                            "sender_id", m.from, "read", m.read ? "1" : "0", "sent", "1", "type", m.type));
                    if (me.id.equals(m.to)) m.read = true;
                }
            }
        }
        return Response.json(Json.obj("user", peer != null ? contactJson(peer, me) : null, "messages", list));
    }

    Response sendMessage(Request req, User me, boolean group) {
        if (refuseNextSend) {
            refuseNextSend = false;
            throw new HttpError(403, "message refused");
        }
        String uuid = req.query.get("uuid");
        for (Message m : messages) {
            if (uuid != null && uuid.equals(m.uuid) && me.id.equals(m.from)) return Response.json(Json.obj("id", m.id));
        }
        String to = group ? null : req.query.get("peer");
        String groupId = group ? req.query.get("group_id") : null;
        if (!group && !users.containsKey(to)) {
            return Response.json(Json.obj("error", Json.obj("code", 404, "message", "The contact is not available.")));
        }
        if (group && (groupId == null || groupId.isEmpty())) throw new HttpError(400, "no group_id");
        Instant written = parseUtc(req.query.get("written_at"));
        Message m = new Message(newId("m"), uuid, me.id, to, groupId, req.text(), "text",
                written != null ? written : Instant.now());
        messages.add(m);
        if (group) groupSubscribers.computeIfAbsent(groupId, k -> new LinkedHashSet<>());
        return Response.json(Json.obj("id", m.id, "created_at", ISO.format(m.createdAt)));
    }

    Response groupMessages(Request req, User me) {
        String groupId = req.query.get("group_id");
        Instant after = parseUtc(req.query.get("created_after"));
        List<Object> list = new ArrayList<>();
        List<Message> sorted = new ArrayList<>(messages);
        sorted.sort(Comparator.comparing(m -> m.createdAt));
        for (Message m : sorted) {
            if (groupId != null && groupId.equals(m.group) && (after == null || m.createdAt.isAfter(after))) {
                User sender = users.get(m.from);
                list.add(Json.obj("id", m.id, "message", m.text, "created_at", ISO.format(m.createdAt),
                        "sender_id", m.from, "sender_photo", sender != null ? sender.str("photo") : "",
                        "sender_fullName", sender != null ? sender.str("fullName") : ""));
            }
        }
        boolean subscribed = groupSubscribers.getOrDefault(groupId, Set.of()).contains(me.id);
        return Response.json(Json.obj("messages", list, "subscribed", subscribed));
    }

    Response subscribe(Request req, User me, boolean subscribe) {
        String groupId = req.query.get("group_id");
        if (groupId == null || groupId.isEmpty()) throw new HttpError(400, "no group_id");
        Set<String> subscribers = groupSubscribers.computeIfAbsent(groupId, k -> new LinkedHashSet<>());
        if (subscribe) subscribers.add(me.id); else subscribers.remove(me.id);
        return Response.json(Json.obj("group_id", groupId, "subscribed", subscribe));
    }

    /** The data MatchmakingManager.applyUserData reads: contacts, appointments, rooms. */
    Response userData(User me) {
        Set<String> involved = new LinkedHashSet<>();
        List<Object> list = new ArrayList<>();
        for (Appointment a : appointments.values()) {
            if (a.involves(me.id)) {
                list.add(a.toJson());
                involved.add(a.requester);
                involved.add(a.other);
            }
        }
        for (User u : users.values()) {
            if (requests(me.id).contains(u.id) || requests(u.id).contains(me.id)) involved.add(u.id);
        }
        involved.remove(me.id);
        List<Object> usersJson = new ArrayList<>();
        for (String id : involved) {
            if (users.containsKey(id)) usersJson.add(contactJson(users.get(id), me));
        }
        List<Object> openHours = new ArrayList<>();
        for (LocalDate day : fairDays) {
            openHours.add(Json.obj("from", ISO.format(day.atTime(fairOpens).atZone(fairZone)),
                    "to", ISO.format(day.atTime(fairCloses).atZone(fairZone)), "duration", 30, "break", 0));
        }
        List<Object> rooms = List.of(Json.obj("id", "1", "room", "Networking lounge", "table_no", "1",
                "created_at", "2026-01-01 00:00:00", "updated_at", "2026-01-01 00:00:00", "open_hours", openHours,
                "has_tables", true, "is_online", false));
        return Response.json(Json.obj("users", usersJson, "appointments", list, "rooms", rooms));
    }

    /** Free 30-minute slots of the fair days, when neither me nor the other person is busy. */
    Response findFreeSlots(Request req, User me) throws Exception {
        User other = users.get(req.query.get("other"));
        if (other == null) {
            return Response.json(Json.obj("error", Json.obj("code", 404, "message", "The contact is not available.")));
        }
        List<Instant[]> busy = new ArrayList<>();
        Map<String, Object> body = Json.map(Json.parse(req.text().isEmpty() ? "{}" : req.text()));
        DateTimeFormatter local = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        for (Object value : body.values()) {
            if (value instanceof List) {
                for (Object event : (List<?>) value) {
                    Map<String, Object> e = Json.map(event);
                    try {
                        busy.add(new Instant[] {
                                LocalDateTime.parse(Json.str(e.get("from")), local).atZone(fairZone).toInstant(),
                                LocalDateTime.parse(Json.str(e.get("to")), local).atZone(fairZone).toInstant()});
                    } catch (RuntimeException ignored) {
                        // an event without a readable time does not block anything
                    }
                }
            }
        }
        for (Appointment a : appointments.values()) {
            if (a.state != Appointment.CANCELLED && (a.involves(me.id) || a.involves(other.id))) {
                busy.add(new Instant[] {a.from, a.to});
            }
        }
        Instant now = Instant.now();
        List<Slot> slots = new ArrayList<>();
        List<Object> json = new ArrayList<>();
        for (LocalDate day : fairDays) {
            for (LocalTime t = fairOpens; t.isBefore(fairCloses); t = t.plusMinutes(30)) {
                Instant from = day.atTime(t).atZone(fairZone).toInstant();
                Instant to = from.plus(30, ChronoUnit.MINUTES);
                boolean free = from.isAfter(now);
                for (Instant[] b : busy) free &= !(from.isBefore(b[1]) && b[0].isBefore(to));
                if (free) {
                    Slot s = new Slot(slots.size() + 1, from, to);
                    slots.add(s);
                    json.add(Json.obj("id", s.id, "from", from.toEpochMilli(), "to", to.toEpochMilli()));
                }
            }
        }
        offeredSlots.put(me.id + "|" + other.id, slots);
        return Response.json(json);
    }

    /** Books one of the offered slots: an appointment request to the other person. */
    Response bookSlot(Request req, User me) {
        String otherId = req.query.get("other");
        List<Slot> slots = offeredSlots.get(me.id + "|" + otherId);
        int slotId = (int) parseLong(req.query.get("occupancy_id"), -1);
        Slot slot = null;
        if (slots != null) {
            for (Slot s : slots) if (s.id == slotId) slot = s;
        }
        if (slot == null) throw new HttpError(409, "The time slot is no longer available.");
        Appointment a = new Appointment(newId("a"), me.id, otherId, "Meeting", "", "Networking lounge", slot.from, slot.to);
        a.occupancyId = Integer.toString(slotId);
        addAppointment(a);
        offeredSlots.remove(me.id + "|" + otherId);
        return Response.json(a.toJson());
    }

    Response suggestAppointment(Request req, User me) throws Exception {
        String otherId = req.query.get("other");
        if (!users.containsKey(otherId)) {
            return Response.json(Json.obj("error", Json.obj("code", 404, "message", "The contact is not available.")));
        }
        Map<String, Object> body = Json.map(Json.parse(req.text()));
        Instant from = Instant.parse(Json.str(body.get("date")));
        Instant to = from.plusMillis(parseLong(Json.str(body.get("duration")), 30 * 60000L));
        if (!Boolean.TRUE.equals(body.get("force")) && overlaps(me.id, otherId, from, to, null)) {
            return Response.json(Json.obj("error", Json.obj("code", 409, "message",
                    "The time overlaps another appointment.")));
        }
        Appointment a = new Appointment(newId("a"), me.id, otherId, Json.str(body.get("name")),
                Json.str(body.get("description")), Json.str(body.get("room")), from, to);
        addAppointment(a);
        return Response.json(a.toJson());
    }

    Response changeAppointment(Request req, User me) throws Exception {
        Appointment a = appointments.get(req.query.get("id"));
        if (a == null || !a.involves(me.id)) throw new HttpError(404, "unknown appointment");
        Map<String, Object> body = Json.map(Json.parse(req.text()));
        Instant from = Instant.parse(Json.str(body.get("date")));
        Instant to = from.plusMillis(parseLong(Json.str(body.get("duration")), 30 * 60000L));
        if (!Boolean.TRUE.equals(body.get("force")) && overlaps(a.requester, a.other, from, to, a.id)) {
            return Response.json(Json.obj("error", Json.obj("code", 409, "message",
                    "The time overlaps another appointment.")));
        }
        if (!from.equals(a.from)) a.rescheduledFrom = ISO.format(a.from);
        a.from = from;
        a.to = to;
        if (body.get("name") != null) a.name = Json.str(body.get("name"));
        if (body.get("description") != null) a.description = Json.str(body.get("description"));
        if (body.get("room") != null) a.room = Json.str(body.get("room"));
        String otherParty = me.id.equals(a.requester) ? a.other : a.requester;
        a.requester = me.id;
        a.other = otherParty;
        a.state = Appointment.REQUESTED;
        return Response.json(a.toJson());
    }

    Response setAppointmentState(Request req, User me, int state) {
        Appointment a = appointments.get(req.query.get("appointment_id"));
        if (a == null || !a.involves(me.id)) throw new HttpError(404, "unknown appointment");
        if (state == Appointment.CONFIRMED && me.id.equals(a.requester)) {
            return Response.json(Json.obj("error", Json.obj("code", 403, "message",
                    "Only the invited person can confirm the appointment.")));
        }
        a.state = state;
        return Response.json(a.toJson());
    }

    void addAppointment(Appointment a) {
        appointments.put(a.id, a);
        messages.add(new Message(newId("m"), null, a.requester, a.other, null,
                Json.write(Json.obj("id", a.id, "from", a.from.toEpochMilli(), "block_state", a.state,
                        "room", a.room, "table_no", "1")), "appointment", Instant.now()));
    }

    boolean overlaps(String a, String b, Instant from, Instant to, String except) {
        for (Appointment x : appointments.values()) {
            if (x.state != Appointment.CANCELLED && !x.id.equals(except) && (x.involves(a) || x.involves(b))
                    && from.isBefore(x.to) && x.from.isBefore(to)) return true;
        }
        return false;
    }

    Set<String> requests(String from) {
        return contactRequests.computeIfAbsent(from, k -> new LinkedHashSet<>());
    }

    int unreadFrom(String from, String to) {
        int n = 0;
        for (Message m : messages) if (m.group == null && from.equals(m.from) && to.equals(m.to) && !m.read) n++;
        return n;
    }

    int unreadTo(String to) {
        int n = 0;
        for (Message m : messages) if (m.group == null && to.equals(m.to) && !m.read) n++;
        return n;
    }

    /** How well the other's offers meet my searches and mine theirs, in percent of my theme values. */
    static int matchPercent(User me, User other) {
        int total = 0;
        int common = 0;
        if (me.themes == null || other.themes == null) return 0;
        for (Map.Entry<String, Object> theme : me.themes.entrySet()) {
            Map<String, Set<String>> mine = User.themeValues(theme.getValue());
            Map<String, Set<String>> theirs = User.themeValues(other.themes.get(theme.getKey()));
            for (Map.Entry<String, Set<String>> e : mine.entrySet()) {
                String counterpart = "offer".equals(e.getKey()) ? "search" : "search".equals(e.getKey()) ? "offer" : "";
                Set<String> wanted = theirs.getOrDefault(counterpart, Set.of());
                for (String v : e.getValue()) {
                    total++;
                    if (wanted.contains(v)) common++;
                }
            }
        }
        return total == 0 ? 0 : Math.round(100f * common / total);
    }

    Map<String, Object> contactJson(User u, User me) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", u.id);
        for (String key : User.FIELDS) json.put(key, u.str(key));
        json.put("thumbnail", u.str("photo"));
        json.put("lang", u.lang);
        json.put("match_requested", me != null && requests(me.id).contains(u.id));
        json.put("match_confirmed", me != null && requests(me.id).contains(u.id) && requests(u.id).contains(me.id));
        json.put("unread_messages", me != null ? unreadFrom(u.id, me.id) : 0);
        boolean askedMe = me != null && requests(u.id).contains(me.id) && !requests(me.id).contains(u.id);
        json.put("contactUrl", askedMe ? mmBase + "contact/" + u.id + "?me=" + me.id : "");
        json.put("pc", me != null ? matchPercent(me, u) : 0);
        json.put("roleName", "");
        json.put("hidden", me != null && me.hidden.contains(u.id));
        json.put("email_notifications_disabled", u.emailOff);
        if (u.videoChat != null) json.put("video_chat_enabled", u.videoChat);
        json.put("themes", u.themes != null ? u.themes : new LinkedHashMap<>());
        json.put("updated_at", ISO.format(u.updatedAt));
        json.put("created_at", ISO.format(u.createdAt));
        return json;
    }

    Map<String, Object> profileJson(User u) {
        Map<String, Object> json = contactJson(u, null);
        json.put("confirmed", u.confirmed);
        json.put("registration_completed", u.registrationCompleted);
        json.put("lastChanged", u.lastChanged);
        return json;
    }

    Response photo(Request req) {
        String id = req.path.substring("/mm/photos/".length()).replaceFirst("\\.jpg$", "");
        byte[] bytes;
        synchronized (this) {
            bytes = photos.get(id);
        }
        if (bytes == null) throw new HttpError(404, "no photo");
        return new Response(200, "image/jpeg", bytes);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Favourites and notes sync: the posted sections are merged per account (newest ModifiedDate wins); the answer is
    // the merged state, as SyncManager.SyncTask applies it.

    synchronized Response sync(Request req) throws Exception {
        String user = placeholderFree(req.query.get("user"));
        String password = placeholderFree(req.query.get("password"));
        String code = req.query.get("code");
        Map<String, Object> login = accessTokens.get(req.header("Authorization").replaceFirst("^Bearer ", ""));
        String key = user != null ? "user:" + user : code != null ? "code:" + code
                : login != null ? "login:" + login.get("email") : "device:" + req.query.get("device");
        SyncAccount account = syncAccounts.get(key);
        if (account == null) {
            account = new SyncAccount(key, password);
            syncAccounts.put(key, account);
        } else if (user != null && account.password != null && !account.password.equals(password)) {
            throw new HttpError(401, "wrong password");
        }
        Map<String, Object> posted = Json.map(Json.parse(req.text().isEmpty() ? "{}" : req.text()));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : posted.entrySet()) {
            if (!(e.getValue() instanceof List)) continue;
            boolean notes = e.getKey().endsWith("Notes");
            Map<String, Map<String, Object>> stored = account.sections.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
            for (Object item : (List<?>) e.getValue()) {
                Map<String, Object> m = Json.map(item);
                String id = Json.str(m.get(notes ? "BelongsToId" : "Id"));
                if (id == null || id.isEmpty()) continue;
                Map<String, Object> old = stored.get(id);
                String oldDate = old != null ? Json.str(old.get("ModifiedDate")) : null;
                String newDate = Json.str(m.get("ModifiedDate"));
                if (old == null || oldDate == null || (newDate != null && newDate.compareTo(oldDate) >= 0)) {
                    stored.put(id, new LinkedHashMap<>(m));
                }
            }
        }
        for (Map.Entry<String, Map<String, Map<String, Object>>> section : account.sections.entrySet()) {
            boolean notes = section.getKey().endsWith("Notes");
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> item : section.getValue().values()) {
                if (notes ? Json.str(item.get("Text")) == null || Json.str(item.get("Text")).isEmpty()
                        : Boolean.TRUE.equals(item.get("IsDeleted")) || "1".equals(Json.str(item.get("IsDeleted")))) {
                    continue;
                }
                Map<String, Object> out = new LinkedHashMap<>(item);
                out.remove("IsDeleted");
                items.add(out);
            }
            answer.put(section.getKey(), items);
        }
        answer.put("Appointments", new ArrayList<>());
        answer.put("Press", false);
        answer.put("Token", req.base() + "/sync/tours?account=" + urlEncode(key));
        answer.put("Time", UTC_SPACE.format(Instant.now()));
        account.lastSync = Instant.now();
        return Response.json(answer);
    }

    /** The web tours page of a sync account: its favourites and notes. */
    synchronized Response tours(Request req) {
        SyncAccount account = syncAccounts.get(req.query.get("account"));
        if (account == null) throw new HttpError(404, "unknown account");
        StringBuilder html = new StringBuilder("<html><body><h1>My fair</h1>");
        for (Map.Entry<String, Map<String, Map<String, Object>>> section : account.sections.entrySet()) {
            html.append("<h2>").append(escapeHtml(section.getKey())).append("</h2><ul>");
            for (Map<String, Object> item : section.getValue().values()) {
                html.append("<li>").append(escapeHtml(String.valueOf(item.getOrDefault("Id", item.get("BelongsToId")))));
                if (item.get("Text") != null) html.append(": ").append(escapeHtml(Json.str(item.get("Text"))));
                html.append("</li>");
            }
            html.append("</ul>");
        }
        return Response.html(html.append("</body></html>").toString());
    }

    static String placeholderFree(String value) {
        return value == null || value.isEmpty() || value.startsWith("$(") ? null : value;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Push registration, crash reports, reviews, analytics

    synchronized Response pushRegister(Request req) {
        Map<String, Object> reg = new LinkedHashMap<>(req.query);
        reg.put("registered_at", ISO.format(Instant.now()));
        String token = req.query.getOrDefault("token", "");
        pushRegistrations.put(token.isEmpty() ? "device:" + req.query.get("uid") : token, reg);
        String previous = req.query.get("previoustoken");
        if (previous != null && !previous.equals(token)) pushRegistrations.remove(previous);
        return Response.json(Json.obj("registered", true, "topics", req.query.getOrDefault("topics", "")));
    }

    synchronized Response crashReport(Request req) throws IOException {
        if (!"POST".equals(req.method)) throw new HttpError(405, "POST only");
        String name = req.query.getOrDefault("name", "report");
        Path dir = Files.createDirectories(data.resolve("crash"));
        Path file = dir.resolve(String.format("%04d_%s.txt", crashReports.size() + 1, name.replaceAll("[^A-Za-z0-9._-]", "_")));
        Files.write(file, req.body);
        crashReports.add(Json.obj("name", name, "subject", req.query.get("subject"), "size", req.body.length, "file", file.toString(),
                "received_at", ISO.format(Instant.now())));
        return Response.text(200, "OK");
    }

    synchronized Response review(Request req) throws Exception {
        if (!"POST".equals(req.method)) throw new HttpError(405, "POST only");
        Object posted = Json.parse(req.text());
        int count = 0;
        if (posted instanceof List) {
            for (Object r : (List<?>) posted) {
                reviews.add(r);
                count++;
            }
        } else {
            reviews.add(posted);
            count = 1;
        }
        return Response.json(Json.obj("stored", count));
    }

    synchronized Response tracking(Request req) {
        // Keeps every hit whatever its parameters, and the return below always answers 204 with no
        // body; a Matomo server records a hit only when it carries rec=1 and an idsite, and
        // answers with a GIF image unless send_image=0 is given.
        Map<String, Object> hit = new LinkedHashMap<>(req.query);
        if (req.body.length > 0) hit.put("body", req.text());
        hit.put("received_at", ISO.format(Instant.now()));
        trackingHits.add(hit);
        return new Response(204, "text/plain", new byte[0]);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Event registration: <event_registration_url>register | unregister | status; every event has --capacity seats

    synchronized Response events(Request req) throws Exception {
        String call = req.path.substring(req.path.lastIndexOf('/') + 1);
        switch (call) {
            case "register":
            case "unregister": {
                Map<String, Object> body = Json.map(Json.parse(req.text()));
                String event = Json.str(body.get("event_id"));
                String device = Json.str(body.get("device_id"));
                if (event == null || device == null) {
                    return Response.json(Json.obj("error", Json.obj("code", 400, "message", "event_id and device_id needed")));
                }
                Map<String, Map<String, Object>> seats = eventRegistrations.computeIfAbsent(event, k -> new LinkedHashMap<>());
                if ("register".equals(call)) {
                    if (!seats.containsKey(device) && seats.size() >= capacity) {
                        return Response.json(Json.obj("error", Json.obj("code", 409, "message", "The event is fully booked.")));
                    }
                    Map<String, Object> entry = new LinkedHashMap<>(body);
                    entry.put("lang", req.query.get("lang"));
                    entry.put("registered_at", ISO.format(Instant.now()));
                    seats.put(device, entry);
                } else {
                    seats.remove(device);
                }
                return Response.json(Json.obj("event_id", event, "status", eventStatus(seats.size()),
                        "registered", seats.containsKey(device), "seats", capacity - seats.size()));
            }
            case "status": {
                String device = req.query.get("device_id");
                String only = req.query.get("event_id");
                List<Object> list = new ArrayList<>();
                Collection<String> ids = only != null ? List.of(only) : eventRegistrations.keySet();
                for (String event : ids) {
                    Map<String, Map<String, Object>> seats = eventRegistrations.getOrDefault(event, Map.of());
                    list.add(Json.obj("event_id", event, "status", eventStatus(seats.size()),
                            "registered", device != null && seats.containsKey(device), "seats", capacity - seats.size()));
                }
                return Response.json(list);
            }
            default:
                throw new HttpError(404, "unknown registration call " + call);
        }
    }

    String eventStatus(int taken) {
        if (taken >= capacity) return "red";
        return taken >= capacity * 0.8 ? "yellow" : "green";
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Selfie upload

    synchronized Response selfieUpload(Request req) throws IOException {
        if (!"POST".equals(req.method)) throw new HttpError(405, "POST only");
        if (req.body.length == 0) throw new HttpError(400, "no picture");
        String id = newId("s");
        Path file = Files.createDirectories(data.resolve("selfies")).resolve(id + ".jpg");
        Files.write(file, req.body);
        String url = req.base() + "/selfie/" + id + ".jpg";
        selfies.add(Json.obj("id", id, "size", req.body.length, "file", file.toString(), "url", url));
        return Response.json(Json.obj("id", id, "url", url));
    }

    Response selfieFile(Request req) throws IOException {
        String name = req.path.substring("/selfie/".length());
        Path file = data.resolve("selfies").resolve(name).normalize();
        if (!file.startsWith(data.resolve("selfies")) || !Files.isRegularFile(file)) throw new HttpError(404, "no selfie");
        return new Response(200, "image/jpeg", Files.readAllBytes(file));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // The visitor's services behind the web pages: the login (OAuth 2 / OpenID) of the ticket shop and of the favourites
    // sync, the tickets of a login, vouchers, the voting pages and the step-count tournament.
    //   /oauth/services/oauth2/authorize  the login page: its "Sign in" link goes back to redirect_uri with a new code
    //                                     and the state, its "Cancel" link with error=access_denied
    //   /oauth/services/oauth2/token      POST grant_type=authorization_code&code=: the access token of the code (once)
    //   /ticket?code=                     the tickets of the visitor who signed in with the code (the code stays valid)
    //   /voucher                          the next voucher {"barcode"}, or {"error":{"message"}} when none is left
    //   POST /_vouchers?left=N            sets how many vouchers are left
    //   /vote?lecture=                    GET the voting form of a lecture; POST lecture=&vote= stores a vote
    //   /steps/update.php                 a device's steps of today (header Checksum: sha256 hex of Nick, Date and steps);
    //                                     answers the counts of today, all steps, the device's steps and the top list

    /** The visitor who signs in on the login page. */
    static final Map<String, Object> VISITOR = Json.obj("firstName", "Ann", "lastName", "Visitor",
            "email", "ann.visitor@example.com", "organization", "Example Ltd");

    final Map<String, Map<String, Object>> authCodes = new LinkedHashMap<>();    // code -> visitor
    final Map<String, Map<String, Object>> accessTokens = new LinkedHashMap<>(); // token -> visitor
    final List<Object> ticketRequests = new ArrayList<>();
    final List<String> vouchers = new ArrayList<>();
    int vouchersLeft = 100;
    final List<Object> votes = new ArrayList<>();
    final Map<String, Map<String, Object>> stepDevices = new LinkedHashMap<>();  // device -> nick, steps per day

    synchronized Response oauthServer(Request req) throws Exception {
        if (req.path.endsWith("/authorize")) {
            String redirect = req.query.getOrDefault("redirect_uri", "");
            String state = req.query.getOrDefault("state", "");
            // A code is issued as soon as the page is shown, whatever response_type, client_id or
            // scope the request carries; an OAuth 2 server checks these and issues the code only
            // after the user has signed in.
            String code = newId("code");
            authCodes.put(code, VISITOR);
            String signIn = redirect + "?code=" + urlEncode(code) + "&state=" + urlEncode(state);
            String cancel = redirect + "?error=access_denied&error_description=" + urlEncode("The visitor cancelled the login.")
                    + "&state=" + urlEncode(state);
            return Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>"
                    + "<h1>Sign in</h1><p>" + escapeHtml(VISITOR.get("firstName") + " " + VISITOR.get("lastName")) + "</p>"
                    + "<a id=\"signin\" href=\"" + escapeHtml(signIn) + "\">Sign in</a> "
                    + "<a id=\"cancel\" href=\"" + escapeHtml(cancel) + "\">Cancel</a></body></html>");
        }
        if (req.path.endsWith("/token")) {
            if (!"POST".equals(req.method)) throw new HttpError(405, "POST only");
            Map<String, String> form = req.form();
            Map<String, Object> visitor = authCodes.remove(form.getOrDefault("code", ""));
            // Only grant_type and the code are checked; an OAuth 2 server also authenticates the
            // client and, when /authorize was given a redirect_uri, requires the same one here,
            // and an OpenID Connect server adds an id_token when the openid scope was asked for.
            if (!"authorization_code".equals(form.get("grant_type")) || visitor == null) {
                return new Response(400, "application/json", Json.write(Json.obj("error", "invalid_grant",
                        "error_description", "unknown or used code")).getBytes(StandardCharsets.UTF_8));
            }
            String token = newId("token");
            accessTokens.put(token, visitor);
            // A server that keeps to expires_in stops accepting the token after 3600 seconds; here
            // the token stays in accessTokens, and so usable by /sync, until the process ends.
            return Response.json(Json.obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
        }
        throw new HttpError(404, "unknown OAuth call " + req.path);
    }

    synchronized Response ticket(Request req) {
        String code = req.query.getOrDefault("code", "");
        ticketRequests.add(Json.obj("code", code, "app", req.query.get("app")));
        Map<String, Object> visitor = authCodes.get(code);
        if (visitor == null) {
            return Response.json(Json.obj("error", Json.obj("code", 403, "message", "This login has no ticket.")));
        }
        Map<String, Object> ticket = new LinkedHashMap<>(visitor);
        ticket.put("ticketHeader", "Day ticket 9 June 2027");
        ticket.put("qrcodeValue", "EGCF-TICKET-" + code);
        ticket.put("barcodeDisplayString", "2027 0609 " + code);
        return Response.json(List.of(ticket));
    }

    synchronized Response voucher(Request req) {
        if ("POST".equals(req.method) && req.path.equals("/_vouchers")) {
            vouchersLeft = (int) parseLong(req.query.get("left"), vouchersLeft);
            return Response.json(Json.obj("left", vouchersLeft));
        }
        if (vouchersLeft <= 0) {
            return Response.json(Json.obj("error", Json.obj("code", 410, "message", "All vouchers are given away.")));
        }
        vouchersLeft--;
        String barcode = String.format("VOUCHER-%04d", vouchers.size() + 1);
        vouchers.add(barcode);
        return Response.json(Json.obj("barcode", barcode));
    }

    synchronized Response vote(Request req) {
        if ("POST".equals(req.method)) {
            Map<String, String> form = req.form();
            votes.add(Json.obj("lecture", form.get("lecture"), "vote", form.get("vote"), "received_at", ISO.format(Instant.now())));
            return Response.html("<!DOCTYPE html><html><body><p>Thank you for your vote.</p></body></html>");
        }
        String lecture = escapeHtml(req.query.getOrDefault("lecture", ""));
        return Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Vote</title></head><body>"
                + "<form method=\"post\" action=\"vote\"><input type=\"hidden\" name=\"lecture\" value=\"" + lecture + "\">"
                + "<label><input type=\"radio\" name=\"vote\" value=\"1\"> Excellent</label>"
                + "<label><input type=\"radio\" name=\"vote\" value=\"2\"> Good</label>"
                + "<label><input type=\"radio\" name=\"vote\" value=\"3\"> Fair</label>"
                + "<button type=\"submit\">Vote</button></form></body></html>");
    }

    synchronized Response steps(Request req) throws Exception {
        String device = req.query.getOrDefault("deviceId", "");
        String nick = req.query.getOrDefault("Nick", "");
        String date = req.query.getOrDefault("Date", "");
        long count = parseLong(req.query.get("steps"), 0);
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        StringBuilder checksum = new StringBuilder();
        for (byte b : sha.digest((nick + date + count).getBytes(StandardCharsets.UTF_8))) checksum.append(String.format("%02x", b));
        if (device.isEmpty() || !checksum.toString().equals(req.header("Checksum"))) throw new HttpError(403, "bad checksum");
        Map<String, Object> entry = stepDevices.computeIfAbsent(device, k -> new LinkedHashMap<>());
        entry.put("nick", nick);
        entry.put("outOfCompetition", req.query.containsKey("outofcompetition"));
        entry.put("authentication", req.header("Authentication"));
        @SuppressWarnings("unchecked")
        Map<String, Object> days = (Map<String, Object>) entry.computeIfAbsent("steps", k -> new TreeMap<>());
        String day = date.length() >= 10 ? date.substring(0, 10) : date;
        days.put(day, count);
        long today = 0;
        long all = 0;
        List<Map<String, Object>> tops = new ArrayList<>();
        for (Map<String, Object> e : stepDevices.values()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> d = (Map<String, Object>) e.get("steps");
            long sum = 0;
            for (Object v : d.values()) sum += (Long) v;
            all += sum;
            today += d.get(day) != null ? (Long) d.get(day) : 0;
            if (!Boolean.TRUE.equals(e.get("outOfCompetition"))) tops.add(Json.obj("nick", e.get("nick"), "steps", sum));
        }
        tops.sort(Comparator.comparing((Map<String, Object> t) -> (Long) t.get("steps")).reversed());
        long mine = 0;
        for (Object v : days.values()) mine += (Long) v;
        Map<String, Object> answer = Json.obj("current_day_total", today, "total", all, "user_total", Json.obj("steps", mine));
        if (req.query.containsKey("tops")) answer.put("tops", tops.subList(0, Math.min(10, tops.size())));
        return Response.json(answer);
    }

    synchronized Map<String, Object> visitorState() {
        return Json.obj("ticketRequests", ticketRequests, "vouchers", vouchers, "vouchersLeft", vouchersLeft, "votes", votes,
                "accessTokens", new ArrayList<>(accessTokens.keySet()), "steps", stepDevices);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Route planner: <route_planner_url>/<lang>/<app>/createRouteAndStart. The stops with a fixed time are kept at it,
    // the others (by priority) fill the time before them; a stop that cannot be reached in time or before closing is
    // infeasible. Stops at another location are 100 m apart.

    static final double LEG_METERS = 100;

    synchronized Response route(Request req) throws Exception {
        if (!req.path.endsWith("/createRouteAndStart")) throw new HttpError(404, "unknown route call");
        Map<String, Object> body = Json.map(Json.parse(req.text()));
        routeRequests.add(body);
        double speed = Math.max(0.1, parseDouble(body.get("walkingSpeedMps"), 1));
        long defaultMin = parseLong(Json.str(Json.map(body.get("durationMin")) != null
                ? Json.map(body.get("durationMin")).get("DEFAULT") : null), 15);
        Instant t = body.get("startDate") != null ? Instant.parse(Json.str(body.get("startDate"))) : Instant.now();
        Instant closing = null;
        for (Object range : Json.list(body.get("openingHours"))) {
            Map<String, Object> r = Json.map(range);
            Instant begin = Instant.parse(Json.str(r.get("begin")));
            Instant end = Instant.parse(Json.str(r.get("end")));
            if (!t.isBefore(begin) && t.isBefore(end)) closing = end;
            if (t.isBefore(begin) && closing == null) {
                t = begin;
                closing = end;
            }
        }
        Map<String, Object> start = Json.map(body.get("start"));
        Map<String, Object> end = body.get("end") != null ? Json.map(body.get("end")) : start;
        List<Map<String, Object>> fixed = new ArrayList<>();
        List<Map<String, Object>> free = new ArrayList<>();
        for (Object d : Json.list(body.get("destinations"))) {
            Map<String, Object> stop = Json.map(d);
            (stop.get("startTime") != null ? fixed : free).add(stop);
        }
        fixed.sort(Comparator.comparing(s -> Instant.parse(Json.str(s.get("startTime")))));
        free.sort(Comparator.comparingLong(s -> -parseLong(Json.str(s.get("priority")), 0)));

        List<Object> nodes = new ArrayList<>();
        List<Object> infeasible = new ArrayList<>();
        Instant routeStart = t;
        nodes.add(node(start, t, t, 0));
        String location = Json.str(start.get("locationId"));
        double distance = 0;
        for (Map<String, Object> f : fixed) {
            Instant fixedStart = Instant.parse(Json.str(f.get("startTime")));
            // fill the time before the fixed stop with free stops that fit
            for (int i = 0; i < free.size(); i++) {
                Map<String, Object> s = free.get(i);
                Duration walk = walk(location, Json.str(s.get("locationId")), speed);
                Duration stay = Duration.ofMinutes(parseLong(Json.str(s.get("durationMin")), defaultMin));
                Instant arrive = t.plus(walk);
                if (!arrive.plus(stay).plus(walk(Json.str(s.get("locationId")), Json.str(f.get("locationId")), speed))
                        .isAfter(fixedStart)) {
                    nodes.add(node(s, arrive, arrive.plus(stay), stay.getSeconds()));
                    distance += meters(location, Json.str(s.get("locationId")));
                    location = Json.str(s.get("locationId"));
                    t = arrive.plus(stay);
                    free.remove(i--);
                }
            }
            Instant arrive = t.plus(walk(location, Json.str(f.get("locationId")), speed));
            Instant fixedEnd = f.get("endTime") != null ? Instant.parse(Json.str(f.get("endTime")))
                    : fixedStart.plus(defaultMin, ChronoUnit.MINUTES);
            if (arrive.isAfter(fixedStart) || (closing != null && fixedEnd.isAfter(closing))) {
                infeasible.add(node(f, fixedStart, fixedEnd, 0));
                continue;
            }
            nodes.add(node(f, fixedStart, fixedEnd, Duration.between(fixedStart, fixedEnd).getSeconds()));
            distance += meters(location, Json.str(f.get("locationId")));
            location = Json.str(f.get("locationId"));
            t = fixedEnd;
        }
        for (Map<String, Object> s : free) {
            Duration walk = walk(location, Json.str(s.get("locationId")), speed);
            Duration stay = Duration.ofMinutes(parseLong(Json.str(s.get("durationMin")), defaultMin));
            Instant arrive = t.plus(walk);
            if (closing != null && arrive.plus(stay).isAfter(closing)) {
                infeasible.add(node(s, arrive, arrive.plus(stay), stay.getSeconds()));
                continue;
            }
            nodes.add(node(s, arrive, arrive.plus(stay), stay.getSeconds()));
            distance += meters(location, Json.str(s.get("locationId")));
            location = Json.str(s.get("locationId"));
            t = arrive.plus(stay);
        }
        Instant back = t.plus(walk(location, Json.str(end.get("locationId")), speed));
        distance += meters(location, Json.str(end.get("locationId")));
        nodes.add(node(end, back, back, 0));
        Map<String, Object> route = Json.obj("nodes", nodes, "distance", distance, "bearing", 0,
                "start", RFC.format(routeStart), "end", RFC.format(back));
        return Response.json(Json.obj("jobId", UUID.randomUUID().toString(), "status", "COMPLETE", "error", "",
                "route", route, "infeasibleNodes", infeasible));
    }

    static Map<String, Object> node(Map<String, Object> stop, Instant from, Instant to, long seconds) {
        return Json.obj("id", stop.get("id"), "type", stop.get("type"), "locationId", stop.get("locationId"),
                "startTime", RFC.format(from), "endTime", RFC.format(to), "durationSeconds", seconds, "count", 1);
    }

    static double meters(String a, String b) {
        return a != null && a.equals(b) ? 0 : LEG_METERS;
    }

    static Duration walk(String a, String b, double speed) {
        return Duration.ofSeconds(Math.round(meters(a, b) / speed));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Book service (urlconfig vlb_url, ?isbn=): the book of an ISBN-13 as {title, author, publisher}; 404 when unknown

    static final Map<String, Map<String, Object>> BOOKS = Map.of(
            "9783161484100", Json.obj("title", "Trade Fairs in Practice", "author", "Erika Mustermann",
                    "publisher", "Messe Verlag"),
            "9780306406157", Json.obj("title", "Stand Design", "author", "John Example", "publisher", "Example Press"));

    Response book(Request req) {
        String isbn = req.query.getOrDefault("isbn", "").replaceAll("[^0-9Xx]", "");
        Map<String, Object> book = BOOKS.get(isbn);
        if (book == null) throw new HttpError(404, "unknown ISBN " + isbn);
        return Response.json(book);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // News feed (RSS 2.0): the content packs the server offers, newest first

    Response rss(Request req) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">"
                + "<channel><title>EyeGuide news</title><link>" + req.base() + "/rss</link>"
                + "<description>News of the fair</description>");
        List<String[]> items = new ArrayList<>();
        for (Map.Entry<String, TreeMap<Long, Path>> kind : listPacks().entrySet()) {
            for (Map.Entry<Long, Path> v : kind.getValue().entrySet()) {
                items.add(new String[] {Long.toString(v.getKey()), kind.getKey(),
                        RFC.format(Files.getLastModifiedTime(v.getValue()).toInstant())});
            }
        }
        items.sort(Comparator.comparing((String[] i) -> i[0]).reversed());
        for (String[] i : items) {
            xml.append("<item><title>New ").append(i[1]).append(" content ").append(i[0]).append("</title>")
                    .append("<description>Update the app to get the new ").append(i[1]).append(" content.</description>")
                    .append("<guid>").append(i[1]).append('_').append(i[0]).append("</guid>")
                    .append("<pubDate>").append(i[2]).append("</pubDate></item>");
        }
        xml.append("<item><title>Welcome</title><description>Welcome to the fair.</description><guid>welcome</guid>"
                + "<pubDate>").append(RFC.format(Instant.parse("2026-01-01T00:00:00Z"))).append("</pubDate></item>");
        return new Response(200, "application/rss+xml; charset=utf-8",
                xml.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The page of chat_url: a video chat between me and peer. */
    Response chatPage(Request req) {
        return Response.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chat</title></head><body>"
                + "<h1>" + escapeHtml(req.query.getOrDefault("name", "")) + "</h1>"
                + "<p>Video chat of " + escapeHtml(req.query.getOrDefault("me", "")) + " with "
                + escapeHtml(req.query.getOrDefault("peer", "")) + ".</p>"
                + "<a href=\"" + escapeHtml(req.query.getOrDefault("appname", "eyeguidecf")) + "://video_hangup\">Hang up</a>"
                + "</body></html>");
    }

    /** Forgets the matchmaking data (users, contacts, messages, groups, appointments), as a new fair would start. */
    synchronized Response reset() {
        users.clear();
        contactRequests.clear();
        messages.clear();
        groupSubscribers.clear();
        appointments.clear();
        offeredSlots.clear();
        confirmationLinks.clear();
        photos.clear();
        refuseNextSend = false;
        return Response.json(Json.obj("reset", true));
    }

    synchronized Response refuseSend() {
        refuseNextSend = true;
        return Response.json(Json.obj("refuseNextSend", true));
    }

    synchronized Response state() {
        Map<String, Object> users = new LinkedHashMap<>();
        for (User u : this.users.values()) {
            Map<String, Object> json = profileJson(u);
            json.put("apps", new ArrayList<>(u.apps));
            json.put("devices", new ArrayList<>(u.devices));
            json.put("deviceToken", u.deviceToken);
            json.put("hidden", new ArrayList<>(u.hidden));
            json.put("excluded", new ArrayList<>(u.excluded));
            users.put(u.id, json);
        }
        Map<String, Object> requests = new LinkedHashMap<>();
        contactRequests.forEach((k, v) -> requests.put(k, new ArrayList<>(v)));
        List<Object> msgs = new ArrayList<>();
        for (Message m : messages) {
            msgs.add(Json.obj("id", m.id, "from", m.from, "to", m.to, "group", m.group, "type", m.type, "text", m.text,
                    "created_at", ISO.format(m.createdAt), "read", m.read));
        }
        List<Object> appts = new ArrayList<>();
        for (Appointment a : appointments.values()) appts.add(a.toJson());
        Map<String, Object> groups = new LinkedHashMap<>();
        groupSubscribers.forEach((k, v) -> groups.put(k, new ArrayList<>(v)));
        Map<String, Object> sync = new LinkedHashMap<>();
        syncAccounts.forEach((k, v) -> sync.put(k, v.sections));
        Map<String, Object> packsJson = new LinkedHashMap<>();
        try {
            listPacks().forEach((k, v) -> packsJson.put(k, new ArrayList<>(v.keySet())));
        } catch (IOException e) {
            packsJson.put("error", e.toString());
        }
        return Response.json(Json.obj("packs", packsJson, "users", users, "contactRequests", requests,
                "messages", msgs, "groups", groups, "appointments", appts, "confirmationLinks", confirmationLinks,
                "sync", sync, "reviews", reviews, "pushRegistrations", pushRegistrations, "crashReports", crashReports,
                "eventRegistrations", eventRegistrations, "selfies", selfies, "routeRequests", routeRequests,
                "tracking", trackingHits, "visitor", visitorState()));
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Model

    synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    static final class User {
        static final List<String> FIELDS = List.of("fullName", "title", "firstName", "lastName", "email",
                "organization", "tel", "web", "linkedin", "twitter", "instagram", "facebook", "position", "photo",
                "headline");

        final String id;
        final Map<String, String> fields = new HashMap<>();
        Map<String, Object> themes = new LinkedHashMap<>();
        String lang = "en";
        String deviceToken = "";
        boolean confirmed;
        boolean registrationCompleted;
        boolean emailOff;
        Boolean videoChat;
        final Set<String> apps = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Set<String> hidden = new LinkedHashSet<>();
        final Set<String> excluded = new LinkedHashSet<>();
        final Instant createdAt = Instant.now();
        Instant updatedAt = createdAt;
        long lastChanged = createdAt.toEpochMilli();

        User(String id) {
            this.id = id;
        }

        String str(String key) {
            return fields.getOrDefault(key, "");
        }

        void touch() {
            updatedAt = Instant.now();
            lastChanged = Math.max(lastChanged + 1, updatedAt.toEpochMilli());
        }

        boolean matchesText(String search) {
            String s = search.toLowerCase(Locale.ROOT);
            for (String key : List.of("fullName", "organization", "position", "headline")) {
                if (str(key).toLowerCase(Locale.ROOT).contains(s)) return true;
            }
            return false;
        }

        /** Each filtered theme must share a value with this user's values of it. */
        boolean matchesFilter(Map<String, Object> filter) {
            for (Map.Entry<String, Object> f : filter.entrySet()) {
                Set<String> wanted = new HashSet<>();
                for (Set<String> values : themeValues(f.getValue()).values()) wanted.addAll(values);
                if (wanted.isEmpty()) continue;
                Set<String> have = new HashSet<>();
                for (Set<String> values : themeValues(themes != null ? themes.get(f.getKey()) : null).values()) {
                    have.addAll(values);
                }
                have.retainAll(wanted);
                if (have.isEmpty()) return false;
            }
            return true;
        }

        /** The values of a theme: {"offer": [...], "search": [...]} or a plain list (key ""). */
        static Map<String, Set<String>> themeValues(Object theme) {
            Map<String, Set<String>> result = new HashMap<>();
            if (theme instanceof List) {
                result.put("", toStrings((List<?>) theme));
            } else if (theme instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) theme).entrySet()) {
                    if (e.getValue() instanceof List) result.put(String.valueOf(e.getKey()), toStrings((List<?>) e.getValue()));
                }
            }
            return result;
        }

        static Set<String> toStrings(List<?> list) {
            Set<String> set = new LinkedHashSet<>();
            for (Object o : list) set.add(String.valueOf(o));
            return set;
        }

        /** The profile fields of the vCard (3.0 or 4.0) that UserApi.registerUser sends. */
        void applyVCard(String vcard, EyeGuideServer server, String base) {
            String unfolded = vcard.replace("\r\n", "\n").replaceAll("\n[ \t]", "");
            for (String line : unfolded.split("\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String[] nameAndParams = line.substring(0, colon).split(";");
                String name = nameAndParams[0].toUpperCase(Locale.ROOT).replaceFirst("^ITEM\\d+\\.", "");
                String params = line.substring(0, colon).toUpperCase(Locale.ROOT);
                String value = line.substring(colon + 1);
                switch (name) {
                    case "FN": fields.put("fullName", unescape(value)); break;
                    case "N": {
                        String[] n = value.split("(?<!\\\\);", -1);
                        fields.put("lastName", n.length > 0 ? unescape(n[0]) : "");
                        fields.put("firstName", n.length > 1 ? unescape(n[1]) : "");
                        fields.put("title", n.length > 3 ? unescape(n[3]) : "");
                        break;
                    }
                    case "ORG": fields.put("organization", unescape(value.split("(?<!\\\\);")[0])); break;
                    case "TITLE": fields.put("position", unescape(value)); break;
                    case "TEL": fields.put("tel", unescape(value.replaceFirst("^tel:", ""))); break;
                    case "EMAIL": fields.put("email", unescape(value)); break;
                    case "URL": fields.put("web", unescape(value)); break;
                    case "NOTE": fields.put("headline", unescape(value)); break;
                    case "X-SOCIALPROFILE":
                        for (String network : List.of("linkedin", "twitter", "instagram", "facebook")) {
                            if (params.contains("TYPE=" + network.toUpperCase(Locale.ROOT))) fields.put(network, unescape(value));
                        }
                        break;
                    case "PHOTO": {
                        String b64 = value.startsWith("data:") ? value.substring(value.indexOf(',') + 1) : value;
                        try {
                            byte[] bytes = Base64.getMimeDecoder().decode(b64);
                            synchronized (server) {
                                server.photos.put(id, bytes);
                            }
                            fields.put("photo", base + "/mm/photos/" + id + ".jpg");
                        } catch (IllegalArgumentException e) {
                            if (value.startsWith("http")) fields.put("photo", value);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (str("fullName").isEmpty()) fields.put("fullName", (str("firstName") + " " + str("lastName")).trim());
        }

        static String unescape(String s) {
            return s.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
        }
    }

    static final class Message {
        final String id;
        final String uuid;
        final String from;
        final String to;
        final String group;
        final String text;
        final String type;
        final Instant createdAt;
        boolean read;

        Message(String id, String uuid, String from, String to, String group, String text, String type, Instant createdAt) {
            this.id = id;
            this.uuid = uuid;
            this.from = from;
            this.to = to;
            this.group = group;
            this.text = text;
            this.type = type;
            this.createdAt = createdAt;
        }

        boolean between(String a, String b) {
            return (a.equals(from) && b.equals(to)) || (b.equals(from) && a.equals(to));
        }
    }

    static final class Appointment {
        static final int REQUESTED = 2;
        static final int CONFIRMED = 3;
        static final int CANCELLED = 4;

        final String id;
        String requester;
        String other;
        String name;
        String description;
        String room;
        Instant from;
        Instant to;
        int state = REQUESTED;
        String rescheduledFrom = "";
        String occupancyId = "";

        Appointment(String id, String requester, String other, String name, String description, String room,
                Instant from, Instant to) {
            this.id = id;
            this.requester = requester;
            this.other = other;
            this.name = name != null ? name : "";
            this.description = description != null ? description : "";
            this.room = room != null ? room : "";
            this.from = from;
            this.to = to;
        }

        boolean involves(String user) {
            return user.equals(requester) || user.equals(other);
        }

        Map<String, Object> toJson() {
            return Json.obj("id", id, "room_occupancy_id", occupancyId, "name", name, "description", description,
                    "custom_room", room, "block_state", state, "requesting_user", requester,
                    "participants", List.of(Json.obj("user_id", requester), Json.obj("user_id", other)),
                    "from", ISO.format(from), "to", ISO.format(to), "rescheduled_from", rescheduledFrom);
        }
    }

    static final class Slot {
        final int id;
        final Instant from;
        final Instant to;

        Slot(int id, Instant from, Instant to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class SyncAccount {
        final String key;
        final String password;
        final Map<String, Map<String, Map<String, Object>>> sections = new LinkedHashMap<>();
        Instant lastSync;

        SyncAccount(String key, String password) {
            this.key = key;
            this.password = password;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // HTTP helpers

    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Part {
        final Map<String, String> headers;
        final byte[] body;

        Part(Map<String, String> headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = parseQuery(exchange.getRequestURI().getRawQuery());
            headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            String value = headers.getFirst(name);
            return value != null ? value : "";
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** http://host:port of this server as the client addressed it. */
        String base() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "127.0.0.1" : host);
        }

        Map<String, String> form() {
            return parseQuery(text());
        }

        Map<String, Part> multipart() {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type"));
            if (!m.find()) throw new HttpError(400, "not a multipart body");
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, start);
                if (headerEnd < 0 || next < 0) break;
                Map<String, String> partHeaders = new HashMap<>();
                for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) partHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                int contentEnd = next - 2; // the CRLF before the delimiter
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(partHeaders.getOrDefault("content-disposition", ""));
                if (name.find()) parts.put(name.group(1), new Part(partHeaders, content));
                pos = next;
            }
            return parts;
        }

        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object value) {
            return new Response(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                result.putIfAbsent(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                result.putIfAbsent(key, value); // "$(PLACEHOLDER)" and other raw text
            }
        }
        return result;
    }

    static String urlEncode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static long parseLong(String s, long fallback) {
        if (s == null) return fallback;
        try {
            return s.contains(".") ? (long) Double.parseDouble(s) : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double parseDouble(Object o, double fallback) {
        return o instanceof Number ? ((Number) o).doubleValue() : fallback;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as AppUtils.formatUtcDateTime writes it. */
    static Instant parseUtc(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return LocalDateTime.parse(s.replace('T', ' ').replace("Z", ""), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String contentTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    static String escapeHtml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // -----------------------------------------------------------------------------------------------------------------
    // JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double, null is null

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object value = p.value();
            p.ws();
            if (p.i != p.s.length()) throw new HttpError(400, "JSON: trailing text at " + p.i);
            return value;
        }

        static Map<String, Object> obj(Object... keysAndValues) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int k = 0; k < keysAndValues.length; k += 2) map.put((String) keysAndValues[k], keysAndValues[k + 1]);
            return map;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) {
            return o instanceof Map ? (Map<String, Object>) o : null;
        }

        static List<?> list(Object o) {
            return o instanceof List ? (List<?>) o : Collections.emptyList();
        }

        static String str(Object o) {
            if (o == null) return null;
            if (o instanceof Double && (Double) o == Math.rint((Double) o)) return Long.toString(((Double) o).longValue());
            return o.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            if (i >= s.length()) throw new HttpError(400, "JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                if (peek('}')) return map;
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    ws();
                    map.put(key, value());
                    ws();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (peek(']')) return list;
                do {
                    ws();
                    list.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new HttpError(400, "JSON: unexpected '" + c + "' at " + start);
            try {
                return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
            } catch (NumberFormatException e) {
                return Double.parseDouble(num);
            }
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new HttpError(400, "JSON: expected '" + c + "' at " + i);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            throw new HttpError(400, "JSON: unterminated string");
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
                b.append(v);
            } else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                b.append(d == Math.rint(d) && !Double.isInfinite(d) ? Long.toString((long) d) : Double.toString(d));
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
