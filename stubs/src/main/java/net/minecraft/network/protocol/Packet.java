// Plain stand-in for Minecraft's Packet: a message the server sends a player's client.
package net.minecraft.network.protocol;

import host.Out;
import net.minecraft.server.level.ServerPlayer;

public interface Packet<T> {
    /** What the player's client shows on receipt; the stand-in's client runs in this process, so that is at once. */
    default void arrive(ServerPlayer player) {
        Out.line("packet " + getClass().getSimpleName() + " to " + player.m_36316_().getName());
    }
}
