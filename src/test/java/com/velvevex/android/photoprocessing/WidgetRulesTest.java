/*
 * Tests the app's custom widgets one rule at a time under Robolectric, each on a plain Activity.
 * HeaderGridView's wrapped adapter and layout must make room for a full-width header row.
 * SwitchButton must notify its listener only when asked, and TagSelectingTextview must turn each
 * hashtag into a clickable span that reports its tag. CoordinatedHeader must keep one vertical
 * offset per page index and get them back from a saved array.
 */
package com.velvevex.android.photoprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvevex.android.photoprocessing.helper.TagClick;
import com.velvevex.android.photoprocessing.helper.TagSelectingTextview;
import com.velvevex.android.photoprocessing.ui.CoordinatedHeader;
import com.velvevex.android.photoprocessing.ui.HeaderGridView;
import com.velvevex.android.photoprocessing.ui.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRulesTest {

    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own activity.
     */
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void headerGridViewShiftsItemsPastTheHeaderRow() {
        HeaderGridView grid = new HeaderGridView(activity, null);
        grid.setNumColumns(3);
        TextView header = new TextView(activity);
        header.setMinimumHeight(90);
        grid.addHeaderView(header);
        grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
        ListAdapter adapter = grid.getAdapter();
        // With 3 columns the header fills one whole row of 3 slots, so the wrapped adapter counts
        // 3 + 2 = 5.
        assertEquals(5, adapter.getCount());
        // The header slots carry no item and cannot be clicked, so the real items start at
        // position 3.
        for (int p = 0; p < 3; p++) {
            assertNull(adapter.getItem(p));
            assertFalse(adapter.isEnabled(p));
        }
        assertEquals("a", adapter.getItem(3));
        assertEquals("b", adapter.getItem(4));

        activity.setContentView(grid);
        // Draining the main looper runs measure and layout, so the children have sizes to check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the header fills its row", grid.getWidth(), grid.getChildAt(0).getWidth());
        assertEquals(90, grid.getChildAt(0).getHeight());
        // The first item, child 3, starts below the header's 90 pixels plus one vertical spacing.
        assertEquals(90, grid.getChildAt(3).getTop() - grid.getVerticalSpacing());
    }

    @Test
    public void switchButtonChangesSilentlyOnlyWhenAsked() {
        SwitchButton button = new SwitchButton(activity, null);
        final List<Boolean> heard = new ArrayList<Boolean>();
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                heard.add(isChecked);
            }
        });
        // With false as the second argument the change is silent: the state flips, but the
        // listener hears nothing.
        button.setChecked(true, false);
        assertTrue(button.isChecked());
        assertTrue(heard.isEmpty());
        // A click toggles the switch back to false and reports it.
        button.performClick();
        assertFalse(button.isChecked());
        button.setChecked(true, true);
        // The listener heard the click's false and the asked-for true, but nothing from the silent
        // change.
        assertEquals("[false, true]", heard.toString());
    }

    @Test
    public void eachHashtagIsASpanReportingItsTag() {
        final List<String> tags = new ArrayList<String>();
        // 0xff0000ff is an opaque blue in ARGB form.
        SpannableString text = new TagSelectingTextview().addClickablePart("Sunny #beach day with #friends_2", new TagClick() {
            public void clickedTag(String tag) {
                tags.add(tag);
            }
        }, 0, 0xff0000ff);
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Only the two words that start with # become spans.
        assertEquals(2, spans.length);
        assertEquals("#beach", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        for (ClickableSpan span : spans) {
            span.onClick(null);
        }
        // Each tag is reported with its # and whole word, including the underscore and digit in
        // friends_2.
        assertEquals("[#beach, #friends_2]", tags.toString());
    }

    @Test
    public void coordinatedHeaderKeepsAnOffsetPerPage() {
        CoordinatedHeader header = new CoordinatedHeader(activity, null);
        header.storeCoordinate(2, -80);
        // The offset stored for page 2 is applied straight away as the view's translationY.
        assertEquals(-80, header.getTranslationY(), 0);
        header.storeCoordinate(0, -10);
        // The array is indexed by page, so it can be saved and given to a recreated header.
        float[] saved = header.getCoordinate();
        CoordinatedHeader recreated = new CoordinatedHeader(activity, null);
        recreated.restoreCoordinate(saved);
        assertEquals(-80, recreated.getCoordinate()[2], 0);
        assertEquals(-10, recreated.getCoordinate()[0], 0);
        // Page 1 was never stored, so it reads as 0.
        assertEquals(0, recreated.getCoordinate()[1], 0);
    }
}
