// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.arguments;

import java.util.List;

@FunctionalInterface
public interface ArgumentSuggestions {
    /**
     * Takes no input here, unlike CommandAPI's suggest, which receives suggestion info and a
     * Brigadier builder.
     */
    List<String> suggest();
    static ArgumentSuggestions strings(String... values) { return () -> List.of(values); }
}
