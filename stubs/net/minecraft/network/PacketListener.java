// Stand-in for Minecraft's PacketListener (and TickablePacketListener).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    default void tick() {
    }

    default void onDisconnect(Component reason) {
    }
}
