// Plain stand-in for Minecraft's VoxelShape: a block's shape as boxes in the block's own 0..1 space.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private static final double EPSILON = 1.0E-7;

    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The smallest box around the whole shape; the shape must not be empty. */
    public AABB bounds() {
        // On an empty shape the game throws. Here the starting values survive, and the box
        // constructor swaps min 1 and max 0, so the result is the full block.
        double minX = 1, minY = 1, minZ = 1, maxX = 0, maxY = 0, maxZ = 0;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.f_82288_);
            minY = Math.min(minY, box.f_82289_);
            minZ = Math.min(minZ, box.f_82290_);
            maxX = Math.max(maxX, box.f_82291_);
            maxY = Math.max(maxY, box.f_82292_);
            maxZ = Math.max(maxZ, box.f_82293_);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** Whether the shape fills the whole block. */
    public boolean isFullBlock() {
        // This is looser than the game's full-block test, which needs the shape to match the unit
        // cube exactly: here a box overhanging the block passes, and so can gaps finer than the
        // 1/16 grid.
        for (AABB box : boxes) {
            if (box.f_82288_ <= 0 && box.f_82289_ <= 0 && box.f_82290_ <= 0
                    && box.f_82291_ >= 1 && box.f_82292_ >= 1 && box.f_82293_ >= 1) {
                return true;
            }
        }
        return !boxes.isEmpty() && covers();
    }

    /**
     * Whether the shape's face on one side covers the square (u1, v1)..(u2, v2) of that face, on the 1/16 grid
     * blocks are built on. u and v are the face's two other axes in x, y, z order.
     */
    public boolean faceCovers(Direction side, double u1, double v1, double u2, double v2) {
        for (AABB box : boxes) {
            double[] uv = otherAxes(box, side.m_122434_());
            if (touches(box, side) && uv[0] <= u1 && uv[1] <= v1 && uv[2] >= u2 && uv[3] >= v2) {
                return true;
            }
        }
        // The game tests the exact face slice; sampling 1/16 cell centres here can miss finer
        // gaps.
        for (int i = (int) Math.round(u1 * 16); i < Math.round(u2 * 16); i++) {
            for (int j = (int) Math.round(v1 * 16); j < Math.round(v2 * 16); j++) {
                if (!faceCell(side, (i + 0.5) / 16.0, (j + 0.5) / 16.0)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean faceCell(Direction side, double u, double v) {
        for (AABB box : boxes) {
            double[] uv = otherAxes(box, side.m_122434_());
            if (touches(box, side) && u > uv[0] && u < uv[2] && v > uv[1] && v < uv[3]) {
                return true;
            }
        }
        return false;
    }

    /** Whether the box reaches the block's face on that side. */
    private static boolean touches(AABB box, Direction side) {
        boolean positive = side.m_122429_() + side.m_122430_() + side.m_122431_() > 0;
        return positive ? along(box, side.m_122434_(), false) >= 1 - EPSILON : along(box, side.m_122434_(), true) <= EPSILON;
    }

    /** Whether every 1/16 cell of the block is filled. */
    private boolean covers() {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 0; y < 16; y++) {
                    if (!contains((x + 0.5) / 16, (y + 0.5) / 16, (z + 0.5) / 16)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean contains(double x, double y, double z) {
        for (AABB box : boxes) {
            if (x > box.f_82288_ && x < box.f_82291_ && y > box.f_82289_ && y < box.f_82292_ && z > box.f_82290_ && z < box.f_82293_) {
                return true;
            }
        }
        return false;
    }

    /** Whether the shape, placed at the block, overlaps the box by more than a touch (the game's 1.0E-7). */
    public boolean intersects(BlockPos pos, AABB box) {
        AABB inner = box.m_82400_(-EPSILON);
        for (AABB part : boxes) {
            if (part.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).intersects(inner)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the segment from..to first enters the shape placed at the block, or null if it misses. A start inside
     * the shape hits at once, on the face the segment comes from.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) {
            return null;
        }
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-7) {
            return null;
        }
        Vec3 start = from.m_82549_(delta.m_82490_(0.001));
        if (contains(start.f_82479_ - pos.m_123341_(), start.f_82480_ - pos.m_123342_(), start.f_82481_ - pos.m_123343_())) {
            return new BlockHitResult(start, Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos);
        }
        double best = Double.MAX_VALUE;
        Direction bestSide = null;
        for (AABB part : boxes) {
            AABB box = part.move(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            double enter = 0.0;
            double leave = 1.0;
            Direction side = null;
            for (Direction.Axis axis : Direction.Axis.values()) {
                double origin = component(from, axis);
                double step = component(delta, axis);
                double min = along(box, axis, true);
                double max = along(box, axis, false);
                if (Math.abs(step) < EPSILON) {
                    if (origin < min || origin > max) {
                        enter = Double.MAX_VALUE;
                    }
                    continue;
                }
                double t1 = (min - origin) / step;
                double t2 = (max - origin) / step;
                double near = Math.min(t1, t2);
                double far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    side = face(axis, step < 0);
                }
                leave = Math.min(leave, far);
            }
            if (side != null && enter <= leave && enter >= 0.0 && enter <= 1.0 && enter < best) {
                best = enter;
                bestSide = side;
            }
        }
        return bestSide == null ? null : new BlockHitResult(from.m_82549_(delta.m_82490_(best)), bestSide, pos);
    }

    private static Direction face(Direction.Axis axis, boolean positive) {
        return switch (axis) {
            case X -> positive ? Direction.EAST : Direction.WEST;
            case Y -> positive ? Direction.UP : Direction.DOWN;
            case Z -> positive ? Direction.SOUTH : Direction.NORTH;
        };
    }

    private static double component(Vec3 vector, Direction.Axis axis) {
        return switch (axis) {
            case X -> vector.f_82479_;
            case Y -> vector.f_82480_;
            case Z -> vector.f_82481_;
        };
    }

    private static double along(AABB box, Direction.Axis axis, boolean min) {
        return switch (axis) {
            case X -> min ? box.f_82288_ : box.f_82291_;
            case Y -> min ? box.f_82289_ : box.f_82292_;
            case Z -> min ? box.f_82290_ : box.f_82293_;
        };
    }

    private static double[] otherAxes(AABB box, Direction.Axis axis) {
        return switch (axis) {
            case X -> new double[] {box.f_82289_, box.f_82290_, box.f_82292_, box.f_82293_};
            case Y -> new double[] {box.f_82288_, box.f_82290_, box.f_82291_, box.f_82293_};
            case Z -> new double[] {box.f_82288_, box.f_82289_, box.f_82291_, box.f_82292_};
        };
    }
}
