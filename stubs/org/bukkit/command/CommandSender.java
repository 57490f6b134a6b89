// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.command;

public interface CommandSender { String getName(); void sendMessage(String message); boolean hasPermission(String node); }
