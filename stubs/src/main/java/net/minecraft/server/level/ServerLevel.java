// Plain stand-in for Minecraft's ServerLevel: the server's level, which keeps the time and ticks the entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import host.Out;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final List<Entity> entities = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private long gameTime;
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    protected List<Entity> entities() {
        return entities;
    }

    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities);
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        Out.line("particles " + particle.getName() + " at " + Out.num(x) + " " + Out.num(y) + " " + Out.num(z) + " x" + count);
        return 1;
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public long m_46467_() {
        return gameTime;
    }

    @Override
    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Puts a joining player in the level, as logging in does (no spawn effect). */
    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        entities.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        entities.remove(player);
    }

    /** Ticks every entity but the players, who tick on their own; discarded ones leave. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!(entity instanceof ServerPlayer) && !entity.m_213877_()) {
                entity.m_8119_();
            }
        }
        entities.removeIf(Entity::m_213877_);
    }

    /**
     * With enough of the players not spectating asleep (the sleeping percentage rule; past 100 never), and asleep long
     * enough, the night passes: morning comes and everyone wakes. Runs at the start of the level's tick.
     */
    public void tickSleep() {
        List<ServerPlayer> active = m_6907_().stream().filter(player -> !player.m_5833_()).toList();
        int percentage = m_46469_().m_46215_(GameRules.f_151486_);
        int needed = Math.max(1, (int) Math.ceil(active.size() * percentage / 100.0));
        long deepSleepers = active.stream().filter(ServerPlayer::isSleepingLongEnough).count();
        if (percentage <= 100 && !active.isEmpty() && deepSleepers >= needed) {
            long morning = dayTime + 24000L - Math.floorMod(dayTime + 24000L, 24000L);
            Out.line("morning " + morning);
            dayTime = morning;
            m_6907_().forEach(ServerPlayer::stopSleeping);
        }
    }

    public void tickTime() {
        gameTime++;
        dayTime++;
    }
}
