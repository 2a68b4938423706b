/*
 * Hosts the menu in an activity with six labels from an ArrayAdapter and a 720×720 content area. A
 * click listener prints the tapped position and label. The test sets up the activity and drains
 * the main looper so layout has run. It then prints each item's centre and sends a press and
 * release at one point inside the third item.
 */
package com.sh.robin.library.circleratemenu.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sh.robin.library.circleratemenu.view.CircleRotateElasticView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: an app screen with the menu, run under Robolectric as its host. */
@RunWith(RobolectricTestRunner.class)
public class CircleMenuExample {

    public static class MenuActivity extends Activity {
        CircleRotateElasticView menu;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            menu = new CircleRotateElasticView(this);
            menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    new String[] {"Home", "Search", "Camera", "Music", "Mail", "Settings"}));
            // The cast to TextView holds because simple_list_item_1 inflates a TextView for each
            // entry.
            menu.setOnMenuItemClickListener((view, pos) -> System.out.println(
                    "tapped: position " + pos + ", \"" + ((TextView) view).getText() + "\""));
            setContentView(menu, new ViewGroup.LayoutParams(720, 720));
        }
    }

    @Test
    public void run() {
        CircleRotateElasticView menu = Robolectric.buildActivity(MenuActivity.class).setup().get().menu;
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            System.out.println(((TextView) item).getText() + " centred at ("
                    + (item.getLeft() + item.getWidth() / 2) + ", " + (item.getTop() + item.getHeight() / 2) + ")");
        }
        View camera = menu.getChildAt(2);
        // Each item is 120 px square, so 60 px in from its top-left corner is its centre. The
        // point is in the menu's own coordinates, which is the frame dispatchTouchEvent expects.
        float x = camera.getLeft() + 60, y = camera.getTop() + 60;
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 50 ms later at the same point, with no move in between, so the pair is
        // a press and release on one spot.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs any work the release posted to the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
