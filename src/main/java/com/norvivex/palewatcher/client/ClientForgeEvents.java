/*
 * Client-side Forge handlers for the mod's horror effects, covering the in-game overlay, chat,
 * music and the title screen. Each client tick finds the nearest watcher within 80 blocks that
 * shows its close-face visual. The handler counts warning ticks for it, locks onto it once the
 * player looks toward it, and after a few locked ticks pulls the camera toward its face. The
 * overlay handler reads the same static ids and counters to choose between a "LOOK BEHIND YOU"
 * warning and the full-screen face, then adds a rush warning and a collector blink. On the title
 * screen, Init.Post moves or hides buttons, Render.Pre paints the background and cancels vanilla
 * drawing, and Render.Post draws button art, labels and glitch effects.
 */
package com.norvivex.palewatcher.client;

import com.norvivex.palewatcher.PaleWatcherMod;
import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.math.Axis;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Shell32;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryUtil;

@Mod.EventBusSubscriber(modid = "palewatcher", value = Dist.CLIENT)
public final class ClientForgeEvents {
    /**
     * Drawn by drawCloseFace, which scales the whole 256x256 texture to the computed size.
     */
    private static final ResourceLocation HEAD_TEXTURE = new ResourceLocation("palewatcher", "textures/entity/pale_watcher_head_peek.png");
    /**
     * Loaded by applyCustomWindowIcon and converted to raw RGBA bytes for GLFW.
     */
    private static final ResourceLocation WINDOW_ICON = new ResourceLocation("palewatcher", "textures/gui/window_icon.png");
    /**
     * Stretched over the whole title screen from a 512x768 texture region.
     */
    private static final ResourceLocation TITLE_BACKGROUND = new ResourceLocation("palewatcher", "textures/gui/title_background.png");
    private static final ResourceLocation TITLE_BRAND = new ResourceLocation("palewatcher", "textures/gui/title_brand.png");
    /**
     * Sprite sheet of 512x64 button strips: drawTitleButton picks a strip by button index, and
     * hovered strips start at v=384.
     */
    private static final ResourceLocation TITLE_MENU = new ResourceLocation("palewatcher", "textures/gui/title_menu.png");
    private static final String[] CURSED_SPLASHES = {
        "H0m3?",
        "do n0t open",
        "l00k out5ide",
        "it saw the menu",
        "wh3re is your door",
        "turn ar0und",
        "thE fAce 0ut5ide",
        "n0 wind0ws left",
        "run later",
        "it is already here"
    };
    /**
     * Pool for glitchText: substitution uses each entry's first char, and the appended suffix uses
     * the whole entry.
     */
    private static final String[] GLITCH_GLYPHS = {"\u25A1", "\u25A0", "\u25CC", "\u25CA", "\u2592", "\u2593", "\u2588", "\u258C", "0", "1", "?", "!", "/", "\\", ":", ";", "_", "-", "x", "o"};
    /**
     * Entity id of the watcher whose face is being revealed, or -1 for none; written on the tick
     * and read by the overlay to choose face or warning.
     */
    private static int lockedCloseFaceId = -1;
    /**
     * Id of the nearest close-face watcher seen last tick; when it changes, the lock and both
     * counters restart.
     */
    private static int trackedCloseFaceId = -1;
    /**
     * Ticks since the tracked watcher became nearest; it drives when the warning text appears and
     * how hard it shakes.
     */
    private static int closeFaceWarningTicks;
    /**
     * Ticks since the lock; the camera pull starts at 4 and the face zoom eases over 24.
     */
    private static int closeFaceRevealTicks;
    /**
     * Set only after glfwSetWindowIcon runs, so a missing resource or a failure makes the next
     * tick try again.
     */
    private static boolean customWindowIconApplied;
    /**
     * Also set on non-Windows systems without any attempt; after a failure it is retried only
     * while the window icon is still unapplied.
     */
    private static boolean customTaskbarIdentityApplied;

    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in both START and END phases; filtering to END runs the logic once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Runs before the player check so the icon is applied on the title screen too.
        applyCustomWindowIcon(minecraft);
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        // Nearest candidate by squared feet-to-feet distance within a box inflated 80 blocks
        // around the player's block; the overlay repeats this query.
        PaleWatcherEntity targetedWatcher = minecraft.level.getEntitiesOfClass(
                PaleWatcherEntity.class,
                new AABB(player.blockPosition()).inflate(80.0D),
                PaleWatcherEntity::isCloseFaceVisual
            ).stream()
            .min((first, second) -> Double.compare(distanceSquared(first, player), distanceSquared(second, player)))
            .orElse(null);

