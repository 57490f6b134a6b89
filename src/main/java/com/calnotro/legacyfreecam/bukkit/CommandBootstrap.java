/*
 * Wraps CommandAPI's lifecycle so the plugin loads it with silenced logs while the server loads,
 * then enables and disables it along with the plugin.
 */
package com.calnotro.legacyfreecam.bukkit;

import dev.jorel.commandapi.CommandAPI;
import dev.jorel.commandapi.CommandAPIPaperConfig;

import org.bukkit.plugin.java.JavaPlugin;

final class CommandBootstrap {
    private CommandBootstrap() {}

    static void load(JavaPlugin plugin) {
        CommandAPI.onLoad(new CommandAPIPaperConfig(plugin).silentLogs(true));
    }

    static void enable() { CommandAPI.onEnable(); }
    static void disable() { CommandAPI.onDisable(); }
}
