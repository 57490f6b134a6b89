// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public interface Player extends CommandSender {
    UUID getUniqueId(); boolean isOnline(); boolean isDead();
    Set<String> getListeningPluginChannels();
    /** Fails unless source registered channel as outgoing; dropped unless the client listens on it. */
    void sendPluginMessage(JavaPlugin source, String channel, byte[] message);
}
