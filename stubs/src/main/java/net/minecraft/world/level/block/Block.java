// Plain stand-in for Minecraft's Block: a kind of block, its states, tags and behaviour (shape, support, sounds,
// light, hardness).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final Properties properties;
    private final StateDefinition stateDefinition;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState;
    private ResourceLocation id;

    public Block(Properties properties) {
        this.properties = properties;
        List<Property<?>> stateProperties = new ArrayList<>();
        createBlockStateDefinition(stateProperties);
        this.stateDefinition = new StateDefinition(this, stateProperties);
        this.defaultState = stateDefinition.any();
    }

    /** A box in the pixels (sixteenths) a block is drawn in. */
    protected static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Whether the face of the block at pos holds up something as thin as a torch in its centre. */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).getBlockSupportShape(level, pos).faceCovers(face, 7 / 16.0, 7 / 16.0, 9 / 16.0, 9 / 16.0);
    }

    protected void createBlockStateDefinition(List<Property<?>> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    public ResourceLocation getRegistryName() {
        return id;
    }

    void register(ResourceLocation id, List<TagKey<Block>> tags) {
        this.id = id;
        this.tags.addAll(tags);
    }

    public boolean hasTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public boolean isAir() {
        return properties.isAir;
    }

    public boolean canOcclude() {
        return properties.canOcclude;
    }

    public float getDestroySpeed() {
        return properties.destroyTime;
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos);
    }

    /** Whether sky light goes straight down through the block undimmed: a shape short of a full block, no fluid. */
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !getCollisionShape(state, level, pos).isFullBlock() && getFluidState(state).m_76178_();
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /**
     * The state this block takes after the neighbour on the given side became neighborState; air when it can no
     * longer stay.
     */
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, Level level, BlockPos pos,
                                  BlockPos neighborPos) {
        return state;
    }

    /** After a player placed it: sets the block's other parts, if any. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
    }

    /** A block event sent to the block (a chest's lid); true when something took it. */
    public boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        BlockEntity entity = this instanceof EntityBlock ? level.m_7702_(pos) : null;
        return entity != null && entity.triggerEvent(type, data);
    }

    public FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    public SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return getSoundType(state);
    }

    public int getLightEmission(BlockState state) {
        return properties.lightEmission;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }

    public static class Properties {
        private float destroyTime;
        private SoundType soundType = SoundType.STONE;
        private int lightEmission;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean isAir;

        public static Properties of() {
            return new Properties();
        }

        /** Hardness; below 0 the block cannot be broken. */
        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }
    }
}
