// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.arguments;

import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

import java.util.List;

public abstract class Argument<T> {
    private final String nodeName;
    private ArgumentSuggestions suggestions = List::of;
    protected Argument(String nodeName) { this.nodeName = nodeName; }
    public String getNodeName() { return nodeName; }
    public Argument<T> replaceSuggestions(ArgumentSuggestions value) { suggestions = value; return this; }
    public List<String> suggestions() { return suggestions.suggest(); }
    /** Reads one word of the command line. */
    public abstract T parse(String word) throws WrapperCommandSyntaxException;
}
