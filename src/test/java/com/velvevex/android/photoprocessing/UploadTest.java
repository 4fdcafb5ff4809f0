/*
 * Runs MainActivity's upload screen under Robolectric against the local test server that
 * TestSupport starts, with one test per behaviour. Before every test there is a logged-in user, a
 * new activity and a 300 by 200 JPEG in the cache folder. The screen is opened through
 * addCustomFragment with that photo's path, and idle() lets the main looper settle. Each test
 * clicks views on the screen, then checks what the server stored, the intents started, dialogs,
 * toasts and shared preferences. The upload and Twitter tests poll with waitFor because their
 * results arrive only after the click returns.
 */
package com.velvevex.android.photoprocessing;

import static com.velvevex.android.photoprocessing.TestSupport.idle;
import static com.velvevex.android.photoprocessing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.SelfyCameraFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Native graphics mode gives real bitmap decoding and pixel colours, which the size and watermark
 * checks of the served photo rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * JSON of the logged-in account, handed to TestSupport.list so the server is queried as that
     * user.
     */
    JSONObject user;
    MainActivity main;

    @Before
    public void openTheUploadScreen() throws Exception {
        TestSupport.startServer();
        user = TestSupport.loggedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The camera-roll copy checked in the upload test is expected under this DCIM folder, so
        // the folder exists before the screen opens.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // The upload test expects the served image to be 200 wide and 300 high, so the width and
        // height of this 300 by 200 file end up swapped.
        File photo = TestSupport.turnedJpeg(new File(main.getCacheDir(), "Photo_edit.jpg"), 300, 200);
        Bundle bundle = new Bundle();
        bundle.putString("file_path", photo.getPath());
        bundle.putBoolean("camera", true);
        main.addCustomFragment(null, 11, 12, bundle);
        idle();
    }


    /**
     * Product checkboxes are checked through this text, since ticking one writes its tag into the
     * description.
     */
    String description() {
        return ((EditText) main.findViewById(R.id.et_description_on_upload)).getText().toString();
    }

    CheckBox box(int id) {
        return (CheckBox) main.findViewById(id);
    }

    @Test
    public void productBoxesAndTheirTagsStayInStep() {
        // The screen opens with product_1 ticked and its tag already written, each tag followed by
        // one space; a second tag is appended after the first in click order.
        assertEquals("#SelfyStick ", description());
        assertTrue(box(R.id.product_1).isChecked());
        box(R.id.product_2).performClick();
        assertEquals("#SelfyStick #SelfyLens ", description());
        box(R.id.product_1).performClick();
        assertEquals("#SelfyLens ", description());
        ((EditText) main.findViewById(R.id.et_description_on_upload)).setText("Me and my SelfyStick");
        // After setText the boxes follow the text: the plain word SelfyStick, without a #, keeps
        // product_1 ticked, and product_2 clears because SelfyLens is gone.
        assertTrue(box(R.id.product_1).isChecked());
        assertFalse(box(R.id.product_2).isChecked());
    }

    @Test
    public void withoutNetworkTheUploadOffersTheSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the screen sees no connection, so the upload click shows a
        // dialog instead of sending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.bt_upload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button is expected to start the wireless settings screen.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void uploadSendsTheRotatedWatermarkedPhotoWithDescriptionAndLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.2);
        here.setLongitude(16.37);
        // The shadow LocationManager hands out this GPS fix as the last known location, and the
        // server should receive it with the photo.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ((EditText) main.findViewById(R.id.et_description_on_upload)).setText("Beach day #SelfyStick");
        // Ticking camera_roll also saves a copy of the photo, which is checked at the end of the
        // test.
        box(R.id.camera_roll).performClick();
        main.findViewById(R.id.bt_upload).performClick();
        // Polling stops once the activity has moved to position 1, which happens only after the
        // upload has finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getCurrentPosition() == 1;
            }
        });
        assertTrue("launchHome opens the camera screen", main.getCustomFragment("1") instanceof SelfyCameraFragment);

        // The server lists a user's photos newest first, so index 0 is the photo that was just
        // uploaded.
        JSONObject sent = TestSupport.list(user, "fetch_user_photos", null, null).getJSONArray("list").getJSONObject(0);
        assertEquals("Beach day #SelfyStick", sent.getString("description"));
        // The server keeps latitude and longitude as the strings it was sent; getDouble parses
        // them, and the tolerance absorbs rounding in that formatting.
        assertEquals(48.2, sent.getDouble("latitude"), 1e-6);
        assertEquals(16.37, sent.getDouble("longitude"), 1e-6);
        HttpURLConnection image = (HttpURLConnection) new URL(TestSupport.SERVER + sent.getString("image")).openConnection();
        Bitmap served = BitmapFactory.decodeStream(image.getInputStream());
        // The side lengths are swapped compared with the 300 by 200 source, so the rotation stored
        // in the file was applied before upload.
        assertEquals("EXIF rotation applied", 200, served.getWidth());
        assertEquals(300, served.getHeight());
        // The point lies 65 - 24 = 41 pixels in from the right and bottom edges, at (159, 259);
        // the watermark icon there must be near white, with each channel above 220.
        int mark = served.getPixel(200 - 65 + 24, 300 - 65 + 24);
        assertTrue("the watermark icon", Color.red(mark) > 220 && Color.blue(mark) > 220 && Color.green(mark) > 220);

        File roll = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Selfy Social/Photo_edit.jpg");
        // The scanner must have been told about the copy at DCIM/Selfy Social/Photo_edit.jpg.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(roll.getAbsolutePath()));
    }

    @Test
    public void twitterLogsInThroughTheWebViewAndTheUploadIsTweeted() throws Exception {
        // Ticking twitter with no saved login starts WebViewActivity for a result, carrying the
        // sign-in URL in EXTRA_URL.
        box(R.id.twitter).performClick();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WebViewActivity.class.getName(), login.getComponent().getClassName());

        // the person signs in: the page goes on to the app's callback with the verifier
        HttpURLConnection page = (HttpURLConnection) new URL(login.getStringExtra(WebViewActivity.EXTRA_URL)).openConnection();
        // Redirects are not followed, so the server's redirect to the app's callback can be read
        // from the Location header.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        // The web activity is built from a copy of the login intent, so it loads the same
        // EXTRA_URL.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(login)).setup().get();
        // The WebView is the only view placed directly in the content frame.
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Returning true means the activity handles the callback URL itself and finishes with the
        // verifier rather than loading the page.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(Uri.parse(callback).getQueryParameter("oauth_verifier"), shadowOf(web).getResultIntent().getStringExtra("oauth_verifier"));
        // Hands the web activity's result back to main as though it had finished, which completes
        // the Twitter login.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, shadowOf(web).getResultIntent());

        android.content.SharedPreferences twitter = main.getSharedPreferences("selfy_twitter_pref", Context.MODE_PRIVATE);
        assertTrue(twitter.getBoolean("is_twitter_loggedin", false));
        // Selfy Fan is the name field of the server's Twitter user, not the screen_name selfy_fan
        // that access_token returns.
        assertEquals("Selfy Fan", twitter.getString("twitter_user_name", null));

        ((EditText) main.findViewById(R.id.et_description_on_upload)).setText("Tweet me #SelfyStick");
        main.findViewById(R.id.bt_upload).performClick();
        // The access token is read only after the login above, because it is saved during that
        // login.
        final String token = twitter.getString("oauth_token", null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HttpURLConnection timeline = (HttpURLConnection) new URL(TestSupport.SERVER + "twitter/1.1/statuses/user_timeline.json").openConnection();
                // The timeline request passes the server's check because it carries only the saved
                // access token.
                timeline.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token + "\"");
                // The \A delimiter makes the Scanner return the whole response body as one token.
                JSONArray posts = new JSONArray(new java.util.Scanner(timeline.getInputStream()).useDelimiter("\\A").next());
                // The server appends each status, so the last element is the newest.
                JSONObject last = posts.length() == 0 ? null : posts.getJSONObject(posts.length() - 1);
                // A positive media_bytes shows that the photo was attached to the tweet, not just
                // the text.
                return last != null && "Tweet me #SelfyStick".equals(last.getString("text")) && last.getLong("media_bytes") > 0;
            }
        });
    }

    @Test
    public void instagramSharesWhenInstalledAndAsksToInstallOtherwise() {
        box(R.id.instagram).performClick();
        // The Instagram package is not installed yet, so ticking the box only shows this toast.
        assertEquals("Please install instagram app to share", ShadowToast.getTextOfLatestToast());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new android.content.pm.ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        instagram.applicationInfo.enabled = true;
        // Registers the package with the shadow PackageManager, so the next clicks find Instagram
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        box(R.id.instagram).performClick();
        box(R.id.instagram).performClick();
        // The started intent wraps the actual share intent in its EXTRA_INTENT extra.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        // The shared text is the description without the trailing space that follows the tag in
        // the field.
        assertEquals("#SelfyStick", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Photo_edit.jpg"));
    }

    @Test
    public void facebookBoxOpensASession() {
        box(R.id.fb).performClick();
        assertEquals(com.facebook.LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // While the Facebook login is open, the box stays disabled.
        assertFalse(box(R.id.fb).isEnabled());
    }
}