        // With no candidate, all state is cleared so a later appearance starts from a fresh
        // warning.
        if (targetedWatcher == null) {
            lockedCloseFaceId = -1;
            trackedCloseFaceId = -1;
            closeFaceWarningTicks = 0;
            closeFaceRevealTicks = 0;
            return;
        }

        // Switching to another watcher unlocks and restarts both counters, so a lock never carries
        // over between entities.
        if (trackedCloseFaceId != targetedWatcher.getId()) {
            trackedCloseFaceId = targetedWatcher.getId();
            lockedCloseFaceId = -1;
            closeFaceWarningTicks = 0;
            closeFaceRevealTicks = 0;
        }

        // The warning counter grows every tick, whether or not the player is looking.
        closeFaceWarningTicks++;
        // Before the lock, progress needs the view inside the cone from isTurningTowardCloseFace;
        // once locked, looking away no longer stops the reveal.
        if (lockedCloseFaceId != targetedWatcher.getId() && !isTurningTowardCloseFace(player, targetedWatcher)) {
            return;
        }

        if (lockedCloseFaceId != targetedWatcher.getId()) {
            lockedCloseFaceId = targetedWatcher.getId();
            closeFaceRevealTicks = 0;
        }
        closeFaceRevealTicks++;
        // On reveal ticks 1 to 3 the overlay already shows the face, but the camera is not moved
        // until tick 4.
        if (closeFaceRevealTicks < 4) {
            return;
        }

