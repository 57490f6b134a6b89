// Stand-in for a player on a Paper server, with the client mod's half when it has the mod (see README).
package standin;

import com.calnotro.legacyfreecam.protocol.ClientSession;
import com.calnotro.legacyfreecam.protocol.Packet;
import com.calnotro.legacyfreecam.protocol.Wire;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    /** Explicit settings, asked before plugin.yml's defaults. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<String> channels = new HashSet<>();
    /** What this player was shown, and the control packets that reached the client. */
    public final List<String> messages = new ArrayList<>();
    public final List<Packet> received = new ArrayList<>();
    public boolean op, dead, online = true;
    /** The client mod's session, or null for a client without the mod. */
    public ClientSession client;

    StandInPlayer(StandInServer server, String name) {
        this.server = server; this.name = name;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void connectClient() {
        client = new ClientSession(packet -> send(Wire.encode(packet)));
        channels.add(Wire.CHANNEL);
        client.connect(true, server.currentTick());
        server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, Wire.CHANNEL));
    }

    /** The client registers a channel after joining. */
    public void register(String channel) { channels.add(channel); server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(this, channel)); }

    /** Bytes from this player's client to the server's control channel, as they are. */
    public void send(byte[] data) {
        server.print(name + " -> server: " + StandInServer.describe(data));
        server.getMessenger().dispatchIncomingMessage(this, Wire.CHANNEL, data);
    }

    @Override public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new IllegalArgumentException(source.getName() + " has not registered outgoing channel " + channel);
        if (!channels.contains(channel)) return;
        server.print("server -> " + name + ": " + StandInServer.describe(message));
        // Besides delivering the bytes, this decodes them into received and hands them to the
        // mod's session, and bytes that Wire cannot decode make that session reject, which a real
        // player does not do.
        try {
            Packet packet = Wire.decode(message);
            received.add(packet);
            if (client != null) client.receive(packet, server.currentTick());
        } catch (IllegalArgumentException exception) { if (client != null) client.reject(); }
    }

    @Override public boolean hasPermission(String node) {
        if (permissions.containsKey(node)) return permissions.get(node);
        String value = server.permissionDefaults.get(node);
        // Only these four spellings count, and child permissions are not followed, while Bukkit
        // also takes aliases such as isop and grants children.
        return value == null ? op : switch (value) { case "true" -> true; case "op" -> op; case "not op" -> !op; default -> false; };
    }

    @Override public void sendMessage(String message) { messages.add(message); server.print("[" + name + "] " + message); }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isDead() { return dead; }
    /**
     * Returns the live set, where a server hands back an unmodifiable copy.
     */
    @Override public Set<String> getListeningPluginChannels() { return channels; }
}
