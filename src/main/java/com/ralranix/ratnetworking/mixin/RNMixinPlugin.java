/*
 * Decides at mixin-load time which of the mod's mixins are applied, and sets some JVM properties
 * beforehand. onLoad calls Features.init(), logs the ModCompat notes, and sets each property only
 * when it is not already defined. shouldApplyMixin then maps each mixin's subpackage under ROOT to
 * one of the Features flags that onLoad initialised. Some subpackages pick between two flags by
 * class-name prefix. Mixins outside ROOT, and unknown subpackages, always apply.
 */
package com.ralranix.ratnetworking.mixin;

import com.ralranix.ratnetworking.Features;
import com.ralranix.ratnetworking.compat.ModCompat;
import com.ralranix.ratnetworking.config.RNConfig;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class RNMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LogManager.getLogger("RatNetworking");
    private static final String ROOT = "com.ralranix.ratnetworking.mixin.";

    @Override
    public void onLoad(String mixinPackage) {
        Features.init();

        for (String note : ModCompat.notes()) LOGGER.warn(note);

        // A negative nettyMaxOrder leaves the Netty setting alone. A value the user already passed
        // with -D is kept, and nothing is set while ModCompat.KRYPTON is on.
        if (RNConfig.nettyMaxOrder >= 0
                && System.getProperty("io.netty.allocator.maxOrder") == null
                && !ModCompat.KRYPTON) {
            System.setProperty("io.netty.allocator.maxOrder", String.valueOf(RNConfig.nettyMaxOrder));
        }
        if (Features.TIMEOUTS && System.getProperty("forge.readTimeout") == null) {
            System.setProperty("forge.readTimeout", String.valueOf(RNConfig.readTimeoutSeconds));
        }
        if (Features.LIMITS && System.getProperty("forge.disablePacketCompressionDebug") == null) {
            System.setProperty("forge.disablePacketCompressionDebug", "true");
        }

        LOGGER.info("RatNetworking modules: {}", Features.describe());
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Only this mod's own mixins are filtered; any other mixin routed through this plugin is
        // applied unchanged.
        if (!mixinClassName.startsWith(ROOT)) return true;
        String name = mixinClassName.substring(ROOT.length());
        // Every mixin under ROOT must sit in a subpackage. If there is no '.', indexOf returns -1
        // and substring throws. For example, "leaks.LegacyQueryHandlerMixin" gives "leaks".
        String pkg = name.substring(0, name.indexOf('.'));
        // For example, "frame.X" applies when either FRAME_DECODER or PREPENDER is on.
        // "tracking.ChunkMapEntityLookupMixin" follows CHUNK_ENTITY_LOOKUP, while every other
        // tracking mixin follows TRACKER_FILTER. Accessors under "access" are always applied,
        // whatever the flags.
        return switch (pkg) {
            case "access" -> true;
            case "compression" -> Features.COMPRESSION;
            case "encryption" -> Features.ENCRYPTION;
            case "varint" -> Features.FAST_VARINT;
            case "frame" -> Features.FRAME_DECODER || Features.PREPENDER;
            case "leaks" -> name.startsWith("leaks.LegacyQuery") ? Features.LEGACY_QUERY_FIX
                    : Features.HEAP_COPY_PAYLOADS;
            case "flush" -> Features.FLUSH;
            case "disconnect" -> Features.NON_BLOCKING_DISCONNECT;
            case "tracking" -> name.startsWith("tracking.ChunkMapEntityLookup") ? Features.CHUNK_ENTITY_LOOKUP
                    : Features.TRACKER_FILTER;
            case "limits" -> name.startsWith("limits.PacketEncoderLimit") ? Features.OUTBOUND_PACKET_LIMIT : Features.LIMITS;
            case "timeouts" -> Features.TIMEOUTS;
            default -> true;
        };
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
