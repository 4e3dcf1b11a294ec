/*
 * Checks RadioSettings.clamp for several models, starting from settings that differ only in
 * frequency, mode and power and asserting which fields clamp pulls back into the model's limits.
 */
package dev.garnofen.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RadioSettingsTest {

    /**
     * The eight fields after power are fixed for every case.
     */
    private static RadioSettings at(long hz, Mode mode, int power) {
        return new RadioSettings(hz, mode, power, 12, 3, 50, true, 99, true, 11, 25);
    }

    @Test
    void broadcastModelsFollowTheirBand() {
        // The BC-500 takes mode and power ceiling from the broadcast band it lands on.
        RadioSettings fm = at(100_000_000L, Mode.AM, 500_000).clamp(RadioModel.BROADCAST);
        assertEquals(Mode.WFM, fm.mode());
        assertEquals(100_000, fm.power());
        // Power 600000 is cut to 500000 at 1.008 MHz, against 100000 at 100 MHz, so the ceiling
        // depends on the band.
        RadioSettings mw = at(1_008_000L, Mode.WFM, 600_000).clamp(RadioModel.BROADCAST);
        assertEquals(Mode.AM, mw.mode());
        assertEquals(500_000, mw.power());
        assertEquals(0, mw.att(), "no attenuator");
        // The FM-1 is pulled back onto the FM band.
        RadioSettings studio = at(145_000_000L, Mode.AM, 5000).clamp(RadioModel.STUDIO);
        assertEquals(99_800_000L, studio.frequency());
        assertEquals(Mode.WFM, studio.mode());
        assertEquals(1000, studio.power());
        // The receiver never has power and stays inside its general coverage.
        RadioSettings rx = at(900_000_000L, Mode.USB, 50).clamp(RadioModel.RECEIVER);
        assertEquals(RadioModel.RX_MAX, rx.frequency());
        assertEquals(0, rx.power());
    }

    @Test
    void amateurModelsStayInTheirBandsAndLimits() {
        // Between 2 m and 70 cm the repeater has no band: it jumps to its first band's default.
        RadioSettings rpt = at(300_000_000L, Mode.USB, 1).clamp(RadioModel.REPEATER);
        assertEquals(Band.B2.defaultFrequency, rpt.frequency());
        assertEquals(Mode.FM, rpt.mode());
        assertEquals(5, rpt.power());
        // Besides FM to CW and 1000 to 100, every field but the two booleans moves off at()'s
        // values: 12 to 9, 3 to 1, 50 to -1, 99 to 40, 11 to 10 and 25 to 20.
        assertEquals(new RadioSettings(14_100_000L, Mode.CW, 100, 9, 1, -1, true, 40, true, 10, 20),
                at(14_100_000L, Mode.FM, 1000).clamp(RadioModel.CW_BOT));
    }
}
