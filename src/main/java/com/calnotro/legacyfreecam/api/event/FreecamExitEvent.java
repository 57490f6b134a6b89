/*
 * Bukkit event fired when a player's camera closes, carrying the camera mode and the reason it
 * ended; the constructor rejects a null for either. The single static handler list is returned by
 * both getHandlers and getHandlerList, which Bukkit's event system needs to register listeners.
 */
package com.calnotro.legacyfreecam.api.event;

import com.calnotro.legacyfreecam.api.CameraMode;
import com.calnotro.legacyfreecam.api.ExitReason;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class FreecamExitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CameraMode mode; private final ExitReason reason;
    public FreecamExitEvent(Player player, CameraMode mode, ExitReason reason) { super(player); this.mode = Objects.requireNonNull(mode, "mode"); this.reason = Objects.requireNonNull(reason, "reason"); }
    public CameraMode getMode() { return mode; } public ExitReason getReason() { return reason; }
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
