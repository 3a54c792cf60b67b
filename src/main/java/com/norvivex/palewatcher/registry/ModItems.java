/*
 * Registers one spawn egg for the pale watcher, passing its RegistryObject so the egg resolves the
 * entity type lazily, with 0x070707 and 0xd5d0ba as the egg's two colours.
 */
package com.norvivex.palewatcher.registry;

import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "palewatcher");

    public static final RegistryObject<Item> PALE_WATCHER_SPAWN_EGG = ITEMS.register("pale_watcher_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.PALE_WATCHER, 0x070707, 0xd5d0ba, new Item.Properties()));

    private ModItems() {
    }
}
