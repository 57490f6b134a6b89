/*
 * Enumerates the camera features a policy can grant. Each one is tied to one bit of a long mask
 * and has its own default on/off state. The static helpers fold those bits into the mask of every
 * known feature and the mask of default-enabled ones, which Policy uses to validate input and to
 * build its default.
 */
package com.calnotro.legacyfreecam.api;

import java.util.Locale;

public enum Feature {
    CAMERA(0, true), TRIPOD(1, true), PLAYER_CONTROL(2, true), CUSTOM_SPEED(3, true),
    CREATIVE_FLIGHT(4, true), CUSTOM_PERSPECTIVE(5, true), HIDE_PLAYER(6, true),
    SHOW_HAND(7, true), DISABLE_ON_DAMAGE(8, true), NOTIFICATIONS(9, true),
    NOCLIP(10, false), IGNORE_TRANSPARENT(11, false), IGNORE_OPENABLE(12, false),
    IGNORE_CUSTOM(13, false), FREEZE_PLAYER(14, false), INTERACTION(15, false),
    FULL_BRIGHT(16, false), HIDE_SUBMERSION_FOG(17, false), OUTLINE_PLAYER(18, false),
    UNLOADED_CHUNKS(19, false), VOICE_CAMERA(20, false);
    private final long bit;
    private final boolean enabledByDefault;
    Feature(int shift, boolean enabledByDefault) { this.bit = 1L << shift; this.enabledByDefault = enabledByDefault; }
    public long bit() { return bit; }
    public boolean enabledByDefault() { return enabledByDefault; }
    /**
     * Turns the constant name into a command and permission key, e.g. PLAYER_CONTROL becomes
     * player-control; Locale.ROOT keeps the lowercasing the same on every server locale.
     */
    public String key() { return name().toLowerCase(Locale.ROOT).replace('_', '-'); }
    public static long knownMask() { long value=0; for (Feature f: values()) value |= f.bit; return value; }
    public static long defaultMask() { long value=0; for (Feature f: values()) if (f.enabledByDefault) value |= f.bit; return value; }
}
