// Plain stand-in for Minecraft's ClientboundStopSoundPacket: tells a client to stop a named sound.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    /** The player's client stops its sounds of that name (and source). */
    @Override
    public void arrive(ServerPlayer player) {
        Minecraft.m_91087_().m_91106_().stop(name, source);
    }
}
