// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi;

import org.bukkit.plugin.java.JavaPlugin;

public class CommandAPIPaperConfig {
    private final JavaPlugin plugin; private boolean silentLogs;
    public CommandAPIPaperConfig(JavaPlugin plugin) { this.plugin = plugin; }
    /**
     * The value is stored but read by nothing here, while in CommandAPI it quiets the library's
     * logging.
     */
    public CommandAPIPaperConfig silentLogs(boolean value) { silentLogs = value; return this; }
}
