/*
 * Registers the /legacyfreecam admin command, gated by the legacyfreecam.admin permission. Its
 * subcommands reload the policy file, toggle one feature in the saved global policy, and query,
 * close or refresh a chosen player's camera. Each subcommand delegates to the plugin and turns IO
 * or validation failures into CommandAPI command failures, so the sender sees a message instead of
 * an unhandled exception.
 */
package com.calnotro.legacyfreecam.bukkit;

import com.calnotro.legacyfreecam.api.Feature;

import dev.jorel.commandapi.CommandAPI;
import dev.jorel.commandapi.CommandAPICommand;
import dev.jorel.commandapi.arguments.ArgumentSuggestions;
import dev.jorel.commandapi.arguments.BooleanArgument;
import dev.jorel.commandapi.arguments.EntitySelectorArgument;
import dev.jorel.commandapi.arguments.StringArgument;
import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

import java.io.IOException;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

final class FreecamCommands {
    private final LegacyFreecamPlugin plugin;
    FreecamCommands(LegacyFreecamPlugin plugin) { this.plugin = plugin; }

    void register() {
        // Feature keys serve only as tab suggestions, so an unlisted string still reaches the
        // feature lookup below.
        String[] keys = Arrays.stream(Feature.values()).map(Feature::key).toArray(String[]::new);
        new CommandAPICommand("legacyfreecam")
                .withPermission("legacyfreecam.admin")
                .withSubcommand(new CommandAPICommand("reload").executes((sender, args) -> {
                    try {
                        plugin.reloadPolicy();
                        sender.sendMessage(ChatColor.WHITE + "LegacyFreecam policy reloaded; active cameras were closed.");
                    } catch (IOException | IllegalArgumentException exception) {
                        // Both failure types become a command failure; since the plugin assigns
                        // the loaded policy before reloading the controller, a failed load leaves
                        // the running policy in place.
                        throw CommandAPI.failWithString("Cannot reload LegacyFreecam policy: " + exception.getMessage());
                    }
                }))
                .withSubcommand(new CommandAPICommand("set")
                        .withArguments(new StringArgument("feature").replaceSuggestions(ArgumentSuggestions.strings(keys)),
                                new BooleanArgument("enabled"))
                        .executes((sender, args) -> {
                            // Resolved before the try block, so an unknown key fails with its own
                            // message and nothing is saved.
                            var feature = feature((String) args.get("feature"));
                            // BooleanArgument yields a Boolean, so the unboxing cast holds.
                            boolean enabled = (Boolean) args.get("enabled");
                            try {
                                plugin.setFeature(feature, enabled);
                                sender.sendMessage(ChatColor.WHITE + feature.key() + " = " + enabled);
                            } catch (IOException exception) {
                                throw CommandAPI.failWithString("Cannot save LegacyFreecam policy: " + exception.getMessage());
                            }
                        }))
                .withSubcommand(new CommandAPICommand("status")
                        .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                        .executes((sender, args) -> {
                            // The OnePlayer selector resolves to exactly one player, so the cast
                            // to Player holds.
                            Player player = (Player) args.get("player");
                            sender.sendMessage(ChatColor.WHITE + player.getName() + ": "
                                    + (plugin.isFreecamActive(player) ? "active" : "inactive"));
                        }))
                .withSubcommand(new CommandAPICommand("disable")
                        .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                        .executes((sender, args) -> {
                            Player player = (Player) args.get("player");
                            // The camera is closed with ExitReason.API, using the player's current
                            // effective policy.
                            plugin.disableCamera(player);
                            sender.sendMessage(ChatColor.WHITE + "Closed " + player.getName() + "'s camera.");
                        }))
                .withSubcommand(new CommandAPICommand("refresh")
                        .withArguments(new EntitySelectorArgument.OnePlayer("player"))
                        .executes((sender, args) -> {
                            Player player = (Player) args.get("player");
                            plugin.refreshPolicy(player);
                            sender.sendMessage(ChatColor.WHITE + "Refreshed " + player.getName() + "'s LegacyFreecam policy.");
                        }))
                .register();
    }

    /**
     * Case-sensitive linear lookup by dashed key, e.g. "custom-speed" returns CUSTOM_SPEED and
     * "Custom-Speed" fails.
     */
    private static Feature feature(String key) throws WrapperCommandSyntaxException {
        for (Feature feature : Feature.values()) if (feature.key().equals(key)) return feature;
        throw CommandAPI.failWithString("Unknown LegacyFreecam feature: " + key);
    }
}
