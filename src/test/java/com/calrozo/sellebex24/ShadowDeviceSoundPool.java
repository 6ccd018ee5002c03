/*
 * Records loads and playbacks across every SoundPool so tests can ask what played by file name.
 * Each load posts its completion to the main looper, so listeners hear of it only when a test
 * idles that looper. The static lists span all pools and are never emptied; forgetPlaybacks only
 * clears the played records on each pool.
 */
package com.calrozo.sellebex24;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in (registered in robolectric.properties): a SoundPool that, like a device, reports each load as
 * complete on the main looper, failed when the file is missing. Robolectric's own SoundPool never reports loads.
 */
@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {

    /**
     * Gains one entry per file load, so the same pool appears many times. A copy-on-write list
     * lets callers iterate while another thread adds.
     */
    private static final List<ShadowDeviceSoundPool> POOLS = new CopyOnWriteArrayList<>();
    /**
     * Paths of file loads only, with repeats; resource loads are not recorded here.
     */
    private static final List<String> LOADED_PATHS = new CopyOnWriteArrayList<>();

    @RealObject
    private SoundPool mPool;
    private SoundPool.OnLoadCompleteListener mListener;

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        // The listener is kept here because report reads it.
        mListener = listener;
    }

    @Implementation
    @Override
    protected int load(String path, int priority) {
        int id = super.load(path, priority);
        POOLS.add(this);
        LOADED_PATHS.add(path);
        // A path that isn't an existing file is reported as failed, as a device would report it.
        report(id, new File(path).isFile());
        return id;
    }

    @Implementation
    @Override
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        // Resource loads always report success, and are not added to POOLS or LOADED_PATHS.
        report(id, true);
        return id;
    }

    /** Whether any SoundPool played a loaded file with this name. */
    public static boolean wasPlayed(String fileName) {
        for (String path : LOADED_PATHS) {
            for (ShadowDeviceSoundPool pool : POOLS) {
                // Repeated entries in either list only repeat a check, so true or false is
                // unaffected.
                if (path.endsWith("/" + fileName) && pool.wasPathPlayed(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Every playback, by any SoundPool, of a loaded file with this name. */
    public static List<Playback> playbacks(String fileName) {
        List<Playback> out = new ArrayList<>();
        // Both lists are deduplicated first; otherwise a pool listed twice would add each of its
        // playbacks twice.
        for (String path : new LinkedHashSet<>(LOADED_PATHS)) {
            for (ShadowDeviceSoundPool pool : new LinkedHashSet<>(POOLS)) {
                if (path.endsWith("/" + fileName)) {
                    out.addAll(pool.getPathPlaybacks(path));
                }
            }
        }
        return out;
    }

    /** Drops the playbacks recorded so far: the player's pools outlive a test, their earlier plays don't count. */
    public static void forgetPlaybacks() {
        for (ShadowDeviceSoundPool pool : POOLS) {
            pool.clearPlayed();
        }
    }

    private void report(final int id, final boolean loaded) {
        // The listener is read when the posted task runs, so one set after load but before the
        // looper idles still gets the result.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                // The status passed is 0 for a loaded file and 1 for a failed one.
                mListener.onLoadComplete(mPool, id, loaded ? 0 : 1);
            }
        });
    }
}
