// Plain stand-in for Minecraft's Level: a world of blocks and entities with its time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(new ResourceLocation("overworld"));

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final GameRules gameRules = new GameRules();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** The entities this level holds, in the order they came. */
    protected abstract List<Entity> entities();

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public abstract long m_46468_();

    public abstract List<? extends Player> m_6907_();

    public GameRules m_46469_() {
        return gameRules;
    }

    /** Night while the sky is dark enough (sky darkening 4 of 11 or more), from 12541 to 23459 in each day. */
    public boolean m_46462_() {
        double dayFraction = m_46468_() / 24000.0 - 0.25;
        dayFraction -= Math.floor(dayFraction);
        double sunAngle = (dayFraction * 2.0 + (0.5 - Math.cos(dayFraction * Math.PI) / 2.0)) / 3.0;
        double daylight = 0.5 + 2.0 * Math.min(Math.max(Math.cos(sunAngle * Math.PI * 2.0), -0.25), 0.25);
        return (int) ((1.0 - daylight) * 11.0) >= 4;
    }

    /** The sound plays for everyone near it; the player argument is the one who should not hear it. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (!clientSide) {
            Out.line("sound " + sound.getLocation() + " " + source.getName() + " at " + pos.m_123341_() + " "
                    + pos.m_123342_() + " " + pos.m_123343_() + " volume " + Out.num(volume) + " pitch " + Out.num(pitch));
        }
    }

    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        entities().add(entity);
        Out.line("spawn " + entity.getType() + " #" + entity.m_19879_() + " at " + Out.num(entity.m_20185_()) + " "
                + Out.num(entity.m_20186_()) + " " + Out.num(entity.m_20189_()));
        return true;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** The nearest player who isn't a spectator, within the distance (a negative distance means any). */
    public Player m_45930_(Entity entity, double maxDistance) {
        Player nearest = null;
        double best = maxDistance < 0.0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player player : m_6907_()) {
            double distance = player.m_20280_(entity);
            if (!player.m_5833_() && distance < best) {
                nearest = player;
                best = distance;
            }
        }
        return nearest;
    }

    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<?, T> test, AABB box, Predicate<? super T> filter) {
        EntityTypeTest<Entity, T> entityTest = (EntityTypeTest<Entity, T>) test;
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            T cast = entityTest.tryCast(entity);
            if (cast != null && !entity.m_213877_() && entity.m_20191_().intersects(box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    // Blocks: a state for each position (a missing one is air), block entities beside them, and the light sources.
    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;
    private static final int SEA_LEVEL = 63;
    private static final int UPDATE_LIMIT = 512;
    private static final Direction[] UPDATE_SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH,
            Direction.DOWN, Direction.UP};
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, Integer> lightSources = new HashMap<>();
    private int topBlockY = MIN_BUILD_HEIGHT - 1;
    private int updateDepth;
    private boolean quietBlocks;

    /** The level whose blocks this one shows: itself (a client's level shows its server's). */
    protected Level blockLevel() {
        return this;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blockLevel().blockStates.get(pos);
        return state != null ? state : Blocks.AIR.m_49966_();
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockLevel().blockEntities.get(pos);
    }

    /**
     * Sets the state at pos and prints "block x y z state"; false when it was already that state or pos is outside
     * the build height. The block entity goes with its block. Unless flag 16 is set, the six neighbours then update
     * their shape to the change (the other half of a door or bed follows it or goes, a torch without support goes).
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < MIN_BUILD_HEIGHT || pos.m_123342_() >= MAX_BUILD_HEIGHT) {
            return false;
        }
        Level blocks = blockLevel();
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) {
            return false;
        }
        if (state.m_60795_()) {
            blocks.blockStates.remove(key);
        } else {
            blocks.blockStates.put(key, state);
            blocks.topBlockY = Math.max(blocks.topBlockY, key.m_123342_());
        }
        BlockEntity entity = blocks.blockEntities.get(key);
        if (entity != null && (!state.m_155947_() || !state.m_60713_(old.m_60734_()))) {
            blocks.blockEntities.remove(key);
            entity = null;
        }
        if (entity != null) {
            entity.setBlockState(state);
        } else if (state.m_155947_()) {
            entity = ((EntityBlock) state.m_60734_()).newBlockEntity(key, state);
            entity.setLevel(blocks);
            blocks.blockEntities.put(key, entity);
        }
        if (state.getLightEmission() > 0) {
            blocks.lightSources.put(key, state.getLightEmission());
        } else {
            blocks.lightSources.remove(key);
        }
        if (!clientSide && !quietBlocks) {
            Out.line("block " + key.m_123341_() + " " + key.m_123342_() + " " + key.m_123343_() + " " + state);
        }
        if ((flags & 16) == 0 && updateDepth < UPDATE_LIMIT) {
            updateDepth++;
            try {
                updateNeighbourShapes(key, state, flags & ~33);
            } finally {
                updateDepth--;
            }
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction direction : UPDATE_SHAPE_ORDER) {
            BlockPos neighborPos = pos.m_121945_(direction);
            BlockState neighbor = m_8055_(neighborPos);
            BlockState updated = neighbor.m_60734_().updateShape(neighbor, direction.m_122424_(), state, this, neighborPos, pos);
            if (updated == neighbor) {
                continue;
            }
            if (!updated.m_60795_()) {
                m_7731_(neighborPos, updated, flags & ~32);
            } else if (!clientSide) {
                m_46953_(neighborPos, (flags & 32) == 0, null);
            }
        }
    }

    /** Sets every block in the box as /fill does, with no line for each; returns how many changed. */
    public int fillBlocks(BlockPos from, BlockPos to, BlockState state) {
        quietBlocks = true;
        try {
            int changed = 0;
            for (BlockPos pos : BlockPos.m_121940_(from, to)) {
                if (m_7731_(pos, state, 2)) {
                    changed++;
                }
            }
            return changed;
        } finally {
            quietBlocks = false;
        }
    }

    /** Leaves the block's fluid (none but in water) in its place. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        BlockState state = m_8055_(pos);
        return m_7731_(pos, state.m_60819_().m_76178_() ? Blocks.AIR.m_49966_() : state, 3 | (isMoving ? 64 : 0));
    }

    /**
     * Breaks the block with its break sound. The blocks here have no items, so a broken block drops nothing even
     * when drop is set.
     */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        SoundType sound = state.m_60827_();
        m_5594_(null, pos, sound.getBreakSound(), SoundSource.BLOCKS, (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        return m_7731_(pos, state.m_60819_().m_76178_() ? Blocks.AIR.m_49966_() : state, 3);
    }

    /** Tells clients of a changed block; clients here read the server's blocks directly, so none needs telling. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Gives the block at pos an event (a chest's lid opening); one that was taken is printed as "block-event". */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
        BlockState state = m_8055_(pos);
        if (state.m_60713_(block) && block.triggerEvent(state, this, pos, type, data) && !clientSide) {
            Out.line("block-event " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " "
                    + block.getRegistryName() + " " + type + " " + data);
        }
    }

    /** Full sky light reaches pos: every block above lets it straight down. */
    public boolean m_45527_(BlockPos pos) {
        int top = Math.min(blockLevel().topBlockY, MAX_BUILD_HEIGHT - 1);
        for (int y = pos.m_123342_() + 1; y <= top; y++) {
            BlockPos above = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
            if (!m_8055_(above).propagatesSkylightDown(this, above)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Block light: the strongest light source's level less the steps its light takes to reach pos, going round opaque
     * full blocks, which it does not pass (0 when none reaches). Sky light: 15 where the sky can be seen, else 0.
     */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return m_45527_(pos) ? 15 : 0;
        }
        Map<BlockPos, Integer> sources = blockLevel().lightSources;
        int reach = 0;
        for (Map.Entry<BlockPos, Integer> source : sources.entrySet()) {
            BlockPos at = source.getKey();
            int distance = Math.abs(at.m_123341_() - pos.m_123341_()) + Math.abs(at.m_123342_() - pos.m_123342_())
                    + Math.abs(at.m_123343_() - pos.m_123343_());
            if (distance < source.getValue()) {
                reach = Math.max(reach, source.getValue());
            }
        }
        BlockPos start = pos.m_7949_();
        int light = sources.getOrDefault(start, 0);
        if (reach == 0 || m_8055_(start).m_60796_(this, start)) {
            return light;
        }
        // Steps out from pos through the blocks light passes, a ring a step, as far as the strongest source reaches.
        Set<BlockPos> seen = new HashSet<>(List.of(start));
        List<BlockPos> ring = List.of(start);
        for (int distance = 1; distance < reach && !ring.isEmpty(); distance++) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos at : ring) {
                for (Direction direction : Direction.values()) {
                    BlockPos near = at.m_121945_(direction);
                    if (!seen.add(near)) {
                        continue;
                    }
                    light = Math.max(light, sources.getOrDefault(near, 0) - distance);
                    if (!m_8055_(near).m_60796_(this, near)) {
                        next.add(near);
                    }
                }
            }
            ring = next;
        }
        return light;
    }

    public int m_5736_() {
        return SEA_LEVEL;
    }

    public int m_151558_() {
        return MAX_BUILD_HEIGHT;
    }

    /** Just above the column's highest block of the kind; the bottom of the world when there is none. */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        for (int y = Math.min(blockLevel().topBlockY, MAX_BUILD_HEIGHT - 1); y >= MIN_BUILD_HEIGHT; y--) {
            if (type.isOpaque().test(m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())))) {
                return new BlockPos(pos.m_123341_(), y + 1, pos.m_123343_());
            }
        }
        return new BlockPos(pos.m_123341_(), MIN_BUILD_HEIGHT, pos.m_123343_());
    }

    /** No block's collision shape overlaps the box (shapes taller than a block reach in from below). */
    public boolean m_45772_(AABB box) {
        int minX = (int) Math.floor(box.f_82288_);
        int minY = (int) Math.floor(box.f_82289_) - 1;
        int minZ = (int) Math.floor(box.f_82290_);
        int maxX = (int) Math.floor(box.f_82291_);
        int maxY = (int) Math.floor(box.f_82292_);
        int maxZ = (int) Math.floor(box.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (!state.m_60795_() && state.m_60812_(this, pos).intersects(pos, box)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The whole world is in memory, so every chunk is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }
}
