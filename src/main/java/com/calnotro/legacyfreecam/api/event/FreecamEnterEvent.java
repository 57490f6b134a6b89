/*
 * Carries the player and the requested camera mode to listeners and records whether any refused
 * it; one boolean holds that, so the last call to setCancelled wins. A null mode fails at
 * construction.
 */
package com.calnotro.legacyfreecam.api.event;

import com.calnotro.legacyfreecam.api.CameraMode;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Cancelling it refuses the camera before it opens.
 */
public final class FreecamEnterEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CameraMode mode; private boolean cancelled;
    public FreecamEnterEvent(Player player, CameraMode mode) { super(player); this.mode = Objects.requireNonNull(mode, "mode"); }
    public CameraMode getMode() { return mode; }
    @Override public boolean isCancelled() { return cancelled; } @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    /**
     * Bukkit finds a listener's handlers through the static getHandlerList, so both methods hand
     * out the same shared list.
     */
    @Override public HandlerList getHandlers() { return HANDLERS; } public static HandlerList getHandlerList() { return HANDLERS; }
}
