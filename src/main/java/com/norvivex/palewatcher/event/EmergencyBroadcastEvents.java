/*
 * Once per night, from night index 2 on, gives each player in the Level.f_46428_ level a 0.28 roll
 * to receive ModNetwork.sendEmergencyBroadcast after a random delay. The level tick handler runs
 * when m_46467_ is a multiple of 20, records the rolled night number in CHECKED_NIGHT, and holds
 * the pending send time in SCHEDULED_AT. A pending send is dropped once the night window closes.
 */
package com.norvivex.palewatcher.event;

import com.norvivex.palewatcher.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class EmergencyBroadcastEvents {
    private static final Map<UUID, Long> CHECKED_NIGHT = new HashMap<>();
    private static final Map<UUID, Long> SCHEDULED_AT = new HashMap<>();

    private EmergencyBroadcastEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != Level.f_46428_ || level.m_46467_() % 20L != 0L) {
            return;
        }

        long dayTime = level.m_46468_();
        // Night 0 is the first 24000-tick cycle; dayTime 61000 is night 2 at progress 13000, which
        // is active.
        long night = Math.floorDiv(dayTime, 24_000L);
        long dayProgress = Math.floorMod(dayTime, 24_000L);
        boolean activeNight = dayProgress >= 13_000L && dayProgress < 22_500L;

        for (ServerPlayer player : level.m_6907_()) {
            UUID playerId = player.m_20148_();
            if (!activeNight || night < 2L) {
                SCHEDULED_AT.remove(playerId);
                continue;
            }

            // The Long.MIN_VALUE default means a player's first night seen always gets a roll.
            long checkedNight = CHECKED_NIGHT.getOrDefault(playerId, Long.MIN_VALUE);
            if (checkedNight != night) {
                CHECKED_NIGHT.put(playerId, night);
                if (player.m_217043_().m_188501_() < 0.28F) {
                    // Delay is 500 plus m_188503_(1900) ticks; a draw of 1000 sends 1500 ticks
                    // later, unless the window ends first and the entry is removed.
                    SCHEDULED_AT.put(playerId, level.m_46467_() + 500L + player.m_217043_().m_188503_(1_900));
                }
            }

            Long scheduledAt = SCHEDULED_AT.get(playerId);
            if (scheduledAt != null && level.m_46467_() >= scheduledAt) {
                int style = player.m_217043_().m_188503_(4);
                ModNetwork.sendEmergencyBroadcast(player, style);
                SCHEDULED_AT.remove(playerId);
            }
        }
    }
}
