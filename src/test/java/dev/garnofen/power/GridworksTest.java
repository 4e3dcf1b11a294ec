/*
 * Runs power gating with the Gridworks API present. The first tests drive devices through gestures
 * and grid commands, and the later ones call GridPower directly at positions no device uses. A
 * block is powered only once a tick has passed on a fresh grid reading. Demand rises while a
 * device is keyed. Readings expire after thirty ticks and are judged on voltage and supply
 * fraction. Tests that cut the grid restore "grid 5000", since the game is shared.
 */
package dev.garnofen.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.registry.ModItems;

import java.util.List;

import net.antwire.gridworks.api.GridworksApi;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Power gating with Gridworks installed: the jobs through the stand-in game, then GridPower's rules. */
@GameTest.Gridworks
class GridworksTest extends GameTest {
    static boolean powered(BlockPos pos) {
        // Reads the POWERED block state, which the grid tick sets.
        return level().getBlockState(pos).getValue(RadioBlock.POWERED);
    }

    /** What the grid sees the block draw. */
    static double demand(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        // Asks Gridworks' DEVICE lookup for this block, giving the demand the grid itself sees.
        return GridworksApi.DEVICE.find(level(), pos, state, level().getBlockEntity(pos), null).demand();
    }

    @Test
    void aRadioRunsOnlyOnGridSupplyAtEnoughVoltage() {
        BlockPos pos = new BlockPos(0, 64, 0);
        play("grid 5000", "tp 0.5 64 3.5 180", "give garnofen:hf_transceiver", "place 0 64 0");
        RadioBlockEntity radio = (RadioBlockEntity) level().getBlockEntity(pos);
        // A block placed on a live grid stays unpowered until the next tick delivers a reading.
        assertFalse(powered(pos), "NO POWER until the grid supplies it");
        play("tick");
        assertTrue(powered(pos));
        assertTrue(GridPower.effective(radio).on());
        play("grid 0", "tick");
        assertFalse(powered(pos));
        assertFalse(GridPower.effective(radio).on());
        play("grid 5000", "tick");
        assertTrue(powered(pos));
        // The second value sets the supply voltage, 11.5 V, below the 11.7 V limit.
        play("grid 5000 11.5", "tick");
        assertFalse(powered(pos), "below 11.7 V");
        play("grid 5000");
    }

    @Test
    void keyingRaisesDemandAndUnpoweredAmplifiersAndTunersPassTheSignal() {
        BlockPos radio = new BlockPos(100, 64, 0), amp = new BlockPos(101, 64, 0);
        play("grid 5000", "tp 100.5 64 3.5 180", "give garnofen:hf_transceiver", "place 100 64 0",
                "give garnofen:hf_amplifier", "place 101 64 0", "give garnofen:antenna_tuner", "place 102 64 0",
                "give garnofen:dipole", "place 103 64 0", "tick");
        // Idle demand is 25 for the radio plus 40 for the amplifier.
        assertEquals(25 + 40, demand(radio) + demand(amp), 1e-9);
        // Transmitting keys the radio and each amplifier on its line.
        var steve = game.server().getPlayerList().getPlayerByName("Steve");
        var ref = new Payloads.RadioRef(radio, false);
        RadioBlockEntity rig = (RadioBlockEntity) level().getBlockEntity(radio);
        // The server handles these as if Steve had sent them: switch on at power 100, then send.
        ServerPlayNetworking.receive(steve, new Payloads.UpdateSettings(ref, rig.settings().withOn(true).withPower(100)));
        ServerPlayNetworking.receive(steve, new Payloads.Action(ref, "send", "CQ CQ"));
        // Keyed, the radio adds 100 / 0.5 = 200 and the amplifier adds 1000 / 0.6 ≈ 1666.67, for
        // about 1931.67 in total.
        assertEquals(25 + 100 / 0.5 + 40 + 1000 / 0.6, demand(radio) + demand(amp), 1e-9);
        assertEquals(List.of(Feedline.Kind.AMP, Feedline.Kind.TUNER), kinds(radio));
        play("grid 0", "tick");
        // Without supply, the amplifier and tuner stay on the line as feed-throughs, so the signal
        // still reaches the dipole.
        assertEquals(List.of(Feedline.Kind.FEEDTHROUGH, Feedline.Kind.FEEDTHROUGH), kinds(radio));
        play("grid 5000");
    }

    static List<Feedline.Kind> kinds(BlockPos radio) {
        return Feedline.trace(level(), radio).nodes().stream().map(Feedline.Node::kind).toList();
    }

    @Test
    void aRotorWithoutSupplyStopsAndResumes() {
        BlockPos rotor = new BlockPos(200, 64, 0);
        play("grid 5000", "tp 200.5 64 3.5 180", "give garnofen:antenna_rotor", "place 200 64 0", "tick");
        RotorBlockEntity r = (RotorBlockEntity) level().getBlockEntity(rotor);
        ServerPlayNetworking.receive(game.server().getPlayerList().getPlayerByName("Steve"), new Payloads.RotorSet(rotor, 90));
        play("tick 10");
        // The rotor turns 3° in 10 ticks, does not move while unsupplied, and then picks up from
        // 3° to 6°.
        assertEquals(3.0f, r.azimuth, 1e-3);
        play("grid 0", "tick 10");
        assertEquals(3.0f, r.azimuth, 1e-3);
        play("grid 5000", "tick 10");
        assertEquals(6.0f, r.azimuth, 1e-3);
    }

