/*
 * Runs the plug-in end to end on a StandInServer rooted in a fresh temporary directory, beside a
 * second plug-in, Watcher, that records each enter and exit event and can veto entries. Console
 * replies are read as the newest line of log. Players joined with true act through their client
 * object, while players made by raw send packets built by hand with Wire. Time moves only through
 * server.tick, so timeouts, rate windows and the gaps between requests are counted in ticks.
 */
package com.calnotro.legacyfreecam.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.FreecamApi;
import com.calnotro.legacyfreecam.api.Policy;
import com.calnotro.legacyfreecam.api.event.FreecamEnterEvent;
import com.calnotro.legacyfreecam.api.event.FreecamExitEvent;
import com.calnotro.legacyfreecam.protocol.Packet;
import com.calnotro.legacyfreecam.protocol.ServerConfig;
import com.calnotro.legacyfreecam.protocol.Wire;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** The plug-in as the stand-in server loads it from plugin.yml, next to another plug-in that watches its events. */
class LegacyFreecamPluginTest {
    @TempDir Path dir;
    /**
     * log collects every line the server prints. events keeps Watcher's records in order, as
     * "enter <name> <mode>" or "exit <name> <mode> <reason>". Some tests strip the first 16
     * characters, "exit Alice FREE ", to leave only the reason.
     */
    final List<String> log = new ArrayList<>(), events = new ArrayList<>();
    final Watcher watcher = new Watcher();
    StandInServer server;

