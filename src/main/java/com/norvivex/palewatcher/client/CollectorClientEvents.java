/*
 * Registers, on the same client mod bus as ClientModEvents, the renderer for the collector entity;
 * the private constructor keeps the class from being instantiated.
 */
package com.norvivex.palewatcher.client;

import com.norvivex.palewatcher.client.renderer.CollectorRenderer;
import com.norvivex.palewatcher.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CollectorClientEvents {
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Maps the collector entity type to CollectorRenderer's constructor, used as the factory.
        event.registerEntityRenderer(ModEntities.COLLECTOR.get(), CollectorRenderer::new);
    }

    private CollectorClientEvents() {
    }
}
