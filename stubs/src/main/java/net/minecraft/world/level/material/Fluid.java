// Stand-in for Minecraft's Fluid: a fluid kind with its single (source) state.
package net.minecraft.world.level.material;

public final class Fluid {
    private final FluidState state = new FluidState(this);

    Fluid() {}

    public FluidState defaultFluidState() {
        return state;
    }
}
