// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
