// Stand-in for the SDK's back end, which cannot be had: in-memory data and the real logic of every
// endpoint of the wire protocol. StandInBackEnd serves it over WAMP and HTTP; tests may read and
// set its state directly.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class BackEnd {

    public static class App {
        public String guid, key;
    }

    public static class User {
        public String guid, appGuid, salt, password, displayName, avatar, pushToken, language;
        public Map<String, String> identities = new LinkedHashMap<>(); // provider -> id
        public List<String> following = new ArrayList<>(); // guids, in follow order
        public JsonObject properties = new JsonObject();
        public Map<String, String> saves = new LinkedHashMap<>();
        public long counterResetAt;
    }

    public static class Activity {
        public String guid, appGuid, authorGuid, target, text, image, buttonText, action;
        public List<String> tags = new ArrayList<>();
        public long created, seq;
        public boolean featured, comment;
        public List<String> likers = new ArrayList<>();
    }

    public static class Notification {
        public String id, userGuid, type, actorGuid, target, status;
        public long created;
    }

    public final Map<String, App> apps = new LinkedHashMap<>(); // by app key
    public final Map<String, User> users = new LinkedHashMap<>(); // by guid
    public final Map<String, Activity> activities = new LinkedHashMap<>(); // by guid, insertion ordered
    public final List<Notification> notifications = new ArrayList<>();
    public final Map<String, Map<String, Integer>> leaderboards = new LinkedHashMap<>(); // app/id -> user -> best
    public final Map<String, byte[]> images = new HashMap<>();
    public final Map<String, String> imageTypes = new HashMap<>(); // image id -> mime type
    public final List<String> passwordResets = new ArrayList<>();
    public final List<JsonObject> installs = new ArrayList<>();
    public final List<String> confirmedTokens = new ArrayList<>();
    public final List<JsonObject> invitesSent = new ArrayList<>();
    public final List<JsonObject> invitesReceived = new ArrayList<>();
    public final List<JsonObject> events = new ArrayList<>();

    private final String imagesUrl;
    private final Map<String, Long> followedAt = new HashMap<>(); // follower + ">" + followed -> seq
    private long seq, lastMillis;

    /** apiUrl: the HTTP API's base URL; uploaded images are served from /images/ on its host. */
    public BackEnd(String apiUrl) {
        imagesUrl = URI.create(apiUrl).resolve("/images/").toString();
    }

    public synchronized void markFeatured(String activityGuid) {
        Objects.requireNonNull(activities.get(activityGuid), "unknown activity").featured = true;
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One request: verb, path relative to the API root, JSON body (may be empty), auth "guid:secret" or null. */
    public synchronized JsonObject handle(String verb, String path, String body, String auth) {
        try {
            JsonElement parsed = body == null || body.isBlank() ? null : JsonParser.parseString(body);
            JsonObject in = parsed == null || parsed.isJsonNull() ? new JsonObject() : parsed.getAsJsonObject();
            String[] p = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/");
            return dispatch(verb, p, in, auth);
        } catch (Failure f) {
            return error(f.code, f.getMessage());
        } catch (RuntimeException e) { // a malformed body or field
            return error(400, "bad request: " + e);
        }
    }

    private JsonObject dispatch(String verb, String[] p, JsonObject in, String auth) {
        // sessions, users, identities, follows.
        if (at(verb, p, "POST", "sessions")) return openSession(in);
        if (at(verb, p, "GET", "users", "authprovider", "*", "*")) {
            User user = byIdentity(p[2], p[3]);
            if (user == null) throw new Failure(404, "unknown identity");
            JsonObject data = new JsonObject();
            data.addProperty("guid_user", user.guid);
            return reply(200, data);
        }
        if (at(verb, p, "GET", "users", "*")) return reply(200, entity("user", userData(user(p[1]), caller(auth))));
        if (at(verb, p, "PUT", "sessions", "*", "providers", "*")) return linkIdentity(self(auth, p[1]), p[3], in);
        if (at(verb, p, "DELETE", "sessions", "*", "providers", "*")) {
            User me = self(auth, p[1]);
            if (me.identities.remove(p[3]) == null) throw new Failure(404, "identity not linked");
            return reply(200, entity("user", userData(me, me)));
        }
        if (at(verb, p, "POST", "following")) return follow(need(auth), user(req(in, "entity").getAsString()));
        if (at(verb, p, "DELETE", "following")) {
            User me = need(auth);
            User other = user(req(in, "entity").getAsString());
            me.following.remove(other.guid);
            followedAt.remove(me.guid + ">" + other.guid);
            return reply(200, new JsonObject());
        }
        if (at(verb, p, "GET", "users", "*", "followers", "users")) {
            User user = user(p[1]);
            List<User> followers = followers(user.guid);
            return reply(200, userList(slice(followers, in.get("limit")), caller(auth)));
        }
        if (at(verb, p, "GET", "users", "*", "following", "users")) {
            List<User> followed = user(p[1]).following.stream().map(users::get).collect(Collectors.toList());
            return reply(200, userList(slice(followed, in.get("limit")), caller(auth)));
        }

        // activities, comments, likes.
        if (at(verb, p, "POST", "activities")) return post(need(auth), in);
        if (at(verb, p, "GET", "games", "*", "activities", "*")) {
            App app = app(p[1]);
            String group = URLDecoder.decode(p[3], StandardCharsets.UTF_8);
            List<Activity> feed = newestFirst(a -> !a.comment && a.appGuid.equals(app.guid)
                    && (group.equals("recent") || a.tags.contains(group)));
            return reply(200, activityList(page(feed, in), caller(auth)));
        }
        if (at(verb, p, "GET", "activities")) {
            Activity target = activity(req(in, "target").getAsString());
            List<Activity> comments = newestFirst(a -> a.comment && target.guid.equals(a.target));
            return reply(200, activityList(page(comments, in), caller(auth)));
        }
        if (at(verb, p, "GET", "activities", "*")) return reply(200, entity("activity", activityData(activity(p[1]), caller(auth))));
        if (at(verb, p, "POST", "activities", "*", "likes")) {
            User me = need(auth);
            Activity activity = activity(p[1]);
            if (!activity.likers.contains(me.guid)) {
                activity.likers.add(me.guid);
                if (!activity.authorGuid.equals(me.guid)) notify(activity.authorGuid, "like", me.guid, activity.guid);
            }
            return reply(201, new JsonObject());
        }
        if (at(verb, p, "DELETE", "activities", "*", "likes")) {
            User me = need(auth);
            activity(p[1]).likers.remove(me.guid);
            return reply(200, new JsonObject());
        }
        if (at(verb, p, "GET", "activities", "*", "likes")) {
            List<User> likers = activity(p[1]).likers.stream().map(users::get).collect(Collectors.toList());
            return reply(200, userList(slice(likers, in.get("limit")), caller(auth)));
        }

        // the user's own data.
        if (at(verb, p, "GET", "users", "*", "games", "*", "authproviders")) {
            User user = users.get(p[1]);
            if (user == null || !p[3].equals(user.appGuid)) throw new Failure(404, "user not in that app");
            JsonObject data = new JsonObject();
            user.identities.forEach(data::addProperty);
            return reply(200, data);
        }
        if (at(verb, p, "POST", "resetpassword")) {
            passwordResets.add(req(in, "email").getAsString());
            return reply(201, new JsonObject());
        }
        if (at(verb, p, "PUT", "users", "*", "basic")) {
            User me = self(auth, p[1]);
            properties(in).entrySet().forEach(e -> me.properties.add(e.getKey(), e.getValue()));
            return reply(200, new JsonObject());
        }
        if (at(verb, p, "POST", "games", "*", "saves") || at(verb, p, "POST", "games", "*", "saves", "*")) {
            User me = need(auth);
            app(p[1]);
            String id = p.length == 4 ? p[3] : newGuid();
            JsonElement data = req(in, "data");
            me.saves.put(id, data.isJsonPrimitive() ? data.getAsString() : data.toString());
            JsonObject reply = new JsonObject();
            reply.addProperty("id", id);
            return reply(201, reply);
        }

        // leaderboards.
        if (at(verb, p, "POST", "games", "*", "leaderboards", "*", "progress")) {
            User me = need(auth);
            App app = app(p[1]);
            Map<String, Integer> board = leaderboards.computeIfAbsent(app.guid + "/" + p[3], k -> new LinkedHashMap<>());
            int best = board.merge(me.guid, req(in, "score").getAsInt(), Math::max);
            JsonObject data = new JsonObject();
            data.addProperty("rank", rank(board, best));
            return reply(201, data);
        }
        if (at(verb, p, "GET", "games", "*", "leaderboards", "*")) {
            JsonObject data = new JsonObject();
            data.addProperty("id", p[3]);
            data.addProperty("scores_count", board(p).size());
            return reply(200, entity("leaderboard", data));
        }
        if (at(verb, p, "GET", "games", "*", "leaderboards", "*", "scores")) return scores(board(p), in, auth);

        // notifications.
        if (at(verb, p, "PUT", "notifications", "*", "basic")) {
            User me = need(auth);
            Notification notification = notifications.stream()
                    .filter(n -> n.id.equals(p[1]) && n.userGuid.equals(me.guid)).findFirst()
                    .orElseThrow(() -> new Failure(404, "unknown notification"));
            notification.status = req(in, "status").getAsString();
            JsonObject data = new JsonObject();
            data.addProperty("unc", notifications.stream().filter(n -> n.userGuid.equals(me.guid)
                    && "unread".equals(n.status) && n.created > me.counterResetAt).count());
            data.addProperty("ts", now());
            return reply(200, data);
        }
        if (at(verb, p, "GET", "notifications")) {
            User me = need(auth);
            List<Notification> mine = notifications.stream().filter(n -> n.userGuid.equals(me.guid))
                    .sorted(Comparator.comparingLong((Notification n) -> n.created).reversed()).collect(Collectors.toList());
            JsonArray array = new JsonArray();
            for (Notification n : slice(mine, in.get("limit"))) {
                JsonObject d = new JsonObject();
                d.addProperty("guid", n.id);
                d.addProperty("type", n.type);
                d.addProperty("status", n.status);
                d.add("actor", entity("user", userData(users.get(n.actorGuid), me)));
                d.addProperty("target", n.target);
                d.addProperty("created", n.created);
                array.add(entity("notification", d));
            }
            return reply(200, array);
        }
        if (at(verb, p, "DELETE", "notifications", "counter")) {
            need(auth).counterResetAt = now();
            return reply(200, new JsonObject());
        }

        // uploads, push, installs, invites, analytics.
        if (at(verb, p, "POST", "uploadActivityImage") || at(verb, p, "POST", "uploadavatar")) {
            need(auth);
            return upload(req(in, "base64Image").getAsString());
        }
        if (at(verb, p, "POST", "users", "pushnotifications")) {
            User me = need(auth);
            me.pushToken = req(in, "token").getAsString();
            me.language = string(in, "language");
            return reply(201, new JsonObject());
        }
        if (at(verb, p, "PUT", "users", "pushnotifications")) {
            User me = need(auth);
            if (me.pushToken == null) throw new Failure(404, "no push token");
            me.language = string(in, "language");
            return reply(200, new JsonObject());
        }
        if (at(verb, p, "POST", "trackinstalls")) {
            String referrer = string(in, "referrer");
            String token = referrer == null || referrer.isEmpty() ? "" : newGuid();
            JsonObject install = in.deepCopy();
            install.addProperty("token", token);
            installs.add(install);
            JsonObject data = new JsonObject();
            data.addProperty("token", token);
            return reply(201, data);
        }
        if (at(verb, p, "POST", "referraldataurl")) {
            String token = req(in, "token").getAsString();
            if (token.isEmpty() || installs.stream().noneMatch(i -> token.equals(string(i, "token")))) {
                throw new Failure(404, "unknown token");
            }
            confirmedTokens.add(token);
            return reply(200, new JsonObject());
        }
        if (at(verb, p, "POST", "trackinvites", "*") || at(verb, p, "PUT", "trackinvites", "*")) {
            JsonObject invite = in.deepCopy();
            invite.addProperty("provider", p[1]);
            invite.addProperty("user", need(auth).guid);
            boolean sent = verb.equals("POST");
            (sent ? invitesSent : invitesReceived).add(invite);
            return reply(sent ? 201 : 200, new JsonObject());
        }
        if (at(verb, p, "POST", "analytics", "collect")) {
            JsonElement basic = in.has("b") ? in.get("b") : new JsonObject();
            for (JsonElement e : req(in, "e").getAsJsonArray()) {
                JsonObject event = e.getAsJsonObject().deepCopy();
                event.add("b", basic.deepCopy());
                events.add(event);
            }
            return reply(200, new JsonObject());
        }
        throw new Failure(404, "not found");
    }

    private JsonObject openSession(JsonObject in) {
        App app = apps.computeIfAbsent(req(in, "app_key").getAsString(), key -> {
            App a = new App();
            a.key = key;
            a.guid = newGuid();
            return a;
        });
        String guid = string(in, "user");
        JsonObject data;
        if (guid != null) {
            User user = users.get(guid);
            if (user == null || !secret(user).equals(string(in, "secret"))) throw new Failure(401, "wrong user or secret");
            data = entity("user", userData(user, user));
        } else {
            User user = new User();
            user.guid = newGuid();
            user.appGuid = app.guid;
            user.salt = newGuid();
            user.password = newGuid();
            user.displayName = "User " + user.guid.substring(0, 6);
            users.put(user.guid, user);
            data = entity("user", withSecrets(user, user));
        }
        data.addProperty("app_guid", app.guid);
        return reply(200, data);
    }

    private JsonObject linkIdentity(User me, String provider, JsonObject in) {
        JsonObject info = in.has("info") && in.get("info").isJsonObject() ? in.getAsJsonObject("info") : new JsonObject();
        if (provider.equals("user_info")) {
            if (!secret(me).equals(string(info, "token"))) throw new Failure(403, "wrong token");
        } else {
            String id = req(info, "user_id").getAsString();
            User owner = byIdentity(provider, id);
            if (owner != null && owner != me) return reply(200, entity("user", withSecrets(owner, me)));
            me.identities.put(provider, id);
        }
        if (info.has("display_name") && !isFalse(in, "update_display_name")) me.displayName = string(info, "display_name");
        if (info.has("avatar") && !isFalse(in, "update_avatar")) me.avatar = string(info, "avatar");
        return reply(200, entity("user", userData(me, me)));
    }

    private JsonObject follow(User me, User other) {
        if (!me.following.contains(other.guid)) {
            me.following.add(other.guid);
            followedAt.put(me.guid + ">" + other.guid, ++seq);
            notify(other.guid, "follow", me.guid, null);
        }
        return reply(201, new JsonObject());
    }

    private JsonObject post(User me, JsonObject in) {
        String target = req(in, "target").getAsString();
        App app = apps.values().stream().filter(a -> a.guid.equals(target)).findFirst().orElse(null);
        Activity parent = app == null ? activity(target) : null;
        JsonObject properties = properties(in);
        Activity a = new Activity();
        a.guid = newGuid();
        a.appGuid = app != null ? app.guid : parent.appGuid;
        a.authorGuid = me.guid;
        a.target = target;
        a.text = string(properties, "text");
        JsonArray imageList = properties.has("image_list") ? properties.getAsJsonArray("image_list") : new JsonArray();
        a.image = imageList.isEmpty() ? null : imageList.get(0).getAsString();
        a.buttonText = string(properties, "button_text");
        a.action = string(properties, "action");
        if (in.has("tags")) in.getAsJsonArray("tags").forEach(t -> a.tags.add(t.getAsString()));
        a.created = now();
        a.seq = ++seq;
        a.comment = parent != null;
        activities.put(a.guid, a);
        if (parent != null && !parent.authorGuid.equals(me.guid)) notify(parent.authorGuid, "comment", me.guid, parent.guid);
        return reply(200, entity("activity", activityData(a, me)));
    }

    /** limit [offset, count] or a plain count; afterID / beforeID with count: the nearest to the anchor. */
    private List<Activity> page(List<Activity> newestFirst, JsonObject in) {
        String after = string(in, "afterID"), before = string(in, "beforeID");
        if (after == null && before == null) return slice(newestFirst, in.get("limit"));
        Activity anchor = activity(after != null ? after : before);
        int count = in.has("count") ? in.get("count").getAsInt() : Integer.MAX_VALUE;
        if (after != null) {
            List<Activity> newer = newestFirst.stream().filter(a -> a.seq > anchor.seq).collect(Collectors.toList());
            return newer.subList(Math.max(0, newer.size() - count), newer.size());
        }
        List<Activity> older = newestFirst.stream().filter(a -> a.seq < anchor.seq).collect(Collectors.toList());
        return older.subList(0, Math.min(count, older.size()));
    }

    private static <T> List<T> slice(List<T> all, JsonElement limit) {
        int offset = 0, count = Integer.MAX_VALUE;
        if (limit != null && limit.isJsonArray()) {
            offset = limit.getAsJsonArray().get(0).getAsInt();
            count = limit.getAsJsonArray().get(1).getAsInt();
        } else if (limit != null && !limit.isJsonNull()) {
            count = limit.getAsInt();
        }
        int from = Math.min(Math.max(offset, 0), all.size());
        return all.subList(from, (int) Math.min((long) from + Math.max(count, 0), all.size()));
    }

    private JsonObject scores(Map<String, Integer> board, JsonObject in, String auth) {
        User caller = caller(auth);
        List<String> shown = new ArrayList<>(board.keySet());
        if (in.has("score_type") && in.get("score_type").getAsInt() == 1) {
            User me = need(auth);
            shown.removeIf(guid -> !guid.equals(me.guid) && !me.following.contains(guid));
        }
        shown.sort(Comparator.comparing(board::get, Comparator.reverseOrder()));
        int offset = in.has("offset") ? in.get("offset").getAsInt() : 0;
        int count = in.has("count") ? in.get("count").getAsInt() : Integer.MAX_VALUE;
        JsonArray list = new JsonArray();
        for (String guid : shown.stream().skip(Math.max(offset, 0)).limit(Math.max(count, 0)).collect(Collectors.toList())) {
            JsonObject score = new JsonObject();
            score.add("user", entity("user", userData(users.get(guid), caller)));
            score.addProperty("score", board.get(guid));
            score.addProperty("rank", rank(board, board.get(guid)));
            list.add(entity("leaderboard_score", score));
        }
        return reply(200, list);
    }

    private static int rank(Map<String, Integer> board, int score) {
        return 1 + (int) board.values().stream().filter(s -> s > score).count();
    }

    private JsonObject upload(String dataUri) {
        int comma = dataUri.indexOf(";base64,");
        if (!dataUri.startsWith("data:") || comma < 0) throw new Failure(400, "not a base64 data URI");
        String id = newGuid();
        images.put(id, Base64.getDecoder().decode(dataUri.substring(comma + ";base64,".length())));
        imageTypes.put(id, dataUri.substring("data:".length(), comma));
        JsonObject data = new JsonObject();
        data.addProperty("imageURL", imagesUrl + id);
        return reply(201, data);
    }

    // Entities, relative to the caller (who may be null).

    private JsonObject userData(User u, User caller) {
        JsonObject d = new JsonObject();
        d.addProperty("guid", u.guid);
        d.addProperty("display_name", u.displayName);
        d.addProperty("avatar", u.avatar);
        d.addProperty("is_following", caller != null && caller.following.contains(u.guid));
        d.addProperty("is_follower", caller != null && u.following.contains(caller.guid));
        d.addProperty("followers_count", followers(u.guid).size());
        d.addProperty("followed_count", u.following.size());
        return d;
    }

    private JsonObject withSecrets(User u, User caller) {
        JsonObject d = userData(u, caller);
        d.addProperty("salt", u.salt);
        d.addProperty("password", u.password);
        return d;
    }

    private JsonObject activityData(Activity a, User caller) {
        JsonObject d = new JsonObject();
        d.addProperty("guid", a.guid);
        d.addProperty("text", a.text);
        d.addProperty("image", a.image);
        d.addProperty("button_text", a.buttonText);
        d.addProperty("action", a.action);
        JsonArray tags = new JsonArray();
        a.tags.forEach(tags::add);
        d.add("tags", tags);
        d.add("author", entity("user", userData(users.get(a.authorGuid), caller)));
        d.addProperty("target", a.target);
        d.addProperty("created", a.created);
        d.addProperty("featured", a.featured);
        d.addProperty("comments_count", activities.values().stream().filter(c -> c.comment && a.guid.equals(c.target)).count());
        d.addProperty("likes_count", a.likers.size());
        d.addProperty("is_liked", caller != null && a.likers.contains(caller.guid));
        return d;
    }

    private JsonArray userList(List<User> list, User caller) {
        JsonArray array = new JsonArray();
        list.forEach(u -> array.add(entity("user", userData(u, caller))));
        return array;
    }

    private JsonArray activityList(List<Activity> list, User caller) {
        JsonArray array = new JsonArray();
        list.forEach(a -> array.add(entity("activity", activityData(a, caller))));
        return array;
    }

    private static JsonObject entity(String type, JsonObject data) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", data);
        JsonObject entity = new JsonObject();
        entity.add(type, wrapper);
        return entity;
    }

    private static JsonObject reply(int code, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.add("error", error);
        return reply;
    }

    // Look-ups and callers.

    private User caller(String auth) {
        int colon = auth == null ? -1 : auth.indexOf(':');
        User user = colon < 0 ? null : users.get(auth.substring(0, colon));
        return user != null && secret(user).equals(auth.substring(colon + 1)) ? user : null;
    }

    private User need(String auth) {
        User user = caller(auth);
        if (user == null) throw new Failure(401, "not authenticated");
        return user;
    }

    private User self(String auth, String guid) {
        User user = need(auth);
        if (!user.guid.equals(guid)) throw new Failure(403, "not the caller");
        return user;
    }

    private static String secret(User user) {
        return sha1(user.salt + user.password);
    }

    private User user(String guid) {
        User user = users.get(guid);
        if (user == null) throw new Failure(404, "unknown user");
        return user;
    }

    private User byIdentity(String provider, String id) {
        return users.values().stream().filter(u -> id.equals(u.identities.get(provider))).findFirst().orElse(null);
    }

    private List<User> followers(String guid) {
        return users.values().stream().filter(u -> u.following.contains(guid))
                .sorted(Comparator.comparing(u -> followedAt.getOrDefault(u.guid + ">" + guid, 0L)))
                .collect(Collectors.toList());
    }

    private App app(String guid) {
        return apps.values().stream().filter(a -> a.guid.equals(guid)).findFirst()
                .orElseThrow(() -> new Failure(404, "unknown app"));
    }

    private Activity activity(String guid) {
        Activity activity = activities.get(guid);
        if (activity == null) throw new Failure(404, "unknown activity");
        return activity;
    }

    private List<Activity> newestFirst(java.util.function.Predicate<Activity> filter) {
        return activities.values().stream().filter(filter)
                .sorted(Comparator.comparingLong((Activity a) -> a.seq).reversed()).collect(Collectors.toList());
    }

    private Map<String, Integer> board(String[] p) {
        Map<String, Integer> board = leaderboards.get(p[1] + "/" + p[3]);
        if (board == null) throw new Failure(404, "unknown leaderboard");
        return board;
    }

    private void notify(String userGuid, String type, String actorGuid, String target) {
        Notification n = new Notification();
        n.id = newGuid();
        n.userGuid = userGuid;
        n.type = type;
        n.actorGuid = actorGuid;
        n.target = target;
        n.status = "unread";
        n.created = now();
        notifications.add(n);
    }

    /** Millis that never repeat, so "created after the counter reset" is exact. */
    private long now() {
        lastMillis = Math.max(System.currentTimeMillis(), lastMillis + 1);
        return lastMillis;
    }

    private static String newGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // Request bodies.

    private static boolean at(String verb, String[] p, String v, String... pattern) {
        if (!v.equals(verb) || p.length != pattern.length) return false;
        for (int i = 0; i < p.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(p[i])) return false;
        }
        return true;
    }

    private static JsonElement req(JsonObject in, String key) {
        JsonElement value = in.get(key);
        if (value == null || value.isJsonNull()) throw new Failure(400, "missing " + key);
        return value;
    }

    private static String string(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isFalse(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() && !in.get(key).getAsBoolean();
    }

    /** "properties": a JSON object sent as a string. */
    private static JsonObject properties(JsonObject in) {
        String text = string(in, "properties");
        return text == null || text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
