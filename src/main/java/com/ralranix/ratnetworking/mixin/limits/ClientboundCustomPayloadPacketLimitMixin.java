package com.ralranix.ratnetworking.mixin.limits;

import com.ralranix.ratnetworking.net.Limits;

import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the vanilla 1 MiB cap of clientbound custom payloads to the clientbound packet limit.
 */
@Mixin(ClientboundCustomPayloadPacket.class)
public abstract class ClientboundCustomPayloadPacketLimitMixin {

    /**
     * Both constructors hold the cap: the one reading a received packet and the one a server builds
     * to send.
     */
    @ModifyConstant(method = "<init>*",
            constant = @Constant(intValue = 1048576))
    private int ratnetworking$maxPayload(final int original) {
        return Math.max(original, Limits.clientbound());
    }

    /**
     * require = 0: if this literal is absent, the vanilla message stays and loading does not fail.
     */
    @ModifyConstant(method = "<init>*",
            constant = @Constant(stringValue = "Payload may not be larger than 1048576 bytes"),
            require = 0)
    private String ratnetworking$message(final String original) {
        // Built from the same value as the cap above, so the text names the limit that applied.
        return "Payload may not be larger than " + Math.max(1048576, Limits.clientbound()) + " bytes";
    }
}
