// Stand-in for Fabric API's ServerBlockEntityEvents: only what this mod calls; ServerLevel fires them.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ServerBlockEntityEvents {
    public static final Event<Load> BLOCK_ENTITY_LOAD =
            new Event<>(ls -> (be, level) -> ls.forEach(l -> l.onLoad(be, level)));
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD =
            new Event<>(ls -> (be, level) -> ls.forEach(l -> l.onUnload(be, level)));

    private ServerBlockEntityEvents() {}

    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }

    public interface Unload {
        void onUnload(BlockEntity blockEntity, ServerLevel level);
    }
}
