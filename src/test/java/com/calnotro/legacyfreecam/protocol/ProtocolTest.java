/*
 * Each part is driven directly, with no server: the session is fed packets and tick numbers by
 * hand and collects what it sends into a list, and the other checks call static methods with
 * literal values.
 */
package com.calnotro.legacyfreecam.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.Policy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the control channel: the client's session, camera bounds, the policy file and the wire format. */
class ProtocolTest {
    @Test void clientSessionDropsStaleRepliesTimesOutAndStaysManagedAfterReject() {
        List<Packet> sent = new ArrayList<>();
        ClientSession client = new ClientSession(sent::add);
        client.connect(true, 0);
        assertFalse(client.enter(1, 0));
        // Revision 2 arrives first, so the later revision 1 DENY is stale and CAMERA stays
        // allowed.
        client.receive(Packet.policy(2, Policy.DEFAULT), 1);
        client.receive(Packet.policy(1, Policy.DENY), 1);
        assertTrue(client.policy().allows(Feature.CAMERA));
        // enter returns false while a request awaits its RESULT. The second call, for mode 2,
        // sends nothing, since only one ENTER appears in sent.
        assertFalse(client.enter(1, 2));
        assertFalse(client.enter(2, 2));
        // This RESULT carries revision 1, older than the policy held, so it is ignored and request
        // 1 stays pending.
        client.receive(Packet.state(Packet.Kind.RESULT, 1, 1, 1), 3);
        assertEquals(1, client.pending());
        // At the current revision, a RESULT for request 1 that names mode 3 differs from the mode
        // 1 asked for, and it throws.
        assertThrows(IllegalArgumentException.class, () -> client.receive(Packet.state(Packet.Kind.RESULT, 2, 1, 3), 3));
        client.receive(Packet.state(Packet.Kind.RESULT, 2, 1, 1), 3);
        assertEquals(1, client.granted());
        // Nothing is heard after tick 3. At 122, 119 ticks later, the camera holds; at 123 the
        // client sends EXIT and drops to an empty policy.
        client.tick(122);
        assertEquals(1, client.granted());
        client.tick(123);
        assertEquals(List.of(Packet.Kind.HELLO, Packet.Kind.ENTER, Packet.Kind.EXIT), sent.stream().map(Packet::kind).toList());
        assertEquals(0, client.policy().features());
        client.receive(Packet.policy(3, Policy.DEFAULT), 124);
        // After reject, even a repeat of revision 3 leaves the policy empty, yet managed stays
        // true.
        client.reject();
        client.receive(Packet.policy(3, Policy.DEFAULT), 125);
        assertEquals(0, client.policy().features());
        assertTrue(client.managed());
    }

    @Test void cameraBoundsCapTheDistanceAndNeedEveryChunkLoaded() {
        // The point 3, 4, 0 lies exactly 5 from the origin, so a limit of 5 includes it, while a
        // third coordinate of 0.1 gives sqrt(25.01) and passes the limit. A limit of 0 allows any
        // distance, but NaN and a negative limit are refused.
        assertTrue(CameraBounds.withinRange(3, 4, 0, 0, 0, 0, 5));
        assertFalse(CameraBounds.withinRange(3, 4, 0.1, 0, 0, 0, 5));
        assertTrue(CameraBounds.withinRange(1e6, 0, 0, 0, 0, 0, 0));
        assertFalse(CameraBounds.withinRange(Double.NaN, 0, 0, 0, 0, 0, 0));
        assertFalse(CameraBounds.withinRange(0, 0, 0, 0, 0, 0, -1));
        CameraBounds.Chunks spawn = (x, z) -> (x == -1 || x == 0) && z == 0;
        // Chunks are floor(coordinate / 16): -1 and 15.9 fall in loaded chunks -1 and 0, while
        // -16.1 falls in unloaded chunk -2. With every chunk loaded, 1023.9 stays in chunk 63, but
        // 1024 reaches chunk 64 and is refused.
        assertTrue(CameraBounds.loaded(-1, 0, 15.9, 15.9, spawn));
        assertFalse(CameraBounds.loaded(-16.1, 0, 0, 0, spawn));
        assertFalse(CameraBounds.loaded(5, 0, 1, 0, (x, z) -> true));
        assertTrue(CameraBounds.loaded(0, 0, 1023.9, 1023.9, (x, z) -> true));
        assertFalse(CameraBounds.loaded(0, 0, 1024, 1023.9, (x, z) -> true));
        assertFalse(CameraBounds.loaded(-3.1e7, 0, 0, 0, (x, z) -> true));
    }

    @Test void serverConfigKeepsWhatItSavesAndRefusesWhatItDoesNotKnow(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("policy.properties");
        ServerConfig.save(file, new Policy(Feature.CAMERA.bit() | Feature.NOCLIP.bit(), 64, 1.5));
        Policy loaded = ServerConfig.load(file);
        assertEquals(List.of(Feature.CAMERA.bit() | Feature.NOCLIP.bit(), 64.0, 1.5), List.of(loaded.features(), loaded.maxDistance(), loaded.maxSpeed()));
        // Each text breaks one rule: an unknown key, a boolean other than true or false, a
        // distance of 5000, a speed of 0 and a speed that is not a number.
        for (String text : List.of("bogus=true", "camera=yes", "max-distance=5000", "max-speed=0", "max-speed=fast")) {
            Files.writeString(file, text);
            assertThrows(IllegalArgumentException.class, () -> ServerConfig.load(file), text);
        }
    }

    @Test void wireRoundTripsEachKindAndRefusesBadBytes() {
        Packet policy = Wire.decode(Wire.encode(Packet.policy(7, new Policy(Feature.TRIPOD.bit(), 32, 0.5))));
        assertEquals(List.of(7, Feature.TRIPOD.bit(), 32.0, 0.5), List.of(policy.revision(), policy.policy().features(), policy.policy().maxDistance(), policy.policy().maxSpeed()));
        Packet result = Wire.decode(Wire.encode(Packet.state(Packet.Kind.RESULT, 3, 9, 10)));
        assertEquals(List.of(Packet.Kind.RESULT, 3, 9, 10), List.of(result.kind(), result.revision(), result.request(), result.mode()));
        assertEquals(Packet.Kind.HELLO, Wire.decode(Wire.encode(Packet.hello())).kind());
        byte[] enter = Wire.encode(Packet.state(Packet.Kind.ENTER, 1, 1, 1));
        for (byte[] bad : List.of(new byte[] {2}, new byte[31], new byte[] {1, 0}, new byte[] {2, 6}, new byte[] {2, 0, 0},
                Arrays.copyOf(enter, 10), Arrays.copyOf(enter, 12))) {
            assertThrows(IllegalArgumentException.class, () -> Wire.decode(bad), Arrays.toString(bad));
        }
    }
}
