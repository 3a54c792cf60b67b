/*
 * Gives each player a written guide book of lore once, at their first login, and uses a flag in
 * the player's persistent data so the book is never handed out twice.
 */
package com.norvivex.palewatcher.event;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "palewatcher")
public final class PlayerGuideEvents {
    private static final String GIVEN_BOOK_TAG = "palewatcher_given_book";

    private PlayerGuideEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CompoundTag persistentData = player.getPersistentData();
        if (persistentData.m_128471_(GIVEN_BOOK_TAG)) {
            return;
        }

        // The flag is set before the book is given, so a player whose inventory is full still gets
        // the book only once.
        persistentData.m_128379_(GIVEN_BOOK_TAG, true);
        ItemStack book = createBook();
        // If the book does not fit in the inventory it is dropped at the player's position.
        if (!player.m_150109_().m_36054_(book)) {
            player.m_36176_(book, false);
        }
    }

    private static ItemStack createBook() {
        ItemStack book = new ItemStack(Items.f_42615_);
        // Builds the book from its title, author and pages tags.
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", "DO NOT LOOK AWAY");
        tag.m_128359_("author", "Unknown");

        ListTag pages = new ListTag();
        // Each page is stored as a string holding a text component serialized to JSON, which is
        // the form written book pages use.
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                "If you found this, it has already noticed you.\n\nIt watches more in caves. The dark makes it bold. The deeper you go, the more often it comes back."))));
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                "It does not always attack first.\n\nSometimes it stands far away. Sometimes only its head shows from behind a wall, tree, or window."))));
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                "If you stare, it waits.\n\nIf you look away after seeing it, listen for running footsteps. Grass, stone, wood - whatever is under its feet will tell you it is coming."))));
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                "Windows are not safe.\n\nSometimes it knocks. Sometimes it only looks through and waits for you to notice."))));
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(
                "If you ignore it too long, it may leave.\n\nIf you hear the words, turn around. Its face will be closer than it should be."))));
        tag.m_128365_("pages", pages);
        return book;
    }
}
