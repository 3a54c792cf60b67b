/*
 * Draws the pale watcher with PaleWatcherModel baked from its layer location, one fixed texture
 * and a 0.35 shadow radius. Before rendering, each frame stretches the model.
 */
package com.norvivex.palewatcher.client.renderer;

import com.norvivex.palewatcher.client.model.PaleWatcherModel;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class PaleWatcherRenderer extends MobRenderer<PaleWatcherEntity, PaleWatcherModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("palewatcher", "textures/entity/pale_watcher.png");

    public PaleWatcherRenderer(EntityRendererProvider.Context context) {
        super(context, new PaleWatcherModel(context.m_174023_(PaleWatcherModel.LAYER_LOCATION)), 0.35F);
    }

    @Override
    protected void m_7546_(PaleWatcherEntity entity, PoseStack poseStack, float partialTick) {
        // Makes the model 8% taller and 5% narrower on both horizontal axes.
        poseStack.m_85841_(0.95F, 1.08F, 0.95F);
    }

    @Override
    public ResourceLocation m_5478_(PaleWatcherEntity entity) {
        return TEXTURE;
    }
}
