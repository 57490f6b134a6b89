// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public abstract class JavaPlugin {
    private Server server; private String name; private File dataFolder; private Logger logger; private boolean enabled;
    /** Called by the server that loads the plug-in, before onLoad. */
    public final void init(Server server, String name, File dataFolder, Logger logger) { this.server = server; this.name = name; this.dataFolder = dataFolder; this.logger = logger; }
    public void onLoad() {} public void onEnable() {} public void onDisable() {}
    public final Server getServer() { return server; } public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; } public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    /** The flag changes first, so a plug-in is already disabled inside its own onDisable. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }
}
