/*
 * Checks which Activity NativeUtils hands out. Unity's current Activity comes first and is cached
 * once seen; after it comes the Activity passed to init; and nothing is returned once the cache is
 * cleared or every candidate is finishing or destroyed. setUp clears the cache and passes init a
 * second live Activity. Each test can then tell the two sources apart by identity with assertSame.
 */
package com.dratavex.cloudsave.utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    /**
     * The Activity passed to NativeUtils.init, kept as a controller so a test can destroy it.
     */
    private ActivityController<Activity> given;
    /**
     * A separate live Activity that tests install as UnityPlayer.currentActivity.
     */
    private Activity unitys;

    @Before
    public void setUp() {
        NativeUtils.clear();
        given = Robolectric.buildActivity(Activity.class).setup();
        unitys = Robolectric.buildActivity(Activity.class).setup().get();
        NativeUtils.init(given.get());
    }

    @Test
    public void prefersUnitysLiveActivityAndCachesIt() {
        UnityPlayer.currentActivity = unitys;
        assertSame(unitys, NativeUtils.getActivity());
        UnityPlayer.currentActivity = null;
        // Unity's field is now null, yet the same Activity comes back, which shows it was cached
        // rather than read again.
        assertSame(unitys, NativeUtils.getActivity());
        // The application context follows the chosen Activity.
        assertSame(unitys.getApplicationContext(), NativeUtils.getApplicationContext());
    }

    @Test
    public void fallsBackToTheGivenActivityUntilCleared() {
        UnityPlayer.currentActivity = null;
        assertSame(given.get(), NativeUtils.getActivity());
        NativeUtils.clear();
        // clear forgets the Activity given to init too, not only the cached one.
        assertNull(NativeUtils.getActivity());
        assertNull(NativeUtils.getApplicationContext());
    }

    @Test
    public void neverReturnsAFinishingOrDestroyedActivity() {
        // unitys is only finishing and the given Activity is destroyed: both are refused, and no
        // candidate is left.
        unitys.finish();
        UnityPlayer.currentActivity = unitys;
        given.destroy();
        assertNull(NativeUtils.getActivity());
        assertNull(NativeUtils.getApplicationContext());
    }
}
