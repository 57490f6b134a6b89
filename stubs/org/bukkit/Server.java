// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager(); Messenger getMessenger(); BukkitScheduler getScheduler();
    ServicesManager getServicesManager(); CommandMap getCommandMap();
    /** Online players only. */
    Player getPlayer(UUID id); Player getPlayerExact(String name);
    boolean isPrimaryThread();
}
