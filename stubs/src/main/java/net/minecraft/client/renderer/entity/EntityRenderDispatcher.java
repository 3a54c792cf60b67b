// Plain stand-in for Minecraft's EntityRenderDispatcher: holds a renderer per entity type and draws entities with them.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    public Camera f_114358_;

    private final EntityModelSet entityModels;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public EntityRenderDispatcher(EntityModelSet entityModels) {
        this.entityModels = entityModels;
    }

    /** Makes a renderer for each registered entity type, as a resource reload does. */
    public void load(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, entityModels);
        Map<EntityType<?>, EntityRenderer<?>> made = new LinkedHashMap<>();
        providers.forEach((type, provider) -> {
            try {
                made.put(type, provider.create(context));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Failed to create model for " + type, e);
            }
        });
        this.renderers = made;
    }

    /** Takes the camera of the frame about to be drawn. */
    public void prepare(Camera camera) {
        this.f_114358_ = camera;
    }

    /** The renderer for the entity's type, or null when its type has none. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public <T extends Entity> boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return getRenderer(entity).m_5523_(entity, frustum, camX, camY, camZ);
    }

    public <T extends Entity> int getPackedLightCoords(T entity) {
        return getRenderer(entity).getPackedLightCoords(entity);
    }

    /** Draws the entity at (x, y, z) relative to the camera. */
    public <T extends Entity> void render(T entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super T> renderer = getRenderer(entity);
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }
}
