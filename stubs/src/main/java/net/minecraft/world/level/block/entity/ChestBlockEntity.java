// Plain stand-in for Minecraft's ChestBlockEntity: a chest's 27 slots, and how many have its lid open.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements Container {
    private static final int SIZE = 27;

    private final ItemStack[] items = new ItemStack[SIZE];
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int m_6643_() {
        return SIZE;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    /** Puts the stack in the slot, cut down to the most a slot holds. */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.getCount() > stack.getItem().getMaxStackSize()) {
            stack.setCount(stack.getItem().getMaxStackSize());
        }
        m_6596_();
    }

    /** Block event 1 carries how many have the lid open; more than 0 opens it. */
    @Override
    public boolean triggerEvent(int type, int data) {
        if (type == 1) {
            openCount = data;
            return true;
        }
        return false;
    }
}
