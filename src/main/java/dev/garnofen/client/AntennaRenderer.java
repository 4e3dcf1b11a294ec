/*
 * Turns each antenna block into a list of straight segments, each with two endpoints in
 * block-local coordinates, a thickness and a material, and draws every segment as a square tube
 * with end caps. extractRenderState picks the geometry. T-antennas get a span between two anchors
 * from TAntenna.find, random wires get randomWire, and every other type goes through build with
 * band, azimuth, polarization and height above ground. Dipoles, flat dipoles and random wires also
 * get guy ropes, found by raycasts and cached per block entity in a static weak map. submit then
 * groups the segments by material and passes one custom-geometry batch per material to tube, quad
 * and vertex. wireEnds and randomWireEnd repeat the tip formulas of build and randomWire, so a
 * change to either side must be copied to the other or the ropes come loose from the wires.
 */
package dev.garnofen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.garnofen.GarnoFenMod;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.antenna.Feedline;
import dev.garnofen.antenna.TAntenna;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.AntennaBlockEntity;
import dev.garnofen.radio.Band;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Builds the 3D geometry of each antenna type and renders it as textured
 * four-sided tubes, grouped by material.
 */
public class AntennaRenderer implements BlockEntityRenderer<AntennaBlockEntity, AntennaRenderer.State> {
    /**
     * Each material resolves to a texture under textures/block/ named by its constructor string,
     * and submit opens one entitySolid render type per material that is in use.
     */
    public enum Mat {
        ALU("aluminium"),
        TUBE("tube"),
        BLACK("black_plastic"),
        WIRE("copper_wire"),
        GLASS("fiberglass"),
        INSULATOR("insulator"),
        ROPE("guy_rope");

        final Identifier texture;

        Mat(String name) {
            this.texture = GarnoFenMod.id("textures/block/" + name + ".png");
        }
    }

    /**
     * Endpoints are relative to the block's minimum corner, with y = 0 at the block base, and
     * thickness is the full side length of the tube's square cross-section.
     */
    public record Seg(Vector3f a, Vector3f b, float thickness, Mat mat) {
    }

    public static class State extends BlockEntityRenderState {
        /**
         * Starts empty so that submit draws nothing until extractRenderState has filled it.
         */
        List<Seg> segments = List.of();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AntennaBlockEntity be, State state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        BlockState bs = be.getBlockState();

        // A block that is not an AntennaBlock, or a block entity with no level, renders nothing;
        // the level is needed for the raycasts and height lookups below.
        if (!(bs.getBlock() instanceof AntennaBlock ab) || be.getLevel() == null) {
            state.segments = List.of();
            return;
        }

        if (ab.type == AntennaType.T_ANTENNA) {
            // The T-antenna span is built from TAntenna.find and returns before the height, band
            // and guy-rope steps, so this type never gets ropes.
            state.segments = tAntenna(TAntenna.find(be.getLevel(), be.getBlockPos()), be.getBlockPos());
            return;
        }

        double height = Feedline.heightAboveGround(be.getLevel(), be.getBlockPos(), ab.type);
        float az = AntennaBlock.azimuth(bs);
        // The BAND property holds an index into Band.values(), so reordering that enum changes
        // which band every placed block shows.
        Band band = Band.values()[bs.getValue(AntennaBlock.BAND)];

        // wireDm() is divided by 10 to get the wire length in blocks. Both randomWire and build
        // return ArrayLists, so the addAll below can append to them.
        List<Seg> segs = ab.type == AntennaType.RANDOM_WIRE ? randomWire(be.wireDm() / 10.0, be.slope(), az) : build(ab.type, az, band, ab.verticalPolarization(bs), height);

        if (ab.type == AntennaType.DIPOLE || ab.type == AntennaType.DIPOLE_FLAT || ab.type == AntennaType.RANDOM_WIRE) {
            // addAll copies the ropes into segs, so the list kept in the rope cache is never
            // changed by this append.
            segs.addAll(guyRopes(be, ab.type, az, band, height));
        }
        state.segments = segs;
    }

    /* ---------- guy ropes (raycast, cached per block entity) ---------- */

    private record RopeCache(long key, long time, List<Seg> ropes) {
    }

