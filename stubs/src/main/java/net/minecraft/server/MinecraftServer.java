// Plain stand-in for Minecraft's MinecraftServer: one overworld and its player list.
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.f_46428_);
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public ServerLevel m_129783_() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** The ticks the server has started. */
    public int getTickCount() {
        return tickCount;
    }

    /** A server tick starts: it is counted before the levels and players tick. */
    public void startTick() {
        tickCount++;
    }
}
