/*
 * Converts Packet values to and from fixed-size byte arrays: a version byte, a kind byte, then
 * fields that depend on the kind. HELLO takes 2 bytes. State kinds take 11: 2, plus a 4-byte
 * revision, a 4-byte request and a 1-byte mode. POLICY takes 30, which is MAX_BYTES: 2, plus a
 * 4-byte revision, 8 bytes of feature bits and two 8-byte doubles.
 */
package com.calnotro.legacyfreecam.protocol;

import com.calnotro.legacyfreecam.api.Policy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Big-endian binary encoding of control packets.
 */
public final class Wire {
    public static final String CHANNEL = "legacyfreecam:control";
    public static final int VERSION = 2;
    public static final int MAX_BYTES = 30;
    private Wire() { }

    public static byte[] encode(Packet packet) {
        // The buffer is sized exactly, so array() returns the whole message with no trailing
        // space.
        ByteBuffer buffer = ByteBuffer.allocate(packet.kind() == Packet.Kind.HELLO ? 2
                : packet.kind() == Packet.Kind.POLICY ? MAX_BYTES : 11).order(ByteOrder.BIG_ENDIAN);
        buffer.put((byte) VERSION).put((byte) packet.kind().ordinal());
        if (packet.kind() != Packet.Kind.HELLO) {
            buffer.putInt(packet.revision());
            if (packet.kind() == Packet.Kind.POLICY) {
                buffer.putLong(packet.policy().features())
                        .putDouble(packet.policy().maxDistance())
                        .putDouble(packet.policy().maxSpeed());
            } else {
                buffer.putInt(packet.request()).put((byte) packet.mode());
            }
        }
        return buffer.array();
    }

    public static Packet decode(byte[] payload) {
        if (payload == null || payload.length < 2 || payload.length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid payload size");
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // Any other version fails, so both sides must agree on VERSION.
        if (Byte.toUnsignedInt(buffer.get()) != VERSION) {
            throw new IllegalArgumentException("Unsupported protocol version");
        }
        int ordinal = Byte.toUnsignedInt(buffer.get());
        if (ordinal >= Packet.Kind.values().length) throw new IllegalArgumentException("Unknown packet kind");
        Packet.Kind kind = Packet.Kind.values()[ordinal];
        int exact = kind == Packet.Kind.HELLO ? 2 : kind == Packet.Kind.POLICY ? MAX_BYTES : 11;
        // Each kind has one exact length, so truncated or padded payloads fail before any field is
        // read.
        if (payload.length != exact) throw new IllegalArgumentException("Invalid packet length");
        if (kind == Packet.Kind.HELLO) return Packet.hello();
        int revision = buffer.getInt();
        if (kind == Packet.Kind.POLICY) {
            return Packet.policy(revision, new Policy(
                    buffer.getLong(), buffer.getDouble(), buffer.getDouble()));
        }
        int request = buffer.getInt();
        int mode = Byte.toUnsignedInt(buffer.get());
        // Field ranges and kind-specific rules are enforced by the Packet factories, which also
        // throw IllegalArgumentException.
        return Packet.state(kind, revision, request, mode);
    }
}
