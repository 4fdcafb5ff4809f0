/*
 * Stand-in for the Selfy Social server, which is not here, and for the parts of Twitter's API the
 * app uses. An HTTP server on this machine that keeps its accounts and photos in memory and the
 * uploaded images in a folder, served back at the relative paths it hands out. Every answer of the
 * app's API is JSON with "status" and "msg"; the caller's api_key arrives in the Authorization
 * header. Run on its own: SelfyServer [port] [image folder] (port 8080 by default).
 */
package selfyserver;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelfyServer extends NanoHTTPD {

    static final int PAGE_SIZE = 20;

    static class User {
        final int id;
        String email, password, name, picture;
        String share = "1";
        final String apiKey = UUID.randomUUID().toString();

        User(int id) {
            this.id = id;
        }
    }

    static class Photo {
        final int id;
        final User owner;
        final String image, description;
        String latitude, longitude;
        final Set<Integer> likes = new HashSet<Integer>();
        final List<String> reports = new ArrayList<String>();

        Photo(int id, User owner, String image, String description) {
            this.id = id;
            this.owner = owner;
            this.image = image;
            this.description = description;
        }
    }

    private final File folder;
    private final List<User> users = new ArrayList<User>();
    private final List<Photo> photos = new ArrayList<Photo>();
    private int nextId = 1;

    /** Twitter: request token to callback, request token to verifier, access tokens, posts. */
    private final Map<String, String> twitterCallbacks = new HashMap<String, String>();
    private final Map<String, String> twitterVerifiers = new HashMap<String, String>();
    private final Set<String> twitterAccessTokens = new HashSet<String>();
    private final JSONArray twitterPosts = new JSONArray();

    private static SelfyServer running;

    public SelfyServer(int port, File folder) {
        super("127.0.0.1", port);
        this.folder = folder;
        folder.mkdirs();
    }

    /**
     * Starts one server on port 8080 for this JVM (the app's server_path), once. A test class that
     * runs in another class loader finds it already listening there.
     */
    public static synchronized void startLocal() throws IOException {
        if (running == null) {
            running = new SelfyServer(8080, Files.createTempDirectory("selfy-images").toFile());
            try {
                running.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (java.net.BindException e) {
                if (!"started".equals(System.getProperty("selfyserver.8080"))) {
                    throw e;
                }
            }
            System.setProperty("selfyserver.8080", "started");
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("selfy-images").toFile();
        new SelfyServer(port, folder).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Selfy server stand-in on http://localhost:" + port + "/, images in " + folder);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<String, String>();
        try {
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(files);
            }
            Map<String, String> form = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                form.put(e.getKey(), e.getValue().get(0));
            }
            String path = session.getUri().replaceFirst("^/+", "");
            if (path.startsWith("uploads/")) {
                return image(path);
            }
            if (path.startsWith("twitter/")) {
                return twitter(path.substring("twitter/".length()), session, form, files);
            }
            return json(api(path, session.getHeaders().get("authorization"), form, files));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    private Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    private static JSONObject answer(boolean status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    private Response image(String path) throws IOException {
        File file = new File(folder, path.substring("uploads/".length()));
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "No such image");
        }
        return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new FileInputStream(file), file.length());
    }

    /** Keeps an uploaded part, or the picture at file_url, as a new image; null if neither. */
    private String keepImage(Map<String, String> form, Map<String, String> files) throws IOException {
        String name = nextId++ + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        File target = new File(folder, name);
        if (files.containsKey("file")) {
            Files.copy(new File(files.get("file")).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (form.containsKey("file_url")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(form.get("file_url")).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            InputStream in = connection.getInputStream();
            try {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
        } else {
            return null;
        }
        return "uploads/" + name;
    }

    private User userByKey(String apiKey) {
        for (User user : users) {
            if (user.apiKey.equals(apiKey)) {
                return user;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private Photo photo(String id) {
        for (Photo photo : photos) {
            if (String.valueOf(photo.id).equals(id)) {
                return photo;
            }
        }
        return null;
    }

    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }

    private JSONObject session(User user) throws JSONException {
        return answer(true, "Welcome " + user.name).put("api_key", user.apiKey).put("user_id", String.valueOf(user.id))
                .put("user_name", user.name).put("profile_picture", user.picture).put("share", user.share);
    }

    private JSONObject api(String path, String apiKey, Map<String, String> form, Map<String, String> files)
            throws IOException, JSONException {
        if (path.equals("login")) {
            User user = userByEmail(blank(form.get("email")));
            if ("1".equals(form.get("type"))) {
                return user == null ? answer(false, "No account for this Facebook user") : session(user);
            }
            if (user == null || !user.password.equals(form.get("password"))) {
                return answer(false, "Wrong email or password");
            }
            return session(user);
        }
        if (path.equals("register")) {
            String email = blank(form.get("email"));
            String name = blank(form.get("user_name"));
            if (email.length() == 0 || name.length() == 0 || blank(form.get("password")).length() == 0) {
                return answer(false, "Email, user name and password are required");
            }
            if (userByEmail(email) != null) {
                return answer(false, "This email is already registered");
            }
            for (User other : users) {
                if (other.name.equalsIgnoreCase(name)) {
                    return answer(false, "This user name is taken");
                }
            }
            String picture = keepImage(form, files);
            if (picture == null) {
                return answer(false, "A profile picture is required");
            }
            User user = new User(nextId++);
            user.email = email;
            user.name = name;
            user.password = form.get("password");
            user.picture = picture;
            users.add(user);
            return session(user);
        }
        if (path.equals("forgotpassword")) {
            User user = userByEmail(blank(form.get("email")));
            return user == null ? answer(false, "No account with this email")
                    : answer(true, "A new password has been sent to " + user.email);
        }

        User caller = userByKey(apiKey);
        if (caller == null) {
            return answer(false, "Please log in again");
        }
        if (path.equals("fetch_user_details")) {
            return answer(true, "").put("user_name", caller.name).put("profile_picture", caller.picture)
                    .put("share", caller.share);
        }
        if (path.equals("update")) {
            String picture = keepImage(form, files);
            if (picture != null) {
                caller.picture = picture;
            }
            if (form.containsKey("share")) {
                caller.share = form.get("share");
            }
            return answer(true, "Your profile is updated").put("profile_picture", caller.picture)
                    .put("share", caller.share);
        }
        if (path.equals("changepassword")) {
            if (blank(form.get("password")).length() == 0) {
                return answer(false, "Enter a new password");
            }
            caller.password = form.get("password");
            return answer(true, "Your password is changed");
        }
        if (path.equals("upload_photo")) {
            String image = files.containsKey("file") ? keepImage(form, files) : null;
            if (image == null) {
                return answer(false, "No photo was sent");
            }
            Photo photo = new Photo(nextId++, caller, image, blank(form.get("description")));
            photo.latitude = form.get("latitude");
            photo.longitude = form.get("longitude");
            photos.add(photo);
            return answer(true, "Your selfy is uploaded").put("image_url", image);
        }
        if (path.equals("fetch_user_photos") || path.equals("popular") || path.equals("search_tag_photos")
                || path.equals("search_product_photos")) {
            return list(path, caller, form);
        }
        Photo photo = photo(form.get("photo_id"));
        if (photo == null) {
            return answer(false, "No such photo");
        }
        if (path.equals("like")) {
            if ("1".equals(form.get("like_status"))) {
                photo.likes.add(caller.id);
                return answer(true, "You like this selfy");
            }
            photo.likes.remove(caller.id);
            return answer(true, "You no longer like this selfy");
        }
        if (path.equals("delete")) {
            if (photo.owner != caller) {
                return answer(false, "Only its owner can delete this selfy");
            }
            photos.remove(photo);
            return answer(true, "Your selfy is deleted");
        }
        if (path.equals("report_photo")) {
            photo.reports.add(blank(form.get("desc")));
            return answer(true, "Thank you, the selfy is reported");
        }
        return answer(false, "Unknown request " + path);
    }

    /** A page of 20 photos from page 0, newest first, or most liked first for popular. */
    private JSONObject list(String path, User caller, Map<String, String> form) throws JSONException {
        List<Photo> found = new ArrayList<Photo>();
        String words = blank(path.equals("search_product_photos") ? form.get("product") : form.get("tag"))
                .toLowerCase(Locale.US);
        for (Photo photo : photos) {
            String description = photo.description.toLowerCase(Locale.US);
            boolean match = true;
            if (path.equals("fetch_user_photos")) {
                match = photo.owner == caller;
            } else if (path.equals("search_tag_photos")) {
                match = false;
                for (String word : words.split("\\s+")) {
                    Matcher tags = Pattern.compile("#(\\w+)").matcher(description);
                    while (word.length() > 0 && tags.find()) {
                        match |= tags.group(1).equals(word.replaceFirst("^#", ""));
                    }
                }
            } else if (path.equals("search_product_photos")) {
                match = words.length() > 0 && description.contains(words);
            }
            if (match) {
                found.add(0, photo);
            }
        }
        if (path.equals("popular")) {
            Collections.sort(found, new Comparator<Photo>() {
                public int compare(Photo a, Photo b) {
                    return b.likes.size() - a.likes.size();
                }
            });
        }
        int page = form.containsKey("page") ? Integer.parseInt(form.get("page")) : 0;
        JSONArray list = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(found.size(), (page + 1) * PAGE_SIZE); i++) {
            Photo photo = found.get(i);
            list.put(new JSONObject().put("image", photo.image).put("userid", String.valueOf(photo.owner.id))
                    .put("photo_id", String.valueOf(photo.id)).put("description", photo.description)
                    .put("name", photo.owner.name).put("likes", photo.likes.size())
                    .put("like_status", photo.likes.contains(caller.id) ? "1" : "0")
                    .put("latitude", photo.latitude).put("longitude", photo.longitude));
        }
        return answer(true, list.length() + " selfies").put("list", list);
    }

    /** The OAuth parameters of an Authorization header. */
    private static Map<String, String> oauth(IHTTPSession session) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String header = session.getHeaders().get("authorization");
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return params;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private Response twitter(String path, IHTTPSession session, Map<String, String> form, Map<String, String> files)
            throws IOException, JSONException {
        Map<String, String> oauth = oauth(session);
        if (path.equals("oauth/request_token")) {
            String requestToken = token();
            String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : form.get("oauth_callback");
            if (callback == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "No oauth_callback");
            }
            twitterCallbacks.put(requestToken, callback);
            return text("oauth_token=" + requestToken + "&oauth_token_secret=" + token()
                    + "&oauth_callback_confirmed=true");
        }
        // This stub redirects straight to the callback with a new verifier and shows no sign-in
        // page, unlike Twitter, which first shows a page where the person signs in and approves
        // the app.
        if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
            String requestToken = form.get("oauth_token");
            String callback = twitterCallbacks.get(requestToken);
            if (callback == null) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Unknown request token");
            }
            String verifier = token();
            twitterVerifiers.put(requestToken, verifier);
            Response redirect = newFixedLengthResponse(Response.Status.REDIRECT, "text/plain", "");
            redirect.addHeader("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token="
                    + requestToken + "&oauth_verifier=" + verifier);
            return redirect;
        }
        if (path.equals("oauth/access_token")) {
            String verifier = twitterVerifiers.remove(oauth.get("oauth_token"));
            String sent = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : form.get("oauth_verifier");
            if (verifier == null || !verifier.equals(sent)) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "Invalid verifier");
            }
            // Every login gets the same user id 42 and screen name selfy_fan in this stub, whereas
            // Twitter returns the account that signed in.
            String accessToken = "42-" + token();
            twitterAccessTokens.add(accessToken);
            return text("oauth_token=" + accessToken + "&oauth_token_secret=" + token()
                    + "&user_id=42&screen_name=selfy_fan");
        }
        // This stub checks only that oauth_token is a token it issued; it never verifies the OAuth
        // signature or the token secret, unlike Twitter, which rejects a request whose signature
        // does not match.
        if (!twitterAccessTokens.contains(oauth.get("oauth_token"))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                    "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
        }
        if (path.equals("1.1/users/show.json")) {
            // This stub ignores the user_id and screen_name parameters and always returns the same
            // fixed user, unlike Twitter, which returns the requested account.
            return json(twitterUser());
        }
        if (path.equals("1.1/statuses/update_with_media.json") || path.equals("1.1/statuses/update.json")) {
            // twitter4j sends its text parts with a content type, which NanoHTTPD keeps as files
            String text = files.containsKey("status")
                    ? new String(Files.readAllBytes(new File(files.get("status")).toPath()), "UTF-8") : form.get("status");
            JSONObject post = new JSONObject().put("id", twitterPosts.length() + 1).put("text", text)
                    .put("created_at", twitterTime()).put("user", twitterUser());
            if (files.containsKey("media[]")) {
                // media_bytes is a field added by this stub; Twitter's status objects do not carry
                // it.
                post.put("media_bytes", new File(files.get("media[]")).length());
            }
            twitterPosts.put(post);
            return json(post);
        }
        if (path.equals("1.1/statuses/user_timeline.json")) {
            // This stub returns every stored post oldest first, with no count limit and no filter
            // by user, unlike Twitter, which returns the user's most recent statuses first and a
            // limited number of them.
            return newFixedLengthResponse(Response.Status.OK, "application/json", twitterPosts.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Unknown Twitter request " + path);
    }

    /** Now, in the form Twitter stamps its statuses with. */
    private static String twitterTime() {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject twitterUser() throws JSONException {
        return new JSONObject().put("id", 42).put("name", "Selfy Fan").put("screen_name", "selfy_fan");
    }

    private Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/plain", body);
    }
}
