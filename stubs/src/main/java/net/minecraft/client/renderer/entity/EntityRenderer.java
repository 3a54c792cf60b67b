// Plain stand-in for Minecraft's EntityRenderer: draws one kind of entity; by default culled by distance and view.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /**
     * Within 64 times the entity's box size of the camera (the entity view scale is 1), and its box grown by half a
     * block is in view.
     */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB box = entity.m_20191_();
        double size = size(box);
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        double range = size * 64.0;
        double dx = entity.m_20185_() - camX;
        double dy = entity.m_20186_() - camY;
        double dz = entity.m_20189_() - camZ;
        if (dx * dx + dy * dy + dz * dz >= range * range) {
            return false;
        }
        AABB cull = box.m_82400_(0.5);
        if (Double.isNaN(size(cull)) || size(cull) == 0.0) {
            cull = new AABB(entity.m_20185_() - 2.0, entity.m_20186_() - 2.0, entity.m_20189_() - 2.0,
                    entity.m_20185_() + 2.0, entity.m_20186_() + 2.0, entity.m_20189_() + 2.0);
        }
        return frustum.m_113029_(cull);
    }

    /** The mean edge length of the box. */
    private static double size(AABB box) {
        return (box.f_82291_ - box.f_82288_ + box.f_82292_ - box.f_82289_ + box.f_82293_ - box.f_82290_) / 3.0;
    }

    /** The light at the entity's eyes, packed as the light texture takes it: block light << 4 | sky light << 20. */
    public final int getPackedLightCoords(T entity) {
        BlockPos pos = BlockPos.m_274446_(entity.m_146892_());
        int block = entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
        int sky = entity.m_9236_().m_45517_(LightLayer.SKY, pos);
        return block << 4 | sky << 20;
    }

    /** The base draws only a name tag, for an entity showing a custom name; no entity here has one. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);
}
