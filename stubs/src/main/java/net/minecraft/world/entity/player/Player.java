// Plain stand-in for Minecraft's Player: a living entity with a profile and an inventory; the host positions it (no
// physics moves it), but it takes damage and effects and may sleep in a bed.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private int sleepCounter;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        // A player's UUID is its profile's, so the server's and the client's player share it.
        setUUID(profile.getId());
    }

    public GameProfile m_36316_() {
        return profile;
    }

    @Override
    public String outName() {
        return profile.getName();
    }

    /** Counts the ticks spent asleep, up to 100; on the server a sleeper wakes when day comes. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        sleepCounter = m_5803_() ? Math.min(sleepCounter + 1, 100) : 0;
        if (m_5803_() && !m_9236_().m_5776_() && !m_9236_().m_46462_()) {
            stopSleeping();
        }
    }

    @Override
    protected void travel() {
    }

    @Override
    public float m_20192_() {
        return m_5803_() ? 0.2F : 1.62F;
    }

    /** Creative and spectator players take no damage. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || m_7500_() || m_5833_();
    }

    /** Lies down in the bed; gives the problem that keeps the player awake, or null. */
    public BedSleepingProblem m_7720_(BlockPos bed) {
        startSleeping(bed);
        sleepCounter = 0;
        return null;
    }

    /** Asleep for the 100 ticks the night needs before it can pass. */
    public boolean isSleepingLongEnough() {
        return m_5803_() && sleepCounter >= 100;
    }

    /** Why a player can't sleep, with the message the bed shows. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_NOW("You can sleep only at night or during thunderstorms"),
        TOO_FAR_AWAY("You may not rest now; the bed is too far away"),
        NOT_SAFE("You may not rest now; there are monsters nearby"),
        OTHER_PROBLEM(null);

        private final String message;

        BedSleepingProblem(String message) {
            this.message = message;
        }

        public Component getMessage() {
            return message == null ? null : Component.m_237113_(message);
        }
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public abstract boolean m_7500_();

    /** Throws the stack from the player's eyes; the item falls at the player's feet. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + 1.32, m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }
}
