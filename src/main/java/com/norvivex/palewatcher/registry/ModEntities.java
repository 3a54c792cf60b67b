/*
 * Declares the deferred registry for the mod's three entity types in the palewatcher namespace.
 * Each type is built lazily by its supplier when registration runs, so nothing here touches the
 * game registry at class load. For every entry the registry name and the builder's final string
 * argument are the same text.
 */
package com.norvivex.palewatcher.registry;

import com.norvivex.palewatcher.world.entity.CeilingWatcherEntity;
import com.norvivex.palewatcher.world.entity.CollectorEntity;
import com.norvivex.palewatcher.world.entity.PaleWatcherEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {

    /**
     * The RegistryObjects below resolve only after ENTITY_TYPES has been attached to an event bus
     * and the registry event has fired.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "palewatcher");

    /**
     * Uses the MONSTER category, while the collector and ceiling watcher both use MISC.
     */
    public static final RegistryObject<EntityType<PaleWatcherEntity>> PALE_WATCHER = ENTITY_TYPES.register("pale_watcher",
            () -> EntityType.Builder.m_20704_(PaleWatcherEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.95F)
                    .m_20702_(160)
                    .m_20717_(2)
                    .m_20712_("pale_watcher"));

    public static final RegistryObject<EntityType<CollectorEntity>> COLLECTOR = ENTITY_TYPES.register("collector",
            () -> EntityType.Builder.m_20704_(CollectorEntity::new, MobCategory.MISC)
                    .m_20699_(0.72F, 1.8F)
                    .m_20702_(96)
                    .m_20717_(2)
                    .m_20712_("collector"));

    public static final RegistryObject<EntityType<CeilingWatcherEntity>> CEILING_WATCHER = ENTITY_TYPES.register("ceiling_watcher",
            () -> EntityType.Builder.m_20704_(CeilingWatcherEntity::new, MobCategory.MISC)
                    .m_20699_(1.8F, 0.9F)
                    .m_20702_(48)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20712_("ceiling_watcher"));

    private ModEntities() {
    }
}
