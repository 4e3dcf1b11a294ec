package dev.garnofen.radio;

import dev.garnofen.Tr;
import dev.garnofen.antenna.AntennaType;
import dev.garnofen.block.AntennaBlock;
import dev.garnofen.block.MastBlock;
import dev.garnofen.block.RotorBlock;
import dev.garnofen.block.RotorBlockEntity;
import dev.garnofen.dx.DxManager;
import dev.garnofen.network.Payloads;
import dev.garnofen.power.GridPower;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Rotor controllers: steers the rotor BELOW a directional YAGI antenna so the
 * beam's facing follows its commanded bearing. A commanded bearing is approached
 * gradually at a fixed speed; lacking power the rotor stops. Open GUI sessions get
 * the azimuth every 4 ticks.
 */
public final class RotorService {

    /** Degrees per server tick — a real rotor has finite speed. */
    private static final float SPEED = 0.3F;

    /**
     * The registry of loaded rotor block entities, kept up to date by onLoad and onUnload.
     */
    private static final Set<RotorBlockEntity> ROTORS = new HashSet<>();
    /** Players with the rotor GUI open → their watched rotor. */
    private static final Map<UUID, BlockPos> WATCHERS = new HashMap<>();

    private RotorService() {
    }

    public static void onLoad(BlockEntity be) {

        if (be instanceof RotorBlockEntity r) ROTORS.add(r);
    }

    public static void onUnload(BlockEntity be) {

        if (be instanceof RotorBlockEntity r) ROTORS.remove(r);
    }

    public static void clear() {

        ROTORS.clear();
        WATCHERS.clear();
    }

    /**
     * The directional beam that the rotor turns — mast blocks are passed through;
     * the first antenna above ends the column and counts only if it is a YAGI.
     */
    public static @Nullable BlockPos beamAbove(ServerLevel level, BlockPos rotor) {

        BlockPos.MutableBlockPos p = rotor.mutable();
        // The mast walk is capped at 64 blocks, so a tall column with no antenna ends as no beam.
        for (int i = 0; i < 64; i++) {
            p.move(0, 1, 0);
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof AntennaBlock a)
                return a.type.pattern == AntennaType.Pattern.YAGI ? p.immutable() : null;
            if (!(s.getBlock() instanceof MastBlock)) return null;
        }
        return null;
    }

    /**
     * The rotor that turns this beam: the first rotor under the antenna (through its
     * mast column) — but only if that column's beam is this antenna.
     */
    public static @Nullable RotorBlockEntity rotorBelow(ServerLevel level, BlockPos antenna) {

        BlockPos.MutableBlockPos p = antenna.mutable();
        for (int i = 0; i < 64; i++) {
            p.move(0, -1, 0);
            // An unloaded position ends the search with no rotor.
            if (!level.isLoaded(p)) return null;
            BlockState s = level.getBlockState(p);
            // The rotor only counts if its own upward walk ends at this antenna, so both
            // directions agree on the pairing.
            if (s.getBlock() instanceof RotorBlock)
                return level.getBlockEntity(p) instanceof RotorBlockEntity r
                        && antenna.equals(beamAbove(level, p.immutable())) ? r : null;
            if (!(s.getBlock() instanceof MastBlock)) return null;
        }
        return null;
    }

    /** Command a target bearing (glides there; {@code <0} stops). */
    public static void command(RotorBlockEntity r, float target) {

        // The bearing is normalized into 0..360, so -30 becomes 330 and 370 becomes 10. Any
        // negative target is stored as -1, meaning idle.
        r.target = target < 0 ? -1 : ((target % 360) + 360) % 360;
        r.setChanged();
    }

    public static void tick(MinecraftServer server, long now) {

        // The loop iterates over a copy, so onLoad or onUnload during the tick cannot break the
        // iteration.
        for (RotorBlockEntity r : List.copyOf(ROTORS)) {
            if (r.isRemoved() || !(r.getLevel() instanceof ServerLevel level)) continue;
            // Without power the rotor neither moves nor drops its target, so it resumes once power
            // returns.
            if (r.target >= 0 && r.getLevel() != null && GridPower.isPowered(r.getLevel(), r.getBlockPos())) {
                float diff = ((r.target - r.azimuth) % 360 + 540) % 360 - 180;
                diff = r.target - r.azimuth;
                // Within one step the rotor snaps to the target and goes idle. Otherwise it moves
                // 0.3° per tick, so a 90° swing takes 300 ticks.
                if (Math.abs(diff) <= SPEED) {
                    r.azimuth = r.target;
                    r.target = -1;
                } else r.azimuth += Math.signum(diff) * SPEED;
                r.setChanged();
                BlockPos beam = beamAbove(level, r.getBlockPos());
                if (beam != null) {
                    BlockState s = level.getBlockState(beam);
                    // Sixteen 22.5° segments, offset by 180°. For example, azimuth 180 maps to
                    // segment 0, 0 to 8, and 90 to 12.
                    int seg = Math.floorMod(Math.round((r.azimuth - 180F) / 22.5F), 16);
                    // The block is only written when the segment changes. Flag 3 updates
                    // neighbours and syncs the change to clients.
                    if (s.getValue(AntennaBlock.ROTATION) != seg)
                        level.setBlock(beam, s.setValue(AntennaBlock.ROTATION, seg), 3);
                }
            }
        }
        // Push telemetry to watchers every 4 ticks; drop closed/far sessions.
        if (now % 4 == 0) WATCHERS.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // 256 is 16 blocks squared. A player who is offline or farther away loses the session.
            if (p == null || p.distanceToSqr(Vec3.atCenterOf(e.getValue())) > 256) return true;
            send(p, e.getValue(), false);
            return false;
        });
    }

    public static void open(ServerPlayer player, BlockPos pos) {

        WATCHERS.put(player.getUUID(), pos);
        send(player, pos, true);
    }

    public static void close(ServerPlayer player) {

        WATCHERS.remove(player.getUUID());
    }

    private static void send(ServerPlayer player, BlockPos pos, boolean open) {

        // If the rotor block entity is gone, nothing is sent.
        if (player.level().getBlockEntity(pos) instanceof RotorBlockEntity r) {
            BlockPos beam = beamAbove(player.level(), pos);
            String antenna = beam == null ? Tr.t("garnofen.rotor.no_beam")
                    : Tr.t(((AntennaBlock) player.level().getBlockState(beam).getBlock()).type.key());
            ServerPlayNetworking.send(player,
                    // Include the current DX spot list.
                    new Payloads.RotorData(pos, r.azimuth, r.target, antenna,
                            DxManager.spotList(), open));
        }
    }

    public static void handleSet(ServerPlayer player, Payloads.RotorSet msg) {

        // Commands use the same 16-block reach limit as telemetry.
        if (player.distanceToSqr(Vec3.atCenterOf(msg.pos())) > 256) return;
        if (player.level().getBlockEntity(msg.pos()) instanceof RotorBlockEntity r) command(r, msg.target());
    }
}
