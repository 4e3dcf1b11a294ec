/*
 * Starts a game in a temporary folder without Gridworks and scripts a player who places a
 * transceiver at 0 64 0 and an amplifier beside it, waits 40 ticks, then uses a VNA on the
 * transceiver. It then checks that both blocks count as powered, that the VNA carries no battery
 * charge, that no ", bar " text was printed and that the grid command is refused.
 */
package dev.garnofen.power;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.registry.ModItems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without Gridworks nothing is gated: its own JVM, since the mod loads once per JVM. */
class WithoutGridworksTest {
    /**
     * Static, so the one game started in the test keeps its world files in a single folder for the
     * whole class.
     */
    @TempDir
    static Path dir;

    @Test
    void everythingCountsAsPoweredAndNoCellDrains() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sink is set before start so that everything the game prints, including the final inv
        // listing, ends up in the buffer.
        StandInGame.setOut(new PrintStream(out, true, UTF_8));
        StandInGame game = StandInGame.start(dir);
        ServerLevel level = game.server().overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        // The order matters: 40 ticks pass after both blocks are placed and before the VNA is
        // used, and inv comes last so that its listing is printed.
        for (String g : new String[] {"tp 0.5 64 3.5 180", "give garnofen:hf_transceiver", "place 0 64 0",
                "give garnofen:hf_amplifier", "place 1 64 0", "tick 40", "give garnofen:vna", "use 0 64 0", "inv"}) {
            game.run(g);
        }
        assertTrue(level.getBlockState(pos).getValue(RadioBlock.POWERED));
        assertTrue(GridPower.effective((RadioBlockEntity) level.getBlockEntity(pos)).on());
        assertTrue(GridPower.isPowered(level, new BlockPos(1, 64, 0)));
        ItemStack vna = game.server().getPlayerList().getPlayerByName("Steve").getMainHandItem();
        assertFalse(vna.has(ModItems.BATTERY_WH), "the sweep drew nothing");
        assertFalse(out.toString(UTF_8).contains(", bar "));
        // Without Gridworks the grid command does not exist as a power switch, so running it
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> game.run("grid 0"));
        game.quit();
    }
}
