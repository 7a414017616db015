// Stand-in for Minecraft's clientbound custom payload (vanilla cap 1 MiB).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class ClientboundCustomPayloadPacket implements Packet<ClientPacketListener> {
    private final String identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomPayloadPacket(String identifier, FriendlyByteBuf data) {
        this.identifier = identifier;
        this.data = data;
        if (data.unwrap().writerIndex() > 1048576) {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }
    }

    public ClientboundCustomPayloadPacket(FriendlyByteBuf buf) {
        // The identifier is read as a plain string, unlike vanilla, which parses a resource
        // location and rejects malformed ones.
        this.identifier = buf.readUtf();
        int i = buf.readableBytes();
        if (i >= 0 && i <= 1048576) {
            this.data = new FriendlyByteBuf(buf.readBytes(i));
        } else {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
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
    public void handle(ClientPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
