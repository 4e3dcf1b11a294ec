/*
 * Sends RadioAudio payloads to Steve and checks which sounds the client plays for them. It sleeps
 * between ticks because playback follows the wall clock rather than game ticks. Each test packs
 * FM, DIGI and CW cases into one sequence.
 */
package dev.garnofen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.GameTest;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Mode;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Received text transmissions as the client hears them; the schedule runs on the clock, so the test waits. */
class RadioAudioTest extends GameTest {
    /**
     * Every transmission comes from the same point, 1.5 64 2.5, with the mode packed as its
     * ordinal in a byte.
     */
    static void hear(Mode mode, int airtime, float quality) {
        ServerPlayer steve = game.server().getPlayerList().getPlayerByName("Steve");
        ServerPlayNetworking.send(steve, new Payloads.RadioAudio(1.5, 64, 2.5, (byte) mode.ordinal(), "CQ", airtime, quality, 1f));
    }

    @Test
    void receivedTextIsHeardWithItsModeSoundStaticAndFmSquelch() throws InterruptedException {
        hear(Mode.FM, 150, 0.5f);
        play("tick");
        // The first tick receives the payload. The sleep lets the clock reach the scheduled
        // sounds.
        Thread.sleep(120);
        String out = play("tick");
        assertTrue(out.contains("[sound] garnofen:kerchunk 1.5 64.0 2.5 0.70"), out);
        assertTrue(out.contains("[sound] garnofen:static 1.5 64.0 2.5 0.14"), out);
        assertTrue(out.contains("[sound] garnofen:voice 1.5 64.0 2.5 1.00"), out);
        Thread.sleep(200);
        // The squelch tail follows once the FM transmission's airtime has passed.
        assertTrue(play("tick").contains("[sound] garnofen:squelch_tail"));

        // A clean DIGI signal has no static and no squelch; CW heard at the same place waits its turn.
        hear(Mode.DIGI, 2000, 1f);
        hear(Mode.CW, 100, 1f);
        play("tick");
        Thread.sleep(120);
        // Only the DIGI sound plays. The CW transmission at the same place waits behind DIGI's
        // longer airtime.
        assertEquals("[sound] garnofen:digi 1.5 64.0 2.5 1.00", play("tick").strip());
        // With the level gone, nothing that was due plays.
        play("leave Steve", "tick", "join Steve");
        // 2.1 s is past the DIGI airtime of 2000, so the CW would be due by now.
        Thread.sleep(2100);
        assertFalse(play("tick").contains("cw_tone"));
    }
}