    /**
     * Weak keys let an entry go once its block entity is no longer referenced anywhere else; the
     * map is static, so all renderer instances share it.
     */
    private static final Map<AntennaBlockEntity, RopeCache> ROPES = new java.util.WeakHashMap<>();
    /**
     * Height above the block base where the random wire starts; randomWire and randomWireEnd must
     * use the same value.
     */
    private static final double UNUN_TOP = 0.42;
    /**
     * Longest horizontal ray, in blocks, used to look for an anchor for flat and random-wire
     * ropes.
     */
    public static final double FLAT_REACH = 48.0;

    /**
     * Raycasts a guy rope from each wire end to the landscape. The result is
     * cached for up to 100 game ticks while block state, height, wire length
     * and slope stay the same.
     */
    public static List<Seg> guyRopes(AntennaBlockEntity be, AntennaType type, float az, Band band, double height) {
        net.minecraft.world.level.Level level = be.getLevel();
        long now = level.getGameTime();
        // Block state, height, wire length and slope are mixed into one long; if any of them
        // changes, the key changes too and the ropes are raycast again.
        long key = (be.getBlockState().hashCode() * 31L + Double.hashCode(height)) * 31L + be.wireDm() * 100L + be.slope();
        RopeCache c = ROPES.get(be);
        // A matching key is trusted for under 100 ticks only, so terrain placed or removed near
        // the antenna shows up in the ropes within that time.
        if (c != null && c.key == key && now - c.time < 100) return c.ropes;

        java.util.List<Seg> out = new java.util.ArrayList<>();
        BlockPos pos = be.getBlockPos();
        // Each end array is {x, y, z, dirX, dirZ}; a random wire has one far end, while a dipole
        // has two tips.
        List<double[]> ends = type == AntennaType.RANDOM_WIRE ? List.of(randomWireEnd(be.wireDm() / 10.0, be.slope(), az)) : wireEnds(type, az, band, height);
        for (double[] e : ends) {
            // The raycast needs world coordinates, but the segment endpoint a stays block-local
            // like the rest of the geometry.
            Vec3 from = new Vec3(pos.getX() + e[0], pos.getY() + e[1], pos.getZ() + e[2]);
            Vector3f a = v(e[0], e[1], e[2]);
            if (type == AntennaType.DIPOLE_FLAT || type == AntennaType.RANDOM_WIRE) {
                // flat/random wire: horizontal guy outward; with nothing in reach, a fiberglass post 3 blocks out
                Vec3 dir = new Vec3(e[3], 0, e[4]).normalize();
                BlockHitResult hit = clip(level, from, from.add(dir.scale(FLAT_REACH)));
                if (hit.getType() != HitResult.Type.MISS) {
                    Vec3 h = hit.getLocation();
                    Vector3f b = v(h.x - pos.getX(), h.y - pos.getY(), h.z - pos.getZ());
                    out.add(new Seg(a, b, 0.018f, Mat.ROPE));
                    // A short aluminium stub 0.16 tall, centred on the hit point, marks where the
                    // rope meets the surface.
                    out.add(new Seg(new Vector3f(b).add(0, -0.08f, 0), new Vector3f(b).add(0, 0.08f, 0), 0.05f, Mat.ALU));
                    continue;
                }
                // With nothing within FLAT_REACH, a post is placed 3 blocks beyond the end, and a
                // downward ray of 320 finds the ground under it; if that ray also misses, this end
                // gets no rope.
                Vec3 top = from.add(dir.scale(3.0));
                BlockHitResult ground = clip(level, top, top.add(0, -320, 0));
                if (ground.getType() == HitResult.Type.MISS) continue;
                Vector3f b = v(top.x - pos.getX(), top.y - pos.getY(), top.z - pos.getZ());
                Vec3 g = ground.getLocation();
                out.add(new Seg(a, b, 0.018f, Mat.ROPE));
                // The fiberglass post runs from 0.2 below the ground hit to 0.3 above the rope's
                // end point, so it reaches into the ground and slightly above the rope.
                out.add(new Seg(v(g.x - pos.getX(), g.y - pos.getY() - 0.2, g.z - pos.getZ()), new Vector3f(b).add(0, 0.3f, 0), 0.07f, Mat.GLASS));
                continue;
            }

            // Adding -1 to a unit horizontal direction gives a ray sloping down at 45 degrees,
            // outward from the dipole tip.
            Vec3 dir = new Vec3(e[3], -1, e[4]).normalize();
            BlockHitResult hit = clip(level, from, from.add(dir.scale(160)));
            if (hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceTo(from) < 0.3) continue; // too close: no rope

            Vec3 h = hit.getLocation();
            Vector3f b = v(h.x - pos.getX(), h.y - pos.getY(), h.z - pos.getZ());
            out.add(new Seg(a, b, 0.018f, Mat.ROPE));
            // Aluminium stake from 0.10 below to 0.3 above the hit point.
            out.add(new Seg(new Vector3f(b).add(0, -0.10f, 0), new Vector3f(b).add(0, 0.3f, 0), 0.05f, Mat.ALU));
        }
        // The cache is written even when out is empty, so an end with no anchor is not raycast
        // again until the key changes or 100 ticks pass.
        ROPES.put(be, new RopeCache(key, now, out));
        return out;
    }

