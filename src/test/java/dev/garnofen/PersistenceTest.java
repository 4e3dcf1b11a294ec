/*
 * Starts a StandInGame in its own temporary directory, sets up a station with a callsign,
 * proximity-chat range, rotated Yagi, tuned wire, turned rotor and radio beacon text, runs 200
 * ticks and quits. It then starts a new game on the same directory and checks each value came
 * back. Last, it overwrites the mod's data file with unreadable text and checks that a callsign
 * change and quit leave the file exactly as written. It does not extend GameTest, so it owns its
 * game and output buffer.
 */
package dev.garnofen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.AntennaBlockEntity;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.network.Payloads;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the server side keeps across a quit and a new start of the stand-in game. */
class PersistenceTest {
    private static final BlockPos YAGI = new BlockPos(3, 64, 0), WIRE = new BlockPos(5, 64, 0),
            ROTOR = new BlockPos(7, 64, 0), RADIO = new BlockPos(9, 64, 0);

    @Test
    void everythingIsAsItWasAfterANewStart(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same buffer also serves the second game; it is reset only after that game has
        // started, so its start-up lines never reach the checks.
        StandInGame.setOut(new PrintStream(out, true, UTF_8));
        StandInGame game = StandInGame.start(dir);
        for (String g : new String[] {"tp 6.5 64 3.5 180", "/callsign mc7qrp", "/garnofen proximitychat range 70",
                "give garnofen:hf_yagi", "place 3 64 0", "use 3 64 0", "give garnofen:random_wire", "place 5 64 0",
                "give garnofen:antenna_rotor", "place 7 64 0", "give garnofen:antenna_mast", "place 7 65 0",
                "give garnofen:hex_beam", "place 7 66 0", "give garnofen:hf_transceiver", "place 9 64 0"}) game.run(g);
        ServerPlayer steve = game.server().getPlayerList().getPlayerByName("Steve");
        // 415 and 30 come back later as wireDm and slope.
        ServerPlayNetworking.receive(steve, new Payloads.WireSet(WIRE, 415, 30));
        ServerPlayNetworking.receive(steve, new Payloads.RotorSet(ROTOR, 45));
        ((RadioBlockEntity) game.server().overworld().getBlockEntity(RADIO)).beaconText = "CQ TEST";
        // At the 0.3 degrees per tick the rotor shows in ServerJobsTest, 45 degrees takes 150
        // ticks, so 200 is enough for the rotor to arrive before quitting.
        game.run("tick 200");
        game.run("quit");

        // Same directory, so the saved world and config from the first game are what this one
        // loads.
        game = StandInGame.start(dir);
        out.reset();
        game.run("/callsign");
        game.run("/garnofen proximitychat");
        // The callsign was given in lower case and is reported in upper case.
        assertTrue(out.toString(UTF_8).contains("Your callsign is MC7QRP."), out.toString(UTF_8));
        assertTrue(out.toString(UTF_8).contains("range 70 blocks"));
        ServerLevel level = game.server().overworld();
        assertEquals(9, level.getBlockState(YAGI).getValue(AntennaBlock.ROTATION));
        AntennaBlockEntity wire = (AntennaBlockEntity) level.getBlockEntity(WIRE);
        assertEquals(415, wire.wireDm());
        assertEquals(30, wire.slope());
        assertEquals(45f, ((RotorBlockEntity) level.getBlockEntity(ROTOR)).azimuth, 1e-3);
        RadioBlockEntity radio = (RadioBlockEntity) level.getBlockEntity(RADIO);
        assertEquals("CQ TEST", radio.beaconText);
        // The owner is compared with the UUID of the first game's Steve, so the player must keep
        // the same UUID across the restart.
        assertEquals(steve.getUUID(), radio.owner());
        game.quit();

        // A data file that cannot be read is not saved over.
        Path data = dir.resolve("saves/world/garnofen_data.json");
        // The text is cut off inside its object, so it cannot be parsed as JSON.
        Files.writeString(data, "{\"callsigns\": {");
        game = StandInGame.start(dir);
        game.run("/callsign mc8new");
        game.run("quit");
        // The file must match to the last character, though a callsign was changed and the game
        // quit.
        assertEquals("{\"callsigns\": {", Files.readString(data));
    }
}
