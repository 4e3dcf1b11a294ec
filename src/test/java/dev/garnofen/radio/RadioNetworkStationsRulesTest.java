/*
 * Plays scripted sessions in the test game: it places stations, drives them with the same Action
 * and UpdateSettings payloads a client sends, advances ticks, then reads the radios' logs or the
 * bearings stored on the handheld. Times are counted in game ticks, twenty to a second, so seconds
 * from the settings are multiplied by 20 and airtime in milliseconds is divided by 50.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.registry.ModItems;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The rules the unattended stations and the bearings rest on: timing, the repeater's gate, the list's limits. */
class RadioNetworkStationsRulesTest extends GameTest {
    /** Steve places a radio at x, z with an antenna beside it, if any. */
    static RadioBlockEntity radio(String block, int x, int z, String antenna) {
        // Steve stands three blocks toward -z at yaw 0, facing the spot.
        play("tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:" + block, "place " + x + " 64 " + z);
        // The coax takes x + 1 and the antenna x + 2, so the cable joins them; a null antenna
        // leaves the radio alone.
        if (antenna != null) play("give garnofen:coax_rg213", "place " + (x + 1) + " 64 " + z,
                "give garnofen:" + antenna, "place " + (x + 2) + " 64 " + z);
        return radio(x, z);
    }

    static void act(RadioBlockEntity be, String action, String value) {
        ServerPlayNetworking.receive(steve(),
                new Payloads.Action(new RadioRef(be.getBlockPos(), false), action, value));
    }

    static List<LogLine> lines(RadioBlockEntity be, int kind, String words) {
        return be.log().stream().filter(l -> l.kind() == kind && l.text().contains(words)).toList();
    }

    @Test
    void theBeaconRepeatsAfterItsPauseAndItsStepsTakeTheirSecondsEach() {
        RadioBlockEntity bcn = radio("beacon_transmitter", 0, 0, "collinear");
        RadioBlockEntity rx = radio("vu_transceiver", 0, 40, "collinear");
        rx.setSettings(rx.settings().withFrequency(432_400_000).withMode(Mode.FM).withSquelch(0));
        play("tp 0.5 64 -2.5 0");
        act(bcn, "beacon_text", "TIMING");
        act(bcn, "beacon_gap", "5");
        act(bcn, "beacon", "on");
        play("tick 400");
        act(bcn, "beacon", "off");
        List<LogLine> plain = lines(rx, LogLine.RX, "TIMING");
        // Airtime in milliseconds over 50 gives ticks, at least 10; an airtime of 2000 ms would
        // give 40 ticks and put two sends 40 + 100 = 140 ticks apart.
        long message = Math.max(10, Mode.FM.airtimeMs("TIMING") / 50);
        assertEquals(message + 5 * 20, plain.get(1).time() - plain.get(0).time(), "the message, then the pause");
        act(bcn, "beacon_steps", "2 4 8");
        act(bcn, "beacon_step_secs", "3");
        act(bcn, "beacon", "on");
        play("tick 600");
        act(bcn, "beacon", "off");
        // These are the first two receptions after the plain run's; three steps of 3 s add 3 × (60
        // + 6) = 198 ticks to the cycle.
        List<LogLine> stepped = lines(rx, LogLine.RX, "TIMING").subList(plain.size(), plain.size() + 2);
        // Each step is a keyed carrier: its seconds and the 300 ms every keyed carrier keeps.
        assertEquals(message + 3 * (3 * 20 + 6) + 5 * 20, stepped.get(1).time() - stepped.get(0).time());
        act(bcn, "beacon_steps", "off");
        assertTrue(bcn.powerSteps.isEmpty());
        act(bcn, "beacon_gap", "soon");
        assertEquals(5, bcn.beaconGap, "a value no panel sends changes nothing");
    }

