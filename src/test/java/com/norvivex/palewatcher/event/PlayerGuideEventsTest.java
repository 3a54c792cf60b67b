/*
 * Checks the guide book given on first login: its title, author and five pages, that a later login
 * gives nothing, and that with every inventory slot full the book is dropped as an item instead.
 */
package com.norvivex.palewatcher.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.Out;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class PlayerGuideEventsTest {
    @Test
    void firstLoginGivesTheBookOnce() {
        Host host = Host.start(1);
        // The book is expected in slot 0.
        CompoundTag book = host.player.m_150109_().getItem(0).getTag();
        assertEquals("DO NOT LOOK AWAY", book.getString("title"));
        assertEquals("Unknown", book.getString("author"));
        assertEquals(5, ((ListTag) book.getTag("pages")).size());
        assertTrue(Out.take().contains("give Dev minecraft:written_book 1 DO NOT LOOK AWAY"));

        host.logout();
        host.login();
        assertTrue(Out.take().stream().noneMatch(line -> line.startsWith("give")));
    }

    @Test
    void aFullInventoryDropsTheBookAtThePlayer() {
        Host host = Host.start(1);
        host.logout();
        // Clears the per-player flag so the next login counts as a first one again.
        host.player.getPersistentData().m_128379_("palewatcher_given_book", false);
        // One 64-stack in each of the Inventory.SIZE slots leaves no room for the book.
        for (int slot = 0; slot < Inventory.SIZE; slot++) {
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_42615_, 64));
        }
        Out.take();

        host.login();
        assertTrue(Out.take().stream().anyMatch(line -> line.matches("spawn minecraft:item #\\d+ at 0.50 65.32 0.50")));
    }
}
