// Plain stand-in for Minecraft's Inventory: a player's 36 slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import host.Out;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;

    private final Player player;
    private final ItemStack[] items = new ItemStack[SIZE];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Fills stacks of the same untagged item first, then empty slots; true when the whole stack went in. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        int before = stack.getCount();
        // Unlike the game, which stacks onto the selected slot first and joins stacks with equal
        // tags, this fills slots in order and never stacks tagged items.
        for (int slot = 0; slot < SIZE && !stack.m_41619_(); slot++) {
            ItemStack held = items[slot];
            if (held.m_41619_()) {
                items[slot] = stack.copy();
                stack.setCount(0);
            } else if (held.getItem() == stack.getItem() && held.getTag() == null && stack.getTag() == null) {
                int moved = Math.min(stack.getCount(), held.getItem().getMaxStackSize() - held.getCount());
                held.setCount(held.getCount() + moved);
                stack.setCount(stack.getCount() - moved);
            }
        }
        int added = before - stack.getCount();
        if (added > 0) {
            Out.line("give " + player.m_36316_().getName() + " " + stack.getItem() + " " + added + " " + stack.getHoverName());
        }
        return stack.m_41619_();
    }
}
