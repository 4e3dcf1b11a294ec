/*
 * Runs the mod's server-side behaviour through one shared game: callsign commands, propagation and
 * proximity-chat settings, placing and breaking every block, using antennas, the VNA, pattern
 * analyzer, rotor and meter, battery packs, the join handshake, and the tab-list name. Each test
 * drives the game with play and checks the printed lines, the payloads sent, or block and
 * block-entity state. Because all tests share one world, each builds at its own coordinates and
 * makes extra players leave at the end. The last test copies the ServerPlayer mixin's handler code
 * into a new class and calls it directly on a player.
 */
package dev.garnofen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garnofen.antenna.AntennaType;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.CableBlock;
import dev.garnofen.block.DeviceBlock;
import dev.garnofen.block.RadioBlockEntity;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.mixin.ServerPlayerMixin;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.ItemBattery;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;

import java.io.IOException;
import java.lang.classfile.Annotation;
import java.lang.classfile.AnnotationValue;
import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassModel;
import java.lang.classfile.MethodModel;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.StandInGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The server side's jobs, run in the stand-in game with a player's gestures; one game for all. */
class ServerJobsTest extends GameTest {
    /**
     * Returns only the most recent payload of the type sent since the last play, to any player;
     * reduce keeps the last element, and an AssertionError is thrown if none was sent.
     */
    static <T extends CustomPacketPayload> T sent(Class<T> type) {
        return game.sent().stream().map(StandInGame.Sent::payload).filter(type::isInstance).map(type::cast)
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " sent"));
    }

    static BlockState at(int x, int y, int z) {
        return level().getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void callsignIsGeneratedStoredAndGuarded() {
        // matches needs the whole output to be this one line: MC, a digit, one to four capital
        // letters, a full stop and a single line break.
        assertTrue(play("/callsign").matches("\\[cmd] Your callsign is MC\\d[A-Z]{1,4}\\.\\R"));
        assertTrue(play("/callsign mc1abc").contains("Steve is now MC1ABC."));
        assertTrue(play("/callsign").contains("Your callsign is MC1ABC."));
        // A callsign starting with a digit is refused.
        assertTrue(play("/callsign 1x").contains("Not a valid callsign"));
        // Joins a second player and makes the following gestures Alex's.
        play("join Alex", "as Alex");
        // Steve already holds MC1ABC, so Alex cannot take it.
        assertTrue(play("/callsign mc1abc").contains("already taken"));
        assertTrue(play("/callsign mc2abc").contains("[to Steve] [chat] [Alex: Alex is now MC2ABC.]"), "Steve is an operator");
        // Alex is no operator, so the admin form of the command is not found at all rather than
        // refused.
        assertTrue(play("/garnofen callsign Steve mc9zz").contains("Unknown or incomplete command"));
        play("as Steve");
        assertTrue(play("/garnofen callsign Alex mc3aa").contains("Alex is now MC3AA."));
        // Alex leaves so that later tests in the shared game do not see him.
        play("leave Alex");
    }

    @Test
    void garnofenCommandsReportChangesAndSaveTheConfig() throws IOException {
        assertTrue(play("/garnofen propagation").contains("Propagation at"));
        String quiet = play("/garnofen sfi 200");
        assertTrue(quiet.contains("SFI 200"));
        String stormy = play("/garnofen kindex 6");
        assertTrue(stormy.contains("K 6"));
        // The first line is cut off because it names the changed value; the report after it must
        // also differ between SFI 200 and K 6.
        assertFalse(stormy.substring(stormy.indexOf('\n')).equals(quiet.substring(quiet.indexOf('\n'))));
        assertTrue(play("/garnofen es 8").contains("Es 8 MHz"));
        // 999 is outside the allowed range, so the SFI stays as it was.
        assertTrue(play("/garnofen sfi 999").contains("must be between 60.0 and 350.0"));
        assertTrue(play("/garnofen cluster").contains("DX cluster"));
        assertTrue(play("/garnofen log").contains("Logbook of"));
        assertTrue(play("/garnofen proximitychat off").contains("off"));
        assertTrue(play("/garnofen proximitychat on", "/garnofen proximitychat range 50").contains("range 50 blocks"));
        assertTrue(play("/garnofen proximitychat range 20000").contains("must be between 1 and 10000"));
        // The file sits in the class's shared directory; the refused range of 20000 leaves the
        // saved range at 50.
        String config = Files.readString(dir.resolve("config/garnofen.json"));
        assertTrue(config.contains("\"proximityChat\": true") && config.contains("\"proximityChatRange\": 50"), config);
    }

    @Test
    void proximityChatReachesOnlyPlayersInRange() {
        // With a range of 50, Bob is about 30 blocks from Steve at the origin and Cleo about 300.
        play("/garnofen proximitychat on", "/garnofen proximitychat range 50",
                "join Bob", "as Bob", "tp 0 64 30", "join Cleo", "as Cleo", "tp 0 64 300", "as Steve", "tp 0.5 64 0.5");
        String said = play("say hello there");
        assertTrue(said.contains("[to Bob] [chat] <Steve> hello there"), said);
        assertFalse(said.contains("[to Cleo]"), said);
        String emote = play("/me waves");
        assertTrue(emote.contains("[to Bob] [chat] * Steve waves") && emote.contains("[log] [Proximity] * Steve waves"), emote);
        assertFalse(emote.contains("[to Cleo]"), emote);
        // Moving Bob to z 200 puts him out of range as well, so nobody can hear Steve.
        play("as Bob", "tp 0 64 200", "as Steve");
        String alone = play("/me shrugs");
        assertTrue(alone.contains("[chat] Nobody within 50 blocks heard you.") && !alone.contains("[to Bob]"), alone);
        assertFalse(play("say anyone?").contains("Nobody"), "the hint comes once a minute");
        String all = play("/garnofen proximitychat off", "/me waves", "say bye");
        // With proximity chat off the emote reaches Cleo 300 blocks away, and plain chat is logged
        // without the Proximity tag.
        assertTrue(all.contains("[to Cleo] [chat] * Steve waves") && all.contains("[log] <Steve> bye"), all);
        // Both leave so the shared game's player list is as it was.
        play("leave Bob", "leave Cleo");
    }

    @Test
    void everyBlockPlacesAndDropsItselfAndDevicesCablesAndAntennasTakeTheirPlaces() {
        // Every block goes along z 100, two apart, starting at x 100 in front of the player.
        play("tp 100.5 64 96.5 0");
        int x = 100;
        for (Block block : ModBlocks.ALL) {
            play("give " + BuiltInRegistries.BLOCK.getKey(block), "place " + x + " 64 100");
            assertTrue(at(x, 64, 100).is(block), BuiltInRegistries.BLOCK.getKey(block) + " was not placed");
            play("break " + x + " 64 100");
            // The drop, from the block's loot table, fills the hand's emptied slot; it goes again, or every
            // block's item would not fit in the inventory.
            ItemStack back = steve().getMainHandItem();
            assertTrue(back.is(block.asItem()), BuiltInRegistries.BLOCK.getKey(block) + " dropped nothing");
            // Emptying the stack again keeps the inventory from filling as the loop goes through
            // every block.
            back.shrink(1);
            x += 2;
        }
        // Looking south, a radio faces north, back at the player; a coax between it and an antenna joins both.
        play("give garnofen:hf_transceiver", "place 100 64 102", "give garnofen:coax_rg58", "place 101 64 102",
                "give garnofen:dipole", "place 102 64 102");
        assertEquals(Direction.NORTH, at(100, 64, 102).getValue(DeviceBlock.FACING));
        BlockState coax = at(101, 64, 102);
        // The coax joins west to the radio and east to the dipole; with nothing north of it, that
        // side stays unjoined.
        assertTrue(coax.getValue(CableBlock.PROPS.get(Direction.WEST)) && coax.getValue(CableBlock.PROPS.get(Direction.EAST)));
        assertFalse(coax.getValue(CableBlock.PROPS.get(Direction.NORTH)));
        // Yaw 90 looks west: the antenna takes the fourth of its 16 steps.
        play("tp 100.5 64 104.5 90", "give garnofen:hf_yagi", "place 99 64 104");
        assertEquals(4, at(99, 64, 104).getValue(AntennaBlock.ROTATION));
    }

    @Test
    void usingAntennasRotatesRetunesAndDescribes() {
        // The player stands south of the Yagi, looking north at it.
        play("tp 200.5 64 203.5 180", "give garnofen:hf_yagi", "place 200 64 200");
        // A plain use turns the beam one 22.5-degree step.
        assertTrue(play("use 200 64 200").contains("Beam 22.5° (NNE)"));
        // Sneaking, the same use leaves the reading at 0.0 degrees instead, one step below the
        // 22.5 just reported.
        assertTrue(play("sneak on", "use 200 64 200", "sneak off").contains("Beam 0.0° (N)"));
        play("give garnofen:vu_yagi", "place 202 64 200");
        assertTrue(play("sneak on", "use 202 64 200", "sneak off").contains("Vertical polarization"));
        // Radials are placed on both sides of the vertical, and both count.
        play("give garnofen:hf_vertical", "place 205 64 200", "give garnofen:ground_radial 2",
                "place 206 64 200", "place 204 64 200");
        assertTrue(play("use 205 64 200").contains("Radials: 2 ground"));
        play("give garnofen:random_wire", "place 210 64 200");
        assertTrue(play("use 210 64 200").contains("Wire 20.0 m, slope 20°"));
        play("sneak on", "use 210 64 200", "sneak off");
        // The wire length travels in tenths of a metre: 200 is the 20.0 m reported above, with the
        // slope of 20 degrees.
        assertEquals(new Payloads.WireOpen(new BlockPos(210, 64, 200), 200, 20), sent(Payloads.WireOpen.class));
        // A T antenna needs its flat top strung between two raised anchors.
        for (int y = 64; y < 68; y++) play("setblock 215 " + y + " 200 minecraft:stone", "setblock 225 " + y + " 200 minecraft:stone");
        // Anchors sit at y 68 on stone columns, 10 blocks apart with the feed midway at y 64,
        // which the use reports as 10 m wide and 4 m high.
        play("give garnofen:t_antenna_anchor 2", "place 215 68 200", "place 225 68 200",
                "give garnofen:t_antenna_feed", "place 220 64 200");
        assertTrue(play("use 220 64 200").contains("Flat top 10 m wide, 4 m high"));
    }

    @Test
    void vnaSweepsAntennasFeedlinesAndRadiosOnly() {
        play("tp 300.5 64 296.5 0", "give garnofen:hf_transceiver", "place 300 64 300", "give garnofen:coax_rg213",
                "place 301 64 300", "give garnofen:dipole", "place 302 64 300", "give garnofen:vna");
        for (int x = 300; x <= 302; x++) {
            // Uses the VNA in turn on the radio, the coax and the dipole.
            play("use " + x + " 64 300");
            Payloads.VnaData vna = sent(Payloads.VnaData.class);
            // Each sweep holds 201 points, real and imaginary parts alike.
            assertEquals(201, vna.re().length);
            assertEquals(201, vna.im().length);
            assertFalse(vna.description().isEmpty());
        }
        // The block under the radio, off to one side, is none of those kinds, and nothing at all
        // is sent.
        play("use 300 63 298");
        assertTrue(game.sent().isEmpty());
    }

    @Test
    void patternAnalyzerOpensOnAntennasIncludingARandomWire() {
        play("tp 400.5 64 396.5 0", "give garnofen:mono_yagi", "place 400 64 400", "give garnofen:random_wire",
                "place 402 64 400", "give garnofen:pattern_analyzer");
        play("use 400 64 400");
        // The description carries a translation key, not finished text.
        assertTrue(sent(Payloads.PatternOpen.class).description().contains("garnofen.pattern.desc_cut"));
        play("use 402 64 400");
        // The antenna type travels as the enum's ordinal.
        assertEquals(AntennaType.RANDOM_WIRE.ordinal(), sent(Payloads.PatternOpen.class).antennaType());
    }

    @Test
    void rotorTurnsTheBeamAboveItAndTheMeterShowsItsReading() {
        // Stacks rotor, mast and Yagi at x 500, z 500, from y 64 to 66, then opens the rotor.
        play("tp 500.5 64 496.5 0", "give garnofen:antenna_rotor", "place 500 64 500", "give garnofen:antenna_mast",
                "place 500 65 500", "give garnofen:hf_yagi", "place 500 66 500", "use 500 64 500");
        assertTrue(sent(Payloads.RotorData.class).open());
        BlockPos rotor = new BlockPos(500, 64, 500);
        ServerPlayNetworking.receive(steve(), new Payloads.RotorSet(rotor, 90));
        // After 10 ticks the rotor has turned 3 degrees, 0.3 per tick toward the target of 90.
        play("tick 10");
        RotorBlockEntity r = (RotorBlockEntity) level().getBlockEntity(rotor);
        assertEquals(3.0f, r.azimuth, 1e-3);
        // At that rate 90 degrees takes 300 ticks, which the 310 ticks in all cover.
        play("tick 300");
        assertEquals(90f, r.azimuth, 1e-3);
        assertEquals(12, at(500, 66, 500).getValue(AntennaBlock.ROTATION));

        play("give garnofen:swr_meter", "place 502 64 500", "use 502 64 500");
        assertTrue(sent(Payloads.MeterData.class).open());
    }

    @Test
    void batteryPackSwapsAndTheFoxKeepsItsCharge() {
        play("give garnofen:handheld");
        int handheld = slotOf("handheld");
        // A right-click on the handheld's slot takes its pack out and plays the iron equip sound.
        assertTrue(play("click " + handheld + " right").contains("[sound] minecraft:item.armor.equip_iron"));
        assertTrue(steve().getInventory().getCarried().is(ModItems.HT_BATTERY), "a right-click takes the pack out");
        assertFalse(ItemBattery.hasBattery(steve().getInventory().getItem(handheld)));
        // A plain click with the pack on the cursor fits it back into the handheld.
        play("click " + handheld);
        assertTrue(steve().getInventory().getCarried().isEmpty(), "a click fits the pack on the cursor");
        assertTrue(ItemBattery.hasBattery(steve().getInventory().getItem(handheld)));
        assertTrue(play("inv").contains("Right-click it in the inventory to take the battery out"));

        play("tp 600.5 64 596.5 0", "give garnofen:fox_beacon");
        // The charge is put on the item in hand before it is placed, to see it carried into the
        // block entity.
        steve().getMainHandItem().set(ModItems.BATTERY_WH, 3.25f);
        play("place 600 64 600");
        // The block entity keeps the charge as a double, compared here against the float that was
        // set.
        assertEquals(3.25, ((RadioBlockEntity) level().getBlockEntity(new BlockPos(600, 64, 600))).foxWh, 1e-6);
        play("break 600 64 600");
        // The broken beacon goes back into the inventory; its slot is found by scanning.
        ItemStack fox = steve().getInventory().getItem(slotOf("fox_beacon"));
        assertEquals(3.25f, fox.get(ModItems.BATTERY_WH), 1e-6);
    }

    private static int slotOf(String item) {
        // Scans slots 0 to 36 and returns the first holding an item with that registry path; fails
        // the test if none does.
        for (int i = 0; i < 37; i++) {
            if (BuiltInRegistries.ITEM.getKey(steve().getInventory().getItem(i).getItem()).getPath().equals(item)) return i;
        }
        throw new AssertionError("no " + item);
    }

    @Test
    void modHelloReachesTheJoiningPlayer() {
        play("join Dana");
        // ModHello is the first payload sent after the join.
        assertInstanceOf(Payloads.ModHello.class, game.sent().getFirst().payload());
        // Every payload sent since that play went only to Dana.
        assertEquals(List.of("Dana"), game.sent().stream().map(StandInGame.Sent::player).distinct().toList());
        play("leave Dana");
    }

    @Test
    void modHelloOfAnotherVersionWarnsTheClient() {
        // Sent outside play; the next play clears the sent list first, and the warning appears
        // while the tick runs.
        ServerPlayNetworking.send(steve(), new Payloads.ModHello("9.9.9"));
        assertTrue(play("tick").contains("[chat] GarnoFen version mismatch: the server has 9.9.9, you have "
                + GarnoFenMod.version() + "."));
        // The same version as this build brings no warning.
        ServerPlayNetworking.send(steve(), new Payloads.ModHello(GarnoFenMod.version()));
        assertFalse(play("tick").contains("mismatch"));
    }

    @Test
    void tabListNameCarriesTheCallsignInGold() throws Exception {
        // Takes the first @Inject method, so the mixin is expected to have one handler.
        Method handler = Arrays.stream(ServerPlayerMixin.class.getDeclaredMethods())
                .filter(m -> m.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        // @Mixin is kept in the class file only. The target method takes nothing, as the handler takes only
        // the callback, and returns what the callback carries.
        ClassModel mixin = ClassFile.of().parse(
                ServerPlayerMixin.class.getResourceAsStream("ServerPlayerMixin.class").readAllBytes());
        Annotation into = mixin.findAttribute(Attributes.runtimeInvisibleAnnotations()).orElseThrow().annotations()
                .stream().filter(x -> x.classSymbol().equals(ClassDesc.of(Mixin.class.getName())))
                .findFirst().orElseThrow();
        ClassDesc player = ClassDesc.of(ServerPlayer.class.getName());
        // The @Mixin annotation's first element is an array of classes, and its first entry must
        // be ServerPlayer.
        assertEquals(player, ((AnnotationValue.OfClass) ((AnnotationValue.OfArray) into.elements().getFirst().value())
                .values().getFirst()).classSymbol());
        // getMethod finds only a public method of that name that takes no arguments, and throws
        // otherwise.
        Method target = ServerPlayer.class.getMethod(handler.getAnnotation(Inject.class).method()[0]);
        // The callback's type argument must be exactly the target's return type.
        assertEquals(((ParameterizedType) handler.getGenericParameterTypes()[0]).getActualTypeArguments()[0],
                target.getReturnType());

        // The stand-in weaves no mixins: the handler's code goes where weaving puts it, a method whose local 0
        // ("this") is the player.
        MethodModel code = mixin.methods().stream().filter(m -> m.methodName().equalsString(handler.getName()))
                .findFirst().orElseThrow();
        // Builds a class with one public static method named after the handler, taking the player
        // and the callback, and copies the handler's code into it unchanged; the callback stays in
        // local 1, where the handler had it.
        byte[] woven = ClassFile.of().build(ClassDesc.of("dev.garnofen.Woven"), c -> c.withMethodBody(handler.getName(),
                MethodTypeDesc.of(ConstantDescs.CD_void, player, ClassDesc.of(CallbackInfoReturnable.class.getName())),
                ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC, b -> code.code().orElseThrow().forEach(b)));
        // A hidden class must lie in the lookup's package, which is why the new class is named in
        // dev.garnofen.
        Method appended = MethodHandles.lookup().defineHiddenClass(woven, true).lookupClass()
                .getMethod(handler.getName(), ServerPlayer.class, CallbackInfoReturnable.class);

        play("/callsign mc5tab");
        // The callback starts with the tab-list name the target returns before the handler runs,
        // and is cancellable.
        var cir = new CallbackInfoReturnable<>(target.getName(), true, (Component) target.invoke(steve()));
        appended.invoke(null, steve(), cir);
        // Name and callsign are separated by two spaces.
        assertEquals("Steve  MC5TAB", cir.getReturnValue().getString());
        // The callsign is the last sibling of the returned component, in gold alone.
        assertEquals(List.of(ChatFormatting.GOLD), cir.getReturnValue().getSiblings().getLast().formats());
    }
}
