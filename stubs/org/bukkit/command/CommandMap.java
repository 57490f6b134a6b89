// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> known = new HashMap<>();
    public Map<String, Command> getKnownCommands() { return known; }
    public void register(Command command) { known.put(command.getName(), command); }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        Command command = known.get(words[0]);
        // This stub sends its own unknown-command message, while Bukkit's SimpleCommandMap only
        // returns false and leaves the message to the server.
        if (command == null) { sender.sendMessage("Unknown command: " + words[0]); return false; }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^ */", "").stripLeading().split(" +", -1);
        Command command = known.get(words[0]);
        return command == null || words.length < 2 ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
