/*
 * Drives MainActivity end to end against a local server that is started before each test, with a
 * newly registered account written into preferences so the app starts signed in. Tests seed photos
 * and accounts over HTTP through TestSupport, open the activity, then reach Home's four paged
 * grids, the photo details, tag search, settings and the profile picture by clicking views and
 * reading adapters, toasts and dialogs. Network work runs on real background threads, so each
 * check that depends on a server answer goes through waitFor, which idles the main looper and
 * polls until the condition holds or ten seconds pass. Grid helpers skip the null header rows that
 * start each adapter.
 */
package com.velvevex.android.photoprocessing;

import static com.velvevex.android.photoprocessing.TestSupport.drag;
import static com.velvevex.android.photoprocessing.TestSupport.idle;
import static com.velvevex.android.photoprocessing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.HomeFragment;
import com.velvevex.android.photoprocessing.fragment.SettingsFragment;
import com.velvevex.android.photoprocessing.fragment.TagFragment;
import com.velvevex.android.photoprocessing.fragment.UserImageFragment;
import com.velvevex.android.photoprocessing.ui.CoordinatedHeader;
import com.velvevex.android.photoprocessing.ui.SwitchButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerScreensTest {

    /**
     * Set per test in start; the account's session answer with api_key, user_id and user_name.
     */
    JSONObject user;
    /**
     * Both set by open(); they stay null in a test that never calls it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        user = TestSupport.loggedIn();
    }

    void open() throws Exception {
        // setup() runs create, start and resume; visible() attaches the window so views are laid
        // out and can take clicks and touches.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = controller.get();
        // An item count of at least 0 only waits until Home and its first grid exist.
        waitFor(listed(0, 0));
    }


    Fragment screen() {
        // Idles first so pending fragment transactions have finished before the lookup by the
        // current position number.
        idle();
        return main.getCustomFragment(String.valueOf(main.getCurrentPosition()));
    }

    GridView tab(int page) {
        Fragment home = main.getCustomFragment("0");
        // Pager child fragments are found by the tag form android:switcher:<pager id>:<page>, then
        // the grid inside that page's view.
        return (GridView) home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)
                .getView().findViewById(R.id.gridGallery);
    }

    /** Rows of a Home tab's grid, the header row left out. */
    @SuppressWarnings("unchecked")
    HashMap<String, String> item(int page, int index) {
        ListAdapter adapter = tab(page).getAdapter();
        // Data rows sit after the null header rows, so with 22 adapter rows of which 20 are data,
        // index 0 maps to adapter position 2.
        return (HashMap<String, String>) adapter.getItem(adapter.getCount() - count(page) + index);
    }

    int count(int page) {
        ListAdapter adapter = tab(page).getAdapter();
        int items = 0;
        for (int p = 0; p < adapter.getCount(); p++) {
            // Null items are header placeholders and are not counted as data.
            items += adapter.getItem(p) == null ? 0 : 1;
        }
        return items;
    }

    Callable<Boolean> listed(final int page, final int atLeast) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Fragment home = main.getCustomFragment("0");
                // Checks each link in order so a Home fragment or view that is not yet built ends
                // the check with false.
                return home != null && home.getView() != null && tab(page) != null && count(page) >= atLeast;
            }
        };
    }


    void openItem(int page, int index) {
        GridView grid = tab(page);
        // Same header offset as item(), so index 0 is the first data row.
        int position = grid.getAdapter().getCount() - count(page) + index;
        // No child view is passed; the position also serves as the row id.
        grid.performItemClick(null, position, position);
        idle();
    }

    void ok(AlertDialog dialog) {
        // Idling after the click lets the dialog's handlers and any posted UI work run before the
        // caller checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * A 60x60 single-colour JPEG at quality 95, so the colour survives compression closely enough
     * for the centre-pixel check.
     */
    static File solidJpeg(File file, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    @Test
    public void homeShowsTheUserAndFourTabsThatPageAndMoveTheHeader() throws Exception {
        // A random tag tells this test's photos apart from those other tests left on the server.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 6);
        // 24 uploads are more than the 20 rows Home first lists, so the later drag must page in
        // the other four.
        for (int i = 0; i < 24; i++) {
            TestSupport.uploadPhoto(user, "me " + i + " #selfy #selfystick #" + tag);
        }
        open();
        final TextView name = (TextView) main.findViewById(R.id.iv_username_on_home);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });
        assertEquals(user.getString("user_name"), name.getText().toString());
        waitFor(listed(1, 1));
        // Pages 2 and 3 must fill to 20 rows, page 1 needs only one.
        waitFor(listed(2, 20));
        waitFor(listed(3, 20));
        assertEquals(20, count(0));
        // Newest upload comes first: number 23 of 0 to 23.
        assertEquals("me 23 #selfy #selfystick #" + tag, item(0, 0).get("description"));
        assertTrue(item(2, 0).get("description").contains("#selfystick"));
        assertTrue(item(3, 0).get("description").contains("#selfy"));

        CoordinatedHeader header = (CoordinatedHeader) main.findViewById(R.id.header);
        drag(tab(0), 300);
        // After a 300-pixel drag the header has moved up, its translation equals
        // getCoordinate()[0], and a second coordinate, when there is one, stays 0.
        assertTrue("the header slides up with the list", header.getTranslationY() < 0);
        assertEquals(header.getTranslationY(), header.getCoordinate()[0], 0);
        assertEquals(0, header.getCoordinate().length > 1 ? header.getCoordinate()[1] : 0, 0);
        // A longer drag reaches the end of the grid and must bring the count to all 24 uploads.
        drag(tab(0), 600);
        waitFor(listed(0, 24));

        openItem(0, 0);
        assertTrue(screen() instanceof UserImageFragment);
    }

    @Test
    public void likeUnlikeDeleteAndReportOnTheDetails() throws Exception {
        // A second account owns a photo that the signed-in user can report but not delete.
        JSONObject other = TestSupport.register("o" + UUID.randomUUID().toString().substring(0, 6), "pw");
        String theirs = TestSupport.uploadPhoto(other, "their shot #selfy");
        String mine = TestSupport.uploadPhoto(user, "my shot");
        open();
        waitFor(listed(0, 1));
        openItem(0, 0);
        TextView likes = (TextView) main.findViewById(R.id.tv_likes_on_details);
        TextView like = (TextView) main.findViewById(R.id.bt_like_on_details);
        // A new photo starts at 0 likes; the click changes the button label and the count once the
        // server answers.
        assertEquals("0 Likes", likes.getText().toString());
        like.performClick();
        waitFor(LoginActivityTest.toast("You like this selfy"));
        assertEquals("Unlike", like.getText().toString());
        assertEquals("1 Likes", likes.getText().toString());
        // Back on Home, the grid row must carry the new count and like_status from the server.
        main.onBackPressed();
        waitFor(listed(0, 1));
        assertEquals("1", item(0, 0).get("likes"));
        assertEquals("1", item(0, 0).get("like_status"));
        openItem(0, 0);
        // The details screen was rebuilt, so its views are looked up again.
        like = (TextView) main.findViewById(R.id.bt_like_on_details);
        likes = (TextView) main.findViewById(R.id.tv_likes_on_details);
        assertEquals("Unlike", like.getText().toString());
        like.performClick();
        waitFor(LoginActivityTest.toast("You no longer like this selfy"));
        assertEquals("Like", like.getText().toString());
        assertEquals("0 Likes", likes.getText().toString());

        TextView owner = (TextView) main.findViewById(R.id.tv_user_name_on_details);
        // On the user's own photo the owner line reads as a delete action, and clicking it asks
        // for confirmation.
        assertEquals("Delete Selfy", owner.getText().toString());
        owner.performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // Confirmed deletion returns to Home, position 0, which then lists nothing for this user.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getCurrentPosition() == 0;
            }
        });
        assertEquals(0, count(0));
        // The server's popular list must no longer hold the deleted photo's id.
        assertFalse(TestSupport.list(user, "popular", null, null).toString().contains("\"photo_id\":\"" + mine + "\""));

        // The details of the other account's photo are opened directly from a bundle with the keys
        // that screen reads.
        main.addCustomFragment("", 0, 101, detailsOf(theirs, other, "their shot #selfy"));
        idle();
        View report = main.findViewById(R.id.tv_report_on_details);
        // The report action is shown on a photo of another account.
        assertEquals(View.VISIBLE, report.getVisibility());
        // Clearing toasts first lets the check below prove that confirming an empty reason shows
        // none, even after a short real wait for background work.
        ShadowToast.reset();
        report.performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        Thread.sleep(300);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        report.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("not a selfy");
        ok(dialog);
        waitFor(LoginActivityTest.toast("Thank you, the selfy is reported"));

        // the photo is gone by the time it is liked
        TestSupport.post("delete", other.getString("api_key"), new com.squareup.okhttp.FormEncodingBuilder().add("photo_id", theirs).build());
        main.findViewById(R.id.bt_like_on_details).performClick();
        waitFor(LoginActivityTest.toast("No such photo"));
        assertEquals("0 Likes", ((TextView) main.findViewById(R.id.tv_likes_on_details)).getText().toString());
    }

    android.os.Bundle detailsOf(String photoId, JSONObject owner, String description) throws Exception {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("photo_id", photoId);
        bundle.putString("userid", owner.getString("user_id"));
        bundle.putString("name", owner.getString("user_name"));
        bundle.putString("likes", "0");
        bundle.putString("description", description);
        return bundle;
    }

    @Test
    public void aTappedTagOpensItsSearchThatPagesOnScroll() throws Exception {
        String tag = "sun" + UUID.randomUUID().toString().substring(0, 6).replace("-", "");
        // 22 tagged photos in all, 21 here and one below, so the search shows a first page of 20
        // and a second page of 2.
        for (int i = 0; i < 21; i++) {
            TestSupport.uploadPhoto(user, "day " + i + " #" + tag);
        }
        String photo = TestSupport.uploadPhoto(user, "evening #" + tag + " by the sea");
        open();
        main.addCustomFragment("", 0, 101, detailsOf(photo, user, "evening #" + tag + " by the sea"));
        idle();
        Spanned description = (Spanned) ((TextView) main.findViewById(R.id.tv_description_on_details)).getText();
        ClickableSpan[] spans = description.getSpans(0, description.length(), ClickableSpan.class);
        // The first clickable span in the description is the hashtag; clicking it must open
        // TagFragment titled with the tag, no hash sign.
        spans[0].onClick(main.findViewById(R.id.tv_description_on_details));
        assertTrue(screen() instanceof TagFragment);
        assertEquals(tag, ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        final GridView grid = (GridView) main.findViewById(R.id.gridGallery);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 20;
            }
        });
        // A 1000-pixel drag scrolls to the end of the 20 rows and must load the last 2.
        drag(grid, 1000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 22;
            }
        });
        grid.performItemClick(null, 0, 0);
        assertTrue(screen() instanceof UserImageFragment);
        main.onBackPressed();
        Thread.sleep(300);
        assertTrue(screen() instanceof TagFragment);
        // Coming back from the details must show the same 22 rows, neither reloaded nor doubled.
        assertEquals("kept, not loaded twice", 22, ((GridView) main.findViewById(R.id.gridGallery)).getAdapter().getCount());
    }

    @Test
    public void settingsShareSwitchAndChangePassword() throws Exception {
        open();
        // Side-menu entry 5 opens Settings.
        main.perFormSidemenuclick(5);
        assertTrue(screen() instanceof SettingsFragment);
        final SwitchButton share = (SwitchButton) main.findViewById(R.id.sbShareSelfy);
        // The switch starts checked for a new account, as loggedIn stored the server's share
        // value.
        assertTrue(share.isChecked());
        share.performClick();
        waitFor(LoginActivityTest.toast("Your profile is updated"));
        // Turning the switch off must store 0 both in local preferences and on the server.
        assertEquals("0", App.LoadStringPreferences("share", main));
        assertEquals("0", TestSupport.post("fetch_user_details", user.getString("api_key"),
                new com.squareup.okhttp.FormEncodingBuilder().build()).getString("share"));

        // With a key the server refuses, the change fails, a log-in-again toast shows and the
        // switch must go back to off.
        App.SaveStringPreferences("api_key", "expired", main);
        share.performClick();
        waitFor(LoginActivityTest.toast("Please log in again"));
        assertFalse("a refused change goes back", share.isChecked());
        App.SaveStringPreferences("api_key", user.getString("api_key"), main);

        main.findViewById(R.id.bt_change_passs).performClick();
        idle();
        // Empty new password, empty confirmation and a mismatch are each refused with a toast
        // before any request, so the toasts can be read without waiting.
        main.findViewById(R.id.bt_submit).performClick();
        assertEquals("Enter your new password", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.et_cpasss_password_new)).setText("newpw");
        main.findViewById(R.id.bt_submit).performClick();
        assertEquals("Enter the confirmed password", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.et_cpasss_password_confirm)).setText("other");
        main.findViewById(R.id.bt_submit).performClick();
        assertEquals("Please enter matched password", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.et_cpasss_password_confirm)).setText("newpw");
        main.findViewById(R.id.bt_submit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // A ProgressDialog is an AlertDialog and shows first, so the wait is for a showing
                // dialog that is not one.
                return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
            }
        });
        assertEquals("Your password is changed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen() instanceof SettingsFragment);
        // Logging in with the new password must succeed on the server itself.
        assertTrue(TestSupport.post("login", null, new com.squareup.okhttp.FormEncodingBuilder()
                .add("email", user.getString("user_name") + "@example.com").add("password", "newpw").add("type", "0").build())
                .getBoolean("status"));

        // the screen turns while a change is on its way
        main.findViewById(R.id.bt_change_passs).performClick();
        idle();
        ((EditText) main.findViewById(R.id.et_cpasss_password_new)).setText("third");
        ((EditText) main.findViewById(R.id.et_cpasss_password_confirm)).setText("third");
        // From here background tasks are held, so the submit only queues its request; the activity
        // is recreated before the held task runs, and the new password must still reach the
        // server.
        List<Runnable> sent = TestSupport.holdAsyncTasks();
        main.findViewById(R.id.bt_submit).performClick();
        controller.recreate();
        sent.get(0).run();
        idle();
        assertTrue(TestSupport.post("login", null, new com.squareup.okhttp.FormEncodingBuilder()
                .add("email", user.getString("user_name") + "@example.com").add("password", "third").add("type", "0").build())
                .getBoolean("status"));
    }

    @Test
    public void aPickedProfilePictureIsUploadedAndShown() throws Exception {
        open();
        // The stored picture value before the change; the wait below ends when it differs.
        final String before = App.LoadStringPreferences("user_image", main);
        main.findViewById(R.id.iv_userimage_on_home).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the chooser is the third-party import entry; item 1 starts a pick for a
        // result.
        assertEquals("Choose from Facebook", shadowOf(choose).getItems()[2]);
        shadowOf(choose).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File green = solidJpeg(new File(main.getCacheDir(), "green.jpg"), Color.GREEN);
        // The returned data URI points at the Gallery provider, which answers with the green
        // file's path.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TestSupport.Gallery.install(green.getPath())));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !before.equals(App.LoadStringPreferences("user_image", main));
            }
        });
        // The stored picture must equal the server's profile_picture after the upload.
        assertEquals(App.LoadStringPreferences("user_image", main), TestSupport.post("fetch_user_details", user.getString("api_key"),
                new com.squareup.okhttp.FormEncodingBuilder().build()).getString("profile_picture"));
        final ImageView picture = (ImageView) main.findViewById(R.id.iv_userimage_on_home);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll moves the looper clock on 300 ms so delayed posted work can run, then
                // draws the view into a bitmap whose centre must be mostly green.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                Bitmap shot = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                picture.draw(new Canvas(shot));
                int centre = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
                return Color.green(centre) > 200 && Color.red(centre) < 60;
            }
        });
        assertTrue(screen() instanceof HomeFragment);
    }
}
