// Stand-in for Minecraft's ServerPlayer: a player entity with its connection and last section.
package net.minecraft.server.level;

import net.minecraft.core.SectionPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private final String name;
    private SectionPos lastSectionPos = new SectionPos(0, 0, 0);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, 0.5, 0.5, false);
        this.name = name;
    }

    /**
     * This stub's getName gives a String; the game's player returns a Component.
     */
    public String getName() {
        return name;
    }

    /** getLastSectionPos */
    public SectionPos m_8965_() {
        return lastSectionPos;
    }

    public void setLastSectionPos(SectionPos pos) {
        this.lastSectionPos = pos;
    }
}
