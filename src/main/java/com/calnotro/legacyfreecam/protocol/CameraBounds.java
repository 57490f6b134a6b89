/*
 * Pure geometry checks: withinRange compares the squared distance from a centre against a radius,
 * and loaded maps an X/Z rectangle onto 16-block chunk columns and asks a caller-supplied Chunks
 * lookup about each one.
 */
package com.calnotro.legacyfreecam.protocol;

/**
 * Distance and chunk-load validation.
 */
public final class CameraBounds {
    private CameraBounds() {
    }

    /** A radius of zero disables the distance limit. */
    public static boolean withinRange(double x, double y, double z,
                                      double centerX, double centerY, double centerZ, double radius) {
        double dx = x - centerX;
        double dy = y - centerY;
        double dz = z - centerZ;
        // Compares squared lengths, so no square root is needed: an offset of (3,4,0) with radius
        // 5 gives 25 <= 25, which is true. A NaN, infinite or negative radius always fails.
        return finite(dx) && finite(dy) && finite(dz) && finite(radius) && radius >= 0
                && (radius == 0 || dx * dx + dy * dy + dz * dz <= radius * radius);
    }

    /** Returns true only if every chunk touched by the rectangle is loaded. */
    public static boolean loaded(double minX, double minZ, double maxX, double maxZ,
                                 Chunks chunks) {
        // Rectangles that are non-finite, inverted or beyond ±3.0E7 fail before any chunk lookup.
        if (!finite(minX) || !finite(minZ) || !finite(maxX) || !finite(maxZ)
                || minX > maxX || minZ > maxZ
                || minX < -3.0E7 || minZ < -3.0E7 || maxX > 3.0E7 || maxZ > 3.0E7) {
            return false;
        }

        // floor keeps negative coordinates right: minX of -1 gives chunk -1, while 15 gives chunk
        // 0.
        int minChunkX = (int) Math.floor(minX / 16.0D);
        int minChunkZ = (int) Math.floor(minZ / 16.0D);
        int maxChunkX = (int) Math.floor(maxX / 16.0D);
        int maxChunkZ = (int) Math.floor(maxZ / 16.0D);
        // The long product cannot overflow anywhere in the allowed coordinate range. More than
        // 4096 chunks (for example more than 64 by 64) fails without any lookups.
        if ((long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1) > 4096) {
            return false;
        }

        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (!chunks.loaded(x, z)) return false;
            }
        }
        return true;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }

    public interface Chunks {
        boolean loaded(int chunkX, int chunkZ);
    }
}
