package dev.garnofen.client;

import dev.garnofen.network.Payloads;
import dev.garnofen.radio.Bearing;
import dev.garnofen.radio.RadioNetwork;
import dev.garnofen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * The bearing map: the bearings stored on the handheld, drawn as rays over
 * the surrounding terrain, with their pairwise crossings and an estimate of
 * where the transmitter is.
 */
public class BearingMapScreen extends Screen {
	// Map well on the left, bearing list column on the right; the sizes
	// shrink in init() to fit the screen.
	private static final int MX = 8, MY = 20, LIST_W = 124;
	private int W = 420, H = 262, MW = 290, MH = 234;
	/**
	 * These are the rows left between the header and the read-out. Example: H 262 gives 168 / 12 =
	 * 14, clamped to 13. H 200 gives 8.
	 */
	private int row() { return Math.clamp((H - 62 - 20 - 12) / 12, 8, 13); }
	private final Set<Integer> hidden = new HashSet<>();

	private int left, top;
	private double centerX, centerZ;
	private static final double[] SCALES = {0.25, 0.5, 1, 2, 4, 8, 16, 32};
	private int scaleIndex = 2;
	private boolean dragging;
	private boolean fitted;
	private int repaintIn;
	private long paintedKey = Long.MIN_VALUE;
	private @Nullable PixelCanvas terrain;
	private final List<Btn> buttons = new ArrayList<>();

	public BearingMapScreen() { super(Component.translatable("key.garnofen.bearing_map")); }
	@Override public boolean isPauseScreen() { return false; }

	// One colour per bearing — the SAME in the line, its list row and its
	// dot.
	private static final int[] COLORS = {
			0xFFFF4040, 0xFF40A0FF, 0xFFFFD040, 0xFF40E070,
			0xFFE060FF, 0xFFFF9030, 0xFF40E0E0, 0xFFFFFFFF,
			0xFFB0FF40, 0xFFFF70A0, 0xFF8090FF, 0xFFC0A070,
	};

