/*
 * Wires the mod into Forge at construction time. The constructor first forces Features to load,
 * which reads the config and decides every flag once. It then starts the native warm-up only when
 * a feature that uses native backends is on, and logs the flag summary. The /ratnetworking command
 * reads the same decided flags along with Limits, NativeSupport and ModCompat, so it shows exactly
 * what was in force from startup.
 */
package com.ralranix.ratnetworking;

import com.mojang.brigadier.CommandDispatcher;
import com.ralranix.ratnetworking.compat.ModCompat;
import com.ralranix.ratnetworking.net.Limits;
import com.ralranix.ratnetworking.net.NativeSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Mod entry: loads the feature flags, warms up the native libraries and registers /ratnetworking.
@Mod(RatNetworking.MOD_ID)
public class RatNetworking {
    public static final String MOD_ID = "ratnetworking";

    private static final Logger LOGGER = LogManager.getLogger("RatNetworking");

    public RatNetworking() {
        // Must run before any Features field is read below: the class's static initializer calls
        // RNConfig.load() and combines the config with ModCompat, so later reads see decided
        // values.
        Features.init();
        // Only compression and encryption have native backends; with both off, the native
        // libraries are never touched at startup.
        if (Features.COMPRESSION || Features.ENCRYPTION) {
            NativeSupport.warmUpAsync();
        }

        // The method reference runs registerCommands whenever Forge fires RegisterCommandsEvent,
        // so the command is registered anew for each dispatcher Forge hands out.
        MinecraftForge.EVENT_BUS.addListener(this::registerCommands);

        LOGGER.info("RatNetworking loaded ({})", Features.describe());
    }

    private void registerCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    // /ratnetworking (permission level 2): lists active modules, native backends, limits and compat notes.
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ratnetworking")
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    source.m_288197_(() -> Component.m_237113_("RatNetworking modules: " + Features.describe()), false);
                    // Backend names are printed only for features that are active, so a disabled
                    // feature does not trigger a native lookup from the command.
                    if (Features.COMPRESSION) {
                        source.m_288197_(() -> Component.m_237113_("Compression: " + NativeSupport.compressionName()), false);
                    }
                    if (Features.ENCRYPTION) {
                        source.m_288197_(() -> Component.m_237113_("Encryption: " + NativeSupport.encryptionName()), false);
                    }
                    source.m_288197_(() -> Component.m_237113_("Limits: clientbound " + Limits.clientbound()
                            + " B, serverbound (play) " + Limits.serverboundPlay() + " B"), false);
                    // One chat line per detected conflicting mod; when nothing was detected the
                    // list is empty and nothing more is sent.
                    for (String note : ModCompat.notes()) {
                        source.m_288197_(() -> Component.m_237113_(note), false);
                    }
                    // Returning 1 reports a single successful execution to Brigadier.
                    return 1;
                }));
    }
}
