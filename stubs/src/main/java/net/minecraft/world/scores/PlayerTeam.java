// Stand-in for Minecraft's PlayerTeam: only what this mod calls; the stand-in game has no teams.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    /** Without a team the name comes back unchanged. */
    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        // The team is ignored, while Minecraft adds the team's prefix, suffix and colour.
        return Component.empty().append(name);
    }
}
