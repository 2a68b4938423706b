/*
 * Drives CircleRotateElasticView with real touch events under Robolectric. attach fills the view
 * from an adapter and installs a recording click listener. touch turns an angle and radius around
 * the centre into a screen point, and drag, tap and the fling helper build on it. Every touch
 * drains the main looper so layout follows each event, while idleFor advances the clock for timed
 * behaviour such as fling speed. Assertions read item angles back from child bounds.
 */
package com.sh.robin.library.circleratemenu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.ArrayAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The view on a 720×720 screen area: its centre is (360, 360) and its items ride a circle of radius 240.
 * Its package is instrumented, so the view's System.currentTimeMillis() reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sh.robin.library.circleratemenu")
public class CircleRotateElasticViewTest {

    private CircleRotateElasticView view;
    private final List<String> clicks = new ArrayList<>();

    private void attach(int count) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            labels.add("item " + i);
        }
        view = new CircleRotateElasticView(activity);
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        view.setOnMenuItemClickListener((item, pos) ->
                clicks.add(pos + (item == view.getChildAt(pos) ? "" : " (other view)")));
        activity.setContentView(view, new ViewGroup.LayoutParams(720, 720));
        // The first layout must finish before tests read child bounds.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Touches the point at the given angle (clockwise from +x, as onLayout places items) and radius. */
    private void touch(int action, double degrees, double radius) {
        double rad = Math.toRadians(degrees);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (float) (360 + radius * Math.cos(rad)), (float) (360 + radius * Math.sin(rad)), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Presses at one angle and moves in 3° steps to another, laying out after each move. */
    private void drag(double from, double to) {
        touch(MotionEvent.ACTION_DOWN, from, 200);
        // Steps are at most 3°, and the last step is cut short to land exactly on the target. For
        // example, -120 to -110 moves through -117, -114, -111 and -110.
        for (double a = from; Math.abs(to - a) > 1e-6; ) {
            a += Math.signum(to - a) * Math.min(3, Math.abs(to - a));
            touch(MotionEvent.ACTION_MOVE, a, 200);
        }
    }

    private double angleOf(int child) {
        View item = view.getChildAt(child);
        // Adding 60 px to the corner gives the centre of a 120 px item. Because screen y grows
        // downward, atan2 measures the angle clockwise.
        return Math.toDegrees(Math.atan2(item.getTop() + 60 - 360, item.getLeft() + 60 - 360));
    }

    private double turnedSince(double before) {
        // IEEEremainder folds the difference into [-180, 180], so a turn across the seam reads
        // correctly. For example, going from 170 to -170 gives -340, which folds to 20.
        return Math.IEEEremainder(angleOf(0) - before, 360);
    }

    /**
     * Turns item 0 by 30° in three moves that keep the finger on it, and releases the given time after the press,
     * over a threshold of 10°/s; gives item 0's angle then.
     */
    private double dragAndReleaseAtFlingSpeed(int millis) {
        view.setFlingableValue(10);
        long pressed = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 10, 200);
        for (int a = 20; a <= 40; a += 10) {
            touch(MotionEvent.ACTION_MOVE, a, 200);
        }
        // Waits out the rest of the interval so the release lands the given time after the press.
        // For 150 ms, 30° gives 200°/s, well over the threshold.
        idleFor((int) (pressed + millis - SystemClock.uptimeMillis()));
        touch(MotionEvent.ACTION_UP, 40, 200);
        return angleOf(0);
    }

    private void tap(double degrees) {
        // Radius 240 is the circle the items ride, so the press lands on an item.
        touch(MotionEvent.ACTION_DOWN, degrees, 240);
        touch(MotionEvent.ACTION_UP, degrees, 240);
    }

    @Test
    public void laysOneSquareItemPerAdapterEntryOnTheCircle() {
        attach(6);
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding the view forces a fresh attach and layout, so the checks cover
        // more than the first pass.
        parent.removeView(view);
        parent.addView(view, new ViewGroup.LayoutParams(720, 720));
        idle();
        assertEquals(6, view.getChildCount());
        for (int i = 0; i < 6; i++) {
            View item = view.getChildAt(i);
            assertEquals(120, item.getWidth());
            assertEquals(120, item.getHeight());
            // The 1 px tolerance absorbs integer rounding of child bounds.
            assertEquals(240, Math.hypot(item.getLeft() + 60 - 360, item.getTop() + 60 - 360), 1);
            // Item i sits at -60·i degrees, so item 2 is at -120, the spot tap(-120) hits.
            assertEquals(0, Math.IEEEremainder(angleOf(i) + 60 * i, 360), 1);
        }
    }

    @Test
    public void sevenItemsStayEvenlySpacedAndStillAcrossLayoutPasses() {
        attach(7);
        for (int i = 0; i < 7; i++) {
            // Item i leads item i+1 by 360/7 ≈ 51.43°, a spacing that whole pixels cannot place
            // exactly.
            assertEquals(360.0 / 7, Math.IEEEremainder(angleOf(i) - angleOf((i + 1) % 7), 360), 1);
        }
        double before = angleOf(0);
        // Layout passes must not turn the ring, because any per-pass rounding would add up over
        // five passes.
        for (int pass = 0; pass < 5; pass++) {
            view.requestLayout();
            idle();
        }
        assertEquals(0, turnedSince(before), 0.5);

        // A GONE child must not make the next layout shift the ring either.
        view.getChildAt(3).setVisibility(View.GONE);
        idle();
        before = angleOf(0);
        view.requestLayout();
        idle();
        assertEquals(0, turnedSince(before), 0.5);
    }

    @Test
    public void tapReportsTheItemAndItsPositionButATurnIsNoClick() {
        attach(6);
        tap(-120);
        assertEquals(List.of("2"), clicks);

        // This drag turns the ring 10°, so the release that follows must not add a click.
        drag(-120, -110);
        idleFor(50);
        touch(MotionEvent.ACTION_UP, -110, 200);
        assertEquals(List.of("2"), clicks);
    }

    @Test
    public void ringFollowsTheFingerInEveryQuadrant() {
        attach(6);
        double before = angleOf(0);
        drag(300, 330);
        // The drags span 30° each in different quadrants, and the ring follows both, adding up to
        // 60°.
        assertEquals(30, turnedSince(before), 1);
        drag(10, 40);
        assertEquals(60, turnedSince(before), 1);
    }

    @Test
    public void fastReleaseFlingsUntilAPressStopsItWithoutClicking() {
        attach(6);
        double released = dragAndReleaseAtFlingSpeed(150);
        idleFor(100);
        assertTrue(turnedSince(released) > 5);

        // Radius 0 presses the centre, away from every item, so this press and release stop the
        // fling without tapping anything.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        double stopped = angleOf(0);
        idleFor(500);
        assertEquals(0, turnedSince(stopped), 0.1);
        assertEquals(List.of(), clicks);

        // 30° in 83 ms is about 361°/s, just over a multiple of 360: it flings like any faster release.
        released = dragAndReleaseAtFlingSpeed(83);
        idleFor(100);
        assertTrue(turnedSince(released) > 5);
    }

    @Test
    public void noFlingWhenAutoFlingIsOff() {
        attach(6);
        // With auto fling off, the same fast release must leave the ring still.
        view.SetIsAutoFling(false);
        double released = dragAndReleaseAtFlingSpeed(150);
        idleFor(500);
        assertEquals(0, turnedSince(released), 0.1);
    }

    @Test
    public void hideSwallowsTouchesShowAnimatesItemsBackAndToggleSwitches() {
        attach(6);
        view.hideMenu();
        // Hiding keeps item 0 visible and makes the others invisible.
        assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
        for (int i = 1; i < 6; i++) {
            assertEquals(View.INVISIBLE, view.getChildAt(i).getVisibility());
        }
        // tap(0) lands on item 0, yet nothing is reported while the menu is hidden.
        tap(0);
        assertEquals(List.of(), clicks);

        view.toggleMenu();
        for (int i = 1; i < 6; i++) {
            View item = view.getChildAt(i);
            assertEquals(View.VISIBLE, item.getVisibility());
            // Each shown item carries a two-part set with fillAfter, so it holds the animation's
            // end state.
            AnimationSet set = (AnimationSet) item.getAnimation();
            assertEquals(2, set.getAnimations().size());
            assertTrue(set.getFillAfter());
        }
        tap(0);
        assertEquals(List.of("0"), clicks);

        // A second toggle hides the items again.
        view.toggleMenu();
        assertEquals(View.INVISIBLE, view.getChildAt(1).getVisibility());
    }
}
