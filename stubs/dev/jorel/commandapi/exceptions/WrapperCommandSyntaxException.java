// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.exceptions;

public class WrapperCommandSyntaxException extends Exception {
    /**
     * Holds only a message, whereas CommandAPI's wraps a Brigadier CommandSyntaxException.
     */
    public WrapperCommandSyntaxException(String message) { super(message); }
}
