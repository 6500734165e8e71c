/*
 * Synthetic touch sequences go to three slide widgets, and the tests check which callback or
 * handler message each release produces. touch() builds one MotionEvent and hands it straight to
 * onTouchEvent, skipping the usual dispatch. drag() is always one down, one move and one up at the
 * move's x, so the slider jumps in a single step. The toggle-button tests measure, lay out and
 * draw the view first, so touches meet it as a displayed frame would leave it. The wait slider is
 * assembled by hand from three children before it takes touches.
 */
package com.ralrilor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmezo.ralrilor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Each slider's decision: slid far enough to answer or open, released too early, slid to decline. */
@RunWith(RobolectricTestRunner.class)
public class SliderTest {

    /**
     * JUnit makes a new test instance per method, so each test gets its own empty activity as the
     * view context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all zero, because only action and position are
        // read here.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        // The event goes back to the pool after the call, so the view must not keep a reference to
        // it.
        event.recycle();
    }

    private static void drag(View view, float from, float to, float y) {
        touch(view, MotionEvent.ACTION_DOWN, from, y);
        touch(view, MotionEvent.ACTION_MOVE, to, y);
        touch(view, MotionEvent.ACTION_UP, to, y);
    }

    @Test
    public void slideToPick() {
        // Background 240 wide, block 48: the block rests at 120, a right release needs x >= 180.
        SlideToPickView view = new SlideToPickView(activity);
        List<String> events = new ArrayList<>();
        view.setOnSlideToRightListener(right -> events.add("right"));
        view.setOnSlideToLeftListener(left -> events.add("left"));

        // 170 is short of the 180 needed on the right, so neither listener fires.
        drag(view, 120, 170, 24);
        assertTrue(events.isEmpty());
        // Idling one second lets the posted return work run. Only then is the block back in its
        // first state.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(SlideToPickView.STATE_FIRST, view.currentState);

        drag(view, 120, 230, 24);
        assertEquals(List.of("right"), events);
        // reset() puts the block back at 120 so the next drag starts from rest.
        view.reset();

        // A release at 40, well left of the resting 120, fires the left listener after the earlier
        // right one.
        drag(view, 120, 40, 24);
        assertEquals(List.of("right", "left"), events);

        // With no-move set, the same 120 to 230 drag that fired right before now fires nothing, so
        // the count stays at 2.
        view.setNoMove(true);
        view.reset();
        drag(view, 120, 230, 24);
        assertEquals(2, events.size());
    }

    @Test
    public void toggleButtonOpensPastTwoThirds() {
        ToggleButton button = new ToggleButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideBackground, "@drawable/talking_biggate_normal")
                .addAttribute(R.attr.switchBackground, "@drawable/slider_to_pick_bg").build());
        // A one-element array lets the lambda increment a counter that the test then reads.
        int[] opened = {0};
        button.setOnToggleButtonClickToOpenListener(() -> opened[0]++);
        button.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 120, 60);
        button.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(120, 60,
                android.graphics.Bitmap.Config.ARGB_8888)));

        // A 120x60 switch: a press must start on the knob half; a release at 80 or more opens.
        drag(button, 20, 60, 30);
        // 60 is below two thirds of 120 (80), so nothing opens.
        assertEquals(0, opened[0]);
        drag(button, 20, 110, 30);
        // 110 is at or past 80, so the open listener fires once.
        assertEquals(1, opened[0]);
        // A press at 100 lands off the knob half. The button is never hit, and the later release
        // at 110 opens nothing.
        drag(button, 100, 110, 30);
        assertFalse(button.isHit);
        assertEquals(1, opened[0]);
    }

    @Test
    public void toggleButtonInAWiderViewTakesAPressOnItsSlideAndDrawsItUnderTheFinger() {
        ToggleButton button = new ToggleButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.slideBackground, "@drawable/talking_biggate_normal")
                .addAttribute(R.attr.switchBackground, "@drawable/slider_to_pick_bg").build());
        button.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 300, 60);
        List<Float> drawn = new ArrayList<>();
        // This canvas records the left x of each bitmap drawn instead of drawing it, so the test
        // can compare positions.
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(left);
            }
        };
        button.draw(canvas);

        // The 120x60 switch is centred at 90, its slide resting on 90 to 150: a press at 120 takes it,
        // and the slide's right edge follows the finger to 180.
        touch(button, MotionEvent.ACTION_DOWN, 120, 30);
        // The press at 120 falls inside the slide's resting span of 90 to 150.
        assertTrue(button.isHit);
        touch(button, MotionEvent.ACTION_MOVE, 180, 30);
        // Drops the positions from the first draw so that only the frame after the move is
        // compared.
        drawn.clear();
        button.draw(canvas);
        // The switch background stays at (300 - 120) / 2 = 90. The 60-wide slide, with its right
        // edge at the finger's 180, is drawn from 180 - 60 = 120.
        assertEquals(List.of(90f, 120f), drawn);
    }

    @Test
    public void waitSliderPicksAndHangsUp() {
        // The three 60-wide children sit at 0 (reject), 120 (slider icon) and 420 (answer) across
        // a 480-wide slider.
        WaitSliderRelativeLayout slider = new WaitSliderRelativeLayout(activity);
        place(slider, R.id.wait_reject, 0);
        place(slider, R.id.slider_icon, 120);
        place(slider, R.id.wait_answer, 420);
        // Called by hand because the children were added in code, not inflated. This way the
        // inflate-time set-up runs after all three exist.
        slider.onFinishInflate();
        slider.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 480, 60);
        List<Integer> messages = new ArrayList<>();
        // Records each message's what value, so the test sees exactly which decisions were sent.
        slider.setMainHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });

        // Not connected yet: sliding to answer sends nothing.
        drag(slider, 150, 470, 30);
        // Released in the middle: nothing.
        slider.setConnectedP2P(true);
        // A release at 250 lies between the reject span 0–60 and the answer span 420–480.
        drag(slider, 150, 250, 30);
        // Idling the main looper delivers any posted message before the list is checked for being
        // empty.
        ShadowLooper.idleMainLooper();
        assertTrue(messages.isEmpty());

        // A release at 470 lands on the answer image, and the one at 20 on reject, giving picked
        // then hung-up in that order.
        drag(slider, 150, 470, 30);
        drag(slider, 150, 20, 30);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(WaitSliderRelativeLayout.MSG_WELCOME_PICKED,
                WaitSliderRelativeLayout.MSG_WELCOME_HUNGUP), messages);
    }

    /**
     * Adds a fixed 60x60 image whose left edge is set by its left margin.
     */
    private void place(RelativeLayout parent, int id, int left) {
        ImageView view = new ImageView(activity);
        view.setId(id);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(60, 60);
        params.leftMargin = left;
        parent.addView(view, params);
    }
}
