package dev.garnofen.propagation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.config.HamConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Shared HF ionosphere state ticked from the overworld, plus the sky-wave path
 * model (MUF and D-layer absorption).
 *
 * <p>Drivers: solar flux index (SFI, varying slowly over a configurable "solar
 * cycle" period), geomagnetic K (storms), and diurnal D-layer absorption.
 * Derived: foF2, MUF over a path, sporadic-E openings and seeded fading.
 */
public class Ionosphere {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Non-null before load, so get() never returns null.
     */
    private static Ionosphere instance = new Ionosphere();

    /** Solar flux index (SFI), kept within 65..300. */
    public float sfi = 120f;
    /** Geomagnetic K index. */
    public int kIndex = 2;
    /**
     * MIN_VALUE makes the first tick roll SFI and K, since no real day equals it.
     */
    public long lastDay = Long.MIN_VALUE;
    /** Sporadic-E active while {@code gameTime < esUntil}; {@code foEs} is its top frequency. */
    public long esUntil = 0L;
    public float foEs = 0f;

    /**
     * Transient fields are skipped by Gson and never reach the JSON file.
     */
    private transient Path path;
    private transient long timeOfDay;
    private transient long gameTime;

    public static Ionosphere get() { return instance; }

    public static void load(MinecraftServer srv) {
        Path p = srv.getWorldPath(LevelResource.ROOT).resolve("garnofen_ionosphere.json");
        Ionosphere io = null;
        if (Files.exists(p)) {
            try (Reader r = Files.newBufferedReader(p)) {
                io = GSON.fromJson(r, Ionosphere.class);
            } catch (Exception e) {
                GarnoFenMod.LOGGER.warn("Could not read {}", p, e);
            }
        }
        // Gson returns null for an empty file, which falls back to defaults here too.
        instance = io == null ? new Ionosphere() : io;
        instance.path = p;
    }

    public void save() {
        if (path == null) return;
        try (Writer w = Files.newBufferedWriter(path)) {
            GSON.toJson(this, w);
        } catch (Exception e) {
            GarnoFenMod.LOGGER.warn("Could not save {}", path, e);
        }
    }

    public void tick(ServerLevel overworld) {
        HamConfig c = HamConfig.get();
        long dot = overworld.getOverworldClockTime();
        // floorMod keeps the result in 0..23999 even for a negative clock.
        timeOfDay = Math.floorMod(dot, 24000L);
        gameTime = overworld.getGameTime();
        long day = Math.floorDiv(dot, 24000L);
        RandomSource r = overworld.getRandom();

        if (day != lastDay) {
            lastDay = day;
            // SFI follows a slow sinusoid over one solar cycle plus daily jitter.
            float cycle = (float) (130 + 85 * Math.sin(2 * Math.PI * day / c.solarCycleDays));
            sfi = Math.clamp(cycle + (float) r.nextGaussian() * 18f, 65f, 300f);
            // Geomagnetic activity: mostly quiet, some unsettled, occasional storm.
            float roll = r.nextFloat();
            // 55% gives K 1–2, 35% gives K 3–4, and 10% gives a storm of K 5–7.
            kIndex = roll < 0.55f ? 1 + r.nextInt(2)
                   : roll < 0.9f  ? 3 + r.nextInt(2)
                   : 5 + r.nextInt(3);
            save();
        }

        // Sporadic E: once a minute while none is active, in daytime, with an 8% chance.
        if (gameTime % 1200 == 0 && gameTime > esUntil && timeOfDay > 500 && timeOfDay < 12500) {
            if (r.nextFloat() < 0.08f) {
                esUntil = gameTime + 6000 + r.nextInt(12000);
                foEs = 5f + r.nextFloat() * 10f;
            }
        }
    }

    /** Local MC timeOfDay hour (0..24). */
    public double hour() { return (timeOfDay / 1000.0 + 6.0) % 24.0; }

    /** D-layer relative strength following the sun's elevation, never below 0.03. */
    public double dLayer() {
        // The sine peaks at 6000 (noon) and goes negative at night, hence the 0.03 floor.
        double s = Math.sin(2 * Math.PI * timeOfDay / 24000.0);
        return Math.max(0.03, s);
    }

    /** F2 critical frequency (MHz) from SFI, a diurnal curve, and geomagnetic storm loss. */
    public double foF2() {
        // The 1000-tick shift puts the curve's peak at timeOfDay 5000. The clamp then holds full
        // day or full night values wherever the sine is beyond ±0.77.
        double tod = (timeOfDay + 1000) % 24000;                 // MC: hour = (t/1000 + 6) % 24
        double phase = 2 * Math.PI * tod / 24000.0;
        double solar = Math.clamp(0.5 + 0.65 * Math.sin(phase), 0, 1);
        double foF2Day   = 4.0 + 0.035 * sfi;   // ~ SFI 70..200 -> 6.5..11 MHz
        double foF2Night = 2.4 + 0.008 * sfi;
        double raw = foF2Night + (foF2Day - foF2Night) * solar;
        // K5 scales foF2 by 0.92 and K7 by 0.76.
        return raw * (kIndex >= 5 ? (1.0 - 0.08 * (kIndex - 4)) : 1.0);
    }

    public boolean esActive() { return gameTime < esUntil; }

    /** Time-varying multi-component fade depth (dB) for a seeded peer path. */
    public double fading(long seed) {
        double t = gameTime / 20.0;
        // The multiply mixes the seed bits. The top 24 bits give a fraction in [0,1), scaled to a
        // phase of 0..100 radians.
        double phase = ((seed * 0x9E3779B97F4A7C15L) >>> 40) / (double) (1 << 24) * 100.0;
        double s = 5.0 * Math.sin(t / 9.0 + phase)
                 + 3.0 * Math.sin(t / 2.7 + phase * 1.7);
        // The amplitudes sum to 8, so fading stays within -10..+6 dB.
        return s - 2.0;
    }

    public long gameTime() { return gameTime; }

    /** Maximum usable frequency over one path of {@code km}. */
    public double muf(double km) {
        // Legs are at most 3500 km. At 5000 km: 2 hops of 2500, and sqrt(1 + (2500/600)^2) ≈ 4.28,
        // which is capped at 3.8 × foF2.
        int hops = Math.max(1, (int) Math.ceil(km / 3500.0));
        double dh = km / hops;
        double md = foF2() * Math.sqrt(1 + Math.pow(dh / 600.0, 2));
        return Math.min(md, 3.8 * foF2());
    }

    /** Both modes on one path — F-layer hops always, Sporadic-E lift when active. */
    public double skyLoss(double fMHz, double km, long fadeSeed) {
        // This repeats muf() but with a 30 km floor on distance, so short paths still have a hop
        // geometry.
        double d = Math.max(km, 30);
        double best = Double.POSITIVE_INFINITY;
        int hops = Math.max(1, (int) Math.ceil(d / 3500.0));
        double dh = d / hops;
        double md = foF2() * Math.sqrt(1 + Math.pow(dh / 600.0, 2));
        md = Math.min(md, 3.8 * foF2());
        if (fMHz <= md) best = Math.min(best, hopLoss(fMHz, dh, hops, 300));
        if (esActive()) {
            int h = Math.max(1, (int) Math.ceil(d / 2000.0));
            double dh2 = d / h;
            double md2 = foEs * Math.sqrt(1 + Math.pow(dh2 / 220.0, 2));
            md2 = Math.min(md2, 5.5 * foEs);
            // Sporadic-E serves at most two hops (up to 4000 km) and costs 3 dB extra.
            if (fMHz <= md2 && h <= 2) best = Math.min(best, hopLoss(fMHz, dh2, h, 110) + 3);
        }
        // Infinity means neither mode carries this frequency. Fading is not added to a closed
        // path.
        if (Double.isInfinite(best)) return best;
        return best + fading(fadeSeed);
    }

    /**
     * Sky path loss (dB) at {@code fMhz} over {@code hops} legs of length
     * {@code dh} via a reflecting layer at {@code height} km.
     *
     * <p>Loss = slant free-space (up to the layer and down again on every hop)
     * + D-layer absorption per hop + a K-index absorption bump during storms
     * + a small per-extra-hop penalty.
     */
    private double hopLoss(double fMhz, double dh, int hops, double height) {
        // At dh 2500 and a 300 km layer: 2 × sqrt(1250² + 300²) ≈ 2571 km per hop.
        double slant = 2 * hops * Math.sqrt((dh / 2) * (dh / 2) + height * height);
        // 32.44 is the free-space loss constant for km and MHz.
        double fspl = 20 * Math.log10(slant) + 20 * Math.log10(fMhz) + 32.44;
        // Absorption falls with f². At noon with SFI 120, one hop costs about 12 dB at 7 MHz but
        // only 3 dB at 14 MHz.
        double abs = 420 * hops * dLayer() * (1 + sfi / 300.0) / (fMhz * fMhz);
        if (kIndex >= 5) abs += (kIndex - 4) * 4.0;
        return fspl + abs + (hops - 1) * 3 + 4;
    }

    public String summary() {
        StringBuilder s = new StringBuilder();
        s.append(String.format(Locale.ROOT, "SFI %.0f  K %d  foF2 %.1f MHz", sfi, kIndex, foF2()));
        if (esActive()) s.append(String.format(Locale.ROOT, "  Es %.0f MHz", foEs));
        return s.toString();
    }

    /** Coarse band health for a quick on-foot check at one frequency. */
    public String condition(double fMhz) {
        // Probe the band at a few representative distances; report the best reachable.
        double best = Double.POSITIVE_INFINITY;
        for (double d : new double[]{300, 800, 1500, 2500, 3500, 6000}) {
            // Infinity minus the fade stays infinity, so a closed band is still detected below.
            double L = skyLoss(fMhz, d, 0) - fading(0);   // without the fade, for a coarse view
            best = Math.min(best, L);
        }
        if (Double.isInfinite(best)) return "Closed";
        if (best < 128) return "Good";
        if (best < 140) return "Fair";
        return "Poor";
    }
}
