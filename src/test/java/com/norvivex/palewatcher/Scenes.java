package com.norvivex.palewatcher;

import host.Host;
import host.Out;
import net.minecraft.core.BlockPos;

/** Scenes several test classes share, each on solid ground: the watcher never stands over a hollow. */
public final class Scenes {
    private Scenes() {
    }

    /** Solid ground (dirt under grass at y 63) from z -30 to 12; the player stands at 0.5 64 0.5 facing +z. */
    public static Host meadow() {
        Host host = Host.start(7);
        host.fill(new BlockPos(-10, 58, -30), new BlockPos(10, 62, 12), "dirt");
        host.fill(new BlockPos(-10, 63, -30), new BlockPos(10, 63, 12), "grass_block");
        host.teleport(0.5, 64, 0.5, 0, 0);
        Out.take();
        return host;
    }

    /** A plank house on stone with a glass pane in its east wall at 4 65 0; the player inside looks east at it. */
    public static Host houseWithWindow() {
        Host host = Host.start(3);
        host.fill(new BlockPos(-20, 56, -20), new BlockPos(20, 63, 20), "stone");
        host.fill(new BlockPos(-4, 64, -4), new BlockPos(4, 68, 4), "oak_planks");
        host.fill(new BlockPos(-3, 64, -3), new BlockPos(3, 67, 3), "air");
        host.setBlock(new BlockPos(4, 65, 0), "glass");
        host.teleport(0.5, 64.0, 0.3, -90.0F, 0.0F);
        Out.take();
        return host;
    }
}
