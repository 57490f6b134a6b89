// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.arguments;

import dev.jorel.commandapi.CommandAPI;
import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class EntitySelectorArgument {
    private EntitySelectorArgument() {}

    /** One online player, by exact name. */
    public static class OnePlayer extends Argument<Player> {
        public OnePlayer(String nodeName) { super(nodeName); }
        @Override public Player parse(String word) throws WrapperCommandSyntaxException {
            // Target selectors such as @p or @s are not understood here, though CommandAPI's
            // selector resolves them.
            Player player = Bukkit.getPlayerExact(word);
            if (player == null) throw CommandAPI.failWithString("No player was found: " + word);
            return player;
        }
    }
}
