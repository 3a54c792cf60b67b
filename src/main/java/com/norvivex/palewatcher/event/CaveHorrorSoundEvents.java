/*
 * Plays a random sound from a fixed list near a player who is in a deep cave, at a per-player
 * interval scaled by HorrorProgressionEvents.caveSoundCooldown. The tick handler does its work
 * only when f_19797_ is a multiple of 20 and keeps the next allowed m_46467_ time in
 * NEXT_SOUND_TICK. That entry is removed when the player fails isDeepCave or logs out, so going
 * back into a cave starts a fresh, shorter delay.
 */
package com.norvivex.palewatcher.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class CaveHorrorSoundEvents {
    /**
     * Keyed by player UUID, with m_46467_ times as values; only the left-cave and logout paths
     * remove entries.
     */
    private static final Map<UUID, Long> NEXT_SOUND_TICK = new HashMap<>();
    /**
     * Resource paths looked up on each play; a name with no registered event plays nothing, but
     * the timer is still reset below.
     */
    private static final String[] CAVE_SOUNDS = {
            "block.stone.break",
            "block.deepslate.break",
            "block.gravel.break",
            "block.wood.break",
            "item.bucket.empty",
            "block.water.ambient",
            "block.furnace.fire_crackle",
            "block.campfire.crackle",
            "block.chest.open",
            "block.iron_door.open"
    };

    private CaveHorrorSoundEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 20 != 0) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (!isDeepCave(level, player.m_20183_())) {
            NEXT_SOUND_TICK.remove(player.m_20148_());
            return;
        }

        float coolDownScale = HorrorProgressionEvents.caveSoundCooldown(level);
        // The first tick in a cave seeds a delay of 10 plus m_188503_(16) seconds, scaled; a draw
        // of 5 with scale 1.5 gives round(20*15*1.5) = 450 ticks.
        long next = NEXT_SOUND_TICK.computeIfAbsent(player.m_20148_(), id -> now + Math.round(20L * (10 + level.f_46441_.m_188503_(16)) * coolDownScale));
        if (now < next) {
            return;
        }

        String soundName = CAVE_SOUNDS[level.f_46441_.m_188503_(CAVE_SOUNDS.length)];
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(soundName));
        if (sound != null) {
            // Radius is 5 plus ten times m_188500_(), so a value of 0.5 places the sound 10 blocks
            // out horizontally; Y is the player's minus 2 plus m_188503_(7).
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = 5.0 + level.f_46441_.m_188500_() * 10.0;
            BlockPos pos = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * radius,
                    player.m_20186_() - 2.0 + level.f_46441_.m_188503_(7),
                    player.m_20189_() + Math.sin(angle) * radius
            );
            // With m_188501_() returning 0.5 for both, volume is 0.45 and pitch is 0.76.
            float volume = 0.30F + level.f_46441_.m_188501_() * 0.30F;
            float pitch = 0.62F + level.f_46441_.m_188501_() * 0.28F;
            level.m_5594_(null, pos, sound, SoundSource.AMBIENT, volume, pitch);
        }

        // Later gaps use 14 plus m_188503_(28) seconds; a draw of 10 at scale 1.0 gives 480 ticks.
        NEXT_SOUND_TICK.put(player.m_20148_(), now + Math.round(20L * (14 + level.f_46441_.m_188503_(28)) * coolDownScale));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NEXT_SOUND_TICK.remove(event.getEntity().m_20148_());
    }

    /**
     * All three must hold: m_45527_ false at the position, Y more than 8 below m_5736_(), and
     * block light under 7.
     */
    private static boolean isDeepCave(ServerLevel level, BlockPos pos) {
        return !level.m_45527_(pos)
                && pos.m_123342_() < level.m_5736_() - 8
                && level.m_45517_(LightLayer.BLOCK, pos) < 7;
    }
}
