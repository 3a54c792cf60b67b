// Plain stand-in for Minecraft's BlockTags: the block tags the mod checks; Blocks puts each block in its tags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_13106_ = create("logs");
    public static final TagKey<Block> f_13039_ = create("fences");
    public static final TagKey<Block> f_13055_ = create("fence_gates");
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    public static final TagKey<Block> f_13062_ = create("base_stone_nether");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return new TagKey<>(new ResourceLocation(name));
    }
}
