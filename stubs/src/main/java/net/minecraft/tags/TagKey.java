// Stand-in for Minecraft's TagKey: a tag with its members, since the stand-in has no data packs.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location, Set<T> members) {
    @SafeVarargs
    static <T> TagKey<T> of(String path, T... members) {
        return new TagKey<>(Identifier.withDefaultNamespace(path), Set.of(members));
    }

    public boolean contains(T value) {
        return members.contains(value);
    }
}