	private record Btn(int x, int y, int w, String label, Runnable action) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + 12;
		}
	}

	/** Two compatible bearings meet here — one spot on the map. */
	private record Fix(double x, double z) {}

	@Override
	protected void init() {
		W = Math.min(420, width - 8);
		H = Math.min(262, height - 8);
		// Take away the left margin MX, the list column and the 6 px gap. Example: W 420 gives MW
		// 282, and H 262 gives MH 234.
		MW = W - MX - LIST_W - 6;
		MH = H - MY - 8;
		left = (width - W) / 2;
		top = (height - H) / 2;
		// init() runs again on every resize, so the old canvas is closed before a new one is made
		// at the new size.
		if (terrain != null) terrain.close();
		terrain = new PixelCanvas("bearing map", MW, MH);
		buttons.clear();

		int bx = left + MX + MW + 6;
		int by = top + H - 18;
		// Two rows of buttons at the bottom of the list column.
		buttons.add(new Btn(bx, by - 14, 52, "BEARING",
				() -> ClientPlayNetworking.send(new Payloads.Action(Payloads.RadioRef.HANDHELD, "bearing", ""))));
		buttons.add(new Btn(bx + 56, by - 14, 52, "CLEAR ALL", () -> {
			hidden.clear();
			ClientPlayNetworking.send(new Payloads.Action(Payloads.RadioRef.HANDHELD, "bearing_clear", ""));
		}));
		buttons.add(new Btn(bx, by, 34, "FIT", this::fit));
		buttons.add(new Btn(bx + 37, by, 34, "ZOOM +", () -> zoom(-1)));
		buttons.add(new Btn(bx + 74, by, 34, "ZOOM -", () -> zoom(+1)));
		// fitted is never reset, so a resize keeps the current pan and zoom.
		if (!fitted) fit();
	}

	private @Nullable ItemStack handheld() {
		LocalPlayer player = minecraft.player;
		if (player == null) return null;
		for (var hand : InteractionHand.values())
			if (player.getItemInHand(hand).is(ModItems.HANDHELD)) return player.getItemInHand(hand);
		for (var stack : player.getInventory()) if (stack.is(ModItems.HANDHELD)) return stack;
		return null;
	}

	/** The bearings stored on the first handheld in the hands or inventory. */
	private List<Bearing> bearings() {
		var ht = handheld();
		if (ht == null) return List.of();
		return ht.getOrDefault(ModItems.BEARINGS, List.of());
	}

	private boolean shown(int i, Bearing b) {
		// Bearings from another dimension are never drawn, crossed or used by fit(). The dimension
		// is matched by its identifier string.
		return !hidden.contains(i) && minecraft.level != null
				&& b.dimension().equals(minecraft.level.dimension().identifier().toString());
	}

	/**
	 * Every crossing in front of both beacons between pairs of visible
	 * bearings. Pairs less than about 10 degrees apart are skipped: their
	 * crossing slides too far along a near-parallel pair to mean anything.
	 */
	private List<Fix> crossings(List<Bearing> list) {
		List<Fix> out = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			var a = list.get(i);
			if (!shown(i, a)) continue;
			for (int j = i + 1; j < list.size(); j++) {
				var b = list.get(j);
				if (!shown(j, b)) continue;
				// Solving a.pos + t·a.dir = b.pos + u·b.dir for t and u. With unit directions,
				// |det| is the sine of the angle between the rays, and 0.17 is about sin 10°. This
				// cut also keeps the division below away from zero.
				double det = a.dx() * -b.dz() + b.dx() * a.dz();
				if (Math.abs(det) < 0.17) continue;
				double ox = b.x() - a.x(), oz = b.z() - a.z();
				// By Cramer's rule, t is the distance along a and u the distance along b.
				double t = (ox * -b.dz() + b.dx() * oz) / det;
				double u = (a.dx() * oz - a.dz() * ox) / det;
				// A crossing behind either beacon, or exactly at one, is not a fix.
				if (t <= 0 || u <= 0) continue;
				// The +0.5 puts the point at the block centre, the same origin the rays are drawn
				// from.
				out.add(new Fix(a.x() + 0.5 + a.dx() * t, a.z() + 0.5 + a.dz() * t));
			}
		}
		return out;
	}

	private double scale() { return SCALES[scaleIndex]; }

	/** Centre on the box around the player, the visible beacons and the
	 * crossings, and pick the smallest scale (at least 1) that fits it
	 * with a margin. */
	private void fit() {
		fitted = true;
		LocalPlayer player = minecraft.player;
		if (player == null) return;
		double x0 = player.getX(), x1 = x0, z0 = player.getZ(), z1 = z0;
		List<Bearing> list = bearings();
		for (int i = 0; i < list.size(); i++) {
			var b = list.get(i);
			if (!shown(i, b)) continue;
			x0 = Math.min(x0, b.x());
			x1 = Math.max(x1, b.x());
			z0 = Math.min(z0, b.z());
			z1 = Math.max(z1, b.z());
		}
		for (var f : crossings(list)) {
			x0 = Math.min(x0, f.x());
			x1 = Math.max(x1, f.x());
			z0 = Math.min(z0, f.z());
			z1 = Math.max(z1, f.z());
		}
		centerX = (x0 + x1) / 2;
		centerZ = (z0 + z1) / 2;
		// need is blocks per pixel, with a 48-block margin (24 on each side). Example: a 500-block
		// span over MW 282 gives 548 / 282 ≈ 1.94, so the scale becomes 2. When nothing fits, the
		// scale stays at 32.
		double need = Math.max((x1 - x0 + 48) / MW, (z1 - z0 + 48) / MH);
		scaleIndex = SCALES.length - 1;
		for (int i = 0; i < SCALES.length; i++)
			if (SCALES[i] >= need && SCALES[i] >= 1) { scaleIndex = i; break; }
	}

	private void zoom(int step) {
		scaleIndex = Math.clamp(scaleIndex + step, 0, SCALES.length - 1);
	}

	/**
	 * scale() is blocks per pixel. Screen y grows with world z, so north is up.
	 */
	private float sx(double wx) { return (float) (left + MX + MW / 2.0 + (wx - centerX) / scale()); }
	private float sy(double wz) { return (float) (top + MY + MH / 2.0 + (wz - centerZ) / scale()); }
	private boolean inMap(double mx, double my) {
		return mx >= left + MX && mx < left + MX + MW && my >= top + MY && my < top + MY + MH;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean bl) {
		double mx = event.x(), my = event.y();
		for (var b : buttons) if (b.contains(mx, my)) { b.action().run(); return true; }
		// A row click toggles that bearing's visibility on the map;
		// right-click deletes it.
		int lx = left + MX + MW + 6, ly = top + MY + 12;
		List<Bearing> list = bearings();
		for (int i = 0; i < list.size(); i++) {
			int y = ly + i * row();
			// This hit box must match the hover box in extractRenderState.
			if (mx >= lx && mx < left + W - 6 && my >= y - 1 && my < y + row() - 1) {
				if (event.button() == 1) {
					ClientPlayNetworking.send(new Payloads.Action(Payloads.RadioRef.HANDHELD, "bearing_del", String.valueOf(i)));
					// The hidden set holds indices, so shift those after
					// the deleted one down by one.
					var moved = new HashSet<Integer>();
					// Example: with hidden {1, 3, 5} and row 3 deleted, the set becomes {1, 4}.
					for (int h : hidden) if (h != i) moved.add(h > i ? h - 1 : h);
					hidden.clear();
					hidden.addAll(moved);
				} else {
					// remove() returns false when the row was shown, so it is hidden instead.
					if (!hidden.remove(i)) hidden.add(i);
				}
				return true;
			}
		}
		// Only the left button pans.
		if (inMap(mx, my) && event.button() == 0) { dragging = true; return true; }
		return super.mouseClicked(event, bl);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (dragging) {
			// Drag deltas are in pixels. Subtracting them makes the map follow the cursor.
			centerX -= dx * scale();
			centerZ -= dy * scale();
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		dragging = false;
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Horizontal-only scrolling is left to others.
		if (sy == 0) return false;
		if (inMap(mx, my)) {
			// Zoom around the cursor: the world point under it stays under it.
			double wx = centerX + (mx - left - MX - MW / 2.0) * scale();
			double wz = centerZ + (my - top - MY - MH / 2.0) * scale();
			// Scrolling up lowers the index, giving fewer blocks per pixel, which zooms in.
			zoom(sy > 0 ? -1 : +1);
			centerX = wx - (mx - left - MX - MW / 2.0) * scale();
			centerZ = wz - (my - top - MY - MH / 2.0) * scale();
		} else {
			zoom(sy > 0 ? -1 : +1);
		}
		return true;
	}

	@Override
	public void removed() {
		if (terrain != null) terrain.close();
		super.removed();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
		gfx.fill(0, 0, width, height, 0x88000000);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
		var player = minecraft.player;
		var level = minecraft.level;
		if (player == null || level == null || terrain == null) return;

		List<Bearing> list = bearings();
		List<Fix> fixes = crossings(list);

		// === panel ===
		gfx.fill(left + 3, top + 4, left + W + 3, top + H + 4, 0x66000000);
		Draw.panel(gfx, left, top, W, H, 0xFF3A3D42, 0xFF1F2124);
		gfx.text(font, "BEARING MAP", left + 8, top + 6, 0xFFFFB238, false);
		Draw.smallText(gfx, font, L.t("garnofen.map.help"), left + 78, top + 7.5f, 0xFF8A939C, 0.65f);

		// === map well ===
		int mx0 = left + MX, my0 = top + MY;
		Draw.inset(gfx, mx0 - 1, my0 - 1, MW + 2, MH + 2, 0xFF000000);
		// Repaint the terrain when the view changed, and every 120 frames
		// otherwise while not dragging.
		long key = (Double.doubleToLongBits(centerX) * 31L
				+ Double.doubleToLongBits(centerZ) * 17L + scaleIndex);
		// The || short-circuits, so repaintIn only counts down when nothing else already forces a
		// repaint. moveTo is always called first.
		boolean repaint = terrain.moveTo(mx0, my0, key) || key != paintedKey || (!dragging && --repaintIn <= 0);
		if (repaint) { paintTerrain(level, terrain); paintedKey = key; repaintIn = 120; }
		terrain.draw(gfx);
		gfx.enableScissor(mx0, my0, mx0 + MW, my0 + MH);

		grid(gfx, mx0, my0);

		// Long enough that every ray runs off the edge of the map, however far its beacon lies.
		double reach = (MW + MH) * scale() * 2;
		for (int i = 0; i < list.size(); i++) {
			var b = list.get(i);
			if (!shown(i, b)) continue;
			// After 12 bearings the colours repeat.
			int c = COLORS[i % COLORS.length];
			float x0 = sx(b.x() + 0.5), y0 = sy(b.z() + 0.5);
			double far = reach + Math.hypot(b.x() + 0.5 - centerX, b.z() + 0.5 - centerZ);
			float x1 = sx(b.x() + 0.5 + b.dx() * far), y1 = sy(b.z() + 0.5 + b.dz() * far);
			// Yagi bearings are solid and thick; the others thin and dashed.
			if (b.yagi()) Draw.lineQuad(gfx, x0, y0, x1, y1, 0xAA000000 | (c & 0xFFFFFF), 2);
			else dashed(gfx, x0, y0, x1, y1, 0xAA000000 | (c & 0xFFFFFF));
		}
		// Beacons on top of ALL the rays, and numbered to their line.
		for (int i = 0; i < list.size(); i++) {
			var b = list.get(i);
			if (!shown(i, b)) continue;
			int x = Math.round(sx(b.x() + 0.5)), y = Math.round(sy(b.z() + 0.5));
			Draw.disc(gfx, x, y, 3, 0xFF000000);
			Draw.disc(gfx, x, y, 2, COLORS[i % COLORS.length]);
			Draw.smallText(gfx, font, String.valueOf(i + 1), x + 4, y - 7, 0xFFFFFFFF, 0.65f);
		}
		// A cross at every crossing, and a ring at the estimate.
		for (var f : fixes) {
			float x = sx(f.x()), y = sy(f.z());
			Draw.lineQuad(gfx, x - 2, y - 2, x + 2, y + 2, 0xFFFFFFFF, 1);
			Draw.lineQuad(gfx, x - 2, y + 2, x + 2, y - 2, 0xFFFFFFFF, 1);
		}
		Fix fix = estimate(fixes);
		if (fix != null) {
			int x = Math.round(sx(fix.x())), y = Math.round(sy(fix.z()));
			ring(gfx, x, y, 7, 0xFFFF3030);
			ring(gfx, x, y, 8, 0xFF000000);
			Draw.smallText(gfx, font, "FOX?", x + 10, y - 3, 0xFFFF5050, 0.75f);
		}

		// The player: an arrow pointing where they look.
		float px = sx(player.getX()), py = sy(player.getZ());
		// The +180 turns MC yaw into a compass angle. At yaw 0, facing south, fz is +1, which is
		// down the screen.
		double yaw = Math.toRadians(player.getYRot() + 180); // MC yaw 0 = south
		float fx = (float) Math.sin(yaw), fz = (float) -Math.cos(yaw);
		float len = 7, wid = 4;
		float tipX = px + fx * len, tipY = py + fz * len;
		// The base corners sit wid back along the facing and wid to either side of it.
		float lx = px - fx * wid + fz * wid, ly = py - fz * wid - fx * wid;
		float rx = px - fx * wid - fz * wid, ry = py - fz * wid + fx * wid;
		Draw.lineQuad(gfx, tipX, tipY, lx, ly, 0xFF000000, 2);
		Draw.lineQuad(gfx, tipX, tipY, rx, ry, 0xFF000000, 2);
		Draw.lineQuad(gfx, tipX, tipY, lx, ly, 0xFFFFFFFF, 1);
		Draw.lineQuad(gfx, tipX, tipY, rx, ry, 0xFFFFFFFF, 1);
		Draw.lineQuad(gfx, lx, ly, px - fx * 2, py - fz * 2, 0xFFFFFFFF, 1);
		Draw.lineQuad(gfx, rx, ry, px - fx * 2, py - fz * 2, 0xFFFFFFFF, 1);

		gfx.disableScissor();

		// N arrow + scale bar, corners of the well.
		Draw.smallText(gfx, font, "N \u25B2", mx0 + MW - 18, my0 + 4, 0xFFFFFFFF, 0.75f);
		// The bar is at most about 60 px. Example: at scale 4, 240 blocks rounds to 200, drawn as
		// 50 px.
		double barBlocks = niceLength(60 * scale());
		int barPx = (int) Math.round(barBlocks / scale());
		int bx = mx0 + 6, by = my0 + MH - 8;
		gfx.fill(bx - 2, by - 9, bx + barPx + 26, by + 4, 0x99000000);
		gfx.fill(bx, by, bx + barPx, by + 2, 0xFFFFFFFF);
		gfx.fill(bx, by - 3, bx + 1, by + 2, 0xFFFFFFFF);
		gfx.fill(bx + barPx - 1, by - 3, bx + barPx, by + 2, 0xFFFFFFFF);
		Draw.smallText(gfx, font, barBlocks >= 1000
				? String.format(Locale.ROOT, "%.1f km", barBlocks / 1000) : (int) barBlocks + " m",
				bx + barPx + 3, by - 4, 0xFFFFFFFF, 0.6f);

		// Cursor world coordinates.
		if (inMap(mouseX, mouseY)) {
			int wx = (int) Math.floor(centerX + (mouseX - mx0 - MW / 2.0) * scale());
			int wz = (int) Math.floor(centerZ + (mouseY - my0 - MH / 2.0) * scale());
			Draw.smallText(gfx, font, wx + " / " + wz, mx0 + 4, my0 + 4, 0xFFFFFFFF, 0.6f);
		}

		// === list column ===
		int lx0 = mx0 + MW + 6, ly0 = my0;
		gfx.text(font, "BEARINGS " + list.size() + "/12", lx0, ly0, 0xFFC8CCD2, false);
		for (int i = 0; i < list.size(); i++) {
			var b = list.get(i);
			int y = ly0 + 12 + i * row();
			boolean on = shown(i, b);
			boolean hover = mouseX >= lx0 && mouseX < left + W - 6 && mouseY >= y - 1 && mouseY < y + row() - 1;
			if (hover) gfx.fill(lx0 - 2, y - 1, left + W - 6, y + row() - 2, 0x33FFFFFF);
			// The flag — the bearing's colour when shown, grey when not.
			gfx.fill(lx0, y + 2, lx0 + 6, y + 8, on ? COLORS[i % COLORS.length] : 0xFF505458);
			// The S-meter reading as the radio prints it.
			String s = RadioNetwork.sMeter(b.sUnits());
			String row = String.format(Locale.ROOT, "%d  %03.0f\u00B0  %s  %s",
					i + 1, b.bearing(), s, b.yagi() ? "YAGI" : L.t("garnofen.map.duck"));
			Draw.smallText(gfx, font, row, lx0 + 9, y + 1, on ? 0xFFE0E4E8 : 0xFF6A7078, 0.7f);
			int dist = (int) Math.round(Math.hypot(b.x() - player.getX(), b.z() - player.getZ()));
			if (row() >= 13) // Tall rows have room for frequency and distance.
				Draw.smallText(gfx, font, L.t("garnofen.map.away",
						String.format(Locale.ROOT, "%.3f", b.frequency() / 1e6),
						dist), lx0 + 9, y + 7.5f, on ? 0xFF8A939C : 0xFF555A60, 0.55f);
		}
		if (list.isEmpty()) {
			Draw.smallText(gfx, font, L.t("garnofen.map.empty1"), lx0, ly0 + 14, 0xFF8A939C, 0.65f);
			Draw.smallText(gfx, font, L.t("garnofen.map.empty2"), lx0, ly0 + 21, 0xFF8A939C, 0.65f);
			Draw.smallText(gfx, font, L.t("garnofen.map.empty3"), lx0, ly0 + 28, 0xFF8A939C, 0.65f);
		}
		// A read-out above the buttons: the estimate with its distance and
		// direction, or hints while there is none.
		int fy = top + H - 62;
		if (fix != null) {
			double d = Math.hypot(fix.x() - player.getX(), fix.z() - player.getZ());
			// atan2(east, north) gives a compass bearing: 0 is north and 90 is east. Adding 360
			// and taking % 360 maps it to 0–360.
			double brg = (Math.toDegrees(Math.atan2(fix.x() - player.getX(), -(fix.z() - player.getZ()))) + 360) % 360;
			gfx.text(font, "FIX", lx0, fy, 0xFFFF5050, false);
			Draw.smallText(gfx, font, fixes.size() == 1
					? L.t("garnofen.map.crossing", Math.round(fix.x()), Math.round(fix.z()), fixes.size())
					: L.t("garnofen.map.crossings", Math.round(fix.x()), Math.round(fix.z()), fixes.size()), lx0 + 20, fy + 1, 0xFFE0E4E8, 0.65f);
			Draw.smallText(gfx, font, L.t("garnofen.map.fix_dist",
					String.format(Locale.ROOT, "%.0f", d), String.format(Locale.ROOT, "%03.0f", brg)), lx0 + 20, fy + 8, 0xFFE0E4E8, 0.65f);
		} else if (!list.isEmpty()) {
			Draw.smallText(gfx, font, L.t("garnofen.map.hint1"), lx0, fy + 1, 0xFF8A939C, 0.6f);
			Draw.smallText(gfx, font, L.t("garnofen.map.hint2"), lx0, fy + 7, 0xFF8A939C, 0.6f);
		}
		Draw.smallText(gfx, font, L.t("garnofen.map.click_help"), lx0, top + H - 39, 0xFF6A7078, 0.55f);
		for (var b : buttons) {
			boolean down = b.contains(mouseX, mouseY);
			Draw.panel(gfx, b.x, b.y, b.w, 12, down ? 0xFF55595F : 0xFF46494E, down ? 0xFF2E3034 : 0xFF26282B);
			float tw = Draw.smallWidth(font, b.label, 0.65f);
			Draw.smallText(gfx, font, b.label, b.x + (b.w - tw) / 2f, b.y + 3.5f, 0xFFE0E4E8, 0.65f);
		}

		super.extractRenderState(gfx, mouseX, mouseY, partialTick);
	}

	/** The mean of the pairwise crossings; with three or more, crossings
	 * further from that mean than 2.5 times the median distance (at least
	 * 8 blocks) are dropped so one bad ray does not drag the estimate. */
	private static @Nullable Fix estimate(List<Fix> fixes) {
		if (fixes.isEmpty()) return null;
		double x = 0, z = 0;
		for (var f : fixes) { x += f.x(); z += f.z(); }
		x /= fixes.size();
		z /= fixes.size();
		if (fixes.size() < 3) return new Fix(x, z);
		List<Double> dist = new ArrayList<>();
		for (var f : fixes) dist.add(Math.hypot(f.x() - x, f.z() - z));
		List<Double> sorted = new ArrayList<>(dist);
		sorted.sort(null);
		// The median is sorted.get(size / 2), the upper one for an even count. Example: distances
		// 3, 4, 5 and 40 give a median of 5 and a limit of 12.5, so the crossing at 40 is dropped.
		// The 8-block floor keeps tight clusters from rejecting near neighbours.
		double limit = Math.max(8, sorted.get(sorted.size() / 2) * 2.5);
		double sx = 0, sz = 0;
		int n = 0;
		for (int i = 0; i < fixes.size(); i++)
			if (dist.get(i) <= limit) { sx += fixes.get(i).x(); sz += fixes.get(i).z(); n++; }
		return n == 0 ? new Fix(x, z) : new Fix(sx / n, sz / n);
	}

	/** Faint grid lines about every 50 pixels, at round block counts. */
	private void grid(GuiGraphicsExtractor gfx, int mx0, int my0) {
		// Example: at scale 0.25, 12.5 rounds to 10 blocks, so a line falls every 40 px.
		double step = niceLength(50 * scale());
		double wx0 = centerX - MW / 2.0 * scale();
		double wz0 = centerZ - MH / 2.0 * scale();
		for (double x = Math.ceil(wx0 / step) * step; x < wx0 + MW * scale(); x += step) {
			int px = Math.round(sx(x));
			gfx.fill(px, my0, px + 1, my0 + MH, 0x22FFFFFF);
		}
		for (double z = Math.ceil(wz0 / step) * step; z < wz0 + MH * scale(); z += step) {
			int py = Math.round(sy(z));
			gfx.fill(mx0, py, mx0 + MW, py + 1, 0x22FFFFFF);
		}
	}

	/** Rounds down to 1, 2 or 5 times a power of ten. */
	private static double niceLength(double blocks) {
		// max(1, …) keeps the exponent at 0 or above, so the result is never below 1. Example: 240
		// gives p = 100 and n = 2.4, which returns 200.
		double p = Math.pow(10, Math.floor(Math.log10(Math.max(1, blocks))));
		double n = blocks / p;
		return (n >= 5 ? 5 : n >= 2 ? 2 : 1) * p;
	}

	/** Dashes stop after 1200 px. */
	private static void dashed(GuiGraphicsExtractor gfx, float x0, float y0, float x1, float y1, int color) {
		float len = (float) Math.hypot(x1 - x0, y1 - y0);
		float ux = (x1 - x0) / len, uy = (y1 - y0) / len;
		// Each 9 px step draws a 5 px dash and leaves a 4 px gap.
		for (float d = 0; d < Math.min(len, 1200); d += 9)
			Draw.lineQuad(gfx, x0 + ux * d, y0 + uy * d, x0 + ux * (d + 5), y0 + uy * (d + 5), color, 1);
	}

	private static void ring(GuiGraphicsExtractor gfx, int cx, int cy, int r, int color) {
		// About six dots per pixel of radius, and never fewer than 16.
		int steps = Math.max(16, r * 6);
		for (int i = 0; i < steps; i++) {
			double t = Math.PI * 2 * i / steps;
			int x = Math.round(cx + (float) Math.cos(t) * r);
			int y = Math.round(cy + (float) Math.sin(t) * r);
			gfx.fill(x, y, x + 1, y + 1, color);
		}
	}

	private void paintTerrain(ClientLevel level, PixelCanvas terrain) {
		int mx0 = left + MX, my0 = top + MY;
		var mut = new BlockPos.MutableBlockPos();
		LevelChunk chunk = null;
		int chunkX = Integer.MIN_VALUE, chunkZ = Integer.MIN_VALUE;
		double sc = scale();
		// The array starts zero-filled. Only the hidden row -1 reads those zeros, and it is never
		// drawn.
		int[] prevHeight = new int[MW];
		// py == -1 is one row OFF-screen: the slope shade of the first
		// visible row needs the real terrain height above it to compare
		// against.
		for (int py = -1; py < MH; py++) {
			// Sample the world at the pixel centre.
			int wz = (int) Math.floor(centerZ + ((py - MH / 2.0) + 0.5) * sc);
			for (int px = 0; px < MW; px++) {
				int wx = (int) Math.floor(centerX + ((px - MW / 2.0) + 0.5) * sc);
				// >> 4 floors for negative coordinates too, matching the & 15 local offsets below.
				int cx = wx >> 4, cz = wz >> 4;
				// Consecutive pixels mostly share a chunk, so the last one is reused.
				if (cx != chunkX || cz != chunkZ) {
					chunkX = cx;
					chunkZ = cz;
					// false means an unloaded chunk is not loaded; it returns null and is drawn as
					// a checkerboard.
					chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
				}
				int color;
				int h = Integer.MIN_VALUE;
				if (chunk == null) {
					color = ((wx >> 3) + (wz >> 3) & 1) == 0 ? 0xFF16181B : 0xFF1B1D21;
				} else {
					h = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
					mut.set(wx, h, wz);
					BlockState state = chunk.getBlockState(mut);
					FluidState fluid = state.getFluidState();
					if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
						int depth = 0;
						// Count up to 12 water blocks below the surface. More than 7 is dark, 3–7
						// normal, and 0–2 light.
						for (; depth < 12; depth++) {
							mut.setY(h - depth - 1);
							if (chunk.getBlockState(mut).getFluidState().isEmpty()) break;
						}
						var b = depth > 7 ? MapColor.Brightness.LOW
								: depth > 2 ? MapColor.Brightness.NORMAL : MapColor.Brightness.HIGH;
						color = MapColor.WATER.calculateARGBColor(b);
					} else {
						// Slope shading like a vanilla map: up = lighter,
						// compared with the pixel above on screen (north).
						var mc = state.getMapColor(level, mut);
						// NONE would come out blank, so it is drawn as stone instead.
						if (mc == MapColor.NONE) mc = MapColor.STONE;
						int north = prevHeight[px];
						var b = north == Integer.MIN_VALUE || h == north ? MapColor.Brightness.NORMAL
								: h > north ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
						color = mc.calculateARGBColor(b);
					}
				}
				// Unloaded pixels store Integer.MIN_VALUE, so the pixel below them gets NORMAL
				// shading.
				prevHeight[px] = h;
				// Row -1 only seeds prevHeight.
				if (py >= 0) terrain.fill(mx0 + px, my0 + py, mx0 + px + 1, my0 + py + 1, 0xFF000000 | color);
			}
		}
	}
}