    @Test
    void cellsShowTheirBarsDrainOnUseRefuseWhenFlatAndCharge() {
        String inv = play("give garnofen:handheld", "give garnofen:ht_battery", "give garnofen:fox_beacon",
                "give garnofen:pattern_analyzer", "give garnofen:vna", "inv");
        // Five items each showing a full bar split the text into six pieces.
        assertEquals(5, inv.split(", bar 13/13 ").length - 1, inv);
        play("grid 5000", "tp 300.5 64 3.5 180", "give garnofen:hf_transceiver", "place 300 64 0",
                "give garnofen:dipole", "place 302 64 0", "give garnofen:vna");
        // Leaves the VNA in hand at 0.05 Wh, enough for one use. The second use reports it flat.
        game.server().getPlayerList().getPlayerByName("Steve").getMainHandItem().set(ModItems.BATTERY_WH, 0.05f);
        assertFalse(play("use 300 64 0").contains("flat"));
        assertTrue(play("use 300 64 0").contains("[overlay] The VNA's battery is flat."));
        // The second charge adds only 2.40 Wh because the cell stops at 7.40 Wh.
        assertTrue(play("charge 60").contains("[chat] Charged 5.00 Wh: 5.00 / 7.40 Wh"));
        assertTrue(play("charge 60").contains("[chat] Charged 2.40 Wh: 7.40 / 7.40 Wh"));
        play("give garnofen:pattern_analyzer");
        game.server().getPlayerList().getPlayerByName("Steve").getMainHandItem().set(ModItems.BATTERY_WH, 0.1f);
        assertFalse(play("use 302 64 0").contains("flat"));
        assertTrue(play("use 302 64 0").contains("[overlay] The pattern analyzer's battery is flat."));
    }

    // ---- the rules the jobs rest on, at positions no device takes ----

    @Test
    void aReadingGoesStaleThirtyTicksOn() {
        BlockPos pos = new BlockPos(0, 100, 500);
        // The arguments after the position are the supply fraction, the voltage and the game time
        // of the reading.
        GridPower.supplied(level(), pos, 1, 12.6, level().getGameTime());
        play("tick 30");
        assertTrue(GridPower.isPowered(level(), pos));
        assertEquals(12.6, GridPower.volts(level(), pos));
        play("tick");
        // On the 31st tick the reading has expired, and volts reports -1.
        assertFalse(GridPower.isPowered(level(), pos));
        assertEquals(-1, GridPower.volts(level(), pos));
    }

    @Test
    void aKeyDownCountsForFortyTicks() {
        BlockPos pos = new BlockPos(400, 64, 0);
        play("tp 400.5 64 3.5 180", "give garnofen:hf_amplifier", "place 400 64 0");
        BlockState amp = level().getBlockState(pos);
        // A key-down adds 1000 / 0.6 to the amplifier's idle 40 for forty ticks. The 41st tick
        // drops it back.
        GridPower.keyed(level(), pos);
        play("tick 40");
        assertEquals(40 + 1000 / 0.6, GridPower.demand(level(), pos, amp), 1e-9);
        play("tick");
        assertEquals(40, GridPower.demand(level(), pos, amp));
    }

    @Test
    void aDcFeedNeedsElevenPointSevenVoltsAndNinetyPercent() {
        BlockPos pos = new BlockPos(1, 100, 500);
        long now = level().getGameTime();
        GridPower.supplied(level(), pos, 1, 11.69, now);
        assertFalse(GridPower.isPowered(level(), pos));
        // The limit is inclusive: 11.69 V fails and 11.7 V passes.
        GridPower.supplied(level(), pos, 1, 11.7, now + 1);
        assertTrue(GridPower.isPowered(level(), pos));
        GridPower.supplied(level(), pos, 1, -1, now + 2);
        // A voltage of -1 means none was reported, and it never counts as low.
        assertTrue(GridPower.isPowered(level(), pos), "a reading without a voltage is never low");
        // A fraction of 0.89 is below the required 0.9.
        GridPower.supplied(level(), pos, 0.89, 12.6, now + 3);
        assertFalse(GridPower.isPowered(level(), pos));
    }

    @Test
    void theStrongestReadingOfATickWinsAndALaterTickReplacesIt() {
        BlockPos pos = new BlockPos(2, 100, 500);
        long now = level().getGameTime();
        GridPower.supplied(level(), pos, 1, 11.5, now);
        // Within one tick the better reading is kept. 0.95 at 12.6 V beats 1 at 11.5 V, and the
        // 0.5 that follows does not replace it.
        GridPower.supplied(level(), pos, 0.95, 12.6, now);
        assertTrue(GridPower.isPowered(level(), pos), "a flat cell scores lowest");
        GridPower.supplied(level(), pos, 0.5, 12.6, now);
        assertTrue(GridPower.isPowered(level(), pos));
        // A reading from a later tick replaces the earlier one whatever its strength, so 0.5 now
        // fails.
        GridPower.supplied(level(), pos, 0.5, 12.6, now + 1);
        assertFalse(GridPower.isPowered(level(), pos));
    }
}
