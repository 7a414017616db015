// Stand-in for Minecraft's PacketFlow (direction of packets).
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    /** getOpposite */
    public PacketFlow m_178539_() {
        return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND;
    }
}
