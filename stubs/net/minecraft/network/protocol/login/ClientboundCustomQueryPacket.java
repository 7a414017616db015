// Stand-in for Minecraft's login query (Forge's login handshake rides on it).
package net.minecraft.network.protocol.login;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundCustomQueryPacket implements Packet<ClientHandshakePacketListenerImpl> {
    private final int transactionId;
    private final String identifier;
    private final FriendlyByteBuf data;

    public ClientboundCustomQueryPacket(int transactionId, String identifier, FriendlyByteBuf data) {
        this.transactionId = transactionId;
        this.identifier = identifier;
        this.data = data;
    }

    public ClientboundCustomQueryPacket(FriendlyByteBuf buf) {
        this.transactionId = buf.readVarInt();
        // Reads the channel as a plain string; Minecraft reads a resource location, rejecting
        // invalid characters.
        this.identifier = buf.readUtf();
        int i = buf.readableBytes();
        if (i >= 0 && i <= 1048576) {
            this.data = new FriendlyByteBuf(buf.readBytes(i));
        } else {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }
    }

    public int transactionId() {
        return transactionId;
    }

    public String identifier() {
        return identifier;
    }

    public FriendlyByteBuf data() {
        return data;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(transactionId).writeUtf(identifier).writeBytes(data.unwrap().slice());
    }

    @Override
    public void handle(ClientHandshakePacketListenerImpl listener) {
        listener.handleCustomQuery(this);
    }
}
