// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private record Incoming(JavaPlugin plugin, String channel, PluginMessageListener listener) {}
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private final Map<JavaPlugin, Set<String>> outgoing = new HashMap<>();
    /**
     * Takes any channel name, even one already registered, while Bukkit rejects invalid names and
     * duplicate registrations.
     */
    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) { incoming.add(new Incoming(plugin, channel, listener)); }
    public void unregisterIncomingPluginChannel(JavaPlugin plugin) { incoming.removeIf(registration -> registration.plugin() == plugin); }
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) { outgoing.computeIfAbsent(plugin, key -> new HashSet<>()).add(channel); }
    public void unregisterOutgoingPluginChannel(JavaPlugin plugin) { outgoing.remove(plugin); }
    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) { return outgoing.getOrDefault(plugin, Set.of()).contains(channel); }
    /** Hands a message from a player's client to every enabled plug-in listening on its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A listener's exception propagates out of this loop, while Bukkit catches and logs it.
        for (Incoming registration : incoming) if (registration.channel().equals(channel) && registration.plugin().isEnabled()) registration.listener().onPluginMessageReceived(channel, source, message);
    }
}
