// Plain stand-in for Minecraft's Blocks: the vanilla blocks the mod names and a few to build scenes with, each in
// its tags; also reads a state written as minecraft:oak_door[facing=north,half=lower].
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Registers each listed block under its id with fixed tags when the class loads, and parses
 * block-state text against those blocks. Only these blocks exist. In Minecraft, block tags come
 * from data rather than from this list.
 */
public final class Blocks {
    private static final Map<ResourceLocation, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F)), BlockTags.f_13061_);
    public static final Block DEEPSLATE = register("deepslate",
            new Block(Properties.of().strength(3.0F).sound(SoundType.DEEPSLATE)), BlockTags.f_13061_);
    public static final Block NETHERRACK = register("netherrack",
            new Block(Properties.of().strength(0.4F).sound(SoundType.NETHERRACK)), BlockTags.f_13062_);
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F)));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.of().strength(2.0F)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.of().strength(2.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.of().strength(1.5F)));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F)));
    public static final Block f_152551_ = register("cobbled_deepslate",
            new Block(Properties.of().strength(3.5F).sound(SoundType.DEEPSLATE)));
    public static final Block f_152589_ = register("deepslate_bricks",
            new Block(Properties.of().strength(3.5F).sound(SoundType.DEEPSLATE_BRICKS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block GLASS = register("glass",
            new GlassBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    /**
     * Ice here is given no friction, unlike Minecraft's slippery ice.
     */
    public static final Block f_50126_ = register("ice",
            new Block(Properties.of().strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block f_50354_ = register("packed_ice", new Block(Properties.of().strength(0.5F).sound(SoundType.GLASS)));
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.of().strength(2.8F).sound(SoundType.GLASS)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F).sound(SoundType.f_56736_)));
    /**
     * Minecraft's oak log is a pillar block with an axis property. Here it has no properties, so
     * oak_log[axis=y] fails to parse.
     */
    public static final Block OAK_LOG = register("oak_log",
            new Block(Properties.of().strength(2.0F).sound(SoundType.f_56736_)), BlockTags.f_13106_);
    public static final Block OAK_LEAVES = register("oak_leaves",
            new LeavesBlock(Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion()), BlockTags.f_13035_);
    public static final Block OAK_DOOR = register("oak_door",
            new DoorBlock(Properties.of().strength(3.0F).sound(SoundType.f_56736_).noOcclusion()));
    public static final Block OAK_FENCE = register("oak_fence",
            new FenceBlock(Properties.of().strength(2.0F).sound(SoundType.f_56736_)), BlockTags.f_13039_);
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate",
            new FenceGateBlock(Properties.of().strength(2.0F).sound(SoundType.f_56736_)), BlockTags.f_13055_);
    public static final Block IRON_BARS = register("iron_bars",
            new IronBarsBlock(Properties.of().strength(5.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block CHEST = register("chest",
            new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.f_56736_).noOcclusion()));
    public static final Block RED_BED = register("red_bed",
            new BedBlock(Properties.of().strength(0.2F).sound(SoundType.f_56736_).noOcclusion()));
    public static final Block TORCH = register("torch",
            new TorchBlock(Properties.of().noCollission().sound(SoundType.f_56736_).lightLevel(14)));
    public static final Block f_50174_ = register("redstone_torch",
            new TorchBlock(Properties.of().noCollission().sound(SoundType.f_56736_).lightLevel(7)));
    public static final Block f_50095_ = register("oak_sign",
            new StandingSignBlock(Properties.of().noCollission().strength(1.0F).sound(SoundType.f_56736_)));
    public static final Block WATER = register("water",
            new LiquidBlock("water", Properties.of().noCollission().strength(100.0F).sound(SoundType.EMPTY)));

    private Blocks() {
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        ResourceLocation id = new ResourceLocation(name);
        block.register(id, List.of(tags));
        BY_ID.put(id, block);
        return block;
    }

    /** The block with the id, or null. */
    public static Block byId(ResourceLocation id) {
        // An unknown id gives null here, whereas Minecraft's block registry falls back to air.
        return BY_ID.get(id);
    }

    /**
     * Reads "[namespace:]name" with an optional "[property=value,…]"; properties not given keep the default state's
     * values. A wrong name or value throws IllegalArgumentException with the reason.
     */
    public static BlockState parse(String text) {
        String trimmed = text.replace(" ", "");
        int open = trimmed.indexOf('[');
        String name = open < 0 ? trimmed : trimmed.substring(0, open);
        Block block = byId(new ResourceLocation(name));
        if (block == null) {
            throw new IllegalArgumentException("Unknown block type '" + name + "'");
        }
        BlockState state = block.m_49966_();
        if (open < 0) {
            return state;
        }
        if (!trimmed.endsWith("]")) {
            throw new IllegalArgumentException("Expected closing ] for block state properties in '" + text + "'");
        }
        String inside = trimmed.substring(open + 1, trimmed.length() - 1);
        if (inside.isEmpty()) {
            return state;
        }
        // A property given twice keeps its last value here, whereas Minecraft's parser rejects the
        // duplicate.
        for (String pair : inside.split(",")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property == null) {
                throw new IllegalArgumentException("Block " + block.getRegistryName() + " does not have property '" + key + "'");
            }
            if (equals < 0) {
                throw new IllegalArgumentException("Expected value for property '" + key + "' on block " + block.getRegistryName());
            }
            state = withValue(state, property, pair.substring(equals + 1));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        T parsed = property.getValue(value).orElseThrow(() -> new IllegalArgumentException("Block "
                + state.m_60734_().getRegistryName() + " does not accept '" + value + "' for " + property.getName() + " property"));
        return state.m_61124_(property, parsed);
    }
}
