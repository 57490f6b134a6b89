// Stand-in for the Bukkit/Paper server API, which no registry here serves (see README).
package org.bukkit;

public enum ChatColor {
    /**
     * Only WHITE exists in this stub, while Bukkit's enum holds every color and format code.
     */
    WHITE('f');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "\u00a7" + code; }
}
