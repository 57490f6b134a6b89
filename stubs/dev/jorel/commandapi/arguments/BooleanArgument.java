// Stand-in for CommandAPI, which runs only inside a Paper server (see README).
package dev.jorel.commandapi.arguments;

import dev.jorel.commandapi.CommandAPI;
import dev.jorel.commandapi.exceptions.WrapperCommandSyntaxException;

public class BooleanArgument extends Argument<Boolean> {
    public BooleanArgument(String nodeName) { super(nodeName); }
    @Override public Boolean parse(String word) throws WrapperCommandSyntaxException {
        if (!word.equals("true") && !word.equals("false")) throw CommandAPI.failWithString("Invalid boolean, expected true or false but found '" + word + "'");
        return Boolean.valueOf(word);
    }
}
