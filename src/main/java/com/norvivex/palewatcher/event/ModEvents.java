/*
 * Registers the default attribute sets for the mod's two entity types on the mod event bus, each
 * built from its entity class's createAttributes builder.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.registry.ModEntities;
import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;

import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEvents {
    private ModEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each entity type must be registered here, or it has no attributes to spawn with.
        event.put(ModEntities.PALE_WATCHER.get(), PaleWatcherEntity.createAttributes().m_22265_());
        event.put(ModEntities.COLLECTOR.get(), CollectorEntity.createAttributes().m_22265_());
    }
}
