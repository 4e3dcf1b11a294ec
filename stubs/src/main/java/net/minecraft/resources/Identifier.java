// Stand-in for Minecraft's Identifier: only what this mod and the stand-in game call.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    /** "ns:path"; without a colon the namespace is minecraft. */
    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        // Unlike Minecraft, no characters are checked, and ":x" keeps an empty namespace.
        return i < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, i), id.substring(i + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
