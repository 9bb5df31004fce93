/*
 * Drives the floating control from MainActivity's switch under Robolectric and inspects its window
 * through the shadow window manager. Each test gets a Host with the test Shizuku server, three
 * launchable apps and, where asked, an external display. host.settle has to follow every switch
 * click so the broadcast is delivered and MyService is created. The tests cover the list's
 * contents and clicks, the Black button, switching the control off, and its hiding while
 * VirtualDisplayActivity is shown.
 */
package com.telnevel.agdisplays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingControlTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh Host.
     */
    final Host host = new Host();

    /** The windows that show the floating control. */
    List<View> windows() {
        // Other windows may be registered too; only views that contain buttonBlack count as the
        // floating control.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(host.service.get().wm)).getViews();
        return views.stream().filter(view -> view.findViewById(R.id.buttonBlack) != null).toList();
    }

    @Test
    public void floatingControlLaunchesAppsOnExternalDisplayAndOpensBlack() {
        int displayId = host.addDisplay();
        MainActivity activity = host.start();
        activity.switchFloatControl.performClick();
        host.settle();
        assertEquals(1, windows().size());
        View control = windows().get(0);
        RecyclerView list = control.findViewById(R.id.myRecycleView);
        // A measure and layout at fixed sizes make the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            labels.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.AppNameTextView)).getText().toString());
        }
        // The expected order differs from Host's install order of Notes, Camera, Maps.
        assertEquals(List.of("AGDisplays", "Camera", "Maps", "Notes"), labels);
        // Maps is uninstalled while the list is shown, and its row is bound again
        shadowOf(host.app.getPackageManager()).removePackage("com.example.maps");
        shadowOf(host.app.getPackageManager()).setApplicationIcon("com.example.maps", null);
        // Position 2 is Maps. Its row is rebound after the package is gone and must not break the
        // list.
        list.getAdapter().notifyItemChanged(2);
        list.layout(0, 0, 480, 2000);

        // Position 3 is Notes; the click must open it with the added display as its launch
        // display.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(host.app).getNextStartedActivityForResult();
        assertEquals("com.example.notes", started.intent.getComponent().getPackageName());
        assertEquals(displayId, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
        control.findViewById(R.id.buttonBlack).performClick();
        assertEquals(VirtualDisplayActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // A second click switches the control off, and its window must be removed.
        activity.switchFloatControl.performClick();
        host.settle();
        assertEquals(0, windows().size());
    }

    @Test
    public void blackScreenHidesFloatingControlAndClosesOnLongSwipe() {
        MainActivity activity = host.start();
        activity.switchFloatControl.performClick();
        host.settle();
        // While the black screen is up, the overlay is gone; pausing the screen brings it back.
        ActivityController<VirtualDisplayActivity> black = Robolectric.buildActivity(VirtualDisplayActivity.class).setup();
        host.settle();
        assertEquals(0, windows().size());

        // The first swipe moves 100px right and 100px down and keeps the screen open. The second
        // moves 151px straight down and finishes it.
        swipe(black.get(), 100, 100, 200, 200);
        assertFalse(black.get().isFinishing());
        swipe(black.get(), 100, 100, 100, 251);
        assertTrue(black.get().isFinishing());
        black.pause();
        host.settle();
        assertEquals(1, windows().size());
    }

    static void swipe(VirtualDisplayActivity activity, float x1, float y1, float x2, float y2) {
        // Sends only a down and an up event, both at time 0, with no move events between them.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
