/*
 * Robolectric tests that drive the app's custom widgets inside a plain FragmentActivity from
 * activity(). Each test builds its widget with new or inflates it, calling onFinishInflate itself
 * where no inflater runs, and then measures, draws, taps or idles the main looper before checking
 * what is visible. The dialog test counts listener calls in one shared int array. The IndexView
 * test draws into a bitmap with native graphics and scans its pixel rows for the first letter.
 */
package com.jalrevex.sun.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.sun.AppTestCase;
import com.jalrevex.sun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Widgets that no job's test reaches, driven as the app's screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTestCase {

    private static FragmentActivity activity() {
        // setup() brings the activity to resumed, so dialogs and fragment transactions can be
        // shown on it.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void dialogsReportBackOnceAndCloseByTheirButtons() {
        Activity a = activity();
        // Shared by both listening dialogs, so the counts add up: back on the CloudDialog gives
        // [0, 1] and back on the editable box gives [0, 2].
        final int[] calls = new int[2]; // positive, negative
        CloudDialog cloud = new CloudDialog(a, CloudDialog.ButtonStyle.OK_CANCEL, "t", "m", null,
                new CloudDialog.OnButtonClickListener() {
                    public void positiveClicked() { calls[0]++; }
                    public void negativeClicked() { calls[1]++; }
                });
        cloud.show();
        // Back must count as one negative click and no positive click.
        cloud.onBackPressed();
        assertEquals("[0, 1]", Arrays.toString(calls));

        EditableMessageBox box = new EditableMessageBox(a, MessageBox.ButtonStyle.CANCEL_OK, "修改昵称", "小刚",
                new EditableMessageBox.OnEditableMessageBoxListener() {
                    public boolean positiveClicked() { calls[0]++; return true; }
                    public void negativeClicked() { calls[1]++; }
                    public void editorClicked() { }
                });
        box.show();
        assertEquals("修改昵称", ((TextView) box.findViewById(R.id.title)).getText().toString());
        box.onBackPressed();
        assertEquals("[0, 2]", Arrays.toString(calls));

        // Built without a listener; its negative button must still dismiss it.
        EditableMessageBox plain = new EditableMessageBox(a, MessageBox.ButtonStyle.CANCEL_OK, "t", "x");
        plain.show();
        plain.findViewById(R.id.tv_negative).performClick();
        assertFalse(plain.isShowing());
    }

    @Test
    public void compositionHotViewShowsItsTexts() {
        Activity a = activity();
        CompositionHotView fromXml = new CompositionHotView(a,
                Robolectric.buildAttributeSet().addAttribute(R.attr.hotTexts, "@array/filter_subjects").build());
        assertEquals(7, fromXml.getAdapter().getCount());

        CompositionHotView grid = new CompositionHotView(a);
        grid.setTexts(new String[]{"说明文", "议论文"}, a);
        // Measured and laid out at exactly 600 by 400 so the grid creates its child views; two
        // texts give two children in their given order.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 400);
        assertEquals(2, grid.getChildCount());
        assertEquals("议论文", ((TextView) grid.getChildAt(1)).getText().toString());
    }

    /** A tap on the icon, its press animation run to the end. */
    private static void tapAndAnimate(ImageTextView icon, ImageView holder) {
        // A down and an up at (1, 1) make the tap; the press animation is then stepped at time 0
        // and again at 1000 ms.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Animation press = holder.getAnimation();
        press.getTransformation(0, new Transformation());
        press.getTransformation(1000, new Transformation());
    }

    @Test
    public void imageTextViewKeepsTheIconOfTheNextTapWhileItAnimates() {
        Activity a = activity();
        FrameLayout root = new FrameLayout(a);
        ImageView holder = new ImageView(a);
        ImageTextView first = new ImageTextView(a, null);
        ImageTextView second = new ImageTextView(a, null);
        for (ImageTextView icon : new ImageTextView[]{first, second}) {
            // The icons are created with new, so nothing else calls onFinishInflate, which sets up
            // their child views.
            icon.onFinishInflate(); // as the inflater calls it
            // Both icons report to the same holder ImageView, which plays each press animation.
            icon.setAnimationListener(holder, new ImageTextView.ImageAnimationListener() {
                public void onAnimationStart(ImageTextView v, ImageView i, TextView t, Animation a) { }
                public void onAnimationEnd(ImageTextView v, ImageView i, TextView t, Animation a) { }
            });
            root.addView(icon);
        }
        root.addView(holder);
        a.setContentView(root);

        tapAndAnimate(first, holder);
        // After the first tap's animation ends, the second icon is only pressed, with no up. After
        // 800 ms the holder must still be visible for it, and the first icon's own image must be
        // visible again.
        second.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, holder.getVisibility()); // the second icon, pressed
        assertEquals(View.VISIBLE, first.findViewById(R.id.image).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void indexLettersAreDrawnInTheirTouchRows() {
        Activity a = activity();
        IndexView index = (IndexView) LayoutInflater.from(a).inflate(R.layout.index_bar_view, null);
        SparseIntArray sections = new SparseIntArray();
        // Only the letter A gets a section, at position 0.
        sections.put('A', 0);
        index.setSections(sections);
        // A height of 27 rows of 40 px, i.e. 1080 px, and a width of 56 px.
        int width = 56, height = 27 * 40;
        index.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        index.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        index.draw(new Canvas(bitmap));
        // the rows the touches map to (filterListItem): from the margin, 27 equal rows
        float margin = a.getResources().getDimension(R.dimen.index_bar_view_margin);
        // The touch rows split the height inside the margins into 27 equal rows; with a margin of
        // 0 each row would be 1080 / 27 = 40 px.
        float row = (height - 2 * margin) / 27;
        int top = -1;
        // Scans from top to bottom: the first row with ink opens a run and the next blank row
        // closes it, and the run's middle is then checked.
        for (int y = 0; y < height; y++) {
            boolean inked = false;
            for (int x = 0; x < width; x++) {
                // A row counts as inked if any pixel in it is not fully transparent.
                inked |= Color.alpha(bitmap.getPixel(x, y)) != 0;
            }
            if (inked && top < 0) {
                top = y;
            } else if (!inked && top >= 0) {
                // the first letter, A, is drawn in the middle of the first row
                float middle = (top + y - 1) / 2f;
                // The tolerance is an eighth of a row; with 40 px rows and no margin, A's middle
                // must lie within 5 px of y = 20.
                assertTrue("A drawn from " + top + " to " + (y - 1), Math.abs(middle - (margin + row / 2)) < row / 8);
                return;
            }
        }
        // Reached if nothing was drawn, or if the ink runs to the bottom edge with no blank row
        // after it.
        throw new AssertionError("nothing drawn");
    }

    @Test
    public void preferenceItemShowsItsRightTextAndLiteralTexts() {
        Activity a = activity();
        PreferenceItem item = new PreferenceItem(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.leftText, "昵称").addAttribute(R.attr.rightText, "@string/no_choose").build());
        item.onFinishInflate(); // as the inflater calls it
        TextView right = (TextView) item.findViewById(R.id.tv_right);
        // The right text view is only expected to be visible because rightText was set.
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(a.getString(R.string.no_choose), right.getText().toString());
        assertEquals("昵称", ((TextView) item.findViewById(R.id.tv_left)).getText().toString());
    }

    @Test
    public void contentViewSwitchesToStatesItHasNoStubFor() {
        Activity a = activity();
        // An empty attribute set declares no stubs for the other states. The ListView with id
        // R.id.content is the content the view switches back to.
        ContentView content = new ContentView(a, Robolectric.buildAttributeSet().build());
        View list = new ListView(a);
        list.setId(R.id.content);
        content.addView(list);
        a.setContentView(content);

        View empty = content.showEmptyView();
        // The main looper is drained after each switch, so any posted view change has run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(empty, content.getCurrentView());
        content.showContentView();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to empty again after content must update both flags, not only the current
        // view.
        content.showEmptyView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content.isEmptyViewShown());
        assertFalse(content.isContentViewShown());
    }

    @Test
    public void listDialogShowsItsTitleAndChoices() {
        FragmentActivity a = activity();
        JYListDialogFragment.newInstance("性别", new ArrayList<>(Arrays.asList("男", "女")), 1)
                .show(a.getSupportFragmentManager(), JYListDialogFragment.TAG);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog exists only after idle() has run the fragment transaction, and it is then the
        // latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("性别", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The list's adapter must hold exactly the two choices passed to newInstance.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.list_view)).getAdapter().getCount());
    }
}
