/*
 * Registers the mod's sound events and gives index-based access to two numbered families of them,
 * emergency broadcasts and collector whispers. Each event's id reuses its registry name in the
 * palewatcher namespace. The two lookup methods wrap any int into their list with floorMod, so
 * callers can pass raw counters or random values without range checks.
 */
package com.norvivex.palewatcher.registry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {

    /**
     * Declared first because broadcast and whisper read it while the later static fields are
     * initialised; moving it below them would make those calls hit a null field.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "palewatcher");

    public static final RegistryObject<SoundEvent> RUSH_SCREAM = SOUND_EVENTS.register("rush_scream",
            () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", "rush_scream")));

    public static final RegistryObject<SoundEvent> RUSH_WARNING = SOUND_EVENTS.register("rush_warning",
            () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", "rush_warning")));

    public static final RegistryObject<SoundEvent> BEHIND_BREATH = SOUND_EVENTS.register("behind_breath",
            () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", "behind_breath")));

    public static final RegistryObject<SoundEvent> FACE_STING = SOUND_EVENTS.register("face_sting",
            () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", "face_sting")));

    public static final RegistryObject<SoundEvent> BONE_SNAP = SOUND_EVENTS.register("bone_snap",
            () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", "bone_snap")));

    public static final RegistryObject<SoundEvent> EMERGENCY_BROADCAST_1 = broadcast("emergency_broadcast_1");
    public static final RegistryObject<SoundEvent> EMERGENCY_BROADCAST_2 = broadcast("emergency_broadcast_2");
    public static final RegistryObject<SoundEvent> EMERGENCY_BROADCAST_3 = broadcast("emergency_broadcast_3");
    public static final RegistryObject<SoundEvent> EMERGENCY_BROADCAST_4 = broadcast("emergency_broadcast_4");
    /**
     * Must stay after the four fields it lists: List.of rejects null elements, so building it
     * earlier would fail class initialisation.
     */
    private static final List<RegistryObject<SoundEvent>> EMERGENCY_BROADCASTS = List.of(
            EMERGENCY_BROADCAST_1,
            EMERGENCY_BROADCAST_2,
            EMERGENCY_BROADCAST_3,
            EMERGENCY_BROADCAST_4);

    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_1 = whisper("collector_whisper_1");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_2 = whisper("collector_whisper_2");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_3 = whisper("collector_whisper_3");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_4 = whisper("collector_whisper_4");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_5 = whisper("collector_whisper_5");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_6 = whisper("collector_whisper_6");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_7 = whisper("collector_whisper_7");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_8 = whisper("collector_whisper_8");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_9 = whisper("collector_whisper_9");
    public static final RegistryObject<SoundEvent> COLLECTOR_WHISPER_10 = whisper("collector_whisper_10");
    /**
     * List order defines the index mapping, so index 0 is COLLECTOR_WHISPER_1 and index 9 is
     * COLLECTOR_WHISPER_10.
     */
    private static final List<RegistryObject<SoundEvent>> COLLECTOR_WHISPERS = List.of(
            COLLECTOR_WHISPER_1,
            COLLECTOR_WHISPER_2,
            COLLECTOR_WHISPER_3,
            COLLECTOR_WHISPER_4,
            COLLECTOR_WHISPER_5,
            COLLECTOR_WHISPER_6,
            COLLECTOR_WHISPER_7,
            COLLECTOR_WHISPER_8,
            COLLECTOR_WHISPER_9,
            COLLECTOR_WHISPER_10);

    private ModSounds() {
    }

    /**
     * Same body as broadcast; the two helpers differ only in which names they are called with.
     */
    private static RegistryObject<SoundEvent> whisper(String name) {
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", name)));
    }

    /**
     * Wraps into 0..9, so index 10 gives COLLECTOR_WHISPER_1, index -1 gives COLLECTOR_WHISPER_10,
     * and no index throws.
     */
    public static RegistryObject<SoundEvent> collectorWhisper(int index) {
        return COLLECTOR_WHISPERS.get(Math.floorMod(index, COLLECTOR_WHISPERS.size()));
    }

    private static RegistryObject<SoundEvent> broadcast(String name) {
        return SOUND_EVENTS.register(name,
                () -> SoundEvent.m_262824_(new ResourceLocation("palewatcher", name)));
    }

    /**
     * With four entries, index 5 maps to EMERGENCY_BROADCAST_2 and -1 maps to
     * EMERGENCY_BROADCAST_4.
     */
    public static RegistryObject<SoundEvent> emergencyBroadcast(int index) {
        return EMERGENCY_BROADCASTS.get(Math.floorMod(index, EMERGENCY_BROADCASTS.size()));
    }
}
