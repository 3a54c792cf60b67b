// Plain stand-in for Minecraft's Level: a world of entities with its time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import host.Out;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(new ResourceLocation("overworld"));

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** The entities this level holds, in the order they came. */
    protected abstract List<Entity> entities();

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public abstract long m_46467_();

    public abstract long m_46468_();

    public abstract List<? extends Player> m_6907_();

    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        entities().add(entity);
        Out.line("spawn " + entity.getType() + " #" + entity.m_19879_() + " at " + Out.num(entity.m_20185_()) + " "
                + Out.num(entity.m_20186_()) + " " + Out.num(entity.m_20189_()));
        return true;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().intersects(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<?, T> test, AABB box, Predicate<? super T> filter) {
        EntityTypeTest<Entity, T> entityTest = (EntityTypeTest<Entity, T>) test;
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities())) {
            T cast = entityTest.tryCast(entity);
            if (cast != null && !entity.m_213877_() && entity.m_20191_().intersects(box) && filter.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }
}
