// Plain stand-in for Minecraft's ClientLevel: the client's view of the server's level; it sees the server's
// blocks and entities, with the client's own player in place of the server's.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private LocalPlayer player;

    public ClientLevel(ServerLevel server) {
        super(server.m_46472_(), true);
        this.server = server;
    }

    public void setPlayer(LocalPlayer player) {
        this.player = player;
    }

    @Override
    protected List<Entity> entities() {
        List<Entity> seen = new ArrayList<>();
        for (Entity entity : server.m_8583_()) {
            if (!(entity instanceof ServerPlayer)) {
                seen.add(entity);
            }
        }
        if (player != null) {
            seen.add(player);
        }
        return seen;
    }

    /** The client sees the server's blocks. */
    @Override
    protected Level blockLevel() {
        return server;
    }

    @Override
    public long m_46468_() {
        return server.m_46468_();
    }

    @Override
    public List<LocalPlayer> m_6907_() {
        return player == null ? List.of() : List.of(player);
    }
}
