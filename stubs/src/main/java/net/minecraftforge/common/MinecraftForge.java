// Plain stand-in for Forge's MinecraftForge: holds the game's (FORGE) event bus, on which the game posts its events.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
