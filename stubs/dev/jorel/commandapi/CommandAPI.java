// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi;

import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;

public final class CommandAPI {
    private static boolean loaded;
    private static final List<String> registered = new ArrayList<>();
    private CommandAPI() {}
    /**
     * The config is ignored in this stub, while CommandAPI's onLoad applies it as the library
     * loads.
     */
    public static void onLoad(CommandAPIPaperConfig config) { loaded = true; }
    public static void onEnable() { if (!loaded) throw new IllegalStateException("CommandAPI.onLoad was not called"); }
    /** A disabled plug-in keeps none of its commands. */
    public static void onDisable() {
        for (String name : registered) Bukkit.getServer().getCommandMap().getKnownCommands().remove(name);
        registered.clear(); loaded = false;
    }
    public static WrapperCommandSyntaxException failWithString(String message) { return new WrapperCommandSyntaxException(message); }
    static void register(Command command) { Bukkit.getServer().getCommandMap().register(command); registered.add(command.getName()); }
}
