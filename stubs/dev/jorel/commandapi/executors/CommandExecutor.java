// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.executors;

import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface CommandExecutor { void run(CommandSender sender, CommandArguments args) throws WrapperCommandSyntaxException; }
