package com.obledor.customkeykeyboard.dictionary;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The key centres of a keyboard, which tell how near a touch lies to each letter. The engine has
 * no native part, so the handle that getNativeProximityInfo gives is a number by which Suggest
 * finds this object again; it is held weakly, for as long as its owner keeps it.
 */
public class ProximityInfo {
    private static final Map<Long, WeakReference<ProximityInfo>> sInstances = new HashMap<>();
    private static long sLastHandle;

    private final long mHandle;
    private final int mMostCommonKeyWidth;
    private final Map<Integer, KKey> mKeys = new HashMap<>();

    /**
     * The grid and the keyboard size are not needed to find key centres; they are taken as the
     * callers give them.
     */
    public ProximityInfo(final int gridWidth, final int gridHeight, final int minWidth,
            final int height, final int mostCommonKeyWidth, final int mostCommonKeyHeight,
            final List<KKey> keys) {
        // At least 1, so getDistance never divides by zero.
        mMostCommonKeyWidth = Math.max(1, mostCommonKeyWidth);
        for (KKey key : keys) {
            // Codes are lowercased, so 'A' and 'a' find the same key; a code given twice keeps its
            // first key.
            mKeys.putIfAbsent(Character.toLowerCase(key.getCode()), key);
        }
        synchronized (sInstances) {
            // Dead entries are pruned on each construction, so the map holds only live instances.
            sInstances.values().removeIf(reference -> reference.get() == null);
            // Handles start at 1 and are never reused, so 0 is never a handle.
            mHandle = ++sLastHandle;
            sInstances.put(mHandle, new WeakReference<>(this));
        }
    }

    public long getNativeProximityInfo() {
        return mHandle;
    }

    /**
     * Returns the ProximityInfo of a handle, or null when it is gone or unknown.
     */
    static ProximityInfo fromHandle(final long handle) {
        // Guarded by the same lock as the constructor.
        synchronized (sInstances) {
            final WeakReference<ProximityInfo> reference = sInstances.get(handle);
            return reference == null ? null : reference.get();
        }
    }

    /**
     * Returns how far (x, y) lies from the centre of the key of codePoint, in widths of the most
     * common key, or -1 when the point or the key is unknown.
     */
    float getDistance(final int x, final int y, final int codePoint) {
        final KKey key = mKeys.get(Character.toLowerCase(codePoint));
        if (key == null || x < 0 || y < 0) {
            return -1f;
        }
        // A touch 30 px right of the centre with a common key width of 60 gives 0.5.
        return (float) Math.hypot(key.getCenterX() - x, key.getCenterY() - y) / mMostCommonKeyWidth;
    }
}