    /**
     * Random wire: wire from the feedpoint along the azimuth, raised by the
     * slope angle, with a short insulator stub at the far end.
     */
    public static List<Seg> randomWire(double length, int slope, float az) {
        List<Seg> out = new java.util.ArrayList<>();
        double[] e = randomWireEnd(length, slope, az);
        double rad = Math.toRadians(az), s = Math.toRadians(slope);
        // With az = 0 the wire points toward -Z (fx = 0, fz = -1); with az = 90 it points toward
        // +X.
        double fx = Math.sin(rad), fz = -Math.cos(rad);
        Vector3f a = v(0.5, UNUN_TOP, 0.5);
        // The slope splits the length into horizontal length·cos(s) and rise length·sin(s); for
        // example length 10 and slope 30 give an end about 8.66 out and 5 above UNUN_TOP.
        Vector3f wireEnd = v(0.5 + fx * length * Math.cos(s), UNUN_TOP + length * Math.sin(s), 0.5 + fz * length * Math.cos(s));
        out.add(new Seg(a, wireEnd, 0.025f, Mat.WIRE));
        // The insulator runs from the wire tip to randomWireEnd, which lies 0.15 further along the
        // same sloped line.
        out.add(new Seg(wireEnd, v(e[0], e[1], e[2]), 0.06f, Mat.INSULATOR));
        return out;
    }

    /** End of the insulator 0.15 beyond the wire, raised by the slope angle, plus the horizontal direction: {x, y, z, dirX, dirZ}. */
    public static double[] randomWireEnd(double length, int slope, float az) {
        double rad = Math.toRadians(az), s = Math.toRadians(slope);
        double fx = Math.sin(rad), fz = -Math.cos(rad);
        // Adding 0.15 to the length puts this point on the outer end of the insulator drawn in
        // randomWire, and the guy rope starts there.
        double l = length + 0.15;
        return new double[]{0.5 + fx * l * Math.cos(s), UNUN_TOP + l * Math.sin(s), 0.5 + fz * l * Math.cos(s), fx, fz};
    }

