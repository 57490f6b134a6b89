// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class HandlerList {
    /** One @EventHandler method of a listener, with the plug-in that registered it. */
    public record Registration(JavaPlugin plugin, Listener listener, Method method) {}
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    public void register(Registration registration) { registrations.add(registration); }
    /**
     * Returns the live list in registration order, where Bukkit returns an array sorted by
     * priority.
     */
    public List<Registration> getRegisteredListeners() { return registrations; }
}
