// The example host's world pass of a frame: each entity the client sees, drawn into a recording buffer source.
package host;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class WorldRender {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** Minecraft's default field of view, in degrees, and its default render distance, in chunks. */
    private static final float FOV = 70.0F;
    private static final int RENDER_DISTANCE = 12;
    private static final float NEAR = 0.05F;
    /** The frame is drawn right at a tick, so no time has passed since it. */
    private static final float PARTIAL_TICK = 0.0F;
    private static final AABB EVERYWHERE = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private static final Set<Object> MISSING_TEXTURES = new HashSet<>();

    private WorldRender() {
    }

    /**
     * Views the level from the player's eyes (first person) and draws every entity that has a renderer and passes its
     * renderer's cull test; prints "render <type> #<id> <n> vertices <render type>" for each render type it filled.
     */
    static void render(Minecraft client) {
        Camera camera = new Camera();
        camera.setup(client.player);
        Window window = client.getWindow();
        Matrix4f projection = new Matrix4f().setPerspective(FOV * ((float) Math.PI / 180.0F),
                (float) window.getWidth() / window.getHeight(), NEAR, RENDER_DISTANCE * 16 * 4.0F);
        // The game renderer turns the world to the camera: pitch about X, then yaw + 180 about Y.
        PoseStack view = new PoseStack();
        view.m_252781_(Axis.f_252529_.m_252977_(camera.getXRot()));
        view.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0F));
        Frustum frustum = new Frustum(view.m_85850_().m_252922_(), projection);
        Vec3 eye = camera.m_90583_();
        frustum.prepare(eye.x, eye.y, eye.z);
        EntityRenderDispatcher dispatcher = client.m_91290_();
        dispatcher.prepare(camera);

        for (Entity entity : client.level.m_6443_(Entity.class, EVERYWHERE, each -> true)) {
            if (entity == client.player || dispatcher.getRenderer(entity) == null
                    || !dispatcher.shouldRender(entity, frustum, eye.x, eye.y, eye.z)) {
                continue;
            }
            Recording buffers = new Recording(client);
            dispatcher.render(entity, entity.m_20185_() - eye.x, entity.m_20186_() - eye.y, entity.m_20189_() - eye.z,
                    entity.m_146908_(), PARTIAL_TICK, view, buffers, dispatcher.getPackedLightCoords(entity));
            buffers.counts.forEach((type, consumer) -> {
                if (consumer.vertices > 0) {
                    Out.line("render " + entity.getType() + " #" + entity.m_19879_() + " " + consumer.vertices + " vertices " + type);
                }
            });
        }
    }

    /** A buffer source that counts the vertices given to each render type. */
    private static final class Recording implements MultiBufferSource {
        private final Minecraft client;
        private final Map<RenderType, Counter> counts = new LinkedHashMap<>();

        private Recording(Minecraft client) {
            this.client = client;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            if (client.m_91098_().m_213713_(renderType.texture()).isEmpty() && MISSING_TEXTURES.add(renderType.texture())) {
                LOGGER.warn("Failed to load texture: {}", renderType.texture());
            }
            return counts.computeIfAbsent(renderType, type -> new Counter());
        }
    }

    /** Takes the vertex elements an entity render type needs; a vertex ended without all of them is an error. */
    private static final class Counter implements VertexConsumer {
        private static final int ALL = 0b111111;
        private int elements;
        private int vertices;

        private Counter element(int bit) {
            elements |= bit;
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return element(1);
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return element(2);
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return element(4);
        }

        @Override
        public VertexConsumer m_86008_(int overlay) {
            return element(8);
        }

        @Override
        public VertexConsumer m_85969_(int packedLight) {
            return element(16);
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return element(32);
        }

        @Override
        public void m_5752_() {
            if (elements != ALL) {
                throw new IllegalStateException("Not filled all elements of the vertex");
            }
            elements = 0;
            vertices++;
        }
    }
}
