// Stand-in for a Paper server, the host that loads this plug-in: it does the host's part and no
// more, and its main method drives it from console lines (see README).
package standin;

import com.calnotro.legacyfreecam.api.Feature;
import com.calnotro.legacyfreecam.protocol.Packet;
import com.calnotro.legacyfreecam.protocol.Wire;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private final Path root;
    private final Consumer<String> out;
    private final Thread thread = Thread.currentThread();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** The default of each permission that plugin.yml declares: true, false, op or not op. */
    final Map<String, String> permissionDefaults = new HashMap<>();
    private long tick;

    public final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[CONSOLE] " + message); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    /** Data folders go under root/plugins; every line the server shows goes to out. */
    public StandInServer(Path root, Consumer<String> out) { this.root = root; this.out = out; Bukkit.setServer(this); }

    /** Loads and enables the plug-in that plugin.yml on the classpath names, as a server loads it from its jar. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Map<String, Object> description;
        // A declared permission with no default is stored as the text null, which hasPermission
        // treats as false, while a real server defaults it to op.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((node, spec) -> permissionDefaults.put(node, String.valueOf(spec.get("default"))));
        // Only main, name and the permission defaults are read, so unlike a real server none of
        // plugin.yml's commands are registered and no dependencies are checked.
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        enable(plugin, (String) description.get("name"));
        return plugin;
    }

    /** Gives the plug-in its server, data folder and logger, then calls onLoad and onEnable. */
    public void enable(JavaPlugin plugin, String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + name + "] " + record.getLevel() + ": " + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown())); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(this, name, root.resolve("plugins").resolve(name).toFile(), logger);
        plugins.add(plugin);
        plugin.onLoad();
        logger.info("Enabling " + name);
        plugin.setEnabled(true);
    }

    public void stop() {
        // Disables plug-ins in load order, while a real server goes in reverse.
        for (JavaPlugin plugin : plugins) if (plugin.isEnabled()) { plugin.getLogger().info("Disabling " + plugin.getName()); pluginManager.disablePlugin(plugin); }
    }

    /** A modded client registers the control channel and says HELLO through its ClientSession. */
    public StandInPlayer join(String name, boolean modded) {
        StandInPlayer player = new StandInPlayer(this, name);
        players.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        if (modded) player.connectClient();
        return player;
    }

    /** The player is still online while the quit event runs. */
    public void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        player.online = false;
    }

    public void respawn(StandInPlayer player) { player.dead = false; pluginManager.callEvent(new PlayerRespawnEvent(player)); }
    public void changeWorld(StandInPlayer player) { pluginManager.callEvent(new PlayerChangedWorldEvent(player)); }

    /** One server tick: the scheduler's due tasks, then each client's own tick. */
    public void tick() {
        scheduler.mainThreadHeartbeat(++tick);
        for (StandInPlayer player : new ArrayList<>(players.values())) if (player.client != null) player.client.tick(tick);
    }

    public long currentTick() { return tick; }
    public void dispatch(CommandSender sender, String line) { commandMap.dispatch(sender, line); }
    /**
     * Strips each section sign and the character after it, where a real console renders the color.
     */
    void print(String line) { out.accept(line.replaceAll("\u00a7.", "")); }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public StandInPlayer getPlayer(UUID id) { return players.get(id); }
    /**
     * Case-sensitive here, while a real server matches the name ignoring case.
     */
    @Override public StandInPlayer getPlayerExact(String name) { return players.values().stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    /** A control packet as Wire decodes it. */
    static String describe(byte[] data) {
        try {
            Packet packet = Wire.decode(data);
            if (packet.kind() == Packet.Kind.HELLO) return "HELLO";
            if (packet.kind() != Packet.Kind.POLICY) return packet.kind() + " revision=" + packet.revision() + " request=" + packet.request() + " mode=" + packet.mode();
            String features = Arrays.stream(Feature.values()).filter(packet.policy()::allows).map(Feature::key).collect(Collectors.joining(","));
            return "POLICY revision=" + packet.revision() + " features=" + (features.isEmpty() ? "none" : features)
                    + " max-distance=" + packet.policy().maxDistance() + " max-speed=" + packet.policy().maxSpeed();
        } catch (IllegalArgumentException exception) { return "malformed " + HexFormat.of().formatHex(data) + " (" + exception.getMessage() + ")"; }
    }

    /** Runs one console line; see the README for the lines it takes. */
    public void console(String line) {
        String[] words = line.trim().split(" +");
        StandInPlayer player = words.length > 1 ? getPlayerExact(words[1]) : null;
        if (player == null && List.of("quit", "op", "perm", "enter", "exit", "raw", "respawn", "world", "as").contains(words[0])) { print("No player online named " + words[1]); return; }
        switch (words[0]) {
            case "join" -> join(words[1], true);
            case "quit" -> quit(player);
            case "op" -> player.op = true;
            case "perm" -> player.permissions.put(words[2], Boolean.parseBoolean(words[3]));
            case "enter" -> {
                int camera = Integer.parseInt(words[2]);
                player.client.enter(camera, tick);
                print(player.getName() + (player.client.granted() == camera ? " is in camera " : player.client.pending() != 0 ? " asked for camera " : " was refused camera ") + camera);
            }
            case "exit" -> player.client.exit();
            case "raw" -> player.send(HexFormat.of().parseHex(words[2]));
            case "respawn" -> respawn(player);
            case "world" -> changeWorld(player);
            case "tick" -> { for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) tick(); }
            case "as" -> dispatch(player, line.trim().split(" +", 3)[2]);
            case "suggest" -> print("Suggestions: " + commandMap.tabComplete(console, line.stripLeading().substring(7)));
            default -> dispatch(console, line);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(""), System.out::println);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            server.print("> " + line);
            try { server.console(line); } catch (RuntimeException exception) { server.print("Error: " + exception); }
        }
        server.stop();
    }
}
