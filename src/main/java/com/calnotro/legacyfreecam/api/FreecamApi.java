/*
 * Server-side operations other plugins can call to read, override or clear a player's camera
 * policy and to close an active camera.
 */
package com.calnotro.legacyfreecam.api;

import org.bukkit.entity.Player;

public interface FreecamApi {
    Policy getPolicy(Player player); void setPolicy(Player player, Policy policy); void clearPolicy(Player player);
    boolean isFreecamActive(Player player); void disableCamera(Player player); void refreshPolicy(Player player);
}
