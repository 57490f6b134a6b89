// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.arguments;

public class StringArgument extends Argument<String> {
    public StringArgument(String nodeName) { super(nodeName); }
    /**
     * Any word is accepted here, while CommandAPI's StringArgument takes only letters, digits and
     * _ - . +.
     */
    @Override public String parse(String word) { return word; }
}
