/*
 * Immutable grant of camera features plus distance and speed caps. The constructor validates every
 * value, so any instance holds only known feature bits and in-range limits, and changes produce
 * new instances.
 */
package com.calnotro.legacyfreecam.api;

public final class Policy {
    public static final Policy DEFAULT = new Policy(Feature.defaultMask(), 0.0, 2.0);
    public static final Policy DENY = new Policy(0, 0.0, 2.0);
    private final long features; private final double maxDistance; private final double maxSpeed;
    public Policy(long features, double maxDistance, double maxSpeed) {
        if ((features & ~Feature.knownMask()) != 0) throw new IllegalArgumentException("Unknown feature bits");
        // NaN and infinities fail the isFinite check before the range test; 0 is accepted and
        // means no distance cap.
        if (!Double.isFinite(maxDistance) || maxDistance < 0 || maxDistance > 4096) throw new IllegalArgumentException("max-distance must be between 0 and 4096; 0 disables the distance cap");
        if (!Double.isFinite(maxSpeed) || maxSpeed < 0.1 || maxSpeed > 10) throw new IllegalArgumentException("max-speed must be between 0.1 and 10");
        this.features = features; this.maxDistance = maxDistance; this.maxSpeed = maxSpeed;
    }
    public long features() { return features; }
    public boolean allows(Feature feature) { return (features & feature.bit()) != 0; }
    public double maxDistance() { return maxDistance; }
    public double maxSpeed() { return maxSpeed; }
    public Policy withFeature(Feature feature, boolean enabled) {
        // Enabling ORs the feature's bit in and disabling masks it out, e.g. features 0b101
        // without TRIPOD (bit value 2) stay 0b101, and without NOTIFICATIONS' neighbour bit 4
        // become 0b001.
        long value = enabled ? features | feature.bit() : features & ~feature.bit();
        return new Policy(value, maxDistance, maxSpeed);
    }
}
