/*
 * Shared steps for the Robolectric tests. Account, photo and list calls go over HTTP to the local
 * server on port 8080 through post, which sends any api key as the Authorization header and parses
 * each answer as JSON; loggedIn then writes the session fields into App's preferences so the app
 * starts signed in. Waiting drives the main looper while background tasks run on real threads,
 * unless holdAsyncTasks has rerouted them into a list. Test inputs come from synthetic touch
 * drags, generated JPEGs, and a content provider that turns a picked image URI back into a file
 * path.
 */
package com.velvevex.android.photoprocessing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import selfyserver.SelfyServer;

/** Shared steps of the tests: the server stand-in, accounts, photos and waiting for the app. */
public class TestSupport {

    /**
     * Base URL for post; paths such as register or login are appended without a leading slash.
     */
    public static final String SERVER = "http://localhost:8080/";

    public static void startServer() throws Exception {
        SelfyServer.startLocal();
    }

    /** Runs the main looper until the condition holds; AsyncTasks run on real threads meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline is ten seconds of wall time; each round idles the main looper so results posted
        // from background threads are delivered, checks, then sleeps 20 ms to let those threads
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when the condition never held before the deadline.
        fail("timed out waiting");
    }

    /** From now on AsyncTasks wait in the returned list until the test runs them. */
    public static List<Runnable> holdAsyncTasks() {
        final List<Runnable> held = new ArrayList<Runnable>();
        // Each task handed to the executor after this call only joins the list, and it runs only
        // if the test calls run on it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        return held;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragging the view up by dy pixels. */
    public static void drag(android.view.View view, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down at (100, 400); ten moves 20 ms apart each go up another tenth of dy, so for dy 300
        // y runs 370, 340, ..., 100, and the finger lifts at 400 - dy, which is negative for dy
        // over 400.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 100, 400 - dy * i / 10, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, 100, 400 - dy, 0));
    }

    /** A JPEG of the given size: left half red, right half blue, a white band at the top. */
    public static File makeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows in the top tenth are white; below them columns left of width/2 are red
                // (200,40,40) and the rest blue (40,60,200); for 40x40, rows 0 to 3 are white.
                bitmap.setPixel(x, y, y < height / 10 ? Color.WHITE : x < width / 2 ? Color.rgb(200, 40, 40) : Color.rgb(40, 60, 200));
            }
        }
        // Creates missing parent folders so the stream can open under a new path.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** A JPEG as makeJpeg makes it, tagged as taken turned by 90 degrees. */
    public static File turnedJpeg(File file, int width, int height) throws Exception {
        makeJpeg(file, width, height);
        // Only the EXIF orientation tag is written, set to rotate 90; the pixels stay as makeJpeg
        // made them.
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    static JSONObject post(String path, String apiKey, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url(SERVER + path).post(body);
        // A null key sends no header, as for register and login.
        if (apiKey != null) {
            request.header("Authorization", apiKey);
        }
        // Blocks on the call and parses the whole body as a JSON object, so an answer that is not
        // one throws.
        return new JSONObject(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    /** Registers a new account on the server; returns its session answer. */
    public static JSONObject register(String name, String password) throws Exception {
        File picture = makeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg"), 40, 40);
        return post("register", null, new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("email", name + "@example.com").addFormDataPart("password", password)
                .addFormDataPart("user_name", name).addFormDataPart("device_id", "1").addFormDataPart("type", "0")
                .addFormDataPart("file", "p.jpg", RequestBody.create(MediaType.parse("image/jpeg"), picture)).build());
    }

    /** Registers a new account with a unique name and stores its session as a login would. */
    public static JSONObject loggedIn() throws Exception {
        // Eight characters of a random UUID keep accounts distinct across tests on the same
        // server.
        JSONObject user = register("u" + UUID.randomUUID().toString().substring(0, 8), "secret");
        Context context = RuntimeEnvironment.getApplication();
        // The five session fields are copied from the registration answer into preferences under
        // the same names.
        App.SaveStringPreferences("api_key", user.getString("api_key"), context);
        App.SaveStringPreferences("user_id", user.getString("user_id"), context);
        App.SaveStringPreferences("user_name", user.getString("user_name"), context);
        App.SaveStringPreferences("user_image", user.getString("profile_picture"), context);
        App.SaveStringPreferences("share", user.getString("share"), context);
        return user;
    }

    /** Uploads a photo with the description for the account; returns its photo_id. */
    public static String uploadPhoto(JSONObject user, String description) throws Exception {
        // Each call overwrites the same up.jpg in the cache folder.
        File photo = makeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg"), 60, 60);
        post("upload_photo", user.getString("api_key"), new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("description", description)
                .addFormDataPart("file", "up.jpg", RequestBody.create(MediaType.parse("image/jpeg"), photo)).build());
        // The id is read as the first entry of page 0 of the account's own photos, which relies on
        // the newest upload being listed first.
        JSONObject list = post("fetch_user_photos", user.getString("api_key"), new FormEncodingBuilder().add("page", "0").build());
        return list.getJSONArray("list").getJSONObject(0).getString("photo_id");
    }

    public static JSONObject list(JSONObject user, String path, String field, String value) throws Exception {
        // Always asks for page 0; the extra form field is added only when field is not null.
        FormEncodingBuilder form = new FormEncodingBuilder().add("page", "0");
        if (field != null) {
            form.add(field, value);
        }
        return post(path, user.getString("api_key"), form.build());
    }

    /** A gallery: answers a picked image's content URI with its file path in MediaStore's DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates reads the path set by install; each
         * install replaces it.
         */
        public static String path;

        public static Uri install(String path) {
            Gallery.path = path;
            // Registers the provider under the authority test.gallery; query ignores the returned
            // URI's path.
            Robolectric.setupContentProvider(Gallery.class, "test.gallery");
            return Uri.parse("content://test.gallery/images/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever URI, projection or selection is asked for, the answer is one row with the
            // stored path in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
