package com.calnotro.legacyfreecam.api;

/**
 * Why a camera closed, as reported by FreecamExitEvent.
 */
public enum ExitReason { CLIENT, INVALID_PACKET, TIMEOUT, POLICY_CHANGED, SERVER_STOP, DISCONNECT, API, WORLD_CHANGE }