    @Test
    void aRepeaterTakesOnlyFmOnItsInputWithItsToneAndNeverAnotherRepeatersOutput() {
        RadioBlockEntity rpt = radio("repeater", 1000, 0, "collinear");
        // A second repeater listens where the first one sends, with the same tone.
        RadioBlockEntity second = radio("repeater", 1000, 60, "collinear");
        // The assertion below ties second's transmit frequency to rpt's frequency; the test relies
        // on that to show a repeat is not repeated again.
        second.setSettings(rpt.settings().withFrequency(145_100_000).withShift(1));
        assertEquals(rpt.settings().frequency(), second.settings().transmitFrequency());
        RadioBlockEntity rig = radio("vu_transceiver", 1000, 30, "collinear");
        // Each of the next two sends changes only the tone or only the mode, so each gate is tried
        // alone.
        RadioSettings input = rig.settings().withFrequency(rpt.settings().transmitFrequency()).withMode(Mode.FM)
                .withTone(rpt.settings().tone());
        RadioNetwork.transmitFromBlock(rig, input, "MC1RPT", "WITH TONE", false, null, null);
        RadioNetwork.transmitFromBlock(rig, input.withTone(input.tone() + 1), "MC1RPT", "OTHER TONE", false, null,
                null);
        RadioNetwork.transmitFromBlock(rig, input.withMode(Mode.USB), "MC1RPT", "SIDEBAND", false, null, null);
        play("tick 100");
        // Only these three texts are counted among rpt's TX lines; one WITH TONE means only the
        // matching send was repeated.
        assertEquals(List.of("WITH TONE"), rpt.log().stream().filter(l -> l.kind() == LogLine.TX)
                .map(LogLine::text).filter(t -> t.contains("TONE") || t.equals("SIDEBAND")).toList());
        assertTrue(lines(second, LogLine.TX, "TONE").isEmpty(), "a repeat is never repeated again");
        rpt.setSettings(rpt.settings().withTone(-1));
        RadioNetwork.transmitFromBlock(rig, input.withTone(3), "MC1RPT", "ANY TONE", false, null, null);
        play("tick 100");
        assertEquals(1, lines(rpt, LogLine.TX, "ANY TONE").size(), "with no tone set, any tone opens it");
    }

    @Test
    void bearingsKeepTheLastTwelveAndTheYagiHearsMostWhereItLooks() {
        RadioBlockEntity fox = radio("fox_beacon", 2000, 0, null);
        // Yaw 180 faces -z, toward the fox 60 blocks off at z = 0.
        play("tp 2000.5 64 60.5 180", "give garnofen:handheld", "give garnofen:ht_yagi", "offhand 1", "hold 0");
        ItemStack ht = steve().getMainHandItem();
        ServerPlayNetworking.receive(steve(), new Payloads.UpdateSettings(RadioRef.HANDHELD,
                RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(fox.settings().frequency()).withSquelch(0)));
        play("tick 20");
        RadioRef ref = RadioRef.HANDHELD;
        ServerPlayNetworking.receive(steve(), new Payloads.Action(ref, "bearing", ""));
        play("tp 2000.5 64 60.5 0");
        ServerPlayNetworking.receive(steve(), new Payloads.Action(ref, "bearing", ""));
        // The list is oldest first: the bearing taken at yaw 180 reads 0 and the one at yaw 0
        // reads 180, the heading being yaw plus 180, mod 360.
        List<Bearing> two = ht.get(ModItems.BEARINGS);
        assertTrue(two.get(0).yagi() && two.get(0).bearing() == 0 && two.get(1).bearing() == 180);
        assertTrue(two.get(0).sUnits() > two.get(1).sUnits() + 1, "facing the fox: " + two);
        for (int i = 0; i < 12; i++) {
            play("tp " + (2000 + i) + ".5 64 60.5 180");
            ServerPlayNetworking.receive(steve(), new Payloads.Action(ref, "bearing", ""));
        }
        List<Bearing> list = ht.get(ModItems.BEARINGS);
        assertEquals(Bearing.MAX, list.size());
        // With twelve kept, the first two are dropped and the first left is from i = 0, at x 2000.
        assertEquals(2000, list.getFirst().x(), "the oldest ones went");
        // With twelve entries, 12 is past the end; none of the three removes anything.
        for (String bad : List.of("12", "-1", "x"))
            ServerPlayNetworking.receive(steve(), new Payloads.Action(ref, "bearing_del", bad));
        assertEquals(Bearing.MAX, ht.get(ModItems.BEARINGS).size());
        // Removing index 0 drops the oldest, leaving the bearing from i = 1 at x 2001 first.
        ServerPlayNetworking.receive(steve(), new Payloads.Action(ref, "bearing_del", "0"));
        assertEquals(2001, ht.get(ModItems.BEARINGS).getFirst().x());
        // Switches the fox off so it stops sending once the test ends.
        fox.setSettings(fox.settings().withOn(false));
    }
}
