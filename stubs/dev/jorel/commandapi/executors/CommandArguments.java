// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.executors;

import java.util.Map;

/** The parsed arguments, by node name. */
public record CommandArguments(Map<String, Object> values) { public Object get(String nodeName) { return values.get(nodeName); } }
