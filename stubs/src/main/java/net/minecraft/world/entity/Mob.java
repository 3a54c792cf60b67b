// Plain stand-in for Minecraft's Mob: a living entity with AI; each tick the server runs its goal selector (in full on
// every other tick), its navigation and its look control, unless it has no AI.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

public abstract class Mob extends LivingEntity {
    private static final double DESPAWN_DISTANCE = 128.0;

    protected final GoalSelector f_21345_ = new GoalSelector();
    protected LookControl f_21365_;
    protected int f_21364_;
    private final PathNavigation navigation;
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.navigation = new GroundPathNavigation(this, level);
        if (level != null && !level.m_5776_()) {
            m_8099_();
        }
    }

    public static AttributeSupplier.Builder m_21552_() {
        return createLivingAttributes().m_22268_(Attributes.f_22277_, 16.0);
    }

    protected void m_8099_() {
    }

    /** A mob far from every player leaves, unless it must persist or won't go when far away. */
    @Override
    public void m_8119_() {
        Player nearest = m_9236_().m_45930_(this, -1.0);
        if (nearest != null && !persistenceRequired) {
            double distance = nearest.m_20280_(this);
            if (distance > DESPAWN_DISTANCE * DESPAWN_DISTANCE && m_6785_(distance)) {
                m_146870_();
                return;
            }
        }
        super.m_8119_();
    }

    @Override
    protected boolean isEffectiveAi() {
        return super.isEffectiveAi() && !noAi;
    }

    /**
     * The goals run in full when the server's tick count plus the mob's id is even (and on the mob's first tick);
     * otherwise only those that must act on every tick run.
     */
    @Override
    protected void serverAiStep() {
        if ((((ServerLevel) m_9236_()).m_7654_().getTickCount() + m_19879_()) % 2 != 0 && f_19797_ > 1) {
            f_21345_.tickRunningGoals(false);
        } else {
            f_21345_.tick();
        }
        navigation.tick();
        f_21365_.tick();
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    /** Nothing in the stand-in is peaceful, so this is never asked; Monster says yes as in the game. */
    protected boolean m_8028_() {
        return false;
    }

    /** Hits the entity for the mob's attack damage. */
    public boolean m_7327_(Entity target) {
        return target.m_6469_(m_269291_().m_269333_(this), (float) getAttributeValue(Attributes.f_22281_));
    }

    /** A mob's speed is also its forward input: it walks the way it faces. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        zza = speed;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21441_(BlockPathTypes type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    public float getPathfindingMalus(BlockPathTypes type) {
        return pathfindingMalus.getOrDefault(type, 0.0F);
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }
}
