// Stand-in for Minecraft's serverbound custom payload (vanilla cap 32767 bytes).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerboundCustomPayloadPacket implements Packet<ServerGamePacketListenerImpl> {
    private final String identifier;
    private final FriendlyByteBuf data;

    public ServerboundCustomPayloadPacket(String identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
    }

    public ServerboundCustomPayloadPacket(FriendlyByteBuf buf) {
        // Reads the channel as a plain string; Minecraft reads a resource location, rejecting
        // invalid characters.
        this.identifier = buf.readUtf();
        int i = buf.readableBytes();
        if (i >= 0 && i <= 32767) {
            this.data = new FriendlyByteBuf(buf.readBytes(i));
        } else {
            throw new IllegalArgumentException("Payload may not be larger than 32767 bytes");
        }
    }

    public String identifier() {
        return identifier;
    }

    public FriendlyByteBuf data() {
        return data;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(identifier).writeBytes(data.unwrap().slice());
    }

    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleCustomPayload(this);
    }
}
