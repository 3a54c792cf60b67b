// Plain stand-in for Minecraft's Minecraft: the client, with its player, level, font, window, sound, resources and entity renderers.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.Window;

import host.Out;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;

    private final List<ClientChatReceivedEvent.System> systemMessages = new ArrayList<>();
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(entityModels);

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** A system message from the server waits for the client's next packet handling. */
    public void queueSystemMessage(Component message, boolean overlay) {
        systemMessages.add(new ClientChatReceivedEvent.System(message, overlay));
    }

    /** Shows each waiting system message that no mod cancels: in chat, or over the hotbar. */
    public void handleSystemMessages() {
        for (ClientChatReceivedEvent.System message : List.copyOf(systemMessages)) {
            if (!MinecraftForge.EVENT_BUS.post(message)) {
                Out.line((message.isOverlay() ? "actionbar " : "chat ") + message.getMessage().getString());
            }
        }
        systemMessages.clear();
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    /** Joining or leaving a world sets both names of each field. */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.f_91073_ = level;
        this.level = level;
        this.f_91074_ = player;
        this.player = player;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    /** The host never pauses: no menu is ever open over a running world. */
    public boolean m_91104_() {
        return false;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public ResourceManager getResourceManager() {
        return m_91098_();
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** Bakes the registered model layers and makes the registered entity renderers, as a resource reload does. */
    public void loadEntityRenderers(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers,
                                    Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        Map<ModelLayerLocation, LayerDefinition> definitions = new LinkedHashMap<>();
        layers.forEach((layer, supplier) -> definitions.put(layer, supplier.get()));
        entityModels.load(definitions);
        entityRenderDispatcher.load(providers);
    }
}
