/*
 * Smoke test of startup: it starts a host, then checks that the mod's event subscribers are
 * registered, that its registries hold the expected sounds and spawn egg, and that its network
 * channel delivers an emergency broadcast to the player's client.
 */
package com.norvivex.palewatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvivex.palewatcher.network.ModNetwork;

import host.Host;
import host.Out;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class StartupTest {
    @Test
    void hostLoadsTheModFillsItsRegistriesAndOpensItsChannel() {
        Host host = Host.start(1);

        assertTrue(Host.subscribers().containsAll(java.util.List.of("ModNetwork MOD", "EmergencyBroadcastEvents FORGE",
                "PlayerGuideEvents FORGE", "EmergencyBroadcastClient FORGE")), Host.subscribers().toString());
        // Counts only sounds in the palewatcher namespace, so the game's own sound events do not
        // affect the expected total of 19.
        long sounds = ForgeRegistries.SOUND_EVENTS.getValues().stream()
                .filter(sound -> sound.getLocation().getNamespace().equals("palewatcher")).count();
        assertEquals(19, sounds);
        assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("palewatcher", "bone_snap")));
        assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("palewatcher", "collector_whisper_10")));
        assertInstanceOf(ForgeSpawnEggItem.class, ForgeRegistries.ITEMS.getValue(new ResourceLocation("palewatcher", "pale_watcher_spawn_egg")));

        // Drains output left over from startup, so the next assertion sees only the lines the
        // broadcast produces.
        Out.take();
        ModNetwork.sendEmergencyBroadcast(host.player, 1);
        // Order matters: the packet is logged first, then the game music is stopped before the
        // broadcast sound starts.
        assertEquals(java.util.List.of("packet EmergencyBroadcastPacket to Dev", "client-sound-stop minecraft:music.game",
                "client-sound palewatcher:emergency_broadcast_2 master volume 1.00 pitch 1.00"), Out.take());
    }
}
