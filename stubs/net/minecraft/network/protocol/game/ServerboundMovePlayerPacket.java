// Stand-in for Minecraft's player move packet (horizontal position only).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public record ServerboundMovePlayerPacket(double x, double z) implements Packet<ServerGamePacketListenerImpl> {
    public ServerboundMovePlayerPacket(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble());
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        // Only x and z; Minecraft's also send y, rotation and onGround.
        buf.writeDouble(x).writeDouble(z);
    }

    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleMovePlayer(this);
    }
}
