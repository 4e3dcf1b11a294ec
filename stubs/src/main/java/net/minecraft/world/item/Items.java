// Stand-in for Minecraft's Items: only the empty item, which EMPTY stacks hold.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = Registry.register(BuiltInRegistries.ITEM,
            Identifier.fromNamespaceAndPath("minecraft", "air"), new Item(new Item.Properties()));

    private Items() {}
}
