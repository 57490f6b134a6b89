package com.calnotro.legacyfreecam.api;

/**
 * Mode id n on the wire is values()[n - 1]: the free camera is 1 and the nine tripods, which need
 * TRIPOD, are 2 to 10.
 */
public enum CameraMode { FREE, TRIPOD_1, TRIPOD_2, TRIPOD_3, TRIPOD_4, TRIPOD_5, TRIPOD_6, TRIPOD_7, TRIPOD_8, TRIPOD_9 }
