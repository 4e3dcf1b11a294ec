/*
 * Sets the mod up on Fabric at startup. It loads the config and registers sounds, blocks, items
 * and, when enabled, Gridworks power support. It then declares every custom payload type for both
 * directions and attaches server receivers that pass client packets to the radio, rotor, VNA and
 * random-wire antenna code. Finally it hooks server start and stop, each tick, block entity load
 * and unload, player join and leave, and command registration. Payload types are declared before
 * any receiver, because Fabric refuses a receiver for an unregistered type.
 */
package dev.garnofen;

import dev.garnofen.antenna.AntennaType;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.AntennaBlockEntity;
import dev.garnofen.command.HamCommands;
import dev.garnofen.config.HamConfig;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.GridPower;
import dev.garnofen.power.GridworksCompat;
import dev.garnofen.radio.ProximityChat;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.radio.RotorService;
import dev.garnofen.radio.VnaService;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;
import dev.garnofen.registry.ModSounds;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarnoFenMod implements ModInitializer {
    public static final String MOD_ID = "garnofen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Reads the friendly version string from this mod's Fabric metadata and falls back to "?" if
     * no container is found under MOD_ID; the join handler sends this value to clients.
     */
    public static String version() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }

    /**
     * Builds an id in this mod's namespace, e.g. id("radio") gives garnofen:radio.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override
    public void onInitialize() {
        HamConfig.load();
        ProximityChat.register();
        ModSounds.init();
        ModBlocks.init();
        ModItems.init();
        // Gridworks compat is registered only when the GridPower.GRIDWORKS flag is true, so
        // without it no grid hooks are installed.
        if (GridPower.GRIDWORKS) GridworksCompat.register();

        // --- payload registry ---
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        // Server-to-client types: each type must be declared with its codec here before the server
        // may send that packet.
        s2c.register(Payloads.OpenRadio.TYPE, Payloads.OpenRadio.CODEC);
        s2c.register(Payloads.RadioStatus.TYPE, Payloads.RadioStatus.CODEC);
        s2c.register(Payloads.ModHello.TYPE, Payloads.ModHello.CODEC);
        s2c.register(Payloads.RadioLog.TYPE, Payloads.RadioLog.CODEC);
        s2c.register(Payloads.RadioAudio.TYPE, Payloads.RadioAudio.CODEC);
        s2c.register(Payloads.MeterData.TYPE, Payloads.MeterData.CODEC);
        s2c.register(Payloads.VnaData.TYPE, Payloads.VnaData.CODEC);
        s2c.register(Payloads.CwAudio.TYPE, Payloads.CwAudio.CODEC);
        s2c.register(Payloads.PatternOpen.TYPE, Payloads.PatternOpen.CODEC);
        s2c.register(Payloads.VoiceDown.TYPE, Payloads.VoiceDown.CODEC);
        s2c.register(Payloads.StudioInfo.TYPE, Payloads.StudioInfo.CODEC);
        s2c.register(Payloads.Ft8Data.TYPE, Payloads.Ft8Data.CODEC);
        s2c.register(Payloads.SettingsSync.TYPE, Payloads.SettingsSync.CODEC);
        s2c.register(Payloads.RotorData.TYPE, Payloads.RotorData.CODEC);
        s2c.register(Payloads.WireOpen.TYPE, Payloads.WireOpen.CODEC);
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        // Client-to-server types: each one registered here is given a receiver just below.
        c2s.register(Payloads.UpdateSettings.TYPE, Payloads.UpdateSettings.CODEC);
        c2s.register(Payloads.Action.TYPE, Payloads.Action.CODEC);
        c2s.register(Payloads.VnaSweep.TYPE, Payloads.VnaSweep.CODEC);
        c2s.register(Payloads.RotorSet.TYPE, Payloads.RotorSet.CODEC);
        c2s.register(Payloads.WireSet.TYPE, Payloads.WireSet.CODEC);
        c2s.register(Payloads.VoiceUp.TYPE, Payloads.VoiceUp.CODEC);

        // --- server-side packet handlers ---
        ServerPlayNetworking.registerGlobalReceiver(Payloads.VoiceUp.TYPE,
                (p, ctx) -> RadioNetwork.handleVoice(ctx.player(), p));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.RotorSet.TYPE,
                (p, ctx) -> RotorService.handleSet(ctx.player(), p));
        // random-wire antenna: the player sets the length/slope
        ServerPlayNetworking.registerGlobalReceiver(Payloads.WireSet.TYPE, (p, ctx) -> {
            var player = ctx.player();
            // The check uses squared distance, so 64.0 means 8 blocks from the block centre. A
            // player 9 blocks away gives 81 > 64 and the packet is dropped, as is one for a
            // position whose chunk is not loaded.
            if (player.distanceToSqr(Vec3.atCenterOf(p.pos())) > 64.0
                    || !player.level().isLoaded(p.pos())) return;
            var be = player.level().getBlockEntity(p.pos());
            // The change is applied only when the block entity is an antenna whose block type is
            // RANDOM_WIRE; any other block at that position ignores the packet without a reply.
            if (be instanceof AntennaBlockEntity ae
                    && ae.getBlockState().getBlock() instanceof AntennaBlock ab
                    && ab.type == AntennaType.RANDOM_WIRE) {
                ae.setWire(p.lengthDm(), p.slope());
                // After the change, the antenna's description is sent as an overlay message, so
                // the player sees the result of the new length and slope.
                player.sendOverlayMessage(ab.describe(player.level(), p.pos(), ae.getBlockState()));
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(Payloads.VnaSweep.TYPE,
                (p, ctx) -> VnaService.handleSweep(ctx.player(), p));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.UpdateSettings.TYPE,
                (p, ctx) -> RadioNetwork.handleSettings(ctx.player(), p));
        ServerPlayNetworking.registerGlobalReceiver(Payloads.Action.TYPE,
                (p, ctx) -> RadioNetwork.handleAction(ctx.player(), p));

        // --- lifecycle ---
        ServerLifecycleEvents.SERVER_STARTED.register(RadioNetwork::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(RadioNetwork::onServerStopping);
        // RadioNetwork.tick runs once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(RadioNetwork::tick);
        // Every block entity that loads on the server goes to RadioNetwork first and then to
        // RotorService; unloading below follows the same order.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((be, level) -> {
            RadioNetwork.onLoad(be);
            RotorService.onLoad(be);
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((be, level) -> {
            RadioNetwork.onUnload(be);
            RotorService.onUnload(be);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // ModHello with version() is sent only if the joining client can accept that payload,
            // so clients without this mod get no custom packet.
            if (ServerPlayNetworking.canSend(handler.getPlayer(), Payloads.ModHello.TYPE))
                sender.sendPacket(new Payloads.ModHello(version()));
        });
        // On disconnect the leaving player is passed to RadioNetwork.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                RadioNetwork.onPlayerLeave(handler.getPlayer()));

        // The callback fires each time a command dispatcher is built, and HamCommands registers on
        // it whatever the environment value is.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, env) ->
                HamCommands.register(dispatcher));

        LOGGER.info("Ham Radio loaded - 73!");
    }
}