    private static BlockHitResult clip(net.minecraft.world.level.Level level, Vec3 from, Vec3 to) {
        // COLLIDER uses the blocks' collision shapes, and Fluid.ANY makes rays stop at any fluid
        // surface as well.
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, net.minecraft.world.phys.shapes.CollisionContext.empty()));
    }

    /**
     * Droop angle of the inverted-V legs, growing with the height above
     * ground and capped at asin(0.5).
     */
    private static double invertedVeeDroop(double leg, double height) {
        // Until the cap, the tips drop by exactly height - 0.40; for example leg 5 and height 1.4
        // give asin(0.2), about 11.5 degrees. A height of 0.40 or less gives no droop, and the cap
        // asin(0.5) is 30 degrees.
        return Math.asin(Math.min(0.5, Math.max(0, (height - 0.40) / leg)));
    }

    /**
     * Both dipole end tips (local block coords) with their outward horizontal
     * direction.
     *
     * @return {x, y, z, dirX, dirZ} per end
     */
    public static List<double[]> wireEnds(AntennaType type, float az, Band band, double height) {
        List<double[]> out = new java.util.ArrayList<>();
        double rad = Math.toRadians(az);
        double fx = Math.sin(rad), fz = -Math.cos(rad);
        // 299.79 over the frequency scaled down by a million gives the wavelength; 14.175e6 gives
        // about 21.15, so the leg below is about 5.02.
        double lambda = 299.79 / (band.defaultFrequency / 1e6);
        double leg = 0.95 * lambda / 4.0;
        // These lines must match the DIPOLE and DIPOLE_FLAT case in build, where leg, apex and
        // droop come from the same formulas, so the ropes start at the drawn wire tips.
        double apex = type.feedHeight + 0.20;
        double droop = type == AntennaType.DIPOLE ? invertedVeeDroop(leg, height) : 0;
        for (int sign = -1; sign <= 1; sign += 2) {
            // sign runs -1 and then +1, so the two tips lie opposite each other along the azimuth,
            // and each carries its outward direction.
            out.add(new double[]{0.5 + fx * sign * leg * Math.cos(droop), apex - leg * Math.sin(droop), 0.5 + fz * sign * leg * Math.cos(droop), fx * sign, fz * sign});
        }
        return out;
    }

    @Override
    public void submit(State state, PoseStack poseStack, net.minecraft.client.renderer.SubmitNodeCollector collector, net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        // Skips grouping and submission for blocks that extracted no geometry.
        if (state.segments.isEmpty()) return;
        // The EnumMap gives one list per material, visited in enum order, so each texture is bound
        // once per block no matter how many segments use it.
        Map<Mat, List<Seg>> byMat = new EnumMap<>(Mat.class);
        for (Seg s : state.segments) byMat.computeIfAbsent(s.mat(), k -> new ArrayList<>()).add(s);

        int light = state.lightCoords;
        for (Map.Entry<Mat, List<Seg>> e : byMat.entrySet()) {
            List<Seg> segs = e.getValue();
            // The segs list is captured by the callback, so it is not changed after this point.
            collector.submitCustomGeometry(poseStack, RenderTypes.entitySolid(e.getKey().texture), (pose, buffer) -> {
                for (Seg s : segs) tube(pose, buffer, s, light);
            });
        }
    }

    /**
     * Returns true because the wires, yagis and ropes reach far beyond the block's own bounds and
     * must still draw when the block itself is off-screen.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Wide view range, matching the length of wire spans and guy ropes.
     */
    public int getViewDistance() {
        return 256;
    }

    /**
     * Turns double math into the float vectors that Seg and the vertex code use.
     */
    private static Vector3f v(double x, double y, double z) {
        return new Vector3f((float) x, (float) y, (float) z);
    }

    /**
     * Builds all elements of one antenna around the block center (X/Z rotated by az).
     * y = 0 : block base, Y up.
     */
    public static List<Seg> build(AntennaType type, float az, Band band, boolean vertical, double height) {
        List<Seg> out = new ArrayList<>();
        double rad = Math.toRadians(az);
        double fx = Math.sin(rad), fz = -Math.cos(rad); // forward (boom direction)
        // The sideways axis is the forward axis turned 90 degrees, since sin·cos - cos·sin = 0, so
        // elements cross the boom at right angles.
        double sx = Math.cos(rad), sz = Math.sin(rad); // sideways (element direction)
        double cx = 0.5, cz = 0.5; // block center
        // feedHeight is the height of the boom or feedpoint above the block base, in block-local
        // y.
        double y0 = type.feedHeight;
        double lambda = 299.79 / (band.defaultFrequency / 1e6);

        switch (type) {
            case MONO_YAGI -> {
                // Only horizontal yagis exist — polarization does not change the structure.
                // size scales with the band: boom 0.4λ, elements 0.51/0.475/0.44λ
                double boom = 0.40 * lambda;
                // Thickness follows the wavelength but is clamped; for example lambda 6 gives
                // 0.015, which is raised to 0.035.
                double t = Math.clamp(lambda / 400.0, 0.035, 0.09);
                out.add(new Seg(v(cx - fx * boom / 2, y0, cz - fz * boom / 2), v(cx + fx * boom / 2, y0, cz + fz * boom / 2), (float) (t * 1.4), Mat.ALU));
                double[][] el = {
                    {-0.50, 0.510},
                    {-0.05, 0.475},
                    {0.50, 0.440}
                }; // {boom position, frac λ}
                for (double[] e : el) {
                    // The element positions are fractions of the boom length from its centre, so
                    // -0.50 and 0.50 are the two boom ends.
                    double px = cx + fx * boom * e[0], pz = cz + fz * boom * e[0];
                    double half = e[1] * lambda / 2;
                    // Elements sit one thickness above the boom; the vertical flag is passed as
                    // false, so the yagi is always drawn horizontal.
                    element(out, px, y0 + t, pz, sx, sz, half, t, Mat.ALU, false);
                }
                // feed: black balun box under the boom
                out.add(new Seg(v(cx - fx * boom * 0.05, y0 - 0.15, cz - fz * boom * 0.05), v(cx - fx * boom * 0.05, y0 + 0.02, cz - fz * boom * 0.05), 0.12f, Mat.BLACK));
            }
            case HF_YAGI -> {
                // 3-element trap yagi with fixed dimensions, two traps on each element half
                double boom = 4.3;
                out.add(new Seg(v(cx - fx * boom / 2, y0, cz - fz * boom / 2), v(cx + fx * boom / 2, y0, cz + fz * boom / 2), 0.07f, Mat.ALU));
                double[][] el = {
                    {-2.1, 8.5},
                    {-0.4, 8.1},
                    {2.1, 7.4}
                }; // {pos, total m}
                for (double[] e : el) {
                    double px = cx + fx * e[0], pz = cz + fz * e[0];
                    // The element table gives total lengths, so half of each is passed to element.
                    element(out, px, y0 + 0.05, pz, sx, sz, e[1] / 2, 0.045, Mat.ALU, false);
                    for (double trap : new double[]{1.6, 2.5})
                        for (int sign = -1; sign <= 1; sign += 2) {
                            // Traps sit 1.6 and 2.5 from the element centre on both sides; each is
                            // a black sleeve 0.24 long.
                            double tx = px + sx * trap * sign, tz = pz + sz * trap * sign;
                            out.add(new Seg(v(tx - sx * 0.12, y0 + 0.05, tz - sz * 0.12), v(tx + sx * 0.12, y0 + 0.05, tz + sz * 0.12), 0.11f, Mat.BLACK));
                        }
                }
            }
            case VU_YAGI -> {
                // 70cm: 9 elements, 2m: 7 elements with thicker tubes
                boolean u = band == Band.B70;
                int n = u ? 9 : 7;
                double boom = AntennaType.boomLength(type, band);
                double t = u ? 0.008 : 0.012;
                // The boom spans from -0.15 to +0.85 of its length from the block centre, so most
                // of the yagi extends forward.
                out.add(new Seg(v(cx - fx * boom * 0.15, y0, cz - fz * boom * 0.15), v(cx + fx * boom * 0.85, y0, cz + fz * boom * 0.85), u ? 0.020f : 0.030f, Mat.ALU));
                for (int i = 0; i < n; i++) {
                    // Element i sits at -0.15 + i/(n-1), so the first lands on the rear boom end
                    // and the last on the front end.
                    double pos = -0.15 + (double) i / (n - 1);
                    // The first two elements are longer, and the rest shrink by 0.006 λ each; for
                    // example i = 2 gives 0.438 and i = 8 gives 0.402.
                    double len = i == 0 ? 0.510 : i == 1 ? 0.475 : 0.450 - 0.006 * i;
                    double px = cx + fx * boom * pos, pz = cz + fz * boom * pos;
                    double half = len * lambda / 2;
                    // Vertical elements are centred on the boom height; horizontal ones sit t +
                    // 0.01 above it.
                    element(out, px, y0 + (vertical ? 0 : t + 0.01), pz, sx, sz, half, t, Mat.ALU, vertical);
                }
            }
            case HEX_BEAM -> hexBeam(out, cx, cz, y0, rad);
            case GROUND_PLANE -> {
                double l = 0.95 * lambda / 4.0;
                double t = Math.clamp(l / 120.0, 0.012, 0.08); // longer radiators get thicker tubes
                out.add(new Seg(v(cx, y0, cz), v(cx, y0 + l, cz), (float) t, Mat.TUBE));
                // four radials sloping down at up to 45°, less when mounted low
                double drop = Math.min(l * 0.707, Math.max(0.05, height - 0.30));
                // Choosing horiz from l and drop keeps each radial at length l; for example l = 5
                // and drop 1.0 give horiz about 4.90.
                double horiz = Math.sqrt(Math.max(0.01, l * l - drop * drop));
                for (int k = 0; k < 4; k++) {
                    // The radials start 45 degrees from the azimuth and are spaced 90 degrees
                    // apart, so they point diagonally and not along the forward axis.
                    double a = rad + Math.PI / 4 + k * Math.PI / 2;
                    out.add(new Seg(v(cx, y0 - 0.05, cz), v(cx + Math.sin(a) * horiz, y0 - 0.05 - drop, cz - Math.cos(a) * horiz), (float) (t * 0.7), Mat.ALU));
                }
            }
            case DIPOLE, DIPOLE_FLAT -> {
                double leg = 0.95 * lambda / 4.0;
                double apex = y0 + 0.20;
                // Inverted-V: legs droop with height; the flat dipole stays horizontal
                double droop = type == AntennaType.DIPOLE ? invertedVeeDroop(leg, height) : 0;
                for (int sign = -1; sign <= 1; sign += 2) {
                    // The tip lies leg·cos(droop) out along the azimuth and leg·sin(droop) below
                    // the apex, just as in wireEnds.
                    double ex = cx + fx * sign * leg * Math.cos(droop), ez = cz + fz * sign * leg * Math.cos(droop), ey = apex - leg * Math.sin(droop);
                    out.add(new Seg(v(cx, apex, cz), v(ex, ey, ez), 0.025f, Mat.WIRE));
                    // The insulator covers the last 0.12 horizontally inward from each tip, at the
                    // tip's height.
                    out.add(new Seg(v(ex - fx * sign * 0.12, ey, ez - fz * sign * 0.12), v(ex, ey, ez), 0.06f, Mat.INSULATOR));
                }
            }
            case EFHW -> {
                double l = 0.95 * lambda / 2.0;
                // The wire rises at 15 degrees on band B80 and 25 degrees on every other band.
                double up = Math.toRadians(band == Band.B80 ? 15 : 25);
                Vector3f a = v(cx, y0, cz);
                Vector3f b = v(cx + fx * l * Math.cos(up), y0 + l * Math.sin(up), cz + fz * l * Math.cos(up));
                out.add(new Seg(a, b, 0.025f, Mat.WIRE));
                // The insulator continues 0.15 horizontally beyond the end and rises by 0.07.
                out.add(new Seg(b, v(b.x + fx * 0.15, b.y + 0.07, b.z + fz * 0.15), 0.06f, Mat.INSULATOR));
            }
            case HF_VERTICAL -> {
                // 4 tapered tube sections with traps at the joints
                double[][] parts = {
                    {0.10, 2.6, 0.045},
                    {2.6, 4.4, 0.038},
                    {4.4, 5.8, 0.032},
                    {5.8, 7.3, 0.024}
                };
                // Section heights are measured from the block base and do not use y0 or the band,
                // so this vertical is the same size on every band.
                for (double[] p : parts) out.add(new Seg(v(cx, p[0], cz), v(cx, p[1], cz), (float) p[2], Mat.TUBE));
                for (double trap : new double[]{2.6, 4.4, 5.8}) {
                    out.add(new Seg(v(cx, trap - 0.15, cz), v(cx, trap + 0.15, cz), 0.10f, Mat.BLACK));
                }
                out.add(new Seg(v(cx, 0, cz), v(cx, 0.25, cz), 0.14f, Mat.BLACK)); // feedpoint
            }
            // Any type not handled above gets an empty list here; T-antennas and random wires are
            // built before build is reached.
            default -> {
            }
        }
        return out;
    }

    /* ---------- T-antenna: wire span between two anchors ---------- */

    private static List<Seg> tAntenna(@Nullable TAntenna t, BlockPos feed) {
        List<Seg> out = new ArrayList<>();
        // With no T-antenna found, nothing is drawn for the span.
        if (t == null) return out;
        // Each anchor point is 0.5 in from the anchor block's corner and 0.8 above its base,
        // expressed relative to the feed block.
        Vector3f a = v(t.anchorA().getX() - feed.getX() + 0.5, t.anchorA().getY() - feed.getY() + 0.8, t.anchorA().getZ() - feed.getZ() + 0.5);
        Vector3f b = v(t.anchorB().getX() - feed.getX() + 0.5, t.anchorB().getY() - feed.getY() + 0.8, t.anchorB().getZ() - feed.getZ() + 0.5);
        double sag = t.span() / 35.0; // parabolic sag: dip = span/35 at center
        int n = 24;
        Vector3f prev = a, mid = null;
        for (int i = 1; i <= n; i++) {
            float k = (float) i / n;
            Vector3f p = new Vector3f(a).lerp(b, k);
            // 4·sag·k·(1-k) is 0 at both anchors and reaches sag at k = 0.5; a span of 35
            // therefore dips by 1 block at the centre.
            p.y -= (float) (4 * sag * k * (1 - k));
            out.add(new Seg(prev, p, 0.05f, Mat.WIRE));
            // With n = 24, i = 12 is k = 0.5, the lowest point; it is always set, so mid is
            // non-null below.
            if (i == n / 2) mid = p;
            prev = p;
        }
        // second parallel wire, offset sideways
        Vector3f across = new Vector3f(b).sub(a).cross(new Vector3f(0, 1, 0)).normalize().mul(0.75f);
        prev = new Vector3f(a).add(across);
        for (int i = 1; i <= n; i++) {
            float k = (float) i / n;
            Vector3f p = new Vector3f(a).lerp(b, k).add(across);
            p.y -= (float) (4 * sag * k * (1 - k));
            out.add(new Seg(prev, p, 0.05f, Mat.WIRE));
            prev = p;
        }
        // downlead from the span center to the feed, spreader between the wires, insulator on the feed block
        out.add(new Seg(new Vector3f(mid).add(across.x * 0.5f, 0, across.z * 0.5f), v(0.5, 1.6, 0.5), 0.07f, Mat.WIRE));
        out.add(new Seg(new Vector3f(mid), new Vector3f(mid).add(across), 0.06f, Mat.ALU));
        out.add(new Seg(v(0.5, 1.0, 0.5), v(0.5, 1.6, 0.5), 0.16f, Mat.INSULATOR));
        return out;
    }

    private static void element(List<Seg> out, double px, double py, double pz, double sx, double sz, double half, double t, Mat mat, boolean vertical) {
        // Vertical elements are one plain tube of length 2·half, with no thinner tips.
        if (vertical) {
            out.add(new Seg(v(px, py - half, pz), v(px, py + half, pz), (float) t, mat));
        } else {
            // full-thickness center section, thinner tips outside 55% of the half length
            double inner = half * 0.55;
            // For example, half 1 gives a centre tube 1.1 long and two tips 0.45 long each, with
            // the tips at 0.65 of the thickness.
            out.add(new Seg(v(px - sx * inner, py, pz - sz * inner), v(px + sx * inner, py, pz + sz * inner), (float) t, mat));
            for (int sign = -1; sign <= 1; sign += 2) {
                out.add(new Seg(v(px + sx * inner * sign, py, pz + sz * inner * sign), v(px + sx * half * sign, py, pz + sz * half * sign), (float) (t * 0.65), mat));
            }
        }
    }

    /** Hex beam: hub, center post, six fiberglass spreaders and one wire set per band in {@link AntennaType#HEX_BANDS}. */
    private static void hexBeam(List<Seg> out, double cx, double cz, double y0, double rad) {
        double r20 = 3.35; // hub→corner distance, scaled per band from 14.175 MHz
        double rise = Math.toRadians(14); // spreaders rise at 14°
        double post = 1.35; // center post height
        out.add(new Seg(v(cx, y0 - 0.10, cz), v(cx, y0 + 0.15, cz), 0.22f, Mat.BLACK)); // hub
        out.add(new Seg(v(cx, y0, cz), v(cx, y0 + post, cz), 0.05f, Mat.GLASS)); // center post
        double[] cornerAngles = new double[6];
        for (int k = 0; k < 6; k++) { // spreaders from the hub to the corners
            // Corners sit at 30 + 60k degrees from the azimuth, using the same sin/-cos convention
            // as the forward axis, so corners 0 and 5 straddle the front and 2 and 3 the back.
            cornerAngles[k] = rad + Math.toRadians(30 + 60 * k);
            double a = cornerAngles[k];
            out.add(new Seg(v(cx, y0 + 0.05, cz), v(cx + Math.sin(a) * r20 * Math.cos(rise), y0 + 0.05 + r20 * Math.sin(rise), cz - Math.cos(a) * r20 * Math.cos(rise)), 0.04f, Mat.GLASS));
        }
        for (Band b : AntennaType.HEX_BANDS) {
            // The corner radius scales inversely with frequency, down to 0.85; 28e6 gives about
            // 1.70. The corners lie on the spreaders because they share the spreader angles and
            // rise.
            double r = Math.max(0.85, r20 * 14.175 / (b.defaultFrequency / 1e6));
            Vector3f[] c = new Vector3f[6];
            for (int k = 0; k < 6; k++) {
                double a = cornerAngles[k];
                c[k] = v(cx + Math.sin(a) * r * Math.cos(rise), y0 + 0.05 + r * Math.sin(rise), cz - Math.cos(a) * r * Math.cos(rise));
            }
            // feed point on the center post; smaller wire sets sit lower
            double feedY = y0 + post * (0.35 + 0.65 * r / r20);
            Vector3f feed = v(cx, feedY, cz);
            // driven element: corner 1 → 0 → feed → 5 → 4
            out.add(new Seg(c[1], c[0], 0.018f, Mat.WIRE));
            out.add(new Seg(c[0], feed, 0.018f, Mat.WIRE));
            out.add(new Seg(feed, c[5], 0.018f, Mat.WIRE));
            out.add(new Seg(c[5], c[4], 0.018f, Mat.WIRE));
            // reflector: corner 1 → 2 → 3 → 4
            out.add(new Seg(c[1], c[2], 0.018f, Mat.WIRE));
            out.add(new Seg(c[2], c[3], 0.018f, Mat.WIRE));
            out.add(new Seg(c[3], c[4], 0.018f, Mat.WIRE));
        }
    }

    /* ---------- 4-sided tube with end caps ---------- */

    private static void tube(PoseStack.Pose pose, VertexConsumer buf, Seg s, int light) {
        Vector3f a = s.a(), b = s.b();
        Vector3f d = new Vector3f(b).sub(a);
        float len = d.length();
        // Zero-length segments would make the direction NaN, so they are skipped.
        if (len < 1e-4f) return;
        d.div(len);
        // The up vector is nearly parallel to steep segments, so X is used there to keep the cross
        // product from shrinking toward zero.
        Vector3f helper = Math.abs(d.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f u = new Vector3f(d).cross(helper).normalize().mul(s.thickness() / 2);
        // u and w are at right angles to the tube and to each other, each half the thickness long,
        // so the corners ±u±w form a square whose side equals the thickness.
        Vector3f w = new Vector3f(d).cross(u).normalize().mul(s.thickness() / 2);

        // texture repeats along the tube every max(0.25, 8 × thickness)
        Vector3f[] c = new Vector3f[4];
        c[0] = new Vector3f(u).add(w);
        c[1] = new Vector3f(u).sub(w);
        c[2] = new Vector3f(u).negate().sub(w);
        c[3] = new Vector3f(u).negate().add(w);
        // vLen is at least 1, so a short tube shows the texture once, stretched to its length.
        float vLen = Math.max(1.0f, len / Math.max(0.25f, s.thickness() * 8.0f));
        for (int i = 0; i < 4; i++) {
            Vector3f p = c[i], q = c[(i + 1) % 4];
            // Adding two adjacent corners gives the outward normal of the face between them.
            Vector3f n = new Vector3f(p).add(q).normalize();
            quad(pose, buf, light, n, new Vector3f(a).add(p), new Vector3f(a).add(q), new Vector3f(b).add(q), new Vector3f(b).add(p), vLen);
        }
        Vector3f nd = new Vector3f(d);
        // The end caps reuse the corner square. The cap at a lists the corners in reverse so it
        // winds the other way and faces -d.
        quad(pose, buf, light, nd, new Vector3f(b).add(c[0]), new Vector3f(b).add(c[1]), new Vector3f(b).add(c[2]), new Vector3f(b).add(c[3]), 1);
        Vector3f na = new Vector3f(d).negate();
        quad(pose, buf, light, na, new Vector3f(a).add(c[3]), new Vector3f(a).add(c[2]), new Vector3f(a).add(c[1]), new Vector3f(a).add(c[0]), 1);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf, int light, Vector3f n, Vector3f c0, Vector3f c1, Vector3f c2, Vector3f c3, float vLen) {
        // Each face takes the first quarter of the texture across its width, and v runs the tube's
        // length; the caps pass vLen 1.
        vertex(pose, buf, light, n, c0, 0, 0);
        vertex(pose, buf, light, n, c1, 0.25f, 0);
        vertex(pose, buf, light, n, c2, 0.25f, vLen);
        vertex(pose, buf, light, n, c3, 0, vLen);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, int light, Vector3f n, Vector3f p, float u, float v) {
        // Vertices are white with no damage overlay; the normal is passed with the pose so it is
        // transformed along with the position.
        buf.addVertex(pose, p.x, p.y, p.z).setColor(0xFFFFFFFF).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, n.x, n.y, n.z);
    }
}
