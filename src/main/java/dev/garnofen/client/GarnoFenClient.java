package dev.garnofen.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.client.voice.VoiceClient;
import dev.garnofen.client.voice.VoicePlayer;
import dev.garnofen.network.Payloads;
import dev.garnofen.radio.RadioSettings;
import dev.garnofen.registry.ModBlocks;
import dev.garnofen.registry.ModItems;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Client entry point. */
public class GarnoFenClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Apply the system-language autodetection.
        AutoLanguage.apply();

        // Open the radio GUI from a packet sent to us by the server.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.OpenRadio.TYPE,
                (payload, ctx) -> ctx.client().gui.setScreen(new RadioScreen(payload)));

        // FT8 station data (GUI screen; "open" opens the list, state/lines update it).
        ClientPlayNetworking.registerGlobalReceiver(Payloads.Ft8Data.TYPE, (payload, ctx) -> {
            Minecraft mc = ctx.client();
            var screen = mc.gui.screen();
            // Only an FT8 screen at the same position counts. "state" and "lines" never open a
            // screen and are dropped when none matches. "open" reuses a matching screen instead of
            // replacing it.
            Ft8Screen open = (screen instanceof Ft8Screen f && f.pos().equals(payload.pos())) ? f : null;
            switch (payload.kind()) {
                case "open" -> {
                    if (open != null) open.onOpen(payload.data());
                    else mc.gui.setScreen(new Ft8Screen(payload.pos(), payload.data()));
                }
                case "state" -> { if (open != null) open.onState(payload.data()); }
                case "lines" -> { if (open != null) open.onLines(payload.data()); }
                // Unknown kinds are ignored.
                default -> { }
            }
        });

        // S-meter feed: forward to whichever radio screen is open.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RadioStatus.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            // Handheld refs are skipped because FT8 screens are keyed by block position only. One
            // status can reach an FT8 screen, a radio screen and the HUD meter in the same call.
            if (screen instanceof Ft8Screen f && !payload.ref().handheld()
                    && f.pos().equals(payload.ref().pos())) {
                f.onStatus(payload);
            }
            var current = ctx.client().gui.screen();
            if (current instanceof RadioScreen rs && rs.ref().equals(payload.ref())) {
                rs.onStatus(payload);
            }
            // Handheld status always feeds the HUD meter, whatever screen is open.
            if (payload.ref().handheld()) HudMeter.onStatus(payload);
        });

        ClientPlayNetworking.registerGlobalReceiver(Payloads.RadioLog.TYPE, (payload, ctx) -> {
            var screen = ctx.client().gui.screen();
            if (screen instanceof RadioScreen rs && rs.ref().equals(payload.ref())) {
                rs.onLog(payload.line());
            }
        });

        // RX audio → speakers.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RadioAudio.TYPE, (payload, ctx) -> RadioAudio.play(payload));
        // Meter/VNA screens + their data feeds.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.MeterData.TYPE, (payload, ctx) -> {
            Minecraft mc = ctx.client();
            var s = mc.gui.screen();
            // A matching screen always takes the data, even when open is set. Data for another
            // position without open is dropped.
            if (s instanceof MeterScreen ms && ms.pos().equals(payload.pos())) ms.onData(payload);
            else if (payload.open()) mc.gui.setScreen(new MeterScreen(payload));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.VnaData.TYPE, (payload, ctx) -> {
            Minecraft mc = ctx.client();
            var s = mc.gui.screen();
            if (s instanceof VnaScreen vs && vs.pos().equals(payload.pos())) vs.onData(payload);
            else if (payload.open()) mc.gui.setScreen(new VnaScreen(payload));
        });
        ClientPlayNetworking.registerGlobalReceiver(Payloads.CwAudio.TYPE,
                (payload, ctx) -> CwAudioPlayer.play(payload));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.PatternOpen.TYPE,
                (payload, ctx) -> ctx.client().gui.setScreen(new PatternScreen(payload)));
        ClientPlayNetworking.registerGlobalReceiver(Payloads.WireOpen.TYPE,
                (payload, ctx) -> ctx.client().gui.setScreen(new WireScreen(payload)));
        // Rotor: open the azimuth dial / apply a pushed heading.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.RotorData.TYPE, (payload, ctx) -> {
            Minecraft mc = ctx.client();
            var s = mc.gui.screen();
            if (s instanceof RotorScreen rs && rs.pos().equals(payload.pos())) rs.onData(payload);
            else if (payload.open()) mc.gui.setScreen(new RotorScreen(payload));
        });
        // Antenna block entity renderer.
        BlockEntityRenderers.register(ModBlocks.ANTENNA_BE, ctx -> new AntennaRenderer());
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> RadioAudio.tick(mc));
        // Drive the CW audio player off the client tick and from a HUD element.
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> CwAudioPlayer.service());
        // HUD elements render every frame, so service() is also called at frame rate on top of
        // once per tick. It must tolerate being called several times per tick.
        HudElementRegistry.addLast(GarnoFenMod.id("cw_clock"),
                (graphics, delta) -> CwAudioPlayer.service());

        // Settings changed on the server — refresh the open screen's settings.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.SettingsSync.TYPE, (payload, ctx) -> {
            var current = ctx.client().gui.screen();
            if (current instanceof RadioScreen rs && rs.ref().equals(payload.ref())) {
                rs.onSettingsSync(payload.settings());
            }
            var screen = ctx.client().gui.screen();
            if (screen instanceof Ft8Screen f && !payload.ref().handheld()
                    && f.pos().equals(payload.ref().pos())) {
                f.onSettings(payload.settings());
            }
        });

        // Studio info for the open block-radio screen.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.StudioInfo.TYPE, (payload, ctx) -> {
            var current = ctx.client().gui.screen();
            // Block radios only, matched by position rather than by full ref.
            if (current instanceof RadioScreen rs && !rs.ref().handheld()
                    && rs.ref().pos().equals(payload.pos())) {
                rs.onStudioInfo(payload.extra());
            }
        });

        // Incoming player-to-player walkie voice.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.VoiceDown.TYPE,
                (payload, ctx) -> VoicePlayer.receive(payload));

        // Voice PTT key (hold to talk on the in-hand handheld) + S-meter overlay toggle.
        // Registered in a dedicated "GarnoFen" category so it's easy to find in Controls.
        KeyMapping.Category HAM_CAT = KeyMapping.Category.register(GarnoFenMod.id("garnofen"));
        KeyMapping voicePtt = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garnofen.voice_ptt", 25, HAM_CAT));
        // Unbound by default; the player must assign a key for the overlay toggle.
        KeyMapping meterKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garnofen.smeter_overlay", InputConstants.UNKNOWN.getValue(), HAM_CAT));
        KeyMapping bearingKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garnofen.take_bearing", 10, HAM_CAT));
        KeyMapping mapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.garnofen.bearing_map", 16, HAM_CAT));
        // Consume clicks in the tick event, taking a bearing with the player's handheld.
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
            // The loop drains every queued press, so two presses in one tick send two bearing
            // requests. Presses with no player are consumed and discarded.
            while (bearingKey.consumeClick()) {
                if (mc.player != null) ClientPlayNetworking.send(
                        new Payloads.Action(Payloads.RadioRef.HANDHELD, "bearing", ""));
            }
            // Presses while a GUI is open are consumed and lost, not deferred until it closes.
            while (mapKey.consumeClick()) {
                // Only when no GUI is open.
                if (mc.player != null && mc.gui.screen() == null) {
                    mc.gui.setScreen(new BearingMapScreen());
                }
            }
        });

        HudMeter.load();
        // Advance the HUD meter each client tick.
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> HudMeter.tick(mc));

        // Diagnostic: log the FPS and the open screen every 100 game ticks.
        if (Boolean.getBoolean("garnofen.debugFps")) {
            ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
                if (mc.level == null) return;
                // Logs when the world game time is a multiple of 100.
                if (mc.level.getGameTime() % 100 == 0) {
                    dev.garnofen.GarnoFenMod.LOGGER.info("fps dbg {} screen={}",
                            mc.getFps(),
                            mc.gui.screen() == null ? "none"
                                    : mc.gui.screen().getClass().getSimpleName());
                }
            });
        }

        // Warn the player if their client mod version doesn't match the server's.
        ClientPlayNetworking.registerGlobalReceiver(Payloads.ModHello.TYPE,
                (payload, ctx) -> {
                    String mine = GarnoFenMod.version();
                    // Any difference in the version strings warns. The message shows the server's
                    // version first, then this client's.
                    if (!payload.version().equals(mine) && ctx.player() != null) {
                        ctx.player().sendSystemMessage(Component.translatable(
                                "garnofen.msg.version_mismatch", payload.version(), mine)
                                .withStyle(ChatFormatting.RED));
                    }
                });

        // Joining a server → re-subscribe the HUD S-meter.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                HudMeter.subscribe());
        HudElementRegistry.addLast(GarnoFenMod.id("ht_smeter"),
                (graphics, delta) -> HudMeter.render(graphics));
        // Key toggles the overlay.
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
            while (meterKey.consumeClick()) HudMeter.toggle();
        });
        // Voice PTT on the live key state: start while held with no screen open and a
        // powered handheld in hand; stop handheld voice otherwise.
        ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
            // PTT only starts when nothing at all is transmitting, but only stops a handheld
            // transmission. Voice started on another ref therefore survives key release or an open
            // screen, and a held key never steals the microphone from it.
            boolean handheldPtt = VoiceClient.transmittingRef() == Payloads.RadioRef.HANDHELD;
            if (mc.gui.screen() == null && voicePtt.isDown() && mc.player != null) {
                // handheldOn is checked only at start. Switching the handheld off while the key is
                // held keeps transmitting until the key is released or a screen opens. mc.player
                // is already known non-null here, which handheldOn relies on.
                if (!handheldPtt && !VoiceClient.isTransmitting() && handheldOn(mc)) {
                    VoiceClient.start(Payloads.RadioRef.HANDHELD);
                }
            } else if (handheldPtt) {
                VoiceClient.stop();
            }
            // Both voice ticks run every client tick whether or not PTT is held, so capture and
            // playback keep draining after a stop.
            VoiceClient.tick(mc);  // capture + encode when transmitting (player-to-player)
            VoicePlayer.tick();    // decode + play incoming walkie voice
        });
        // Visible "talking" indicator while voice-transmitting (covers the screen-open case too).
        HudElementRegistry.addLast(GarnoFenMod.id("voice_tx"), (graphics, delta) -> {
            // Shows for any transmitting ref, not just the handheld.
            if (!VoiceClient.isTransmitting()) return;
            Minecraft mc = Minecraft.getInstance();
            String txt = "● TX VOICE";
            // Centred text, 72 px above the bottom. With a GUI width of 480 and a text width of
            // 60, x = 240 - 30 = 210.
            int x = graphics.guiWidth() / 2 - mc.font.width(txt) / 2;
            int y = graphics.guiHeight() - 72;
            // Backing box padded 4 px left and right, 3 px above, ending 11 px below the text top.
            graphics.fill(x - 4, y - 3, x + mc.font.width(txt) + 4, y + 11, 0xAA000000);
            // The colour flips every 400 ms, one full blink per 800 ms.
            graphics.text(mc.font, txt, x, y, (Util.getMillis() / 400) % 2 == 0
                    ? 0xFFFF3030 : 0xFFB02020);
        });
    }

    /**
     * Is a powered handheld in either hand? Read straight off the carried ItemStack;
     * the first handheld found decides.
     */
    private static boolean handheldOn(Minecraft mc) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack st = mc.player.getItemInHand(hand);
            // The main hand is checked before the off hand, and the first handheld found decides.
            // An unpowered main-hand handheld hides a powered one in the off hand. A stack without
            // settings counts as off.
            if (st.is(ModItems.HANDHELD)) {
                RadioSettings s = st.get(ModItems.RADIO_SETTINGS);
                return s != null && s.on();
            }
        }
        return false;
    }
}
