// Stand-in for Minecraft's PacketSendListener: what runs once a packet has been sent.
package net.minecraft.network;

public interface PacketSendListener {
    void onSuccess();

    static PacketSendListener thenRun(Runnable runnable) {
        return runnable::run;
    }
}
