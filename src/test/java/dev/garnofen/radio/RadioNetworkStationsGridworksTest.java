/*
 * Runs with power gating on and checks that battery-fed radios spend charge at the expected rate
 * and fall silent when flat. fox places a fox beacon with the player three blocks south of it.
 * sent counts the TX lines in a radio's log. perTick spreads the fox pack's capacity over
 * FOX_TICKS, giving the charge one tick costs. The tests compare stored charge against multiples
 * of that rate and against the handheld's receive and transmit draw.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.block.RadioBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** With power gating on: the fox's cell and the handheld's, in one stand-in game with Gridworks. */
@GameTest.Gridworks
class RadioNetworkStationsGridworksTest extends GameTest {
    static RadioBlockEntity fox(int x, int z) {
        // Teleports the player to three blocks south of x, z before placing, so the player stands
        // beside the new fox.
        play("tp " + x + ".5 64 " + (z - 3) + ".5 0", "give garnofen:fox_beacon", "place " + x + " 64 " + z);
        return radio(x, z);
    }

    static long sent(RadioBlockEntity be) {
        return be.log().stream().filter(l -> l.kind() == LogLine.TX).count();
    }

    static double perTick() {
        return ItemBattery.Pack.FOX.capacityWh / ItemBattery.FOX_TICKS;
    }

    @Test
    void aFoxsCellRunsDownWhileItTransmitsAndThePanelShowsIt() {
        RadioBlockEntity fox = fox(0, 0);
        BlockPos pos = fox.getBlockPos();
        play("tick");
        assertTrue(game.server().overworld().getBlockState(pos).getValue(RadioBlock.POWERED), "its own cell powers it");
        // The earlier tick plus these 100 give 101 ticks of drain at perTick.
        play("use 0 64 0", "tick 100");
        assertEquals(ItemBattery.Pack.FOX.capacityWh - 101 * perTick(), fox.foxWh, 1e-9);
        Payloads.StudioInfo info = game.sent().stream().map(StandInGame.Sent::payload)
                .filter(Payloads.StudioInfo.class::isInstance).map(Payloads.StudioInfo.class::cast).toList().getLast();
        // The first field is 100 times foxWh over 9.6, with one decimal in the root locale; the
        // other three fields are fixed.
        assertEquals(String.format(java.util.Locale.ROOT, "%.1f|1|false|true", 100 * fox.foxWh / 9.6), info.extra());

        // In ARDF it transmits, and spends, only in its minute.
        ServerPlayNetworking.receive(steve(), new Payloads.Action(new RadioRef(pos, false), "fox_cycle", "ardf"));
        // The wait ends 1199 ticks past a 6000-tick boundary. The next 1200 ticks then span this
        // fox's transmit window, and the 1200 after that are idle, as the assertions check.
        play("tick " + (6000 - RadioNetwork.now() % 6000 + 1199));
        double wh = fox.foxWh;
        long keyed = sent(fox);
        play("tick 1200");
        assertEquals(wh - 1200 * perTick(), fox.foxWh, 1e-9);
        assertTrue(sent(fox) > keyed);
        wh = fox.foxWh;
        keyed = sent(fox);
        play("tick 1200");
        // An idle fox in ARDF draws nothing, so the charge is compared exactly, with no tolerance.
        assertEquals(wh, fox.foxWh);
        assertEquals(keyed, sent(fox));

        ServerPlayNetworking.receive(steve(), new Payloads.Action(new RadioRef(pos, false), "fox_cycle", "cont"));
        // Only twenty ticks of charge are left, and the forty ticks that follow leave the fox flat
        // with time to spare.
        fox.foxWh = 20 * perTick();
        play("tick 40");
        assertTrue(fox.foxWh <= 0.0001, "flat, as GridPower counts it");
        assertFalse(game.server().overworld().getBlockState(pos).getValue(RadioBlock.POWERED));
        assertTrue(play("screen").contains("BATTERY EMPTY"));
        keyed = sent(fox);
        // Once flat, the fox adds no TX lines even over 200 ticks.
        play("tick 200");
        assertEquals(keyed, sent(fox), "a flat fox is silent");
        play("close");
    }

    @Test
    void aHandheldDrainsItsCellReceivingMoreTransmittingAndFlatItGoesSilent() {
        RadioBlockEntity fox = fox(1000, 0);
        play("give garnofen:handheld", "tp 1000.5 64 -10.5 180");
        ItemStack ht = steve().getMainHandItem();
        assertTrue(ht.is(ModItems.HANDHELD));
        RadioSettings s = RadioSettings.defaults(RadioModel.HANDHELD).withFrequency(fox.settings().frequency())
                .withMode(Mode.FM).withSquelch(0);
        ServerPlayNetworking.receive(steve(), new Payloads.UpdateSettings(RadioRef.HANDHELD, s));
        // Aligns to a 20-tick boundary, so each 20-tick step below is one whole second, the unit
        // the expected drain uses.
        play("tick " + (20 - RadioNetwork.now() % 20));
        // second converts one second of draw into stored charge through the battery time scale, so
        // watts times second is the amount taken.
        double second = ItemBattery.timeScale() / 3600;
        double full = ItemBattery.stored(ht);
        play("tick 20");
        assertEquals(full - ItemBattery.HANDHELD_RX_W * second, ItemBattery.stored(ht), 1e-6);
        ServerPlayNetworking.receive(steve(), new Payloads.Action(RadioRef.HANDHELD, "send", "TEST TEST"));
        play("tick 20");
        // Over two seconds, receiving costs twice the RX draw, and the one transmission adds
        // s.power() / 0.5 for its second.
        assertEquals(full - (2 * ItemBattery.HANDHELD_RX_W + s.power() / 0.5) * second, ItemBattery.stored(ht), 1e-6);

        play("tick 100");
        assertTrue(game.sent().stream().anyMatch(p -> p.payload() instanceof Payloads.CwAudio), "it hears the fox");
        // Half a second of receive charge is left, so the next 20 ticks run the cell flat.
        ht.set(ModItems.BATTERY_WH, (float) (0.5 * ItemBattery.HANDHELD_RX_W * second));
        String out = play("tick 20");
        assertTrue(out.contains("[overlay] The handheld's battery is flat."), out);
        play("tick 100");
        assertFalse(game.sent().stream().anyMatch(p -> p.payload() instanceof Payloads.CwAudio),
                "flat, it hears nothing");
        // The fox is switched off at the end so it stops transmitting in the shared game.
        fox.setSettings(fox.settings().withOn(false));
    }
}
