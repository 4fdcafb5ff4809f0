package com.velvevex.android.photoprocessing;

import static com.velvevex.android.photoprocessing.TestSupport.idle;
import static com.velvevex.android.photoprocessing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.intecons.selfysocial.R;
import com.velvevex.android.photoprocessing.fragment.BrowseFragment;
import com.velvevex.android.photoprocessing.fragment.ChangePasswordFragment;
import com.velvevex.android.photoprocessing.fragment.HomeFragment;
import com.velvevex.android.photoprocessing.fragment.ProductFragment;
import com.velvevex.android.photoprocessing.fragment.SelfyCameraFragment;
import com.velvevex.android.photoprocessing.fragment.SettingsFragment;
import com.velvevex.android.photoprocessing.fragment.UserImageFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The logged-in user, used as the uploader of the search test's photos.
     */
    JSONObject user;
    MainActivity main;

    @Before
    public void start() throws Exception {
        TestSupport.startServer();
        user = TestSupport.loggedIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
    }


    /**
     * Advances the main looper's clock by the given time and runs every task that comes due.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Custom fragments are kept under their position written as a string.
     */
    Object screen() {
        return main.getCustomFragment(String.valueOf(main.getCurrentPosition()));
    }

    void clickGroup(int group) {
        ExpandableListView list = main.mDrawerList;
        // Turns the group index into its row in the flat list, then clicks that row with no view
        // and the group as the id.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(null, flat, group);
        idle();
    }

    void clickChild(int group, int child) {
        ExpandableListView list = main.mDrawerList;
        // Uses the child's row in the flat list; the tests expand group 3 before clicking its
        // children.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, child);
        idle();
    }

    /** A finger dragged across the screen from fromX to toX. */
    void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 10; i++) {
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
        }
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, toX, 200, 0));
        later(400);
    }

    @Test
    public void opensOnHomeAndTheMenuOpensByButtonSwipeAndClosesByBackAndSwipe() {
        assertEquals(0, main.getCurrentPosition());
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("Home Page", ((TextView) main.findViewById(R.id.title_text)).getText().toString());

        main.findViewById(R.id.ibt_ic_drawer).performClick();
        later(150);
        assertTrue(main.viewActionsContentView.isActionsShown());
        // Opening the menu turns touch handling off in the activity.
        assertFalse("the listener heard the menu open", main.isTouchEnable);

        // Back closes an open menu without leaving the Home page.
        main.onBackPressed();
        later(300);
        assertTrue(main.viewActionsContentView.isContentShown());
        assertEquals(0, main.getCurrentPosition());

        swipe(5, 250);
        assertTrue(main.viewActionsContentView.isActionsShown());
        swipe(300, 10);
        assertTrue(main.viewActionsContentView.isContentShown());
    }

    @Test
    public void swipingIsOffOnTheEditingAndDetailScreens() throws Exception {
        String photo = TestSupport.makeJpeg(new java.io.File(main.getCacheDir(), "p.jpg"), 40, 40).getPath();
        // On each of these positions a swipe from the left edge leaves the content shown; screen
        // 4, at the end, lets the same swipe open the menu.
        for (int position : new int[] { 11, 12, 100, 101, 102 }) {
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putString("file_path", photo);
            main.addCustomFragment(null, 0, position, bundle);
            swipe(5, 250);
            assertTrue("position " + position, main.viewActionsContentView.isContentShown());
            main.onBackPressed();
            idle();
        }
        main.addFragment(4, -1);
        idle();
        swipe(5, 250);
        assertTrue(main.viewActionsContentView.isActionsShown());
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        // Groups 2, 4 and 5 open the camera, product and settings screens.
        clickGroup(2);
        assertTrue(screen() instanceof SelfyCameraFragment);
        clickGroup(4);
        assertTrue(screen() instanceof ProductFragment);
        clickGroup(5);
        assertTrue(screen() instanceof SettingsFragment);

        clickGroup(3);
        assertTrue(main.mDrawerList.isGroupExpanded(3));
        String[] titles = { "Gallery", "Popular", "Selfie Products" };
        for (int child = 0; child < 3; child++) {
            clickChild(3, child);
            // Group 3's three children open browse screens at positions 21 to 23, each with its
            // own pager page and title.
            assertEquals(21 + child, main.getCurrentPosition());
            assertTrue(screen() instanceof BrowseFragment);
            assertEquals(child, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
            assertEquals(titles[child], ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        }

        clickGroup(1);
        assertTrue(screen() instanceof HomeFragment);

        // leaving the Home page before its picker opens
        clickGroup(0);
        clickGroup(5);
        later(600);
        assertTrue(screen() instanceof SettingsFragment);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        clickGroup(0);
        assertTrue(screen() instanceof HomeFragment);
        later(600);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Take Photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }

    @Test
    public void backWalksTheScreensAndADrawerChoiceStartsAFreshRoot() {
        clickGroup(5);
        // Change password is stacked on settings, so back returns to settings instead of closing
        // the activity.
        main.findViewById(R.id.bt_change_passs).performClick();
        idle();
        assertTrue(screen() instanceof ChangePasswordFragment);
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof SettingsFragment);
        assertFalse(main.isFinishing());

        main.findViewById(R.id.bt_change_passs).performClick();
        idle();
        // A drawer choice starts a fresh root: one back stack entry remains, and the next back
        // finishes the activity.
        clickGroup(1);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void selfyStoreSearchesProductsPagesOnScrollAndOpensDetails() throws Exception {
        // 23 photos match #SelfyLens, and two more do not, so one search fills a first page of 20
        // and a second page of 3.
        for (int i = 0; i < 23; i++) {
            TestSupport.uploadPhoto(user, "shot " + i + " with my #SelfyLens");
        }
        TestSupport.uploadPhoto(user, "no product here");
        TestSupport.uploadPhoto(user, "with my #SelfyStick");
        clickGroup(4);
        assertTrue(screen() instanceof ProductFragment);
        SearchView search = (SearchView) main.findViewById(R.id.search);
        // a search made again before the first one is answered shows only its own results
        search.setQuery("SelfyStick", true);
        // Made before the SelfyStick search is answered; only the SelfyLens results may stay.
        search.setQuery("SelfyLens", true);
        final GridView grid = (GridView) main.findViewById(R.id.gridGallery);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 20;
            }
        });
        // Gives a late answer to the first search time to arrive, so the count of 20 is checked
        // after it.
        Thread.sleep(300);
        idle();
        assertEquals(20, grid.getAdapter().getCount());

        // Dragging the grid 1200 px loads the next page, bringing the count to 23.
        TestSupport.drag(grid, 1200);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 23;
            }
        });

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertTrue(screen() instanceof UserImageFragment);
        // The first cell is the last photo uploaded.
        assertEquals("shot 22 with my #SelfyLens",
                ((TextView) main.findViewById(R.id.tv_description_on_details)).getText().toString());
        View report = main.findViewById(R.id.tv_report_on_details);
        // For this photo, uploaded by the logged-in user, the report view is gone.
        assertEquals(View.GONE, report.getVisibility());

        main.onBackPressed();
        Thread.sleep(300);
        idle();
        final GridView again = (GridView) main.findViewById(R.id.gridGallery);
        // Coming back keeps the 23 results without loading them again.
        assertEquals("the results are kept, not loaded twice", 23, again.getAdapter().getCount());
        // a new search pages from its own second page
        ((SearchView) main.findViewById(R.id.search)).setQuery("SelfyLens", true);
        // A new search starts again at 20, and the next drag loads its own second page.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.getAdapter().getCount() == 20;
            }
        });
        TestSupport.drag(again, 1200);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.getAdapter().getCount() == 23;
            }
        });
    }
}
