package com.norvivex.palewatcher.client.sound;

import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher", value = Dist.CLIENT)
public final class RushSoundEvents {
    /**
     * At most one scream is tracked. It is stopped before this field is cleared or replaced while a
     * level is loaded; the sound's own tick check handles the watcher going away.
     */
    private static RushScreamSound activeSound;

    private RushSoundEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            activeSound = null;
            return;
        }

        // Takes whichever rushing watcher the query returns first within 96 blocks. The list is
        // not sorted by distance.
        PaleWatcherEntity rushingWatcher = minecraft.f_91073_.m_6443_(PaleWatcherEntity.class,
                new AABB(player.m_20183_()).m_82400_(96.0),
                watcher -> watcher.getWatcherState() == PaleWatcherEntity.STATE_RUSHING).stream()
                .findFirst()
                .orElse(null);

        if (rushingWatcher == null) {
            if (activeSound != null) {
                minecraft.m_91106_().m_120399_(activeSound);
            }
            activeSound = null;
            return;
        }

        // A new sound is created only when there is none, m_7801_ returns true, or the target
        // changed, so a playing scream is not restarted every tick.
        if (activeSound != null && !activeSound.m_7801_() && activeSound.matches(rushingWatcher)) {
            return;
        }

        if (activeSound != null) {
            minecraft.m_91106_().m_120399_(activeSound);
        }
        activeSound = new RushScreamSound(rushingWatcher);
        minecraft.m_91106_().m_120367_(activeSound);
    }
}
