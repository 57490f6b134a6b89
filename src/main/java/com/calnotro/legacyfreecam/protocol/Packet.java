/*
 * Immutable control message shared by both sides. The static factories check which fields each
 * Kind may carry, and the constructor bounds every field, so every Packet built here, including
 * each one Wire decodes, passes these checks.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.Policy;

public final class Packet {
    /**
     * Wire sends the ordinal, so reordering these constants changes the byte format.
     */
    public enum Kind { HELLO, POLICY, ENTER, RESULT, EXIT, HEARTBEAT }

    private final Kind kind;
    private final int revision;
    private final int request;
    private final int mode;
    private final Policy policy;

    private Packet(Kind kind, int revision, int request, int mode, Policy policy) {
        // Mode fits one unsigned byte on the wire and is capped at 10. Zero means no camera.
        if (revision < 0 || request < 0 || mode < 0 || mode > 10) {
            throw new IllegalArgumentException("Invalid packet fields");
        }
        this.kind = kind;
        this.revision = revision;
        this.request = request;
        this.mode = mode;
        this.policy = policy;
    }

    public static Packet hello() { return new Packet(Kind.HELLO, 0, 0, 0, null); }

    public static Packet policy(int revision, Policy policy) {
        if (policy == null || revision == 0) {
            throw new IllegalArgumentException("Policy requires a positive revision and a value");
        }
        return new Packet(Kind.POLICY, revision, 0, 0, policy);
    }

    public static Packet state(Kind kind, int revision, int request, int mode) {
        // Allows ENTER, RESULT, EXIT and HEARTBEAT. Only RESULT may carry any mode including 0,
        // and that is how denials are sent.
        if (kind == Kind.HELLO || kind == Kind.POLICY || revision == 0 || request == 0) {
            throw new IllegalArgumentException("Invalid state packet");
        }
        if ((kind == Kind.ENTER || kind == Kind.HEARTBEAT) && mode == 0) {
            throw new IllegalArgumentException("Active state requires a camera mode");
        }
        if (kind == Kind.EXIT && mode != 0) throw new IllegalArgumentException("Exit requires mode zero");
        return new Packet(kind, revision, request, mode, null);
    }

    public Kind kind() { return kind; }
    public int revision() { return revision; }
    public int request() { return request; }
    public int mode() { return mode; }
    public Policy policy() { return policy; }
}
