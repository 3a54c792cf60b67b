// Plain stand-in for Minecraft's BlockState: one block with a value for each of its properties; each combination
// is one shared object, and the block answers the questions asked of it.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition definition) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.definition = definition;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return block.hasTag(tag);
    }

    public boolean m_60795_() {
        return block.isAir();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos);
    }

    /** The shape that holds up what stands on or hangs from it. */
    public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
        return block.getBlockSupportShape(this, level, pos);
    }

    /** Whether the face fully holds up what rests on it. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return getBlockSupportShape(level, pos).faceCovers(face, 0, 0, 1, 1);
    }

    /** An opaque full cube. */
    public boolean m_60796_(BlockGetter level, BlockPos pos) {
        return block.canOcclude() && m_60812_(level, pos).isFullBlock();
    }

    public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
        return block.propagatesSkylightDown(this, level, pos);
    }

    /**
     * Minecraft's old "solid": a block whose collision shape, alone in the world, is a full block tall or fills most
     * of it.
     */
    public boolean isSolid() {
        // The game caches this per state and first honours a block's forceSolidOn and
        // forceSolidOff settings. Here it is worked out from the collision shape on every call,
        // with no such overrides.
        VoxelShape shape = m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        if (shape.m_83281_()) {
            return false;
        }
        AABB bounds = shape.bounds();
        double sizeX = bounds.f_82291_ - bounds.f_82288_;
        double sizeY = bounds.f_82292_ - bounds.f_82289_;
        double sizeZ = bounds.f_82293_ - bounds.f_82290_;
        return (sizeX + sizeY + sizeZ) / 3.0 >= 0.7291666666666666 || sizeY >= 1.0;
    }

    public boolean blocksMotion() {
        // The game also excludes cobwebs and bamboo saplings here; this stub does not.
        return isSolid();
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.getDestroySpeed();
    }

    public FluidState m_60819_() {
        return block.getFluidState(this);
    }

    public SoundType m_60827_() {
        return block.getSoundType(this);
    }

    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return block.getSoundType(this, level, pos, entity);
    }

    public boolean m_60710_(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public boolean m_155947_() {
        return block instanceof EntityBlock;
    }

    public int getLightEmission() {
        return block.getLightEmission(this);
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block
                    + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    /** The block's id with its property values in name order, e.g. minecraft:oak_door[facing=north,half=lower,…]. */
    @Override
    public String toString() {
        if (values.isEmpty()) {
            return String.valueOf(block.getRegistryName());
        }
        StringJoiner text = new StringJoiner(",", block.getRegistryName() + "[", "]");
        values.forEach((property, value) -> text.add(property.getName() + "=" + name(property, value)));
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
