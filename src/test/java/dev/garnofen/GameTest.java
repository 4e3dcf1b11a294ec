/*
 * Gives each test class one StandInGame, started in a temporary directory before its tests and
 * quit after them, and captures everything it prints in one shared buffer. Subclasses drive it
 * through play, which empties that buffer and the game's lists of sent and received payloads
 * before running its gestures, so each call's output and sends come from those gestures alone. The
 * other helpers look up the overworld, players, callsigns and radios, and hand Action and
 * UpdateSettings payloads to the server as if that player's client had sent them.
 */
package dev.garnofen;

import static java.nio.charset.StandardCharsets.UTF_8;

import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.network.Payloads;
import dev.garnofen.network.Payloads.RadioRef;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.world.HamData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * One stand-in game for all the tests of a class, and the gestures they share. The mod registers once
 * per JVM and surefire forks one for each test class, so these statics belong to a single class.
 */
public abstract class GameTest {
    /** The class's game starts with Gridworks installed, so that power is gated. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Gridworks {}

    @TempDir
    protected static Path dir;
    /**
     * Only play resets it, so lines printed by anything run between two play calls pile up until
     * the next one.
     */
    protected static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    protected static StandInGame game;

    @BeforeAll
    static void start(TestInfo test) {
        // Set before the game starts so that anything printed while starting lands in OUT too;
        // autoflush means each line is in the buffer as soon as it is printed.
        StandInGame.setOut(new PrintStream(OUT, true, UTF_8));
        // The annotation is read from the concrete subclass being run, not from GameTest itself.
        game = test.getTestClass().orElseThrow().isAnnotationPresent(Gridworks.class)
                ? StandInGame.start(dir, "--gridworks") : StandInGame.start(dir);
    }

    @AfterAll
    static void stop() {
        game.quit();
    }

    /** Runs the gestures and gives back what they printed; what was sent before them is forgotten. */
    protected static String play(String... gestures) {
        OUT.reset();
        game.sent().clear();
        game.fromClient().clear();
        for (String g : gestures) game.run(g);
        // Decoded with the same charset the PrintStream writes, so non-ASCII text such as degree
        // signs comes back intact.
        return OUT.toString(UTF_8);
    }

    /** The open screen as the screen gesture prints it: its class, then "x y text" lines. */
    protected static List<String> screen() {
        // The prefix is cut by length alone and is never checked, so every printed line must carry
        // it.
        return play("screen").lines().map(l -> l.substring("[screen] ".length())).toList();
    }

    /**
     * Keeps send order and sees only what was sent since the last play, filtered to one player's
     * name and one payload type.
     */
    protected static <T extends CustomPacketPayload> List<T> sent(Class<T> type, String to) {
        return game.sent().stream().filter(s -> s.player().equals(to)).map(StandInGame.Sent::payload)
                .filter(type::isInstance).map(type::cast).toList();
    }

    protected static ServerLevel level() {
        return game.server().overworld();
    }

    protected static ServerPlayer player(String name) {
        return game.server().getPlayerList().getPlayerByName(name);
    }

    protected static ServerPlayer steve() {
        return player("Steve");
    }

    protected static String call(String who) {
        return HamData.get().callsign(player(who).getUUID());
    }

    protected static RadioBlockEntity radio(int x, int z) {
        // Radios are always looked up at y 64; the cast throws if another kind of block entity
        // stands there.
        return (RadioBlockEntity) level().getBlockEntity(new BlockPos(x, 64, z));
    }

    protected static RadioRef ref(RadioBlockEntity be) {
        return new RadioRef(be.getBlockPos(), false);
    }

    protected static void act(String who, RadioRef ref, String action, String value) {
        // Goes straight to ServerPlayNetworking rather than through play, so OUT and the sent
        // lists are not cleared.
        ServerPlayNetworking.receive(player(who), new Payloads.Action(ref, action, value));
    }

    protected static void set(String who, RadioRef ref, RadioSettings s) {
        ServerPlayNetworking.receive(player(who), new Payloads.UpdateSettings(ref, s));
    }
}
