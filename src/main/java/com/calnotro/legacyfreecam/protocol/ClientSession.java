/*
 * Client side of the camera handshake. connect sends HELLO and holds DENY until a POLICY arrives,
 * enter asks the server for a camera mode through the send callback, receive applies POLICY and
 * RESULT replies, and tick drives heartbeats and the reply timeout. Without server support the
 * session stays unmanaged and grants cameras locally under the default policy. All now arguments
 * share one caller clock.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.Policy;

import java.util.function.Consumer;

public final class ClientSession {
    private final Consumer<Packet> send;
    private Policy policy = Policy.DEFAULT;
    private boolean managed;
    private int revision;
    private int request;
    private int pending;
    private int granted;
    private long lastReply;

    public ClientSession(Consumer<Packet> send) {
        this.send = send;
    }

    public void connect(boolean supported, long now) {
        reset();
        if (supported) {
            managed = true;
            policy = Policy.DENY;
            lastReply = now;
            send.accept(Packet.hello());
        }
    }

    public void reset() {
        policy = Policy.DEFAULT;
        managed = false;
        revision = request = pending = granted = 0;
        lastReply = 0;
    }

    public void receive(Packet packet, long now) {
        if (packet.kind() == Packet.Kind.POLICY) {
            // Once managed, a stale or repeated revision is dropped. A newer one replaces the
            // policy and drops any grant or pending request without sending EXIT.
            if (managed && packet.revision() <= revision) return;
            managed = true;
            revision = packet.revision();
            policy = packet.policy();
            granted = pending = 0;
            lastReply = now;
            return;
        }
        if (packet.kind() != Packet.Kind.RESULT) {
            throw new IllegalArgumentException("Unexpected server packet");
        }
        // A RESULT only counts if it answers the current revision and the latest request.
        if (!managed || packet.revision() != revision || packet.request() != request) return;
        if (pending == 0 && granted == 0) return;
        // Mode 0 means denial or revocation. Any other mode must match what was asked for or what
        // is already held.
        if (packet.mode() != 0 && packet.mode() != pending && packet.mode() != granted) {
            throw new IllegalArgumentException("Unexpected camera grant");
        }
        granted = packet.mode();
        pending = 0;
        lastReply = now;
    }

    public boolean enter(int camera, long now) {
        // Modes run from 1 to 10, and any mode above 1 also needs TRIPOD.
        if (camera < 1 || camera > 10 || !policy.allows(Feature.CAMERA)
                || (camera > 1 && !policy.allows(Feature.TRIPOD))) return false;
        if (!managed) {
            granted = camera;
            return true;
        }
        if (granted == camera) return true;
        // Returns false while waiting. The caller calls again and gets true once a RESULT has set
        // granted to this camera.
        if (revision == 0 || pending != 0 || request == Integer.MAX_VALUE) return false;
        request++;
        pending = camera;
        lastReply = now;
        send.accept(Packet.state(Packet.Kind.ENTER, revision, request, camera));
        return false;
    }

    public void exit() {
        // EXIT carries the latest request number, which the server accepts when it is at or above
        // its own.
        if (managed && revision != 0 && request != 0 && (granted != 0 || pending != 0)) {
            send.accept(Packet.state(Packet.Kind.EXIT, revision, request, 0));
        }
        granted = pending = 0;
    }

    public void tick(long now) {
        if (!managed) return;
        // Times out while no policy has arrived or while a request or grant is awaiting replies.
        if ((revision == 0 || pending != 0 || granted != 0) && now - lastReply >= 120) {
            exit();
            policy = Policy.DENY;
            return;
        }
        // Heartbeats fall on multiples of 40 of the absolute clock, not 40 units after the grant.
        if (granted != 0 && now % 40 == 0) {
            send.accept(Packet.state(Packet.Kind.HEARTBEAT, revision, request, granted));
        }
    }

    public void reject() {
        exit();
        managed = true;
        policy = Policy.DENY;
    }

    public Policy policy() { return policy; }
    public int granted() { return granted; }
    public int pending() { return pending; }
    public boolean managed() { return managed; }
}
