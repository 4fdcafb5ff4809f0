package com.velvevex.android.photoprocessing;

import static com.velvevex.android.photoprocessing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.LogSignHomeFragment;
import com.velvevex.android.photoprocessing.fragment.RegisterUserFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    /**
     * The same application context that App uses for preferences, so a test can read what the
     * activity stored.
     */
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    LoginActivity launch() {
        // Built like a launcher start; setup creates and resumes the activity without making it
        // visible.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Compares the latest toast with the text; while no toast has been shown, the comparison gives
     * false.
     */
    static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Idles first so that pending fragment transactions are committed before the lookup.
     */
    Fragment current(LoginActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_container);
    }

    /**
     * Sets the text directly, without key events.
     */
    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void startShowsTheLandingScreenWithItsSliderDots() {
        LoginActivity activity = launch();
        assertTrue(current(activity) instanceof LogSignHomeFragment);
        ViewPager pager = ((com.velvevex.android.photoprocessing.ui.PagerContainer) activity.findViewById(R.id.pager_container)).getViewPager();
        // The pager has two pages, and the red dot follows the current page; the third dot view
        // exists but stays gone.
        assertEquals(2, pager.getAdapter().getCount());
        View dot0 = activity.findViewById(android.R.id.icon), dot1 = activity.findViewById(android.R.id.icon1);
        assertEquals(R.drawable.rounded_red_circle, shadowOf(dot0.getBackground()).getCreatedFromResId());
        pager.setCurrentItem(1);
        assertEquals(R.drawable.rounded_red_circle, shadowOf(dot1.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_white_circle, shadowOf(dot0.getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(android.R.id.icon2).getVisibility());
    }

    @Test
    public void storedSessionOpensMainAtOnce() {
        // A stored api_key alone is enough to skip the login screens.
        App.SaveStringPreferences("api_key", "key", context);
        LoginActivity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logInRefusesEmptyAndWrongThenStoresTheSession() throws Exception {
        // The account exists on the server before launch; the returned JSON carries the values
        // that the test later expects in preferences.
        JSONObject user = TestSupport.register("lena", "pass1");
        LoginActivity activity = launch();
        activity.findViewById(R.id.bt_login_log_sign_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt_login).performClick();
        // Checked right after the click with no wait, so empty fields are refused before any
        // request.
        assertEquals("Enter your email and password", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_login_email, "lena@example.com");
        type(activity, R.id.et_login_password, "wrong");
        activity.findViewById(R.id.bt_login).performClick();
        // The wrong password is answered by the server, so the test polls for the toast, and
        // nothing is stored.
        waitFor(toast("Wrong email or password"));
        assertFalse(App.CheckPreferences("api_key", context));

        type(activity, R.id.et_login_password, "pass1");
        activity.findViewById(R.id.bt_login).performClick();
        waitFor(finished(activity));
        assertEquals(user.getString("api_key"), App.LoadStringPreferences("api_key", context));
        assertEquals(user.getString("user_id"), App.LoadStringPreferences("user_id", context));
        assertEquals("lena", App.LoadStringPreferences("user_name", context));
        assertEquals(user.getString("profile_picture"), App.LoadStringPreferences("user_image", context));
        // A successful log in also stores "share" as "1".
        assertEquals("1", App.LoadStringPreferences("share", context));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Starting MainActivity from the recorded intent shows the stored user name as the
        // drawer's first group.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("lena", home.mDrawerList.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void signUpChecksInOrderThenRegistersWithTheGalleryPicture() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.bt_signup_log_sign_home).performClick();
        RegisterUserFragment register = (RegisterUserFragment) current(activity);

        activity.findViewById(R.id.bt_register).performClick();
        // The sign-up checks the profile image first, then the user name, then the password.
        assertEquals("Select your profile image", ShadowToast.getTextOfLatestToast());

        // the picture from the gallery: the dialog's second item starts the picker
        activity.findViewById(R.id.iv_reg_image).performClick();
        // The dialog's second item starts the ACTION_PICK picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        File picture = TestSupport.makeJpeg(new File(context.getCacheDir(), "me.jpg"), 50, 50);
        // Delivers the picked picture as if the picker had returned it, through a Uri that
        // Gallery.install provides.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestSupport.Gallery.install(picture.getPath())));

        activity.findViewById(R.id.bt_register).performClick();
        assertEquals("Enter your user name", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_login_username, "mira");
        activity.findViewById(R.id.bt_register).performClick();
        assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.et_login_email, "mira@example.com");
        type(activity, R.id.et_login_password, "pw");
        activity.findViewById(R.id.bt_register).performClick();
        waitFor(finished(activity));
        assertEquals("mira", App.LoadStringPreferences("user_name", context));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the server keeps the picture that was sent
        JSONObject login = TestSupport.post("login", null, new com.squareup.okhttp.FormEncodingBuilder()
                .add("email", "mira@example.com").add("password", "pw").add("type", "0").build());
        assertEquals(App.LoadStringPreferences("user_image", context), login.getString("profile_picture"));
        assertTrue(register.isAdded());
    }

    @Test
    public void forgotPasswordRefusesAnEmptyEmailAndShowsTheServersAnswer() throws Exception {
        TestSupport.register("otto", "pw");
        LoginActivity activity = launch();
        // Switches LoginActivity to the screen that holds the forgot-password link and the
        // Facebook button; current() commits the switch.
        activity.updateRegisterFragment(2, (byte) 1, false);
        current(activity);
        activity.findViewById(R.id.tv_forgot_pass).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty email is refused with a toast, without a request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter your email", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tv_forgot_pass).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nobody@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An unknown email gets the server's refusal as a toast; a registered one gets the
        // confirmation with its address.
        waitFor(toast("No account with this email"));

        activity.findViewById(R.id.tv_forgot_pass).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("otto@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(toast("A new password has been sent to otto@example.com"));
    }

    @Test
    public void facebookLoginOpensTheSdksLoginScreen() {
        LoginActivity activity = launch();
        activity.updateRegisterFragment(2, (byte) 1, false);
        current(activity);
        activity.findViewById(R.id.bt_login_fb).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(com.facebook.LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aFacebookUserWithoutAccountGetsTheFilledRegisterScreen() throws Exception {
        final LoginActivity activity = launch();
        // what the Graph answers for "me" once the Facebook session is open
        activity.facebookUser = com.facebook.model.GraphObject.Factory.create(new JSONObject().put("id", "4711")
                .put("name", "Fay Book").put("email", "fay@example.com"), com.facebook.model.GraphUser.class);
        // No account matches this email, so the activity moves to the register screen.
        activity.login("fay@example.com", "4711", "1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return current(activity) instanceof RegisterUserFragment;
            }
        });
        // Lets delayed main-looper work fill in the register fields before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        EditText name = (EditText) activity.findViewById(R.id.et_login_username);
        assertEquals("Fay Book", name.getText().toString());
        // The name comes from Facebook, and the field cannot be edited.
        assertFalse("a Facebook sign-up keeps its name", name.isEnabled());
        // the picture it was given, here one on the server, is fetched and registered
        String picture = TestSupport.SERVER + TestSupport.register("f" + UUID.randomUUID().toString().substring(0, 7), "pw").getString("profile_picture");
        ((RegisterUserFragment) current(activity)).setViews(picture, "fay@example.com", "4711", "Fay Book", null, null, (byte) 2);
        type(activity, R.id.et_login_email, "fay@example.com");
        type(activity, R.id.et_login_password, "4711");
        activity.findViewById(R.id.bt_register).performClick();
        waitFor(finished(activity));
        assertEquals("Fay Book", App.LoadStringPreferences("user_name", context));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToLogin() throws Exception {
        // Screen 4 holds the logout button; logging out clears all five session keys, starts
        // LoginActivity and finishes MainActivity.
        TestSupport.loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.addFragment(4, -1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.bt_logout).performClick();
        for (String key : new String[] { "api_key", "user_id", "user_name", "user_image", "share" }) {
            assertFalse(key, App.CheckPreferences(key, context));
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(((TextView) main.findViewById(R.id.bt_logout)).getText().length() > 0);
    }
}
