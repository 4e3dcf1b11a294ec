/*
 * Builds a fixed broadcast station at the configured overworld position, then formats one AM
 * bulletin from the ionosphere's hour, solar flux and K index and broadcasts it unchanged on every
 * listed frequency. Nothing is kept between calls.
 */
package dev.garnofen.dx;

import dev.garnofen.antenna.AntennaType;
import dev.garnofen.config.HamConfig;
import dev.garnofen.propagation.Ionosphere;
import dev.garnofen.propagation.Propagation;
import dev.garnofen.propagation.Station;
import dev.garnofen.radio.Mode;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.radio.Transmission;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Time signal station MCV: Broadcasts the Minecraft time and space-weather bulletins
 * (solar flux/K index) in AM. Can be used as a reference for propagation judgments.
 */
public final class TimeStation {
    private TimeStation() {}

    /** MCV broadcast frequencies [Hz] */
    public static final long[] FREQUENCIES = {2_500_000, 5_000_000, 10_000_000, 15_000_000, 20_000_000};

    public static void tick(MinecraftServer server) {
        HamConfig cfg = HamConfig.get();
        long now = RadioNetwork.now();
        // The modulo test passes for only one tick value in each 1,200-tick cycle, so the bulletin
        // goes out once per cycle at offset 600.
        if (!cfg.timeStation || now % 1_200 != 600) return; // once a minute
        if (!RadioNetwork.anyoneListening()) return;

        ServerLevel level = server.overworld();
        // The antenna sits 60 blocks above the terrain surface at that column, so its height
        // follows the ground.
        double y = Propagation.surface(level, cfg.timeStationX, cfg.timeStationZ) + 60;
        Station st = Station.fixed(level, new Vec3(cfg.timeStationX, y, cfg.timeStationZ),
                AntennaType.BROADCAST, 60, 0x4D4356);

        Ionosphere iono = Ionosphere.get();
        double hour = iono.hour();
        // Minutes come from the fractional hour: 13.75 gives 13 hours 45 minutes. A K index of 5
        // or more overrides the sporadic E note.
        String text = String.format(Locale.ROOT,
                "MCV MCV - at the tone, %02d hours %02d minutes Minecraft time - solar flux %.0f, K index %d%s",
                (int) hour, (int) ((hour % 1) * 60), iono.sfi, iono.kIndex,
                iono.kIndex >= 5 ? ", geomagnetic storm in progress"
                        : iono.esActive() ? ", sporadic E observed" : ", no storms");
        for (long f : FREQUENCIES) {
            RadioNetwork.broadcast(new Transmission(level, st, f, Mode.AM, 10_000, "MCV",
                    text, 0, now, "mcv", false, null));
        }
    }
}
