// Stand-in for brigadier's CommandDispatcher (the real library is not served here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Literal commands without arguments: the first word of the input names the command.
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+", 2);
        LiteralArgumentBuilder<S> command = commands.get(words[0]);
        if (command == null || command.getCommand() == null || !command.getRequirement().test(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        if (words.length > 1) throw new CommandSyntaxException("Incorrect argument for command");
        return command.getCommand().run(new CommandContext<>(source));
    }
}
