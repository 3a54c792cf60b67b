// Plain stand-in for Forge's NetworkHooks: makes the packet that shows a modded entity on clients.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private NetworkHooks() {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity);
    }

    /** Names the entity to show; the stand-in's client sees the server's entities without it. */
    public record SpawnEntity(Entity entity) implements Packet<ClientGamePacketListener> {
    }
}
