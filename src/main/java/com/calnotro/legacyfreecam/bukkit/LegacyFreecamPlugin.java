/*
 * Bukkit entry point tying the freecam protocol controller to the server. It loads the global
 * policy from policy.properties, relays plugin-channel messages between players and the
 * controller, and answers the controller's host callbacks for effective policy, outgoing data and
 * enter/exit events. Effective policy starts from a per-player override or the global policy, then
 * strips any feature whose permission the player lacks. Player lifecycle events connect, revoke or
 * disconnect cameras, and the public API methods must run on the server thread.
 */
package com.calnotro.legacyfreecam.bukkit;

import com.calnotro.legacyfreecam.api.CameraMode;
import com.calnotro.legacyfreecam.api.ExitReason;
import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.api.FreecamApi;
import com.calnotro.legacyfreecam.api.Policy;
import com.calnotro.legacyfreecam.api.event.FreecamEnterEvent;
import com.calnotro.legacyfreecam.api.event.FreecamExitEvent;
import com.calnotro.legacyfreecam.protocol.ServerConfig;
import com.calnotro.legacyfreecam.protocol.ServerController;
import com.calnotro.legacyfreecam.protocol.Wire;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class LegacyFreecamPlugin extends JavaPlugin implements Listener, PluginMessageListener, ServerController.Host, FreecamApi {
    /**
     * Per-player overrides set through the API; entries are dropped when the player quits and when
     * the plugin is disabled.
     */
    private final Map<UUID, Policy> overrides = new HashMap<>();
    private Policy policy;
    private ServerController controller;

    @Override public void onLoad() { CommandBootstrap.load(this); }

    @Override public void onEnable() {
        try { policy = ServerConfig.load(getDataFolder().toPath().resolve("policy.properties")); }
        catch (IOException | IllegalArgumentException exception) {
            getLogger().log(Level.SEVERE, "Cannot load Freecam policy", exception);
            // Returning here leaves controller null, which is why onDisable checks it before
            // calling stop.
            getServer().getPluginManager().disablePlugin(this); return;
        }
        controller = new ServerController(this);
        CommandBootstrap.enable();
        new FreecamCommands(this).register();
        getServer().getMessenger().registerIncomingPluginChannel(this, Wire.CHANNEL, this);
        getServer().getMessenger().registerOutgoingPluginChannel(this, Wire.CHANNEL);
        getServer().getPluginManager().registerEvents(this, this);
        // Runs the controller's tick every server tick, starting one tick after enable.
        getServer().getScheduler().runTaskTimer(this, controller::tick, 1L, 1L);
        getServer().getServicesManager().register(FreecamApi.class, this, this, ServicePriority.Normal);
    }

    @Override public void onDisable() {
        if (controller != null) controller.stop();
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getServicesManager().unregisterAll(this);
        overrides.clear();
        CommandBootstrap.disable();
    }

    @Override public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        if (Wire.CHANNEL.equals(channel)) controller.receive(player.getUniqueId(), data);
    }

    /**
     * Offline players and those without legacyfreecam.use get DENY. Otherwise each feature is
     * masked by its own permission, e.g. a default-policy player lacking
     * legacyfreecam.feature.tripod loses bit value 2, while lacking legacyfreecam.feature.noclip
     * changes nothing because NOCLIP is off by default. The base policy's distance and speed caps
     * carry over unchanged.
     */
    @Override public Policy policy(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player == null || !player.hasPermission("legacyfreecam.use")) return Policy.DENY;
        Policy base = overrides.getOrDefault(uuid, policy);
        long features = base.features();
        for (Feature feature : Feature.values()) if (!player.hasPermission("legacyfreecam.feature." + feature.key())) features &= ~feature.bit();
        return new Policy(features, base.maxDistance(), base.maxSpeed());
    }

    @Override public void send(UUID uuid, byte[] data) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) player.sendPluginMessage(this, Wire.CHANNEL, data);
    }

    @Override public boolean entering(UUID uuid, int modeId) {
        Player player = Bukkit.getPlayer(uuid);
        // Entry needs a living, online player and the CAMERA feature; mode ids above 1 also need
        // TRIPOD.
        if (player == null || player.isDead() || !policy(uuid).allows(Feature.CAMERA)) return false;
        if (modeId > 1 && !policy(uuid).allows(Feature.TRIPOD)) return false;
        // Mode ids are 1-based, so id 1 maps to the first CameraMode constant; other plugins may
        // cancel the enter event to refuse entry.
        FreecamEnterEvent event = new FreecamEnterEvent(player, CameraMode.values()[modeId - 1]);
        getServer().getPluginManager().callEvent(event); return !event.isCancelled();
    }

    @Override public void exited(UUID uuid, int modeId, ExitReason reason) {
        Player player = Bukkit.getPlayer(uuid);
        // No exit event is fired when the player is no longer online.
        if (player != null) getServer().getPluginManager().callEvent(new FreecamExitEvent(player, CameraMode.values()[modeId - 1], reason));
    }

    @Override public boolean isFreecamActive(Player player) { requireMainThread(); return controller != null && controller.isActive(player.getUniqueId()); }
    /**
     * Hands the controller the freshly computed effective policy together with POLICY_CHANGED as
     * the reason.
     */
    @Override public void refreshPolicy(Player player) { requireMainThread(); controller.revoke(player.getUniqueId(), policy(player.getUniqueId()), ExitReason.POLICY_CHANGED); }
    @Override public Policy getPolicy(Player player) { requireMainThread(); return policy(player.getUniqueId()); }
    /**
     * The stored override replaces the global policy as the base but is still masked by
     * permissions; refreshing right after the put applies it at once.
     */
    @Override public void setPolicy(Player player, Policy value) { requireMainThread(); overrides.put(player.getUniqueId(), Objects.requireNonNull(value, "policy")); refreshPolicy(player); }
    @Override public void clearPolicy(Player player) { requireMainThread(); overrides.remove(player.getUniqueId()); refreshPolicy(player); }
    @Override public void disableCamera(Player player) { requireMainThread(); controller.revoke(player.getUniqueId(), policy(player.getUniqueId()), ExitReason.API); }
    /**
     * The override map is a plain HashMap, so API calls from other threads are rejected.
     */
    private static void requireMainThread() { if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Freecam API must be called on the server thread"); }

    @EventHandler public void onChannelRegister(PlayerRegisterChannelEvent event) {
        if (Wire.CHANNEL.equals(event.getChannel()) && event.getPlayer().isOnline()) controller.connect(event.getPlayer().getUniqueId());
    }
    @EventHandler public void onJoin(PlayerJoinEvent event) {
        // Deferred to the next tick, and connects only if the client already listens on the
        // freecam channel; a later registration is picked up by onChannelRegister.
        Player player = event.getPlayer(); getServer().getScheduler().runTask(this, () -> { if (player.isOnline() && player.getListeningPluginChannels().contains(Wire.CHANNEL)) controller.connect(player.getUniqueId()); });
    }
    /**
     * Disconnects while the override is still present, then drops the override so it does not
     * carry into the next session.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) { controller.disconnect(event.getPlayer().getUniqueId(), ExitReason.DISCONNECT); overrides.remove(event.getPlayer().getUniqueId()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { resetCamera(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { resetCamera(event.getPlayer()); }
    /**
     * World changes and respawns both report WORLD_CHANGE as the exit reason.
     */
    private void resetCamera(Player player) { controller.revoke(player.getUniqueId(), policy(player.getUniqueId()), ExitReason.WORLD_CHANGE); }

    /**
     * If loading throws, the old policy stays and the controller reload is skipped.
     */
    void reloadPolicy() throws IOException { policy = ServerConfig.load(getDataFolder().toPath().resolve("policy.properties")); controller.reload(); }
    void setFeature(Feature feature, boolean enabled) throws IOException {
        Policy updated = policy.withFeature(feature, enabled);
        // Saved before the field is assigned, so a failed write leaves the running policy and the
        // controller untouched.
        ServerConfig.save(getDataFolder().toPath().resolve("policy.properties"), updated);
        policy = updated;
        controller.reload();
    }
}
