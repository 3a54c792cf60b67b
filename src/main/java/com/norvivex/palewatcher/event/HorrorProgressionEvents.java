/*
 * Counts nights that pass in the overworld and turns that count into a horror stage from 0 to 4,
 * stored once in the overworld's saved data. Every 20 game ticks, while the overworld has players,
 * the level tick handler passes the day time to ProgressionData.update, which adds a night each
 * time the clock goes from day into night. The public getters read the stage and use it to index
 * per-stage tables of chances and cooldown factors. Operator commands show, set or reset the
 * stage, and setting or resetting also restarts each player's natural spawn schedule in
 * PaleWatcherSpawner.
 */
package com.norvivex.palewatcher.event;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class HorrorProgressionEvents {
    private static final String DATA_NAME = "palewatcher_horror_progression";
    /**
     * Night count at which each stage begins; the stage is the highest index whose value is at
     * most the count, so 7 nights gives stage 2 (5 ≤ 7 < 9). Every table below has five entries
     * and is indexed by that stage.
     */
    private static final int[] STAGE_NIGHTS = {0, 2, 5, 9, 14};
    private static final float[] EVENT_CHANCE = {0.55F, 0.68F, 0.80F, 0.90F, 1.00F};
    /**
     * Values handed out per stage by eventCooldown; they shrink as the stage rises.
     */
    private static final float[] EVENT_COOLDOWN = {1.65F, 1.40F, 1.20F, 1.00F, 0.90F};
    private static final float[] COLLECTOR_CHANCE = {0.25F, 0.50F, 0.70F, 0.85F, 1.00F};
    private static final float[] CAVE_SOUND_COOLDOWN = {1.80F, 1.50F, 1.25F, 1.00F, 0.85F};

    private HorrorProgressionEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per 20 game ticks, at the end of the tick, on the server overworld only, and
        // never while it has no players, so nights with nobody online are not counted.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_ || level.m_46467_() % 20L != 0L
                || level.m_6907_().isEmpty()) {
            return;
        }

        // Uses day time, not game time, so changing the world clock also moves night detection.
        data(level).update(level.m_46468_());
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("horrorprogression")
                .requires(stack -> stack.m_6761_(2))
                .then(Commands.m_82127_("status").executes(context -> {
                    // Whatever dimension the command runs in, data() resolves to the single
                    // overworld record.
                    ProgressionData data = data(context.getSource().m_81372_());
                    context.getSource().m_288197_(
                            () -> Component.m_237113_("Horror stage " + data.stage()
                                    + "/4 after " + data.nights() + " nights."),
                            false);
                    return 1;
                }))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("stage",
                        IntegerArgumentType.integer(0, 4)).executes(context -> {
                            // Brigadier already limits the argument to 0–4, so it is a valid index
                            // into STAGE_NIGHTS.
                            int stage = IntegerArgumentType.getInteger(context, "stage");
                            data(context.getSource().m_81372_()).setStage(stage);
                            // Only players in the level the command runs in get their spawn
                            // schedule reset.
                            context.getSource().m_81372_().m_6907_().forEach(
                                    PaleWatcherSpawner::resetNaturalSpawnSchedule);
                            context.getSource().m_288197_(
                                    () -> Component.m_237113_("Horror progression set to stage " + stage + "."),
                                    true);
                            return 1;
                        })))
                .then(Commands.m_82127_("reset").executes(context -> {
                    // Passing the current day time records whether it is night now, so a reset
                    // during the night does not count that night as a new one.
                    data(context.getSource().m_81372_())
                            .reset(context.getSource().m_81372_().m_46468_());
                    context.getSource().m_81372_().m_6907_().forEach(
                            PaleWatcherSpawner::resetNaturalSpawnSchedule);
                    context.getSource().m_288197_(
                            () -> Component.m_237113_("Horror progression reset to stage 0."),
                            true);
                    return 1;
                })));
    }

    public static float eventChance(ServerLevel level) {
        // stage() only returns 0–4, which keeps these lookups inside the five-entry tables.
        return EVENT_CHANCE[data(level).stage()];
    }

    public static int stage(ServerLevel level) {
        return data(level).stage();
    }

    public static float eventCooldown(ServerLevel level) {
        return EVENT_COOLDOWN[data(level).stage()];
    }

    public static float collectorChance(ServerLevel level) {
        return COLLECTOR_CHANCE[data(level).stage()];
    }

    public static float caveSoundCooldown(ServerLevel level) {
        return CAVE_SOUND_COOLDOWN[data(level).stage()];
    }

    public static int nightsElapsed(ServerLevel level) {
        return data(level).nights();
    }

    // Progression is stored once, in the overworld's data storage.
    private static ProgressionData data(ServerLevel level) {
        // Loads the record from the overworld's storage, or creates it on first use, so every
        // handler and command works on the same instance.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(ProgressionData::load, ProgressionData::new, DATA_NAME);
    }

    /**
     * Persists the night counter. wasNight remembers the last observed half of the day so that
     * only the change from day into night adds a night.
     */
    private static final class ProgressionData extends SavedData {
        private int nights;
        private boolean initialized;
        private boolean wasNight;

        private static ProgressionData load(CompoundTag tag) {
            ProgressionData data = new ProgressionData();
            // A missing tag reads as 0 or false, so a new save starts uninitialized with no
            // nights; negative stored counts are clamped to 0.
            data.nights = Math.max(0, tag.m_128451_("Nights"));
            data.initialized = tag.m_128471_("Initialized");
            data.wasNight = tag.m_128471_("WasNight");
            return data;
        }

        private void update(long dayTime) {
            // Night spans ticks 13000 to 23000 of each 24000-tick day.
            long timeOfDay = Math.floorMod(dayTime, 24000L);
            boolean night = timeOfDay >= 13000L && timeOfDay < 23000L;

            // The first observation only records whether it is night, so a world first seen at
            // night does not count the night already under way.
            if (!this.initialized) {
                this.initialized = true;
                this.wasNight = night;
                this.m_77762_();
                return;
            }

            // For example, wasNight false and timeOfDay 13000 count one night; the next block then
            // stores wasNight true so the rest of that night adds nothing.
            if (night && !this.wasNight) {
                this.nights++;
                this.m_77762_();
            }
            if (night != this.wasNight) {
                this.wasNight = night;
                this.m_77762_();
            }
        }

        private int stage() {
            // Walks the thresholds from the highest down and stops before index 0, which is the
            // fallback; with 3 nights it checks 14, 9 and 5, then returns 1 at threshold 2.
            for (int index = STAGE_NIGHTS.length - 1; index > 0; index--) {
                if (this.nights >= STAGE_NIGHTS[index]) {
                    return index;
                }
            }
            return 0;
        }

        private int nights() {
            return this.nights;
        }

        /**
         * Moves the count to the stage's first night, so stage 3 means 9 nights; wasNight is left
         * as it is.
         */
        private void setStage(int stage) {
            this.nights = STAGE_NIGHTS[stage];
            this.initialized = true;
            this.m_77762_();
        }

        private void reset(long dayTime) {
            this.nights = 0;
            this.initialized = true;
            long timeOfDay = Math.floorMod(dayTime, 24000L);
            this.wasNight = timeOfDay >= 13000L && timeOfDay < 23000L;
            this.m_77762_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("Nights", this.nights);
            tag.m_128379_("Initialized", this.initialized);
            tag.m_128379_("WasNight", this.wasNight);
            return tag;
        }
    }
}