        // Once revealed, drag the player's view toward the watcher's face.
        Vec3 faceOrigin = targetedWatcher.position().add(0.0D, 1.55D, 0.0D);
        Vec3 eyeOrigin = player.getEyePosition();
        double deltaX = faceOrigin.x - eyeOrigin.x;
        double deltaY = faceOrigin.y - eyeOrigin.y;
        double deltaZ = faceOrigin.z - eyeOrigin.z;
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        // Minecraft yaw 0 faces +Z, hence the -90 offset: a watcher straight along +Z gives
        // atan2(1,0)=90 degrees, then 90-90=0. Pitch is negated because looking up is negative
        // pitch.
        float targetYaw = (float) (Mth.atan2(deltaZ, deltaX) * Mth.RAD_TO_DEG) - 90.0F;
        float targetPitch = (float) -(Mth.atan2(deltaY, horizontalDistance) * Mth.RAD_TO_DEG);
        // The fraction of the remaining angle closed per tick grows: tick 4 gives 0.30+0.10=0.40,
        // and from tick 17 on (0.725) it clamps at 0.72.
        float turnAmount = Mth.clamp(0.30F + closeFaceRevealTicks * 0.025F, 0.30F, 0.72F);
        // rotLerp takes the short way around the yaw wrap; pitch uses plain lerp because it stays
        // within plus or minus 90.
        player.setYRot(Mth.rotLerp(turnAmount, player.getYRot(), targetYaw));
        player.setXRot(Mth.lerp(turnAmount, player.getXRot(), targetPitch));
        // Head and body yaw are matched to the new view so the model does not lag behind the
        // forced turn.
        player.yHeadRot = player.getYRot();
        player.yBodyRot = player.getYRot();
    }

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        int screenWidth = event.getWindow().getGuiScaledWidth();
        int screenHeight = event.getWindow().getGuiScaledHeight();
        GuiGraphics graphics = event.getGuiGraphics();
        // The player's tick count serves as the animation clock for all shake offsets in this
        // overlay.
        long time = player.tickCount;

        PaleWatcherEntity closeFaceWatcher = minecraft.level.getEntitiesOfClass(
                PaleWatcherEntity.class,
                new AABB(player.blockPosition()).inflate(80.0D),
                PaleWatcherEntity::isCloseFaceVisual
            ).stream()
            .min((first, second) -> Double.compare(distanceSquared(first, player), distanceSquared(second, player)))
            .orElse(null);

        if (closeFaceWatcher != null) {
            // The face is drawn only for the locked watcher; a tracked but unlocked one gets the
            // warning, which hides itself until its counter allows.
            if (closeFaceWatcher.getId() == lockedCloseFaceId) {
                drawCloseFace(graphics, screenWidth, screenHeight, time, closeFaceRevealTicks, closeFaceWatcher.getId());
            } else {
                drawCloseFaceWarning(graphics, minecraft, screenWidth, screenHeight, time);
            }
        }

        // The box reaches 55 blocks per axis, and the filter then keeps only watchers under 50
        // blocks (2500 squared) in true distance.
        PaleWatcherEntity rushingWatcher = minecraft.level.getEntitiesOfClass(
                PaleWatcherEntity.class,
                new AABB(player.blockPosition()).inflate(55.0D),
                watcher -> watcher.getWatcherState() == PaleWatcherEntity.STATE_RUSHING
            ).stream()
            .filter(watcher -> distanceSquared(watcher, player) < 2500.0D)
            .min((first, second) -> Double.compare(distanceSquared(first, player), distanceSquared(second, player)))
            .orElse(null);

        if (rushingWatcher != null) {
            drawRunWarning(graphics, minecraft, screenWidth, screenHeight, time);
            drawRushDistance(graphics, minecraft, player, rushingWatcher, screenWidth, screenHeight, time);
        }

        // Takes the first match rather than the nearest; the collector's scene tick drives the
        // blink timing.
        CollectorEntity blinkingCollector = minecraft.level.getEntitiesOfClass(
                CollectorEntity.class,
                new AABB(player.blockPosition()).inflate(48.0D),
                collector -> collector.getCollectorPhase() == CollectorEntity.PHASE_BEDSIDE_INSPECTING
                    && collector.isAssignedTo(player.getUUID())
            ).stream()
            .findFirst()
            .orElse(null);
        if (blinkingCollector != null) {
            drawCollectorBlink(graphics, screenWidth, screenHeight, blinkingCollector.getSceneTick());
        }
    }

    /**
     * HIGHEST priority cancels the message before lower-priority listeners see it. The match is on
     * the English text, lowercased. The message arrives before the client learns that its player
     * sleeps, so the sleep state is not checked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideImpossibleSleepMessage(ClientChatReceivedEvent.System event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }

        // Lowercasing with Locale.ROOT keeps the match independent of the system's default locale.
        String message = event.getMessage().getString().toLowerCase(Locale.ROOT);
        if (message.contains("no amount of rest") && message.contains("night")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void distortMusic(PlaySoundEvent event) {
        // Every music track plays as its slowed, wavering copy; a copy is never distorted again.
        SoundInstance sound = event.getSound();
        if (sound != null && sound.getSource() == SoundSource.MUSIC && !(sound instanceof DistortedMusicSound)) {
            event.setSound(new DistortedMusicSound(sound));
        }
    }

    private static void drawCollectorBlink(GuiGraphics graphics, int screenWidth, int screenHeight, int blinkTick) {
        // Lids grow from the top and bottom edges; each is capped at half the height plus 2 so
        // they overlap at the centre. For example, a 240 px tall screen at closure 0.5 gives
        // round(122*0.5)=61 px per lid.
        float closingProgress = collectorBlinkClosure(blinkTick);
        if (closingProgress <= 0.0F) {
            return;
        }
        int lidHeight = Math.min(screenHeight / 2 + 2, Math.round((screenHeight / 2.0F + 2.0F) * closingProgress));
        graphics.fill(0, 0, screenWidth, lidHeight, 0xFF000000);
        graphics.fill(0, screenHeight - lidHeight, screenWidth, screenHeight, 0xFF000000);
        // Near full closure the whole screen is filled, covering any rounding gap between the
        // lids.
        if (closingProgress >= 0.92F) {
            graphics.fill(0, 0, screenWidth, screenHeight, 0xFF000000);
        }
    }

    /**
     * Three blinks start at scene ticks 30, 62 and 94, each lasting 12 ticks: closing over local
     * ticks 0 to 3, shut for 4 to 7, opening over 8 to 11. For example, tick 40 is local 10,
     * giving 1-3/4=0.25 and a smoothStep of 0.15625. The windows do not overlap, so taking the max
     * only matters within one window.
     */
    private static float collectorBlinkClosure(int blinkTick) {
        float closure = 0.0F;
        for (int start: new int[]{30, 62, 94}) {
            int localTick = blinkTick - start;
            if (localTick < 0 || localTick > 11) {
                continue;
            }
            if (localTick <= 3) {
                closure = Math.max(closure, smoothStep(localTick / 3.0F));
            } else if (localTick <= 7) {
                closure = 1.0F;
            } else {
                closure = Math.max(closure, smoothStep(1.0F - ((localTick - 7) / 4.0F)));
            }
        }
        return closure;
    }

    /**
     * Clamped cubic ease 3x^2-2x^3: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
     */
    private static float smoothStep(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void applyCustomWindowIcon(Minecraft minecraft) {
        if (customWindowIconApplied) {
            return;
        }

        // The taskbar identity is attempted before the icon resource is looked up, so it still
        // runs when the icon file is absent.
        applyCustomTaskbarIdentity();

        Optional<Resource> resource = minecraft.getResourceManager().getResource(WINDOW_ICON);
        if (resource.isEmpty()) {
            return;
        }

        try (InputStream stream = resource.get().open(); NativeImage image = NativeImage.read(stream)) {
            // Native memory outside the Java heap, width*height*4 bytes; the finally block frees
            // it and the GLFWImage struct whether or not the icon call succeeded.
            ByteBuffer pixels = MemoryUtil.memAlloc(image.getWidth() * image.getHeight() * 4);
            GLFWImage.Buffer icon = GLFWImage.malloc(1);
            try {
                // NativeImage stores ABGR; GLFW expects bytes in RGBA order.
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // The low byte holds red, so writing low to high emits R, G, B, A.
                        int abgr = image.getPixelRGBA(x, y);
                        pixels.put((byte) (abgr & 0xFF));
                        pixels.put((byte) ((abgr >>> 8) & 0xFF));
                        pixels.put((byte) ((abgr >>> 16) & 0xFF));
                        pixels.put((byte) ((abgr >>> 24) & 0xFF));
                    }
                }
                // flip sets the limit to the bytes written and the position back to 0 so GLFW
                // reads the whole image from the start.
                pixels.flip();
                icon.position(0)
                    .width(image.getWidth())
                    .height(image.getHeight())
                    .pixels(pixels);
                // GLFW copies the image data before returning, which allows the buffers to be
                // freed right after.
                GLFW.glfwSetWindowIcon(minecraft.getWindow().getWindow(), icon.position(0));
                customWindowIconApplied = true;
            } finally {
                icon.free();
                MemoryUtil.memFree(pixels);
            }
        } catch (IOException | RuntimeException exception) {
            PaleWatcherMod.LOGGER.error("Could not apply Pale Watcher window icon", exception);
        }
    }

    private static void applyCustomTaskbarIdentity() {
        if (customTaskbarIdentityApplied) {
            return;
        }

        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Other systems are marked done at once, so the Windows-only Shell32 call is never reached
        // there.
        if (!osName.contains("win")) {
            customTaskbarIdentityApplied = true;
            return;
        }

        try {
            // Windows uses the explicit AppUserModelID to group this process's taskbar buttons and
            // pick their icon; LinkageError covers JNA failing to load the native library.
            Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(new WString("PaleStudio.TheFaceOutside.Minecraft"));
            customTaskbarIdentityApplied = true;
        } catch (RuntimeException | LinkageError exception) {
            PaleWatcherMod.LOGGER.error("Could not apply Pale Watcher Windows taskbar identity", exception);
        }
    }

    private static void drawCloseFace(GuiGraphics graphics, int screenWidth, int screenHeight, long time, int revealTicks, int watcherId) {
        // Zoom progress over 24 reveal ticks with an ease-out curve, 1-(1-p)^2, so it grows
        // fastest at first.
        float revealProgress = Mth.clamp(revealTicks / 24.0F, 0.0F, 1.0F);
        float eased = 1.0F - (1.0F - revealProgress) * (1.0F - revealProgress);
        // Shake offsets cycle -1, 0, 1 times the strength, which rises from 2 to 5 at reveal tick
        // 10.
        int shake = revealTicks < 10 ? 2 : 5;
        int offsetX = (int) ((time % 3L) - 1L) * shake;
        int offsetY = (int) (((time / 2L) % 3L) - 1L) * Math.max(1, shake - 1);
        // After tick 14, two of every five ticks tilt by 4.5 degrees, alternating sign per
        // five-tick block: tick 15 gives +4.5 and tick 20 gives -4.5.
        float flicker = revealTicks > 14 && revealTicks % 5 < 2 ? (revealTicks / 5 % 2 == 0 ? -4.5F : 4.5F) : 0.0F;
        // The tilt direction depends on the id's parity, so it stays fixed for one watcher.
        float rotation = (watcherId & 1) == 0 ? -10.0F : 10.0F;
        // The size goes from 0.72 to 1.34 times the larger screen side, so at full reveal the face
        // overflows the screen: an 854-wide GUI reaches about 1144 px.
        int size = (int) (Math.max(screenWidth, screenHeight) * (0.72F + eased * 0.62F));

        graphics.pose().pushPose();
        graphics.pose().translate(screenWidth / 2.0F + offsetX, screenHeight / 2.0F + offsetY, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(rotation + flicker));
        graphics.blit(HEAD_TEXTURE, -size / 2, -size / 2, size, size, 0.0F, 0.0F, 256, 256, 256, 256);
        graphics.pose().popPose();
    }

    private static void drawCloseFaceWarning(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight, long time) {
        // Hidden for the first 7 ticks, then blinks off for 2 of every 16 ticks.
        if (closeFaceWarningTicks < 8 || closeFaceWarningTicks % 16 < 2) {
            return;
        }

        // The shake grows one step per 18 ticks up to 5; vertical shake begins only at strength 2,
        // at 36 ticks.
        int shake = Math.min(5, closeFaceWarningTicks / 18);
        int offsetX = shake == 0 ? 0 : (int) ((time % 3L) - 1L) * shake;
        int offsetY = shake < 2 ? 0 : (int) (((time / 2L) % 3L) - 1L) * (shake / 2);
        MutableComponent warning = Component.literal("LOOK BEHIND YOU").withStyle(ChatFormatting.GRAY, ChatFormatting.BOLD);
        float scale = 1.65F;
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        // Coordinates are divided by the scale because the pose is scaled, which centres the text
        // at 70% of the screen height.
        graphics.drawCenteredString(minecraft.font, warning, (int) ((screenWidth / 2.0F + offsetX) / scale), (int) ((screenHeight * 0.70F + offsetY) / scale), 0xFFE1E1E1);
        graphics.pose().popPose();
    }

    private static boolean isTurningTowardCloseFace(LocalPlayer player, PaleWatcherEntity watcher) {
        Vec3 toWatcher = watcher.position()
            .add(0.0D, 1.55D, 0.0D)
            .subtract(player.getEyePosition())
            .normalize();
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them; 0.22 admits views within about 77 degrees of the face.
        return player.getLookAngle().normalize().dot(toWatcher) > 0.22D;
    }

    private static void drawRunWarning(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight, long time) {
        // Both offsets step by 2 within -4 to 4, on separate cycles for x and y.
        int offsetX = (int) ((time % 5L) - 2L) * 2;
        int offsetY = (int) (((time / 2L) % 5L) - 2L) * 2;
        MutableComponent warning = Component.literal("RUN").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        float scale = 4.2F;
        graphics.pose().pushPose();
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawCenteredString(
            minecraft.font,
            warning,
            (int) ((screenWidth / 2.0F + offsetX) / scale),
            (int) ((screenHeight * 0.22F + offsetY) / scale),
            0xFFFF1111
        );
        graphics.pose().popPose();
    }

    private static void drawRushDistance(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player, PaleWatcherEntity watcher, int screenWidth, int screenHeight, long time) {
        // Rounded up to whole blocks from the squared feet distance, so 12.1 blocks shows as 13.
        int blocks = Math.max(0, (int) Math.ceil(Math.sqrt(distanceSquared(watcher, player))));
        int jitter = (int) ((time % 3L) - 1L);
        MutableComponent distance = Component.literal(blocks + " blocks away").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
        graphics.drawCenteredString(minecraft.font, distance, screenWidth / 2 + jitter, screenHeight - 38, 0xFFFF3333);
    }

    /**
     * Squared distance between feet positions, enough for nearest-entity comparisons without a
     * square root.
     */
    private static double distanceSquared(PaleWatcherEntity watcher, LocalPlayer player) {
        double dx = watcher.getX() - player.getX();
        double dy = watcher.getY() - player.getY();
        double dz = watcher.getZ() - player.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    @SubscribeEvent
    public static void onTitleScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen titleScreen) {
            // Init.Post runs after vanilla has added its widgets, so they can be moved, hidden or
            // cleared here.
            arrangeTitleWidgets(titleScreen.children(), titleScreen.width, titleScreen.height);
            hideVanillaSplash(titleScreen);
        }
    }

    /**
     * The mod's background, damage and brand replace the vanilla panorama, logo and buttons, so
     * the vanilla drawing is cancelled.
     */
    @SubscribeEvent
    public static void onTitleScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof TitleScreen titleScreen)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        graphics.blit(TITLE_BACKGROUND, 0, 0, titleScreen.width, titleScreen.height, 0.0F, 0.0F, 512, 768, 512, 768);
        // Wall-clock milliseconds divided by 50 give 20 steps per second, an animation clock that
        // does not depend on any player.
        drawCursedScreenDamage(graphics, titleScreen.width, titleScreen.height, Util.getMillis() / 50L);
        // The brand is drawn 180x100 and centred horizontally, 8 px from the top.
        graphics.blit(TITLE_BRAND, titleScreen.width / 2 - 90, 8, 180, 100, 0.0F, 0.0F, 512, 768, 512, 768);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onTitleScreenRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen titleScreen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();
        long time = Util.getMillis() / 50L;
        for (GuiEventListener listener : titleScreen.children()) {
            if (listener instanceof AbstractWidget widget && widget.visible
                    && titleButtonIndex(widget.getMessage().getString().toLowerCase(Locale.ROOT)) >= 0) {
                drawTitleButton(graphics, minecraft, widget, event.getMouseX(), event.getMouseY());
                graphics.drawCenteredString(minecraft.font, titleButtonLabel(widget.getMessage().getString()),
                        widget.getX() + widget.getWidth() / 2, widget.getY() + 6, 0xFFE8E0D8);
            }
        }
        drawMenuCorruption(graphics, minecraft, titleScreen.width, titleScreen.height, time);
        drawCursedWidgetFrames(graphics, titleScreen, time);
        // The splash is drawn last so it sits above the corruption and the frames.
        drawWatchingSplash(graphics, minecraft, titleScreen.width);
    }

    private static void arrangeTitleWidgets(List<? extends GuiEventListener> widgets, int screenWidth, int screenHeight) {
        // Menu column 164 wide and centred. On a 240 px tall screen, 240/2-48=72 is raised to 114,
        // so the rows fall at 114, 137, 160 and 183.
        int buttonX = screenWidth / 2 - 82;
        int buttonY = Math.max(114, screenHeight / 2 - 48);

        for (GuiEventListener listener : widgets) {
            if (!(listener instanceof AbstractWidget widget)) {
                continue;
            }
            // Matching uses the English label text, so other client languages leave buttons where
            // vanilla placed them.
            String label = widget.getMessage().getString().toLowerCase(Locale.ROOT);
            int buttonIndex = titleButtonIndex(label);
            if (buttonIndex >= 0) {
                widget.setX(buttonX);
                widget.setY(buttonY + buttonIndex * 23);
                widget.setWidth(164);
            } else if (isHiddenTitleButton(label)) {
                // Clearing active as well as visible keeps the hidden button from being clicked.
                widget.visible = false;
                widget.active = false;
            } else if (label.contains("language")) {
                widget.setX(10);
                widget.setY(screenHeight - 30);
            } else if (label.contains("accessibility")) {
                widget.setX(34);
                widget.setY(screenHeight - 30);
            }
        }
    }

    /**
     * Checks run in order on a lowercased label; -1 marks anything that is not one of the four
     * menu buttons.
     */
    private static int titleButtonIndex(String label) {
        if (label.contains("singleplayer")) {
            return 0;
        }
        if (label.contains("multiplayer")) {
            return 1;
        }
        if (label.contains("options")) {
            return 2;
        }
        if (label.contains("quit game")) {
            return 3;
        }
        return -1;
    }

    private static boolean isHiddenTitleButton(String label) {
        // "mods" must match exactly, while Realms only needs to be contained in the label.
        return label.contains("minecraft realms") || label.equals("mods");
    }

    private static void drawTitleButton(GuiGraphics graphics, Minecraft minecraft, AbstractWidget widget, int mouseX, int mouseY) {
        boolean hovered = widget.isMouseOver(mouseX, mouseY);
        String originalLabel = widget.getMessage().getString().toLowerCase(Locale.ROOT);
        int buttonIndex = titleButtonIndex(originalLabel);
        // Strips are 64 px apart per index, with hover strips offset by 384: hovered Options
        // (index 2) uses v=384+128=512.
        int v = (hovered ? 384 : 0) + buttonIndex * 64;
        // Art is drawn 200x25 at 18 px left of and 2 px above the widget, so it overhangs the 164
        // px button.
        graphics.blit(TITLE_MENU, widget.getX() - 18, widget.getY() - 2, 200, 25, 0.0F, v, 512, 64, 512, 768);
    }

    private static String titleButtonLabel(String originalLabel) {
        String label = originalLabel.toLowerCase(Locale.ROOT);
        if (label.contains("singleplayer")) {
            return "PLAY";
        }
        if (label.contains("multiplayer")) {
            return "MULTIPLAYER";
        }
        if (label.contains("options")) {
            return "OPTIONS";
        }
        if (label.contains("quit game")) {
            return "QUIT";
        }
        // Unrecognised labels are shown in uppercase.
        return originalLabel.toUpperCase(Locale.ROOT);
    }

    private static void hideVanillaSplash(TitleScreen titleScreen) {
        // Fields are found by type, not by name, and every field whose type is SplashRenderer or a
        // subtype is set to null.
        for (Field field : TitleScreen.class.getDeclaredFields()) {
            if (!SplashRenderer.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(titleScreen, null);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Failures are logged only at debug level, and the loop moves on to the next
                // field.
                PaleWatcherMod.LOGGER.debug("Could not hide vanilla title splash", exception);
            }
        }
    }

    /**
     * Checks run in order and the first match wins; any other label keeps its text in gray.
     */
    private static Component cursedMenuLabel(String originalLabel) {
        String label = originalLabel.toLowerCase();
        if (label.contains("singleplayer")) {
            return Component.literal("Enter Alone").withStyle(ChatFormatting.DARK_RED);
        }
        if (label.contains("multiplayer")) {
            return Component.literal("Bring Them").withStyle(ChatFormatting.DARK_RED);
        }
        if (label.contains("minecraft realms")) {
            return Component.literal("No Safe Worlds").withStyle(ChatFormatting.DARK_RED);
        }
        if (label.contains("options")) {
            return Component.literal("Settings?").withStyle(ChatFormatting.GRAY);
        }
        if (label.contains("quit")) {
            return Component.literal("Leave Before It Sees").withStyle(ChatFormatting.DARK_RED);
        }
        if (label.contains("language")) {
            return Component.literal("Voices").withStyle(ChatFormatting.GRAY);
        }
        if (label.contains("accessibility")) {
            return Component.literal("Eyes").withStyle(ChatFormatting.GRAY);
        }
        return Component.literal(originalLabel).withStyle(ChatFormatting.GRAY);
    }

    private static void drawWatchingSplash(GuiGraphics graphics, Minecraft minecraft, int screenWidth) {
        // Placed 92 px right of centre, rotated -18 degrees and scaled 1.35 around that point,
        // since it is drawn at the translated origin.
        int x = screenWidth / 2 + 92;
        int y = 46;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().mulPose(Axis.ZP.rotationDegrees(-18.0F));
        graphics.pose().scale(1.35F, 1.35F, 1.0F);
        graphics.drawCenteredString(minecraft.font, "Its watching", 0, 0, 0xFFFFF21A);
        graphics.pose().popPose();
    }

    /**
     * Deterministic for a given time, with 1 to 4 positions overwritten. For example, "run" at
     * time 5 gets 2 corruptions: index 35 mod 3 = 2 becomes glyph 5 and index 46 mod 3 = 1 becomes
     * glyph 10. An empty string ends the loop at once.
     */
    private static String glitchText(String source, long time) {
        StringBuilder builder = new StringBuilder(source);
        int corruptions = 1 + (int) (time % 4L);
        for (int i = 0; i < corruptions; i++) {
            if (builder.length() <= 0) {
                break;
            }
            int index = Math.floorMod(time * 7L + i * 11L, builder.length());
            // A hit on a space is skipped, but it still uses up one of the corruptions.
            if (builder.charAt(index) == ' ') {
                continue;
            }
            builder.setCharAt(index, GLITCH_GLYPHS[Math.floorMod(time + i * 5L, GLITCH_GLYPHS.length)].charAt(0));
        }
        // Every tenth time value also appends a space and one glyph, lengthening the text.
        if (time % 10L == 0L) {
            builder.append(" ").append(GLITCH_GLYPHS[(int) (time % GLITCH_GLYPHS.length)]);
        }
        return builder.toString();
    }

    private static void drawMenuCorruption(GuiGraphics graphics, Minecraft minecraft, int screenWidth, int screenHeight, long time) {
        int centerX = screenWidth / 2;
        int topY = Math.max(90, screenHeight / 4 + 42);
        List<String> menuHints = List.of(
            "the button moved",
            "do not pick singleplayer",
            "it waits behind glass",
            "settings cannot help",
            "your world remembers"
        );
        for (int i = 0; i < menuHints.size(); i++) {
            // Each hint shows for 9 of every 17 time units, phase-shifted by 3 per hint so they
            // appear at different times.
            if ((time + i * 3L) % 17L >= 9L) {
                continue;
            }
            // The time offset of 31 per hint makes each hint corrupt differently.
            String text = glitchText(menuHints.get(i), time + i * 31L);
            // Even hints sit 128 px left of centre and odd ones 124 px right, jittered by -2 to 2
            // px.
            int x = centerX - 128 + (i % 2) * 252 + (int) ((time + i) % 5L) - 2;
            int y = topY + i * 22 + (int) (((time / 2L + i) % 3L) - 1L);
            graphics.drawString(minecraft.font, text, x, y, 0x77B30000, false);
        }

        // The scanline is visible for 7 of every 23 units and sweeps over 66 px below topY+30.
        if (time % 23L < 7L) {
            int scanlineY = topY + 30 + (int) (time % 66L);
            graphics.fill(centerX - 112, scanlineY, centerX + 112, scanlineY + 1, 0x66FF0000);
            graphics.fill(centerX - 96, scanlineY + 2, centerX + 96, scanlineY + 3, 0x55000000);
        }
    }

    private static void drawCursedScreenDamage(GuiGraphics graphics, int screenWidth, int screenHeight, long time) {
        // A light darkening over the whole screen, then darker bands along every edge.
        graphics.fill(0, 0, screenWidth, screenHeight, 0x33000000);
        graphics.fill(0, 0, screenWidth, 22, 0x77000000);
        graphics.fill(0, screenHeight - 28, screenWidth, screenHeight, 0x88000000);
        graphics.fill(0, 0, 28, screenHeight, 0x66000000);
        graphics.fill(screenWidth - 28, 0, screenWidth, screenHeight, 0x66000000);
        for (int i = 0; i < 12; i++) {
            // Twelve dark red lines scroll down 11 px per time unit; Math.max(1, ...) avoids a
            // modulus by zero on a zero-height screen.
            int y = Math.floorMod(time * 11L + i * 41L, Math.max(1, screenHeight));
            // Alpha steps 30, 46, 62, 78 by i mod 4.
            int alpha = 30 + (i % 4) * 16;
            graphics.fill(0, y, screenWidth, y + 1, (alpha << 24) | 0x00330000);
        }
        // A 2 px vertical red streak appears for 10 of every 29 units.
        if (time % 29L < 10L) {
            int x = Math.floorMod(time * 17L, Math.max(1, screenWidth));
            graphics.fill(x, 0, Math.min(screenWidth, x + 2), screenHeight, 0x33AA0000);
        }
    }

    private static void drawCursedWidgetFrames(GuiGraphics graphics, Screen screen, long time) {
        // Counts only visible widgets, so each frame's jitter phase depends on the widget's place
        // in the children list.
        int index = 0;
        for (GuiEventListener listener : screen.children()) {
            if (!(listener instanceof AbstractWidget widget) || !widget.visible) {
                continue;
            }
            int jitterX = (int) Math.floorMod(time + index * 3L, 3L) - 1;
            int jitterY = (int) Math.floorMod(time / 2L + index * 5L, 3L) - 1;
            int left = widget.getX() - 3 + jitterX;
            int top = widget.getY() - 2 + jitterY;
            int right = widget.getX() + widget.getWidth() + 3 + jitterX;
            int bottom = widget.getY() + widget.getHeight() + 2 + jitterY;
            // Side borders turn bright red for 5 of every 19 units, phase-shifted per widget; top
            // and bottom stay dark.
            int color = (time + index) % 19L < 5L ? 0xAA8B0000 : 0x66440000;
            graphics.fill(left, top, right, top + 1, 0x99000000);
            graphics.fill(left, bottom - 1, right, bottom, 0x99000000);
            graphics.fill(left, top, left + 1, bottom, color);
            graphics.fill(right - 1, top, right, bottom, color);

            if ((time + index * 7L) % 23L < 8L) {
                // The tear row stays within the widget from 4 px below its top; Math.max(1, ...)
                // keeps widgets 8 px tall or less from a modulus by zero.
                int tearY = widget.getY() + 4 + Math.floorMod(time + index, Math.max(1, widget.getHeight() - 8));
                graphics.fill(widget.getX() + 6, tearY, widget.getX() + widget.getWidth() - 6, tearY + 1, 0x88B00000);
            }
            index++;
        }
    }
}
