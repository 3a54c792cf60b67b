/*
 * A server-driven scripted entity acts out a scene against one assigned player. It waits outside a
 * door, opens it, slides in and paths to a chest stand. There it opens the chest and hands
 * collection to CollectorEvents, then walks to a spot by a bed. From the bed it either sinks in
 * place and ends, or turns back, leaves through the door and runs until the player cannot see it.
 * configureScene must run before the first update, since m_8107_ ends the scene while no player is
 * assigned. m_8107_ dispatches on the synced PHASE value, and each transition goes through
 * setPhase, which resets the shared counters phaseTicks, pathRetries and stalledTicks.
 */
package com.norvivex.palewatcher.world.entity;

import com.norvivex.palewatcher.event.CollectorEvents;
import com.norvivex.palewatcher.registry.ModSounds;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CollectorEntity extends PathfinderMob {
	/**
	 * Phase values stored in the synced PHASE entry; their numbers are not in scene order
	 * (STRAIGHTENING, 9, follows ENTERING, 1, and precedes WALKING, 6), and any value outside 0 to
	 * 12 makes m_8107_ finish the scene.
	 */
	public static final int PHASE_WAITING = 0;
	public static final int PHASE_ENTERING = 1;
	public static final int PHASE_REACHING = 2;
	public static final int PHASE_WATCHING = 3;
	public static final int PHASE_LEAVING = 4;
	public static final int PHASE_TURNING = 5;
	public static final int PHASE_WALKING = 6;
	public static final int PHASE_EXITING = 7;
	public static final int PHASE_ESCAPING = 8;
	public static final int PHASE_STRAIGHTENING = 9;
	public static final int PHASE_BEDSIDE_WALKING = 10;
	public static final int PHASE_BEDSIDE_INSPECTING = 11;
	public static final int PHASE_UNDER_BED_ENTERING = 12;

	/**
	 * Synced entries; m_8097_ gives each a default and the getters below read whatever was last
	 * written with m_135381_.
	 */
	private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<BlockPos> CHEST_TARGET = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135038_);
	private static final EntityDataAccessor<Float> SCENE_YAW = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> SCENE_TICK = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Optional<UUID>> TARGET_PLAYER = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135041_);
	private static final EntityDataAccessor<BlockPos> BED_TARGET = SynchedEntityData.m_135353_(CollectorEntity.class, EntityDataSerializers.f_135038_);

	private static final double WALK_SPEED = 0.82;
	private static final double ESCAPE_SPEED = 0.92;
	/**
	 * retryPathOrAbort replans only while the incremented pathRetries is at most 8: a phase whose
	 * first path succeeded gets 8 replans, one whose first path failed (pathRetries 1) gets 7.
	 */
	private static final int PATH_RETRY_LIMIT = 8;
	/**
	 * Duration of the effect reapplied to the player in m_8107_ whenever it is missing or its
	 * m_19557_ value is below 40.
	 */
	private static final int BLINDNESS_REFRESH_TICKS = 80;
	/**
	 * Phase-tick lengths of the bedside wait and of the under-bed hold that precedes finishScene.
	 */
	private static final int BEDSIDE_INSPECTION_TICKS = 136;
	private static final int UNDER_BED_ENTER_TICKS = 68;

	/**
	 * Set only in configureScene; finishScene also uses it to find the player whose effect it
	 * removes.
	 */
	private UUID assignedPlayerUuid;
	/**
	 * Server updates since the last setPhase; every phase threshold compares against it, and each
	 * update mirrors it into SCENE_TICK.
	 */
	private int phaseTicks;
	private int pathRetries;
	/**
	 * Consecutive updates in which the entity stayed within 0.2 blocks (squared 0.04) of
	 * pathProgressPosition; 30 of them count as a stuck path.
	 */
	private int stalledTicks;
	/**
	 * Number of replans during the escape; it widens the search in chooseEscapeTarget and the
	 * forward fallback distance.
	 */
	private int escapeAttempts;
	/**
	 * Guards collectFromChest so one entity collects at most once.
	 */
	private boolean collected;
	/**
	 * Chosen by coin flip in configureScene: true plays the breath sound at phase ticks 22 and 78,
	 * false has CollectorEvents speak once at tick 22.
	 */
	private boolean bedsideBreathing;
	private boolean bedsideAudioPlayed;
	/**
	 * True with chance 0.35, and only when a real bed was found, in which case the scene ends
	 * beside the bed instead of leaving through the door.
	 */
	private boolean underBedExit;
	/**
	 * Record what this entity opened, so finishScene closes only those blocks.
	 */
	private boolean chestOpen;
	private boolean doorOpen;
	/**
	 * Positions hold BlockPos.f_121853_ until configureScene fills them; updateWalkingYaw treats
	 * that value in activeTarget as having no target.
	 */
	private BlockPos doorPos = BlockPos.f_121853_;
	private BlockPos chestPos = BlockPos.f_121853_;
	private BlockPos outsidePos = BlockPos.f_121853_;
	private BlockPos insidePos = BlockPos.f_121853_;
	private BlockPos chestStandPos = BlockPos.f_121853_;
	private BlockPos bedsideStandPos = BlockPos.f_121853_;
	private BlockPos bedTargetPos = BlockPos.f_121853_;
	private BlockPos escapeTargetPos = BlockPos.f_121853_;
	/**
	 * Target of the last path that startPath managed to create; used for yaw while the entity
	 * stands still.
	 */
	private BlockPos activeTarget = BlockPos.f_121853_;
	private float turnStartYaw;
	private float turnEndYaw;
	/**
	 * Position at the previous yaw update; the heading comes from the difference to the current
	 * position.
	 */
	private Vec3 lastWalkingPosition = Vec3.f_82478_;
	private Vec3 pathProgressPosition = Vec3.f_82478_;
	/**
	 * Snapshot taken when the inspection ends, so tickUnderBedEntering can pin the entity there on
	 * each update.
	 */
	private Vec3 underBedStart = Vec3.f_82478_;

	public CollectorEntity(EntityType<? extends CollectorEntity> entityType, Level level) {
		super(entityType, level);
		this.m_20331_(true);
		this.m_20225_(true);

		if (this.m_21573_() instanceof GroundPathNavigation navigation) {
			navigation.m_26477_(true);
			navigation.m_148214_(true);
		}
	}

	public static AttributeSupplier.Builder createAttributes() {
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, 20.0)
				.m_22268_(Attributes.f_22279_, 0.23)
				.m_22268_(Attributes.f_22277_, 48.0)
				.m_22268_(Attributes.f_22278_, 1.0);
	}

	/**
	 * Defaults: phase WAITING, tick and yaw 0, no player, and f_121853_ for chest and bed.
	 */
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(PHASE, PHASE_WAITING);
		this.f_19804_.m_135372_(CHEST_TARGET, BlockPos.f_121853_);
		this.f_19804_.m_135372_(SCENE_YAW, 0.0F);
		this.f_19804_.m_135372_(SCENE_TICK, 0);
		this.f_19804_.m_135372_(TARGET_PLAYER, Optional.empty());
		this.f_19804_.m_135372_(BED_TARGET, BlockPos.f_121853_);
	}

	/**
	 * Records the player, takes m_7949_ copies of the five positions, and searches for a bed
	 * within 3 blocks horizontally and 1 vertically of the player. The two random choices come
	 * from the player's random source. With no bed, the player's own block becomes the bed target
	 * and the under-bed exit is ruled out.
	 */
	public void configureScene(
			ServerPlayer player,
			BlockPos doorPos,
			BlockPos chestPos,
			BlockPos outsidePos,
			BlockPos insidePos,
			BlockPos chestStandPos
	) {
		this.assignedPlayerUuid = player.m_20148_();
		this.f_19804_.m_135381_(TARGET_PLAYER, Optional.of(this.assignedPlayerUuid));
		this.doorPos = doorPos.m_7949_();
		this.chestPos = chestPos.m_7949_();
		this.outsidePos = outsidePos.m_7949_();
		this.insidePos = insidePos.m_7949_();
		this.chestStandPos = chestStandPos.m_7949_();
		BlockPos bedTarget = findNearbyBed(player.m_284548_(), player.m_20183_());
		this.bedTargetPos = bedTarget == null ? player.m_20183_().m_7949_() : bedTarget;
		this.f_19804_.m_135381_(BED_TARGET, this.bedTargetPos);
		this.bedsideBreathing = player.m_217043_().m_188499_();
		this.bedsideAudioPlayed = false;
		this.underBedExit = bedTarget != null && player.m_217043_().m_188501_() < 0.35F;
		BlockPos bedsideStand = this.underBedExit
				? findUnderBedApproach(player.m_284548_(), this.bedTargetPos, this.chestStandPos)
				: findBedsideStand(player.m_284548_(), this.bedTargetPos, this.chestStandPos);
		// If no stand is found, insidePos is used, so the bedside walk still has a target.
		this.bedsideStandPos = bedsideStand == null ? this.insidePos : bedsideStand;
		// Planned at attempt 0 here; startEscape plans it again once the entity is actually
		// outside.
		this.escapeTargetPos = chooseEscapeTarget(player.m_284548_(), player, this.outsidePos, this.doorPos, 0);
		this.f_19804_.m_135381_(CHEST_TARGET, this.chestPos);

		Vec3 spawn = center(this.outsidePos);
		float yaw = facingYaw(spawn, center(this.doorPos));
		this.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yaw, 0.0F);
		this.setSceneRotation(yaw);
		this.m_6842_(true);
		// Seeds the heading origin so the first yaw update does not measure movement from
		// Vec3.f_82478_.
		this.lastWalkingPosition = spawn;
	}

	public boolean hasAssignedPlayer() {
		return this.assignedPlayerUuid != null;
	}

	public int getCollectorPhase() {
		return this.f_19804_.m_135370_(PHASE);
	}

	public BlockPos getChestTarget() {
		return this.f_19804_.m_135370_(CHEST_TARGET);
	}

	public float getSceneYaw() {
		return this.f_19804_.m_135370_(SCENE_YAW);
	}

	public int getSceneTick() {
		return this.f_19804_.m_135370_(SCENE_TICK);
	}

	/**
	 * Reads the synced Optional, so it is false until configureScene writes a player.
	 */
	public boolean isAssignedTo(UUID player) {
		return this.f_19804_.m_135370_(TARGET_PLAYER).filter(player::equals).isPresent();
	}

	public BlockPos getBedTarget() {
		return this.f_19804_.m_135370_(BED_TARGET);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_6785_(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	public boolean m_8028_() {
		return false;
	}

	@Override
	protected void m_8099_() {
	}

	/**
	 * Server-side only. It advances phaseTicks and ends the scene if the player is offline or
	 * m_6084_ is false. It then keeps the effect on the player, turns walking phases toward their
	 * motion, runs one phase handler and may play a footstep.
	 */
	@Override
	public void m_8107_() {
		super.m_8107_();

		if (this.m_9236_() instanceof ServerLevel serverLevel) {
			this.phaseTicks++;
			this.f_19804_.m_135381_(SCENE_TICK, this.phaseTicks);
			ServerPlayer player = this.assignedPlayerUuid == null
					? null
					: serverLevel.m_7654_().m_6846_().m_11259_(this.assignedPlayerUuid);
			// The player is looked up by UUID on every update, so logging out ends the scene on
			// the next update.
			if (player == null || !player.m_6084_()) {
				this.finishScene(serverLevel);
				return;
			}

			MobEffectInstance blindness = player.m_21124_(MobEffects.f_19610_);
			if (blindness == null || blindness.m_19557_() < 40) {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLINDNESS_REFRESH_TICKS, 0, false, false, false));
			}

			int phase = this.getCollectorPhase();
			// The yaw is updated before the handler, so it reflects the movement made since the
			// previous update.
			if (isWalkingPhase(phase)) {
				this.updateWalkingYaw();
			}

			switch (phase) {
				case PHASE_WAITING -> this.tickWaiting(serverLevel);
				case PHASE_ENTERING -> this.tickEntering(serverLevel);
				case PHASE_REACHING -> this.tickReaching(serverLevel, player);
				case PHASE_WATCHING -> this.tickWatching(player);
				case PHASE_LEAVING -> this.tickReturning(serverLevel);
				case PHASE_TURNING -> this.tickTurning();
				case PHASE_WALKING -> this.tickApproaching(serverLevel, player);
				case PHASE_EXITING -> this.tickExiting(serverLevel, player);
				case PHASE_ESCAPING -> this.tickEscaping(serverLevel, player);
				case PHASE_STRAIGHTENING -> this.tickStraightening();
				case PHASE_BEDSIDE_WALKING -> this.tickBedsideApproach(serverLevel, player);
				case PHASE_BEDSIDE_INSPECTING -> this.tickBedsideInspection(serverLevel, player);
				case PHASE_UNDER_BED_ENTERING -> this.tickUnderBedEntering(serverLevel);
				default -> this.finishScene(serverLevel);
			}

			// The phase is read again after the handler. A handler that just switched phases has
			// reset phaseTicks to 0, and 0 % 7 == 0, so a step can sound on the very switch into a
			// walking phase.
			if (isWalkingPhase(this.getCollectorPhase()) && this.phaseTicks % 7 == 0 && this.movedSinceLastStep()) {
				this.playFootstep(serverLevel);
			}
		}
	}

	/**
	 * Holds still for 40 phase ticks, then calls m_6842_(false), opens the door and starts the
	 * scripted entry.
	 */
	private void tickWaiting(ServerLevel level) {
		this.m_21573_().m_26573_();
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		if (this.phaseTicks < 40) {
			return;
		}
		this.m_6842_(false);
		this.setDoor(level, true);
		this.setPhase(PHASE_ENTERING);
	}

	private void tickEntering(ServerLevel level) {
		// f_19794_ is set for the whole 26-tick slide and cleared when it ends.
		this.f_19794_ = true;
		// Progress rises linearly from 0 at tick 0 to 1 at tick 26, so tick 13 gives 0.5 before
		// moveSceneBetween eases it.
		this.moveSceneBetween(center(this.outsidePos), center(this.insidePos), phaseProgress(this.phaseTicks, 0, 26));
		if (this.phaseTicks < 26) {
			return;
		}

		this.f_19794_ = false;
		this.m_20334_(0.0, 0.0, 0.0);
		this.setPhase(PHASE_STRAIGHTENING);
	}

	private void tickStraightening() {
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		if (this.phaseTicks < 10) {
			return;
		}
		// If the chest stand has no path, the phase becomes LEAVING toward insidePos. If that also
		// fails, LEAVING stays with pathRetries 1, and tickReturning's retries finish the scene
		// when they run out.
		if (!this.beginPhasePath(PHASE_WALKING, this.chestStandPos, WALK_SPEED)) {
			this.beginPhasePath(PHASE_LEAVING, this.insidePos, WALK_SPEED);
		}
	}

	private void tickApproaching(ServerLevel level, ServerPlayer player) {
		if (this.reached(this.chestStandPos, 0.95)) {
			this.m_21573_().m_26573_();
			// Turns sideways to the player, on whichever side lies closer to the chest.
			this.faceSideToward(player.m_146892_(), Vec3.m_82512_(this.chestPos));
			this.setChest(level, true);
			this.setPhase(PHASE_REACHING);
			return;
		}
		// turnOnFailure true: an unreachable chest stand makes the entity turn toward insidePos
		// and head out.
		this.retryPathOrAbort(level, this.chestStandPos, WALK_SPEED, true);
	}

	private void tickReaching(ServerLevel level, ServerPlayer player) {
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		// The chest is opened on entry, collected at tick 18 and closed at tick 32.
		if (this.phaseTicks == 18 && !this.collected) {
			this.collected = true;
			CollectorEvents.collectFromChest(level, this.chestPos, player);
		}
		if (this.phaseTicks < 32) {
			return;
		}

		this.setChest(level, false);
		// beginPhasePath has already set BEDSIDE_WALKING even when no path exists, so
		// tickBedsideApproach's retries take over from pathRetries 1 while the entity faces the
		// player.
		if (!this.beginPhasePath(PHASE_BEDSIDE_WALKING, this.bedsideStandPos, WALK_SPEED)) {
			this.faceToward(player.m_146892_());
		}
	}

	private void tickBedsideApproach(ServerLevel level, ServerPlayer player) {
		if (this.reached(this.bedsideStandPos, 0.95)) {
			this.m_21573_().m_26573_();
			this.faceToward(player.m_146892_());
			// Cleared again so the inspection's audio plays once it begins.
			this.bedsideAudioPlayed = false;
			this.setPhase(PHASE_BEDSIDE_INSPECTING);
			return;
		}

		this.retryPathOrAbort(level, this.bedsideStandPos, WALK_SPEED, true);
	}

	private void tickBedsideInspection(ServerLevel level, ServerPlayer player) {
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		this.faceToward(player.m_146892_());
		if (!this.bedsideAudioPlayed && this.phaseTicks >= 22) {
			this.bedsideAudioPlayed = true;
			if (this.bedsideBreathing) {
				this.playBedsideBreath(level);
			} else {
				CollectorEvents.speak(this, player);
			}
		}
		if (this.bedsideBreathing && this.phaseTicks == 78) {
			this.playBedsideBreath(level);
		}
		if (this.phaseTicks < BEDSIDE_INSPECTION_TICKS) {
			return;
		}

		if (this.underBedExit) {
			// The under-bed phase re-pins the entity to this point on every update, holding it
			// still for the whole phase.
			this.underBedStart = this.m_20182_();
			this.faceToward(center(this.bedTargetPos));
			this.setPhase(PHASE_UNDER_BED_ENTERING);
		} else {
			this.setPhase(PHASE_WATCHING);
		}
	}

	/**
	 * Holds the entity in place with f_19794_ set for 68 ticks, then calls m_6842_(true) and ends
	 * the scene. doorOpen is cleared first, so finishScene leaves the door as it is.
	 */
	private void tickUnderBedEntering(ServerLevel level) {
		this.m_21573_().m_26573_();
		this.f_19794_ = true;
		this.m_20334_(0.0, 0.0, 0.0);
		this.m_7678_(this.underBedStart.f_82479_, this.underBedStart.f_82480_, this.underBedStart.f_82481_, this.getSceneYaw(), 0.0F);
		if (this.phaseTicks < UNDER_BED_ENTER_TICKS) {
			return;
		}

		this.m_6842_(true);
		this.f_19794_ = false;
		this.doorOpen = false;
		this.finishScene(level);
	}

	private void tickWatching(ServerPlayer player) {
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		if (this.phaseTicks < 20) {
			return;
		}

		// The turn runs from the current scene yaw to the heading toward insidePos.
		this.turnStartYaw = this.getSceneYaw();
		this.turnEndYaw = facingYaw(this.m_20182_(), center(this.insidePos));
		this.setPhase(PHASE_TURNING);
	}

	private void tickTurning() {
		this.m_20334_(0.0, this.m_20184_().f_82480_, 0.0);
		// Over 14 ticks the wrapped yaw difference is eased by smooth. At tick 7, progress 0.5
		// gives smooth 0.5, so the yaw is halfway.
		float progress = Mth.m_14036_(this.phaseTicks / 14.0F, 0.0F, 1.0F);
		float delta = Mth.m_14177_(this.turnEndYaw - this.turnStartYaw);
		this.setSceneRotation(Mth.m_14177_(this.turnStartYaw + delta * smooth(progress)));
		if (this.phaseTicks < 14) {
			return;
		}

		// The exact end yaw is set so that easing rounding leaves no residue.
		this.setSceneRotation(this.turnEndYaw);
		if (!this.beginPhasePath(PHASE_LEAVING, this.insidePos, WALK_SPEED)) {
			// If insidePos has no path, the scripted exit slide runs anyway, since it moves the
			// entity directly.
			this.beginPhasePath(PHASE_EXITING, this.outsidePos, WALK_SPEED);
		}
	}

	private void tickReturning(ServerLevel level) {
		if (this.reached(this.insidePos, 0.90)) {
			this.setPhase(PHASE_EXITING);
			return;
		}
		// turnOnFailure false: if insidePos stays unreachable, the scene ends where the entity
		// stands.
		this.retryPathOrAbort(level, this.insidePos, WALK_SPEED, false);
	}

	/**
	 * Mirror of tickEntering, sliding from insidePos to outsidePos over 26 ticks before closing
	 * the door and starting the escape.
	 */
	private void tickExiting(ServerLevel level, ServerPlayer player) {
		this.f_19794_ = true;
		this.moveSceneBetween(center(this.insidePos), center(this.outsidePos), phaseProgress(this.phaseTicks, 0, 26));
		if (this.phaseTicks < 26) {
			return;
		}

		this.f_19794_ = false;
		this.m_20334_(0.0, 0.0, 0.0);
		this.setDoor(level, false);
		this.startEscape(level, player);
	}

	private void tickEscaping(ServerLevel level, ServerPlayer player) {
		// Distance is measured from outsidePos, not from the player.
		double distance = this.m_20182_().m_82554_(center(this.outsidePos));
		// The scene ends once the entity is 5 or more blocks out and the player is not looking at
		// it.
		if (distance >= 5.0 && !this.isObservedBy(player)) {
			this.finishScene(level);
			return;
		}

		// Replans when the target is within 1 block or m_26571_ reports true; each replan
		// increments escapeAttempts, which alternates the side and widens the search.
		if (this.reached(this.escapeTargetPos, 1.0) || this.m_21573_().m_26571_()) {
			this.escapeAttempts++;
			this.escapeTargetPos = chooseEscapeTarget(level, player, this.outsidePos, this.doorPos, this.escapeAttempts);
			if (!this.startPath(this.escapeTargetPos, ESCAPE_SPEED)) {
				// Forward fallback distance is 8 + 2 × attempts, capped at 18: attempt 1 gives 10,
				// attempt 5 and later give 18.
				BlockPos fallback = findForwardEscape(level, player, Math.min(18, 8 + this.escapeAttempts * 2));
				if (fallback != null) {
					this.escapeTargetPos = fallback;
					this.startPath(this.escapeTargetPos, ESCAPE_SPEED);
				}
			}
		}

		if (distance > 48.0 && !this.isObservedBy(player)) {
			this.finishScene(level);
		}
	}

	/**
	 * setPhase runs m_26573_ on the navigation, so the phase must change before the path starts,
	 * or the new path would be dropped.
	 */
	private void startEscape(ServerLevel level, ServerPlayer player) {
		this.escapeAttempts = 0;
		this.escapeTargetPos = chooseEscapeTarget(level, player, this.outsidePos, this.doorPos, this.escapeAttempts);
		this.setPhase(PHASE_ESCAPING);
		if (!this.startPath(this.escapeTargetPos, ESCAPE_SPEED)) {
			BlockPos fallback = findForwardEscape(level, player, 10);
			if (fallback != null) {
				this.escapeTargetPos = fallback;
				this.startPath(this.escapeTargetPos, ESCAPE_SPEED);
			}
		}
	}

	/**
	 * Switches phase first, then tries the path. On failure it sets pathRetries to 1, so the
	 * failed start counts as one used try for the phase's retry logic.
	 */
	private boolean beginPhasePath(int phase, BlockPos target, double speed) {
		this.setPhase(phase);
		if (this.startPath(target, speed)) {
			return true;
		}
		this.pathRetries = 1;
		return false;
	}

	/**
	 * A null path leaves all state untouched. On success it records the target and resets the
	 * stall trackers before handing the path to m_26536_, whose result is returned.
	 */
	private boolean startPath(BlockPos target, double speed) {
		PathNavigation navigation = this.m_21573_();
		Path path = navigation.m_7864_(target, 0);
		if (path == null) {
			return false;
		}
		this.activeTarget = target.m_7949_();
		this.lastWalkingPosition = this.m_20182_();
		this.pathProgressPosition = this.m_20182_();
		this.stalledTicks = 0;
		return navigation.m_26536_(path, speed);
	}

	/**
	 * Replans when m_26571_ reports true or after 30 stalled updates. Once retries exceed
	 * PATH_RETRY_LIMIT, the short-circuit skips startPath and the fallback applies.
	 */
	private void retryPathOrAbort(ServerLevel level, BlockPos target, double speed, boolean turnOnFailure) {
		if (this.m_20182_().m_82557_(this.pathProgressPosition) > 0.04) {
			this.pathProgressPosition = this.m_20182_();
			this.stalledTicks = 0;
		} else {
			this.stalledTicks++;
		}

		if (!this.m_21573_().m_26571_() && this.stalledTicks < 30) {
			return;
		}

		this.m_21573_().m_26573_();
		this.pathRetries++;
		if (this.pathRetries <= PATH_RETRY_LIMIT && this.startPath(target, speed)) {
			return;
		}

		// The turn reuses the same setup as tickWatching, heading toward insidePos.
		if (turnOnFailure) {
			this.turnStartYaw = this.getSceneYaw();
			this.turnEndYaw = facingYaw(this.m_20182_(), center(this.insidePos));
			this.setPhase(PHASE_TURNING);
		} else {
			this.finishScene(level);
		}
	}

	/**
	 * Resets every per-phase counter and the synced tick, so each phase's thresholds start from 0.
	 */
	private void setPhase(int phase) {
		this.m_21573_().m_26573_();
		this.f_19804_.m_135381_(PHASE, phase);
		this.phaseTicks = 0;
		this.pathRetries = 0;
		this.stalledTicks = 0;
		this.f_19804_.m_135381_(SCENE_TICK, 0);
	}

	/**
	 * Smoothstep easing 3p² − 2p³: p 0.25 gives t 0.15625, and p 0.5 gives 0.5. The yaw is fixed
	 * to the start-to-end direction for the whole slide.
	 */
	private void moveSceneBetween(Vec3 start, Vec3 end, double progress) {
		double t = progress * progress * (3.0 - 2.0 * progress);
		Vec3 position = start.m_165921_(end, t);
		float yaw = facingYaw(start, end);
		this.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
		this.setSceneRotation(yaw);
		this.lastWalkingPosition = position;
	}

	/**
	 * Horizontal movement above 1.0E-5 squared (about 0.003 blocks) sets the heading from the
	 * motion. Otherwise the entity faces activeTarget, if one is set.
	 */
	private void updateWalkingYaw() {
		Vec3 position = this.m_20182_();
		Vec3 movement = position.m_82546_(this.lastWalkingPosition);
		if (movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ > 1.0E-5) {
			this.setSceneRotation(facingYaw(this.lastWalkingPosition, position));
		} else if (!this.activeTarget.equals(BlockPos.f_121853_)) {
			this.setSceneRotation(facingYaw(position, center(this.activeTarget)));
		}
		this.lastWalkingPosition = position;
	}

	private boolean movedSinceLastStep() {
		// Horizontal velocity above 0.02 (squared 0.0004), or m_26571_ reporting false, counts as
		// moving.
		return this.m_20184_().m_165925_() > 0.0004 || !this.m_21573_().m_26571_();
	}

	/**
	 * center keeps the block's bottom y, so the radius is a 3D distance measured from the feet
	 * level of the target block.
	 */
	private boolean reached(BlockPos target, double radius) {
		return this.m_20182_().m_82557_(center(target)) <= radius * radius;
	}

	/**
	 * Acts only on a DoorBlock that has the f_61446_ property. An upper half is resolved to its
	 * lower half, and both halves are written with flag 10. doorOpen is updated only when a door
	 * was found.
	 */
	private void setDoor(ServerLevel level, boolean open) {
		BlockState state = level.m_8055_(this.doorPos);
		if (!(state.m_60734_() instanceof DoorBlock) || !state.m_61138_(BlockStateProperties.f_61446_)) {
			return;
		}

		BlockPos lower = state.m_61138_(BlockStateProperties.f_61401_) && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER
				? this.doorPos.m_7495_()
				: this.doorPos;
		BlockState lowerState = level.m_8055_(lower);
		BlockState upperState = level.m_8055_(lower.m_7494_());

		if (lowerState.m_61138_(BlockStateProperties.f_61446_)) {
			level.m_7731_(lower, lowerState.m_61124_(BlockStateProperties.f_61446_, open), 10);
		}
		if (upperState.m_61138_(BlockStateProperties.f_61446_)) {
			level.m_7731_(lower.m_7494_(), upperState.m_61124_(BlockStateProperties.f_61446_, open), 10);
		}

		level.m_5594_(null, lower, open ? SoundEvents.f_12627_ : SoundEvents.f_12626_, SoundSource.BLOCKS, 1.0F, 0.72F);
		this.doorOpen = open;
	}

	private void setChest(ServerLevel level, boolean open) {
		BlockState state = level.m_8055_(this.chestPos);
		// Sends block event 1 with parameter 1 or 0, and sends the same to the other half of a
		// double chest; chestOpen is recorded whatever the block is.
		level.m_7696_(this.chestPos, state.m_60734_(), 1, open ? 1 : 0);
		if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
			BlockPos other = this.chestPos.m_121945_(ChestBlock.m_51584_(state));
			BlockState otherState = level.m_8055_(other);
			if (otherState.m_60734_() instanceof ChestBlock) {
				level.m_7696_(other, otherState.m_60734_(), 1, open ? 1 : 0);
			}
		}
		level.m_5594_(null, this.chestPos, open ? SoundEvents.f_11749_ : SoundEvents.f_11747_, SoundSource.BLOCKS, 1.0F, open ? 0.72F : 0.66F);
		this.chestOpen = open;
	}

	/**
	 * Closes whatever this entity opened and removes the effect from the player if still online,
	 * then notifies CollectorEvents before the final m_146870_ call.
	 */
	private void finishScene(ServerLevel level) {
		this.m_21573_().m_26573_();
		if (this.chestOpen) {
			this.setChest(level, false);
		}
		if (this.doorOpen) {
			this.setDoor(level, false);
		}
		if (this.assignedPlayerUuid != null) {
			ServerPlayer player = level.m_7654_().m_6846_().m_11259_(this.assignedPlayerUuid);
			if (player != null) {
				player.m_21195_(MobEffects.f_19610_);
			}
		}
		CollectorEvents.onCollectorFinished(level);
		this.m_146870_();
	}

	private void faceToward(Vec3 target) {
		this.setSceneRotation(facingYaw(this.m_20182_(), target));
	}

	/**
	 * toObserver is the yaw to the observer and toTarget the yaw to target. Picks the
	 * perpendicular closer to target: observer at yaw 0 and target at 80 gives left 90 (off by 10)
	 * over right -90 (off by 170).
	 */
	private void faceSideToward(Vec3 observer, Vec3 target) {
		float toObserver = facingYaw(this.m_20182_(), observer);
		float toTarget = facingYaw(this.m_20182_(), target);
		float leftYaw = toObserver + 90.0F;
		float rightYaw = toObserver - 90.0F;
		float deltaLeft = Math.abs(Mth.m_14177_(leftYaw - toTarget));
		float deltaRight = Math.abs(Mth.m_14177_(rightYaw - toTarget));
		this.setSceneRotation(Mth.m_14177_(deltaLeft <= deltaRight ? leftYaw : rightYaw));
	}

	/**
	 * Writes the synced yaw and m_146922_ together, so the two stay equal.
	 */
	private void setSceneRotation(float yaw) {
		this.f_19804_.m_135381_(SCENE_YAW, yaw);
		this.m_146922_(yaw);
	}

	private void playFootstep(ServerLevel level) {
		// Uses the sound type of the block under the entity. Volume is 0.9 × the type's volume
		// with a floor of 0.55, so 1.0 gives 0.9 and 0.5 gives 0.55; pitch is scaled by 0.86.
		SoundType soundType = level.m_8055_(this.m_20183_().m_7495_()).m_60827_();
		level.m_5594_(
				null,
				this.m_20183_(),
				soundType.m_56776_(),
				SoundSource.NEUTRAL,
				Math.max(0.55F, soundType.m_56773_() * 0.9F),
				soundType.m_56774_() * 0.86F
		);
	}

	private void playBedsideBreath(ServerLevel level) {
		level.m_5594_(
				null,
				this.m_20183_(),
				ModSounds.BEHIND_BREATH.get(),
				SoundSource.AMBIENT,
				0.32F,
				0.72F + this.f_19796_.m_188501_() * 0.05F
		);
	}

	/**
	 * m_142582_ must hold first. The look vector must then have a dot product above 0.25 with the
	 * direction to a point 1.35 above the feet, which is within about 75.5 degrees of the view.
	 */
	private boolean isObservedBy(ServerPlayer player) {
		if (!player.m_142582_(this)) {
			return false;
		}

		Vec3 eye = player.m_146892_();
		Vec3 body = this.m_20182_().m_82520_(0.0, 1.35, 0.0);
		Vec3 toBody = body.m_82546_(eye);
		if (toBody.m_82556_() < 1.0E-6) {
			return true;
		}
		return player.m_20154_().m_82541_().m_82526_(toBody.m_82541_()) > 0.25;
	}

	/**
	 * Six phases, including the two scripted slides, get motion-based yaw and footsteps.
	 */
	private static boolean isWalkingPhase(int phase) {
		return phase == PHASE_ENTERING
				|| phase == PHASE_WALKING
				|| phase == PHASE_LEAVING
				|| phase == PHASE_EXITING
				|| phase == PHASE_ESCAPING
				|| phase == PHASE_BEDSIDE_WALKING;
	}

	/**
	 * Scans square rings of radius 1, then 2, at the bed's height. The score is 12 × the squared
	 * distance to the bed plus the squared distance to approach. A side neighbour (12) beats a
	 * diagonal (24) unless their approach distances differ by more than 12. A hit in ring 1 ends
	 * the search.
	 */
	private static BlockPos findBedsideStand(ServerLevel level, BlockPos bed, BlockPos approach) {
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		for (int radius = 1; radius <= 2; radius++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
						continue;
					}
					BlockPos candidate = bed.m_7918_(x, 0, z);
					if (!isClearBedsideStand(level, candidate)) {
						continue;
					}
					double score = candidate.m_123331_(bed) * 12.0 + candidate.m_123331_(approach);
					if (score < bestScore) {
						best = candidate.m_7949_();
						bestScore = score;
					}
				}
			}
			if (best != null) {
				return best;
			}
		}
		return null;
	}

	/**
	 * Steps from a HEAD part to the foot, then tries the block beyond the foot, then the two sides
	 * from m_122427_ and m_122428_. The i × 100 term makes this order win unless approach
	 * distances differ by 100 or more. Non-beds and blocked feet fall back to the ring search.
	 */
	private static BlockPos findUnderBedApproach(ServerLevel level, BlockPos bed, BlockPos approach) {
		BlockState state = level.m_8055_(bed);
		if (!(state.m_60734_() instanceof BedBlock)
				|| !state.m_61138_(BedBlock.f_54117_)
				|| !state.m_61138_(BedBlock.f_49440_)) {
			return findBedsideStand(level, bed, approach);
		}

		Direction facing = state.m_61143_(BedBlock.f_54117_);
		BlockPos footAnchor = state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD
				? bed.m_121945_(facing.m_122424_())
				: bed;
		Direction[] preferred = new Direction[] {
				facing.m_122424_(),
				facing.m_122427_(),
				facing.m_122428_()
		};

		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		for (int i = 0; i < preferred.length; i++) {
			BlockPos candidate = footAnchor.m_121945_(preferred[i]);
			if (!isClearBedsideStand(level, candidate)) {
				continue;
			}
			double score = i * 100.0 + candidate.m_123331_(approach);
			if (score < bestScore) {
				best = candidate.m_7949_();
				bestScore = score;
			}
		}
		return best != null ? best : findBedsideStand(level, footAnchor, approach);
	}

	/**
	 * Searches a 7 × 7 × 3 box around the player. The strict comparison keeps the first of equally
	 * near beds in scan order: y, then x, then z, each ascending.
	 */
	private static BlockPos findNearbyBed(ServerLevel level, BlockPos center) {
		BlockPos best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int y = -1; y <= 1; y++) {
			for (int x = -3; x <= 3; x++) {
				for (int z = -3; z <= 3; z++) {
					BlockPos candidate = center.m_7918_(x, y, z);
					if (!(level.m_8055_(candidate).m_60734_() instanceof BedBlock)) {
						continue;
					}
					double distance = candidate.m_123331_(center);
					if (distance < bestDistance) {
						best = candidate.m_7949_();
						bestDistance = distance;
					}
				}
			}
		}
		return best;
	}

	/**
	 * The same four tests as findClearStand, applied at a single height.
	 */
	private static boolean isClearBedsideStand(ServerLevel level, BlockPos feet) {
		return level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
				&& level.m_8055_(feet).m_60812_(level, feet).m_83281_()
				&& level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
				&& level.m_6425_(feet).m_76178_();
	}

	private static BlockPos chooseEscapeTarget(ServerLevel level, ServerPlayer player, BlockPos outsidePos, BlockPos doorPos, int attempt) {
		// The signs of the door-to-outside offset give the forward axis; the lateral axis is that
		// axis rotated 90 degrees. A door equal to outside falls back to +z.
		int directionX = Integer.signum(outsidePos.m_123341_() - doorPos.m_123341_());
		int directionZ = Integer.signum(outsidePos.m_123343_() - doorPos.m_123343_());
		if (directionX == 0 && directionZ == 0) {
			directionZ = 1;
		}
		int lateralX = -directionZ;
		int lateralZ = directionX;
		// The UUID hash plus the attempt picks a side, so consecutive attempts alternate sides.
		int side = ((player.m_20148_().hashCode() + attempt) & 1) == 0 ? 1 : -1;
		// The base radius is 7 at attempt 0 and grows by 3 per attempt, capped at 22 from attempt
		// 5, as the forward step of 2 + attempt is. Each pass scans 11 radii.
		int baseRadius = 7 + Math.min(attempt, 5) * 3;
		int forward = 2 + Math.min(attempt, 5);
		BlockPos fallback = outsidePos;

		for (int pass = 0; pass < 2; pass++) {
			int currentSide = pass == 0 ? side : -side;
			for (int radius = baseRadius; radius <= baseRadius + 10; radius++) {
				// Example: door (0, 64, 0) and outside (0, 64, 2) give forward (0, 1) and lateral
				// (−1, 0). At attempt 0 with side 1, radius 7 and forward 2, the target is (−7,
				// 64, 4).
				BlockPos target = outsidePos.m_7918_(
						lateralX * currentSide * radius + directionX * forward,
						0,
						lateralZ * currentSide * radius + directionZ * forward
				);
				BlockPos clear = findClearStand(level, target);
				if (clear == null) {
					continue;
				}
				fallback = clear;
				// The first clear stand hidden from the player's eyes wins. Otherwise the last
				// clear stand found is returned, or outsidePos if none was found.
				if (!hasClearRay(level, player, clear)) {
					return clear;
				}
			}
		}
		return fallback;
	}

	private BlockPos findForwardEscape(ServerLevel level, ServerPlayer player, int distance) {
		// Points from the player to the entity. Near-coincident positions fall back to +x, so
		// normalising is defined.
		Vec3 direction = this.m_20182_().m_82546_(player.m_20182_());
		if (direction.m_165925_() < 1.0E-4) {
			direction = new Vec3(1.0, 0.0, 0.0);
		}
		Vec3 target = direction.m_82541_().m_82490_(distance);
		return findClearStand(level, BlockPos.m_274446_(this.m_20182_().m_82549_(target)));
	}

	private static BlockPos findClearStand(ServerLevel level, BlockPos feet) {
		// Tries feet height, then 1 up, 1 down, 2 up and 2 down, returning the first block
		// position that passes.
		int[] vertical = new int[] {0, 1, -1, 2, -2};
		for (int y : vertical) {
			BlockPos candidate = feet.m_7918_(0, y, 0);
			if (level.m_8055_(candidate.m_7495_()).m_60783_(level, candidate.m_7495_(), Direction.UP)
					&& level.m_8055_(candidate).m_60812_(level, candidate).m_83281_()
					&& level.m_8055_(candidate.m_7494_()).m_60812_(level, candidate.m_7494_()).m_83281_()
					&& level.m_6425_(candidate).m_76178_()) {
				return candidate.m_7949_();
			}
		}
		return null;
	}

	private static boolean hasClearRay(ServerLevel level, ServerPlayer player, BlockPos target) {
		// The ray goes from the player's eyes to 1.35 above the target's centre, tests colliders
		// only, ignores fluids and excludes the player; MISS means nothing blocks it.
		Vec3 targetVec = new Vec3(target.m_123341_() + 0.5, target.m_123342_() + 1.35, target.m_123343_() + 0.5);
		return level.m_45547_(new ClipContext(
				player.m_146892_(),
				targetVec,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE,
				player
		)).m_6662_() == HitResult.Type.MISS;
	}

	private static float facingYaw(Vec3 start, Vec3 end) {
		double dx = end.f_82479_ - start.f_82479_;
		double dz = end.f_82481_ - start.f_82481_;
		// Below 0.001 blocks of horizontal separation it returns 0, a fixed yaw instead of an
		// undefined angle.
		if (dx * dx + dz * dz < 1.0E-6) {
			return 0.0F;
		}
		// The angle is converted from radians to degrees and offset by 90.
		return (float) (Mth.m_14136_(dz, dx) * 57.29577951308232) - 90.0F;
	}

	private static float smooth(float progress) {
		float clamped = Mth.m_14036_(progress, 0.0F, 1.0F);
		// 3c² − 2c³ on the clamped input: 0.25 gives 0.15625, and 0.5 gives 0.5.
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	private static double phaseProgress(int currentTick, int startTick, int endTick) {
		// Clamped to the range 0 to 1; every caller passes 0 and 26.
		return Math.max(0.0, Math.min(1.0, (currentTick - startTick) / (double) (endTick - startTick)));
	}

	/**
	 * Centres x and z on the block but keeps the bottom y, so entity positions line up with the
	 * block's floor.
	 */
	private static Vec3 center(BlockPos pos) {
		return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
	}
}
