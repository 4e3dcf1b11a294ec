// Stand-in for Minecraft's CollisionContext: only what this mod calls; no entity-dependent shapes here.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    enum Empty implements CollisionContext { INSTANCE }
}
