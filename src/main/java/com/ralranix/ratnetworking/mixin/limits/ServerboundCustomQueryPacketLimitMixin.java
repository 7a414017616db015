/*
 * Widens the payload size check in ServerboundCustomQueryPacket's reader to 0x800000 bytes and
 * rewrites its error text to match.
 */
package com.ralranix.ratnetworking.mixin.limits;

import net.minecraft.network.protocol.login.ServerboundCustomQueryPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the vanilla 1 MiB login query payload cap to 8 MiB.
 */
@Mixin(ServerboundCustomQueryPacket.class)
public abstract class ServerboundCustomQueryPacketLimitMixin {

    /** 8 MiB. */
    private static final int MAX_PAYLOAD_SIZE = 0x800000;
    private static final String MESSAGE = "Payload may not be larger than " + MAX_PAYLOAD_SIZE + " bytes";

    /**
     * Both method names are listed so whichever one holds the check is matched. Math.max keeps any
     * larger original value, and 1048576 becomes 8388608.
     */
    @ModifyConstant(method = { "lambda$new$0", "m_238038_" }, remap = false,
            constant = @Constant(intValue = 1048576))
    private static int ratnetworking$maxPayload(final int original) {
        return Math.max(original, MAX_PAYLOAD_SIZE);
    }

    /**
     * require = 0 lets the mixin apply even when this exact message literal is absent.
     */
    @ModifyConstant(method = { "lambda$new$0", "m_238038_" }, remap = false,
            constant = @Constant(stringValue = "Payload may not be larger than 1048576 bytes"),
            require = 0)
    private static String ratnetworking$message(final String original) {
        return MESSAGE;
    }
}
