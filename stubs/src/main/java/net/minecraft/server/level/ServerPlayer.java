// Plain stand-in for Minecraft's ServerPlayer: the server's side of the player, with its game mode and connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** A system message goes to the player's client, which posts it to the mods before showing it. */
    public void m_5661_(Component message, boolean actionBar) {
        if (server.m_6846_().m_11314_().contains(this)) {
            Minecraft.m_91087_().queueSystemMessage(message, actionBar);
        }
    }

    public void sendSystemMessage(Component message) {
        m_5661_(message, false);
    }

    /**
     * Forge asks the mods first; then the player must be awake and alive, and within reach of the bed; it must be
     * night, and no monster may be within 8 blocks (5 up or down) unless the player is creative. Past 100 % sleeping,
     * the night can't pass.
     */
    @Override
    public BedSleepingProblem m_7720_(BlockPos bed) {
        MinecraftForge.EVENT_BUS.post(new PlayerSleepInBedEvent(this, bed));
        Direction facing = m_9236_().m_8055_(bed).m_61143_(HorizontalDirectionalBlock.f_54117_);
        if (m_5803_() || !m_6084_()) {
            return BedSleepingProblem.OTHER_PROBLEM;
        }
        if (!reachesBedBlock(bed) && !reachesBedBlock(bed.m_121945_(facing.m_122424_()))) {
            return BedSleepingProblem.TOO_FAR_AWAY;
        }
        if (!m_9236_().m_46462_()) {
            return BedSleepingProblem.NOT_POSSIBLE_NOW;
        }
        AABB near = new AABB(bed.m_123341_() - 7.5, bed.m_123342_() - 5.0, bed.m_123343_() - 7.5,
                bed.m_123341_() + 8.5, bed.m_123342_() + 5.0, bed.m_123343_() + 8.5);
        if (!m_7500_() && !m_9236_().m_6443_(Monster.class, near, monster -> true).isEmpty()) {
            return BedSleepingProblem.NOT_SAFE;
        }
        super.m_7720_(bed);
        if (m_284548_().m_46469_().m_46215_(GameRules.f_151486_) > 100) {
            m_5661_(Component.m_237113_("No amount of rest can pass this night"), true);
        }
        return null;
    }

    /** Within 3 blocks across and 2 up or down of the bed block's bottom centre. */
    private boolean reachesBedBlock(BlockPos pos) {
        return Math.abs(m_20185_() - (pos.m_123341_() + 0.5)) <= 3.0 && Math.abs(m_20186_() - pos.m_123342_()) <= 2.0
                && Math.abs(m_20189_() - (pos.m_123343_() + 0.5)) <= 3.0;
    }
}
