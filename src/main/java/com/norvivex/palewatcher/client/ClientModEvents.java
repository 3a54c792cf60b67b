/*
 * Registers client-only rendering on the mod event bus: the model layer that PaleWatcherModel
 * builds, and renderers for the pale and ceiling watcher entities. Forge invokes both static
 * handlers, and the private constructor keeps the class from being instantiated.
 */
package com.norvivex.palewatcher.client;

import com.norvivex.palewatcher.client.model.PaleWatcherModel;
import com.norvivex.palewatcher.client.renderer.CeilingWatcherRenderer;
import com.norvivex.palewatcher.client.renderer.PaleWatcherCutoutRenderer;
import com.norvivex.palewatcher.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Pairs the model's layer location with its body-layer factory, so the layer can be looked
        // up by that location.
        event.registerLayerDefinition(PaleWatcherModel.LAYER_LOCATION, PaleWatcherModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.PALE_WATCHER.get(), PaleWatcherCutoutRenderer::new);
        event.registerEntityRenderer(ModEntities.CEILING_WATCHER.get(), CeilingWatcherRenderer::new);
    }

    private ClientModEvents() {
    }
}
