/*
 * Server-side dispatcher that keeps one ServerSession per player, decodes incoming payloads with
 * Wire, and passes replies, camera entries and exits to the Host. A tick counter, advanced by
 * tick(), is the clock for every session, drives timeouts and resets a per-player message budget.
 * Policy changes go through revoke, which bumps the session revision, ends any active camera and
 * sends the new POLICY.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.ExitReason;
import com.calnotro.legacyfreecam.api.Policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerController {
    public interface Host {
        Policy policy(UUID player);
        void send(UUID player, byte[] payload);
        boolean entering(UUID player, int camera);
        void exited(UUID player, int camera, ExitReason reason);
    }

    private final Host host;
    private final Map<UUID, ServerSession> sessions = new HashMap<>();
    private final Map<UUID, Integer> messageCounts = new HashMap<>();
    private long tick;

    public ServerController(Host host) {
        this.host = host;
    }

    public void connect(UUID player) {
        // Repeated connects keep the existing session and send nothing.
        if (sessions.containsKey(player)) return;
        ServerSession session = new ServerSession(host.policy(player), tick);
        sessions.put(player, session);
        host.send(player, Wire.encode(session.policyPacket()));
    }

    public void receive(UUID player, byte[] payload) {
        int count = messageCounts.getOrDefault(player, 0) + 1;
        messageCounts.put(player, count);
        // More than 20 payloads in one 20-tick window are dropped without decoding. Counts are
        // kept even for players without a session.
        if (count > 20) return;
        try {
            Packet packet = Wire.decode(payload);
            ServerSession session = sessions.get(player);
            // Without a session only HELLO opens one, and any other packet is dropped.
            if (session == null) {
                if (packet.kind() != Packet.Kind.HELLO) return;
                session = new ServerSession(host.policy(player), tick);
                sessions.put(player, session);
            }
            int previous = session.mode();
            Packet reply = session.receive(packet, tick, mode -> host.entering(player, mode));
            // Reports a client EXIT that ended an active camera.
            if (previous != 0 && session.mode() == 0) {
                host.exited(player, previous, ExitReason.CLIENT);
            }
            if (reply != null) host.send(player, Wire.encode(reply));
        } catch (IllegalArgumentException ex) {
            // Any malformed or unexpected packet, including a decode failure, denies the player
            // every feature.
            revoke(player, Policy.DENY, ExitReason.INVALID_PACKET);
        }
    }

    public void tick() {
        tick++;
        if (tick % 20 == 0) messageCounts.clear();
        for (UUID player : new ArrayList<>(sessions.keySet())) {
            ServerSession session = sessions.get(player);
            if (session != null && session.expired(tick)) {
                // An expired session is kept but gets a fresh host policy, with its camera ended.
                revoke(player, host.policy(player), ExitReason.TIMEOUT);
            }
        }
    }

    public void reload() {
        for (UUID player : new ArrayList<>(sessions.keySet())) {
            revoke(player, host.policy(player), ExitReason.POLICY_CHANGED);
        }
    }

    public void revoke(UUID player, Policy policy, ExitReason reason) {
        ServerSession session = sessions.get(player);
        if (session == null) return;
        int previous = session.mode();
        Packet packet = session.update(policy);
        // Reads the mode before update, because update resets it to 0.
        if (previous != 0) host.exited(player, previous, reason);
        host.send(player, Wire.encode(packet));
    }

    public void disconnect(UUID player, ExitReason reason) {
        ServerSession session = sessions.remove(player);
        messageCounts.remove(player);
        if (session != null && session.mode() != 0) host.exited(player, session.mode(), reason);
    }

    public void stop() {
        for (UUID player : new ArrayList<>(sessions.keySet())) {
            // revoke sets mode to 0, so the following disconnect reports no second exit and only
            // drops the session.
            revoke(player, Policy.DENY, ExitReason.SERVER_STOP);
            disconnect(player, ExitReason.SERVER_STOP);
        }
    }

    public boolean isActive(UUID player) {
        ServerSession session = sessions.get(player);
        return session != null && session.mode() != 0;
    }
}
