// Plain stand-in for Minecraft's LivingEntity: an entity with attributes, health, effects, a head that turns and a
// bed it may sleep in; each tick its effects count down, then it acts (aiStep) and walks, falls and slides by its motion.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import host.Out;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final double GRAVITY = 0.08;

    public float yHeadRot;
    public float yBodyRot;
    private final AttributeSupplier attributes;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private BlockPos sleepingPos;
    private float speed;
    protected float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
        m_274367_(0.6F);
    }

    @Override
    protected void m_8097_() {
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        AttributeSupplier.Builder builder = new AttributeSupplier.Builder();
        for (Attribute attribute : new Attribute[] {Attributes.f_22276_, Attributes.f_22278_, Attributes.f_22279_}) {
            builder.m_22268_(attribute, attribute.getDefaultValue());
        }
        return builder;
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getBaseValue(attribute);
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.f_22276_);
    }

    public float getHealth() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public void m_8119_() {
        baseTick();
        tickEffects();
        if (!m_213877_()) {
            m_8107_();
        }
    }

    /** Acts: the server runs the AI of an entity that has one and is alive; then the entity travels. */
    public void m_8107_() {
        if (isEffectiveAi()) {
            if (m_6084_()) {
                serverAiStep();
            }
            zza *= 0.98F;
            travel();
        }
    }

    protected boolean isEffectiveAi() {
        return !m_9236_().m_5776_();
    }

    protected void serverAiStep() {
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    /**
     * The forward input, turned the way the entity faces, adds to the motion (times the speed on the ground, a plain
     * 0.02 in the air); it moves by the motion, then (unless no-gravity or noPhysics) gravity pulls it down; drag slows
     * it, more on the ground than in the air.
     */
    protected void travel() {
        float friction = m_20096_() ? 0.6F * 0.91F : 0.91F;
        double push = (m_20096_() ? speed : 0.02F) * zza;
        float yaw = m_146908_() * ((float) Math.PI / 180F);
        m_20256_(m_20184_().m_82520_(-Mth.m_14031_(yaw) * push, 0.0, Mth.m_14089_(yaw) * push));
        move(m_20184_());
        Vec3 motion = m_20184_();
        double y = m_20068_() || f_19794_ ? motion.f_82480_ : motion.f_82480_ - GRAVITY;
        m_20334_(motion.f_82479_ * friction, y * 0.98, motion.f_82481_ * friction);
    }

    @Override
    public float m_20192_() {
        return m_5803_() ? 0.2F : super.m_20192_();
    }

    /**
     * Lowers the health by the amount and prints it; at 0 the entity dies. Invulnerable, dead and client-side entities
     * take nothing. A sleeper wakes up.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_() || isInvulnerableTo(source) || health <= 0.0F) {
            return false;
        }
        if (m_5803_()) {
            stopSleeping();
        }
        health = Math.max(0.0F, health - amount);
        Out.line("hurt " + outName() + " " + (amount >= 1.0E6F ? Float.toString(amount) : Out.num(amount)));
        if (health <= 0.0F) {
            m_6667_(source);
        }
        return true;
    }

    /** Dies once: prints the death; anything but a player is then removed. */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) {
            return;
        }
        dead = true;
        Out.line("death " + outName());
        if (!(this instanceof Player)) {
            m_146870_();
        }
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    /** Adds the effect, or makes a present one stronger or longer; prints the effect's ticks when it changed. */
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance present = effects.get(effect.getEffect());
        if (present == null) {
            effects.put(effect.getEffect(), effect);
            present = effect;
        } else if (!present.update(effect)) {
            return false;
        }
        Out.line("effect " + outName() + " " + effect.getEffect() + " " + present.m_19557_());
        return true;
    }

    /** Removes the effect; an effect that ends prints 0 ticks. */
    public boolean m_21195_(MobEffect effect) {
        if (effects.remove(effect) == null) {
            return false;
        }
        Out.line("effect " + outName() + " " + effect + " 0");
        return true;
    }

    private void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(effects.values())) {
            if (!effect.tick()) {
                m_21195_(effect.getEffect());
            }
        }
    }

    public boolean m_5803_() {
        return sleepingPos != null;
    }

    public boolean isSleeping() {
        return m_5803_();
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    /** The way the bed slept in faces (from its foot to its head), or null when not in a bed. */
    public Direction m_21259_() {
        BlockState bed = sleepingPos == null ? null : m_9236_().m_8055_(sleepingPos);
        return bed != null && bed.m_60734_() instanceof BedBlock ? bed.m_61143_(BedBlock.f_54117_) : null;
    }

    /** Lies down in the bed at the position: on top of it, still. */
    public void startSleeping(BlockPos bed) {
        if (!m_9236_().m_5776_()) {
            Out.line("sleep " + outName() + " at " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
        }
        sleepingPos = bed.m_7949_();
        m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.6875, bed.m_123343_() + 0.5);
        m_20256_(Vec3.f_82478_);
    }

    public void stopSleeping() {
        if (sleepingPos != null && !m_9236_().m_5776_()) {
            Out.line("wake " + outName());
        }
        sleepingPos = null;
    }

    /** Line of sight: the segment from these eyes to the other's eyes meets no block's collision box. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || other.m_146892_().m_82554_(m_146892_()) > 128.0) {
            return false;
        }
        ClipContext ray = new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        return m_9236_().m_45547_(ray).m_6662_() == HitResult.Type.MISS;
    }
}