    /**
     * Watcher is enabled as a real plug-in, so it hears the events through the server's plugin
     * manager like any other listener. Setting veto cancels every later FreecamEnterEvent after it
     * has been recorded.
     */
    public class Watcher extends JavaPlugin implements Listener {
        boolean veto;
        @Override public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }
        @EventHandler public void onEnter(FreecamEnterEvent event) { events.add("enter " + event.getPlayer().getName() + " " + event.getMode()); event.setCancelled(veto); }
        @EventHandler public void onExit(FreecamExitEvent event) { events.add("exit " + event.getPlayer().getName() + " " + event.getMode() + " " + event.getReason()); }
    }

    /**
     * load starts the plug-in under test and returns it, and Watcher is enabled after it. A test
     * that restarts the server replaces this field, and stop then closes the new server.
     */
    @BeforeEach void start() throws Exception { server = new StandInServer(dir, log::add); server.load(); server.enable(watcher, "Watcher"); }
    @AfterEach void stop() { server.stop(); }

    Path policyFile() { return dir.resolve("plugins/LegacyFreecam/policy.properties"); }
    /**
     * The newest log line is taken as the reply, so a command that printed nothing would return
     * whatever was logged before it.
     */
    String reply(String command) { server.dispatch(server.console, command); return log.get(log.size() - 1); }
    void ticks(int count) { for (int i = 0; i < count; i++) server.tick(); }
    /**
     * The service is looked up anew on each call, so once the plug-in has stopped this yields
     * null, as the stop test expects.
     */
    FreecamApi api() { return watcher.getServer().getServicesManager().load(FreecamApi.class); }
    static Packet last(StandInPlayer player) { return player.received.get(player.received.size() - 1); }
    /**
     * Mode ids follow CameraMode: 1 asks for FREE and 2 to 10 for the tripods. Refusals in these
     * tests come back as mode 0.
     */
    static byte[] state(Packet.Kind kind, int revision, int request, int mode) { return Wire.encode(Packet.state(kind, revision, request, mode)); }

    /**
     * Expects mode 1 to be granted at once, so each reopening after a close also checks that the
     * server allows it again. Tests wait five ticks before reopening in the same session.
     */
    StandInPlayer inCamera(StandInPlayer player) {
        player.client.enter(1, server.currentTick());
        assertEquals(1, player.client.granted());
        return player;
    }

    /** A client that speaks raw packets, with a session opened by registering the channel. */
    StandInPlayer raw(String name) {
        // Registering Wire.CHANNEL opens the session and brings the first POLICY packet, which
        // counts among the player's received packets.
        StandInPlayer player = server.join(name, false);
        player.register(Wire.CHANNEL);
        return player;
    }

    /**
     * A bad value leaves the plug-in disabled. The failure is logged as SEVERE, its command is
     * never available, and a player who joins afterwards receives no packet at all.
     */
    @Test void firstStartWritesTheTemplateAndABadFileDisablesThePlugin() throws Exception {
        assertTrue(Files.readString(policyFile()).contains("camera=true\ntripod=true\n"));
        assertEquals(Policy.DEFAULT.features(), ServerConfig.load(policyFile()).features());
        server.stop();
        Files.writeString(policyFile(), "camera=maybe\n");
        server = new StandInServer(dir, log::add);
        assertFalse(server.load().isEnabled());
        assertTrue(log.contains("[LegacyFreecam] SEVERE: Cannot load Freecam policy: java.lang.IllegalArgumentException: camera must be true or false"));
        assertEquals("[CONSOLE] Unknown command: legacyfreecam", reply("legacyfreecam reload"));
        assertTrue(server.join("Alice", true).received.isEmpty());
    }

    /**
     * A valid reload replaces the policy, closes Alice's open camera with POLICY_CHANGED and
     * pushes the new policy to her client. max-speed=11 lies outside 0.1 to 10, so that reload
     * fails and the refresh still sends 3.
     */
    @Test void reloadReadsTheFileAndABadFileKeepsTheOldPolicy() throws Exception {
        StandInPlayer alice = inCamera(server.join("Alice", true));
        Files.writeString(policyFile(), "tripod=false\nmax-speed=3\n");
        assertEquals("[CONSOLE] LegacyFreecam policy reloaded; active cameras were closed.", reply("legacyfreecam reload"));
        assertFalse(alice.client.policy().allows(Feature.TRIPOD));
        assertEquals(3.0, alice.client.policy().maxSpeed());
        assertEquals(List.of("enter Alice FREE", "exit Alice FREE POLICY_CHANGED"), events);
        Files.writeString(policyFile(), "max-speed=11\n");
        assertEquals("[CONSOLE] Cannot reload LegacyFreecam policy: max-speed must be between 0.1 and 10", reply("legacyfreecam reload"));
        reply("legacyfreecam refresh Alice");
        assertEquals(3.0, alice.client.policy().maxSpeed());
    }

    /**
     * Feature names are matched exactly, so Noclip is refused and the file keeps noclip=true from
     * the first set.
     */
    @Test void setRewritesTheFileAndSendsTheNewPolicy() throws Exception {
        StandInPlayer alice = server.join("Alice", true);
        assertEquals("[CONSOLE] noclip = true", reply("legacyfreecam set noclip true"));
        assertTrue(Files.readString(policyFile()).contains("noclip=true"));
        assertTrue(alice.client.policy().allows(Feature.NOCLIP));
        assertEquals("[CONSOLE] Unknown LegacyFreecam feature: Noclip", reply("legacyfreecam set Noclip false"));
        assertTrue(ServerConfig.load(policyFile()).allows(Feature.NOCLIP));
    }

    @Test void statusDisableAndRefreshActOnOnePlayer() {
        StandInPlayer alice = inCamera(server.join("Alice", true));
        assertEquals("[CONSOLE] Alice: active", reply("legacyfreecam status Alice"));
        assertEquals("[CONSOLE] Closed Alice's camera.", reply("legacyfreecam disable Alice"));
        assertEquals("[CONSOLE] Alice: inactive", reply("legacyfreecam status Alice"));
        assertEquals(List.of("enter Alice FREE", "exit Alice FREE API"), events);
        assertEquals("[CONSOLE] Refreshed Alice's LegacyFreecam policy.", reply("legacyfreecam refresh Alice"));
        assertEquals(3, last(alice).revision());
    }

    @Test void onlyAdminsMayUseTheCommand() {
        StandInPlayer alice = server.join("Alice", true);
        server.dispatch(alice, "legacyfreecam set noclip true");
        assertEquals(List.of("You do not have permission to use this command."), alice.messages);
        alice.op = true;
        server.dispatch(alice, "legacyfreecam set noclip true");
        assertTrue(alice.client.policy().allows(Feature.NOCLIP));
    }

    /**
     * Each permission change is pushed here by refresh. Denying the tripod node removes only
     * TRIPOD from the defaults, and denying legacyfreecam.use leaves no features.
     */
    @Test void permissionsNarrowAPlayersPolicy() {
        StandInPlayer alice = server.join("Alice", true);
        alice.permissions.put("legacyfreecam.feature.tripod", false);
        reply("legacyfreecam refresh Alice");
        assertEquals(Policy.DEFAULT.withFeature(Feature.TRIPOD, false).features(), alice.client.policy().features());
        alice.permissions.put("legacyfreecam.use", false);
        reply("legacyfreecam refresh Alice");
        assertEquals(0, alice.client.policy().features());
    }

    /**
     * Alice already holds the policy from joining, and her HELLO brings a second POLICY still at
     * revision 1. Bob listens on the channel without registering, so his ENTER gets no reply until
     * the next tick sends him POLICY. Carol registers after a tick and gets the default policy at
     * once.
     */
    @Test void handshakeSendsThePolicyOnlyOnceASessionIsOpen() {
        StandInPlayer alice = server.join("Alice", true);
        assertEquals(Policy.DEFAULT.features(), alice.client.policy().features());
        alice.send(Wire.encode(Packet.hello()));
        assertEquals(2, alice.received.size());
        assertEquals(1, last(alice).revision());
        StandInPlayer bob = server.join("Bob", false);
        bob.getListeningPluginChannels().add(Wire.CHANNEL);
        bob.send(state(Packet.Kind.ENTER, 1, 1, 1));
        assertTrue(bob.received.isEmpty());
        server.tick();
        assertEquals(Packet.Kind.POLICY, last(bob).kind());
        StandInPlayer carol = server.join("Carol", false);
        server.tick();
        carol.register(Wire.CHANNEL);
        assertEquals(Policy.DEFAULT.features(), last(carol).policy().features());
    }

    /**
     * The first ENTER is granted. Request 2 is refused while the camera is open, and after the
     * EXIT, request 3 is refused both at once and five ticks later. Then a tripod without its
     * node, a vetoed FREE, a FREE without the camera node and one while dead are all refused. Only
     * the vetoed request appears as an event, so the other refusals happen before the event fires.
     */
    @Test void enterIsGrantedOnceAndRefusedByEachRule() {
        StandInPlayer bob = raw("Bob");
        bob.send(state(Packet.Kind.ENTER, 1, 1, 1));
        assertEquals(1, last(bob).mode());
        bob.send(state(Packet.Kind.ENTER, 1, 2, 1));
        assertEquals(0, last(bob).mode());
        bob.send(state(Packet.Kind.EXIT, 1, 2, 0));
        bob.send(state(Packet.Kind.ENTER, 1, 3, 1));
        assertEquals(0, last(bob).mode());
        ticks(5);
        bob.send(state(Packet.Kind.ENTER, 1, 3, 1));
        assertEquals(0, last(bob).mode());
        assertEquals(List.of("enter Bob FREE", "exit Bob FREE CLIENT"), events);
        bob.permissions.put("legacyfreecam.feature.tripod", false);
        watcher.veto = true;
        ticks(5);
        bob.send(state(Packet.Kind.ENTER, 1, 4, 2));
        ticks(5);
        bob.send(state(Packet.Kind.ENTER, 1, 5, 1));
        bob.permissions.put("legacyfreecam.feature.camera", false);
        ticks(5);
        bob.send(state(Packet.Kind.ENTER, 1, 6, 1));
        bob.permissions.clear();
        bob.dead = true;
        ticks(5);
        bob.send(state(Packet.Kind.ENTER, 1, 7, 1));
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0), bob.received.stream().skip(2).map(Packet::mode).toList());
        assertEquals(List.of("enter Bob FREE", "exit Bob FREE CLIENT", "enter Bob FREE"), events);
        assertFalse(api().isFreecamActive(bob));
    }

    /**
     * Alice's client keeps her camera through 200 ticks, while raw Bob sends nothing after his
     * ENTER. After 119 ticks his camera stands, and the 120th closes it with TIMEOUT, followed by
     * the default policy at revision 2.
     */
    @Test void heartbeatsKeepTheCameraAndSilenceTimesItOut() {
        StandInPlayer alice = inCamera(server.join("Alice", true));
        ticks(200);
        assertTrue(api().isFreecamActive(alice));
        StandInPlayer bob = raw("Bob");
        bob.send(state(Packet.Kind.ENTER, 1, 1, 1));
        ticks(119);
        assertTrue(api().isFreecamActive(bob));
        server.tick();
        assertFalse(api().isFreecamActive(bob));
        assertEquals(List.of("enter Alice FREE", "enter Bob FREE", "exit Bob FREE TIMEOUT"), events);
        assertEquals(Policy.DEFAULT.features(), last(bob).policy().features());
        assertEquals(2, last(bob).revision());
    }

    /**
     * Bob's register brought one POLICY, and only 20 of the 25 HELLOs are answered, giving 21.
     * After 20 ticks a new HELLO is answered again, making 22.
     */
    @Test void moreThanTwentyMessagesInAWindowAreDropped() {
        StandInPlayer bob = raw("Bob");
        for (int i = 0; i < 25; i++) bob.send(Wire.encode(Packet.hello()));
        assertEquals(21, bob.received.size());
        ticks(20);
        bob.send(Wire.encode(Packet.hello()));
        assertEquals(22, bob.received.size());
    }

    /**
     * Malformed bytes close Alice's camera with INVALID_PACKET and leave her an empty policy. A
     * POLICY packet from Bob counts as unexpected and likewise leaves him empty, sent as revision
     * 2.
     */
    @Test void aMalformedOrUnexpectedPacketRevokesEverything() {
        StandInPlayer alice = inCamera(server.join("Alice", true));
        alice.send(new byte[] {2, 9});
        assertEquals(0, alice.client.policy().features());
        assertEquals(List.of("enter Alice FREE", "exit Alice FREE INVALID_PACKET"), events);
        StandInPlayer bob = raw("Bob");
        bob.send(Wire.encode(Packet.policy(1, Policy.DEFAULT)));
        assertEquals(0, last(bob).policy().features());
        assertEquals(2, last(bob).revision());
    }

    /**
     * Both a world change and a respawn report WORLD_CHANGE. The policy set through the API is
     * gone after the quit, since Alice rejoins with the defaults. Stopping closes her camera with
     * SERVER_STOP, sends an empty policy and withdraws the FreecamApi service.
     */
    @Test void leavingChangingWorldRespawningAndStoppingCloseTheCamera() {
        StandInPlayer alice = inCamera(server.join("Alice", true));
        server.changeWorld(alice);
        ticks(5);
        server.respawn(inCamera(alice));
        api().setPolicy(alice, new Policy(Feature.CAMERA.bit(), 0, 1));
        ticks(5);
        server.quit(inCamera(alice));
        alice = inCamera(server.join("Alice", true));
        assertEquals(Policy.DEFAULT.features(), alice.client.policy().features());
        server.stop();
        assertEquals(0, last(alice).policy().features());
        assertEquals(List.of("WORLD_CHANGE", "WORLD_CHANGE", "DISCONNECT", "SERVER_STOP"),
                events.stream().filter(event -> event.startsWith("exit")).map(event -> event.substring(16)).toList());
        assertNull(api());
    }

    /**
     * The three exits come from a policy change, disableCamera and refreshPolicy, in that order,
     * and refreshPolicy leaves no camera active.
     */
    @Test void freecamApiServesOtherPluginsOnTheServerThreadOnly() throws Exception {
        FreecamApi api = api();
        StandInPlayer alice = inCamera(server.join("Alice", true));
        assertTrue(api.isFreecamActive(alice));
        Policy slow = new Policy(Feature.CAMERA.bit(), 10, 0.5);
        api.setPolicy(alice, slow);
        assertEquals(0.5, alice.client.policy().maxSpeed());
        assertEquals(10, api.getPolicy(alice).maxDistance());
        api.clearPolicy(alice);
        assertEquals(Policy.DEFAULT.features(), alice.client.policy().features());
        ticks(5);
        api.disableCamera(inCamera(alice));
        ticks(5);
        api.refreshPolicy(inCamera(alice));
        assertFalse(api.isFreecamActive(alice));
        assertEquals(List.of("POLICY_CHANGED", "API", "POLICY_CHANGED"),
                events.stream().filter(event -> event.startsWith("exit")).map(event -> event.substring(16)).toList());
        for (Runnable call : List.<Runnable>of(() -> api.getPolicy(alice), () -> api.setPolicy(alice, slow), () -> api.clearPolicy(alice),
                () -> api.isFreecamActive(alice), () -> api.disableCamera(alice), () -> api.refreshPolicy(alice))) {
            // runAsync runs the call off the server thread, where it must throw. The failure
            // arrives wrapped, so getCause gives the IllegalStateException. A call that did not
            // throw would leave failure null and fail the test.
            assertInstanceOf(IllegalStateException.class, CompletableFuture.runAsync(call).handle((done, failure) -> failure.getCause()).get());
        }
    }
}
