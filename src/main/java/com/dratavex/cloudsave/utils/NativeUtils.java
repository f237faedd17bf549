package com.dratavex.cloudsave.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Retrieves the current Unity Activity instance via reflection.
 * In a plugin AAR, there is no direct reference to Unity Activity,
 * so we obtain it from UnityPlayer.currentActivity.
 */
public final class NativeUtils {

    private static final String TAG = "CloudSave";
    /**
     * These caches are volatile because getActivity and clear may run on different threads.
     */
    private static volatile Activity cachedActivity = null;
    private static volatile Context cachedApplicationContext = null;

    private NativeUtils() {}

    /**
     * Optional eager initialization with a known Activity.
     */
    public static void init(Activity activity) {
        if (activity == null) return;
        cacheActivity(activity);
    }

    /**
     * Returns the current usable Unity Activity when available.
     * Falls back to the last cached Activity only if it is still not finishing/destroyed.
     * Returns null when no valid Activity context exists.
     */
    public static Activity getActivity() {
        // A live Unity activity is preferred and refreshes both caches. The cached one is only a
        // fallback.
        Activity live = resolveUnityActivity();
        if (isActivityUsable(live)) {
            cacheActivity(live);
            return live;
        }

        Activity cached = cachedActivity;
        if (isActivityUsable(cached)) {
            return cached;
        }

        // Clearing here also drops the application context. getApplicationContext then returns
        // null until an activity becomes usable again.
        clear();
        return null;
    }

    /**
     * Returns the Application Context, derived from a usable Activity if not cached yet.
     */
    public static Context getApplicationContext() {
        // Once cached, the application context is returned without checking any activity, since it
        // outlives them.
        Context cachedAppContext = cachedApplicationContext;
        if (cachedAppContext != null) {
            return cachedAppContext;
        }

        Activity activity = getActivity();
        if (activity != null) {
            // This ensures cachedApplicationContext is set from this activity before it is read
            // back.
            cacheActivity(activity);
            return cachedApplicationContext;
        }

        return null;
    }

    public static void clear() {
        cachedActivity = null;
        cachedApplicationContext = null;
    }

    private static Activity resolveUnityActivity() {
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = unityPlayer.getDeclaredField("currentActivity");
            field.setAccessible(true);
            // currentActivity is static, so the receiver is null. It can still be null before
            // Unity assigns it.
            return (Activity) field.get(null);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "UnityPlayer class not found, are you running outside Unity?", e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "currentActivity field not found in UnityPlayer", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Cannot access currentActivity field", e);
        }
        return null;
    }

    private static void cacheActivity(Activity activity) {
        cachedActivity = activity;
        cachedApplicationContext = activity.getApplicationContext();
    }

    private static boolean isActivityUsable(Activity activity) {
        if (activity == null) return false;
        // A finishing or destroyed activity is never returned.
        if (activity.isFinishing()) return false;
        return !activity.isDestroyed();
    }
}
