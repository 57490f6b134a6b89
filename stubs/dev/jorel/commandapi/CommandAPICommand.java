// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi;

import dev.jorel.commandapi.arguments.Argument;
import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;
import dev.jorel.commandapi.executors.CommandArguments;
import dev.jorel.commandapi.executors.CommandExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class CommandAPICommand {
    private final String name;
    private String permission;
    private final List<CommandAPICommand> subcommands = new ArrayList<>();
    private final List<Argument<?>> arguments = new ArrayList<>();
    private CommandExecutor executor;

    public CommandAPICommand(String name) { this.name = name; }
    public CommandAPICommand withPermission(String node) { permission = node; return this; }
    public CommandAPICommand withSubcommand(CommandAPICommand subcommand) { subcommands.add(subcommand); return this; }
    public CommandAPICommand withArguments(Argument<?>... added) { arguments.addAll(Arrays.asList(added)); return this; }
    public CommandAPICommand executes(CommandExecutor value) { executor = value; return this; }

    /** A failure comes back to the sender as a message, as the server shows it. */
    public void register() {
        // This stub registers a plain Bukkit Command that splits words on spaces, whereas
        // CommandAPI builds a Brigadier command tree, which also supplies its tab completion.
        CommandAPI.register(new Command(name) {
            @Override public boolean execute(CommandSender sender, String label, String[] args) {
                try { run(sender, args, 0); return true; }
                catch (WrapperCommandSyntaxException exception) { sender.sendMessage(exception.getMessage()); return false; }
            }
            @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return suggest(sender, args, 0); }
        });
    }

    private void run(CommandSender sender, String[] input, int at) throws WrapperCommandSyntaxException {
        if (permission != null && !sender.hasPermission(permission)) throw CommandAPI.failWithString("You do not have permission to use this command.");
        for (CommandAPICommand subcommand : subcommands) if (at < input.length && subcommand.name.equals(input[at])) { subcommand.run(sender, input, at + 1); return; }
        if (executor == null || input.length - at != arguments.size()) throw CommandAPI.failWithString("Unknown or incomplete command: " + String.join(" ", input));
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < arguments.size(); i++) values.put(arguments.get(i).getNodeName(), arguments.get(i).parse(input[at + i]));
        executor.run(sender, new CommandArguments(values));
    }

    private List<String> suggest(CommandSender sender, String[] input, int at) {
        if (permission != null && !sender.hasPermission(permission)) return List.of();
        int last = input.length - 1;
        for (CommandAPICommand subcommand : subcommands) if (at < last && subcommand.name.equals(input[at])) return subcommand.suggest(sender, input, at + 1);
        List<String> options = at == last && !subcommands.isEmpty() ? subcommands.stream().map(subcommand -> subcommand.name).toList()
                : at + arguments.size() > last ? arguments.get(last - at).suggestions() : List.of();
        return options.stream().filter(option -> option.startsWith(input[last])).toList();
    }
}
