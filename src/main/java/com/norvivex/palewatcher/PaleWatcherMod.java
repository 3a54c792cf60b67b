/*
 * Forge entry point for the palewatcher mod: the loader builds it once, and its constructor hands
 * the mod's sound, entity and item deferred registers to the mod event bus.
 */
package com.norvivex.palewatcher;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.registry.ModItems;
import com.norvivex.palewatcher.registry.ModSounds;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("palewatcher")
public final class PaleWatcherMod {
    /**
     * Shared logger under the mod id, public so other classes of the mod can log through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("palewatcher");

    public PaleWatcherMod() {
        // Each DeferredRegister fills its registry only once it is attached to the mod event bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
    }
}
