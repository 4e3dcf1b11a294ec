// Stand-in for Minecraft's CompoundTag: a gson JsonObject, the stand-in's form of saved data.
package net.minecraft.nbt;

import com.google.gson.JsonObject;

public record CompoundTag(JsonObject json) {
    public CompoundTag() {
        this(new JsonObject());
    }
}
