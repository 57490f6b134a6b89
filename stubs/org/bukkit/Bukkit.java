// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    /**
     * In this stub this replaces any earlier server, while Bukkit refuses a second call with
     * UnsupportedOperationException.
     */
    public static void setServer(Server value) { server = value; }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
}
