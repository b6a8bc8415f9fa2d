// Stand-in for Minecraft's item stack (net.minecraft.world.item.ItemStack): only the empty stack.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private ItemStack() {
    }
}
