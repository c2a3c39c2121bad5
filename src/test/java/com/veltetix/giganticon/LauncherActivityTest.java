/*
 * Checks the launcher screen's spinning cloud and its quit button, and holds the frame helpers
 * other tests use to step animations. frameByFrame pauses the choreographer so frames arrive only
 * as the main looper's clock moves. frames(n) moves that clock forward n times.
 */
package com.veltetix.giganticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Frames come only as the clock moves, 20 ms apart, so a spin can be caught midway. */
    static void frameByFrame() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
    }

    /**
     * Each step idles the main looper for one 20 ms frame delay. After frameByFrame, n frames are
     * n * 20 ms of clock, so 90 frames are 1.8 s.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void tapSpinsTheCloudIgnoresTapsMidSpinAndQuitCloses() {
        frameByFrame();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.veltetix.giganticon", LauncherActivity.class.getName());
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        ImageView cloud = activity.findViewById(R.id.happy_cloud_image);

        cloud.performClick();
        // The tap attaches the spin to the view at once, even before any frame has run.
        Animation spin = cloud.getAnimation();
        assertNotNull(spin);
        frames(5);
        // Five frames in, the spin has started and its start time is fixed.
        assertTrue(spin.hasStarted());
        long startTime = spin.getStartTime();

        // A tap mid-spin keeps the same Animation object and start time instead of restarting it.
        cloud.performClick();
        assertSame(spin, cloud.getAnimation());
        assertEquals(startTime, spin.getStartTime());

        // 90 frames outlast the spin, after which the view no longer holds an animation.
        frames(90);
        assertTrue(spin.hasEnded());
        assertNull(cloud.getAnimation());

        activity.findViewById(R.id.quit_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
