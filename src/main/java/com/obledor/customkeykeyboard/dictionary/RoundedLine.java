package com.obledor.customkeykeyboard.dictionary;

import android.graphics.Path;

/**
 * Makes one piece of the gesture trail: two circles joined by their outer tangents.
 */
public final class RoundedLine {

    /**
     * Reused by every call so no Path is allocated per segment; a caller must draw or copy the
     * result before the next call.
     */
    private final Path mPath = new Path();

    /**
     * Returns the outline around the circle (x1, y1, r1) and the circle (x2, y2, r2); the path is
     * empty when one circle holds the other. The same Path is reused by the next call.
     */
    public Path makePath(float x1, float y1, float r1, float x2, float y2, float r2) {
        mPath.reset();
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        final double distance = Math.hypot(dx, dy);
        // Also covers equal centres with equal radii, where distance is 0; without this, acos
        // below would get a ratio outside -1..1 or a division by zero.
        if (distance <= Math.abs(r1 - r2)) {
            return mPath;
        }

        // The tangent points lie at the same angles on both circles: the direction of the centre
        // line turned by alpha either way.
        final double direction = Math.atan2(dy, dx);
        // Here the ratio lies strictly within -1..1, so alpha is between 0 and pi; equal radii
        // give alpha of 90 degrees, tangents square to the centre line.
        final double alpha = Math.acos((r1 - r2) / distance);
        final double a1 = direction + alpha;
        final double a2 = direction - alpha;
        final float alphaDegrees = (float) Math.toDegrees(alpha);

        mPath.moveTo(x1 + r1 * (float) Math.cos(a1), y1 + r1 * (float) Math.sin(a1));
        mPath.lineTo(x2 + r2 * (float) Math.cos(a1), y2 + r2 * (float) Math.sin(a1));
        // Round the far side of the second circle, then back along the other tangent and round
        // the far side of the first circle.
        mPath.arcTo(x2 - r2, y2 - r2, x2 + r2, y2 + r2, (float) Math.toDegrees(a1), -2 * alphaDegrees, false);
        mPath.lineTo(x1 + r1 * (float) Math.cos(a2), y1 + r1 * (float) Math.sin(a2));
        // Ends at a2 + 2 alpha - 360, which is a1, where the outline began; with equal radii both
        // arcs sweep -180 degrees.
        mPath.arcTo(x1 - r1, y1 - r1, x1 + r1, y1 + r1, (float) Math.toDegrees(a2), 2 * alphaDegrees - 360, false);
        mPath.close();
        return mPath;
    }
}
