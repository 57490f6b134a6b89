/*
 * Server-side state for one player: policy revision, last ENTER request number, active camera mode
 * and liveness timestamps. receive checks each client packet against these and returns the reply
 * to send, or null for EXIT. update installs a new policy under a higher revision and ends any
 * camera. Revision starts at 1, so a POLICY packet can be built from the start.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.Policy;

import java.util.function.IntPredicate;

public final class ServerSession {
    private Policy policy;
    private int revision = 1;
    private int request;
    private int mode;
    private long lastSeen;
    private long lastRequest = Long.MIN_VALUE;

    public ServerSession(Policy initialPolicy, long now) {
        policy = initialPolicy;
        lastSeen = now;
    }

    public Packet policyPacket() { return Packet.policy(revision, policy); }

    public Packet update(Policy next) {
        if (revision == Integer.MAX_VALUE) throw new IllegalStateException("Policy revision exhausted");
        policy = next;
        revision++;
        mode = 0;
        return policyPacket();
    }

    public Packet receive(Packet packet, long now, IntPredicate enter) {
        if (packet.kind() == Packet.Kind.HELLO) return policyPacket();
        if (packet.kind() != Packet.Kind.ENTER && packet.kind() != Packet.Kind.EXIT
                && packet.kind() != Packet.Kind.HEARTBEAT) {
            throw new IllegalArgumentException("Unexpected client packet");
        }
        // A packet for an old revision gets the current POLICY back, which resynchronises the
        // client.
        if (packet.revision() != revision) return policyPacket();
        if (packet.kind() == Packet.Kind.ENTER) {
            // Replayed or out-of-order request numbers are refused, and the reply echoes their own
            // number.
            if (packet.request() <= request) return Packet.state(Packet.Kind.RESULT, revision, packet.request(), 0);
            request = packet.request();
            // ENTER requests less than 5 ticks apart are refused, but the request number still
            // advances.
            boolean tooSoon = lastRequest != Long.MIN_VALUE && now - lastRequest < 5;
            lastRequest = now;
            if (mode != 0 || tooSoon || !policy.allows(Feature.CAMERA)
                    || (packet.mode() > 1 && !policy.allows(Feature.TRIPOD))) {
                return Packet.state(Packet.Kind.RESULT, revision, request, 0);
            }
            boolean accepted = enter.test(packet.mode());
            // The host callback may have changed this session, for example when revoke raised the
            // revision. In that case the current policy is resent instead of a grant.
            if (revision != packet.revision() || request != packet.request()) return policyPacket();
            if (!accepted) return Packet.state(Packet.Kind.RESULT, revision, request, 0);
            mode = packet.mode();
            lastSeen = now;
            return Packet.state(Packet.Kind.RESULT, revision, request, mode);
        }
        if (packet.kind() == Packet.Kind.EXIT) {
            // Older EXITs are ignored so they cannot cancel a later grant.
            if (packet.request() >= request) {
                request = packet.request();
                mode = 0;
            }
            return null;
        }
        // A heartbeat keeps the camera alive only if it names the current request and mode.
        // Otherwise mode 0 tells the client it holds none.
        if (packet.request() != request || packet.mode() != mode || mode == 0) {
            return Packet.state(Packet.Kind.RESULT, revision, packet.request(), 0);
        }
        lastSeen = now;
        return Packet.state(Packet.Kind.RESULT, revision, request, mode);
    }

    public boolean expired(long now) {
        // Only active cameras time out, after 120 ticks without an accepted ENTER or heartbeat.
        return mode != 0 && now - lastSeen >= 120;
    }

    public int mode() { return mode; }
}
