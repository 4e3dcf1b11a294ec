// Stand-in for the game the mod is installed in: loads it as Fabric would, runs its server and a player's gestures.
package net.minecraft;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.antwire.gridworks.grid.Grid;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code main} reads gestures from standard input, one a line, and ticks 20 times a second while it
 * waits; tests call {@link #start}, {@link #run} and {@link #quit} instead and tick only through the
 * tick and wait gestures. The mod's entry points run once per JVM, as in a game that leaves a world
 * and opens it again, so a later start must use the same game folder.
 */
public final class StandInGame {
    private static final long TICK_NANOS = 50_000_000L;
    private static final long SEED = 0L;
    private static final Vec3 SPAWN = new Vec3(0.5, 64, 0.5);
    private static boolean modsLoaded;
    /** Started with --gridworks: the Gridworks stand-in is installed for the whole JVM. */
    private static boolean gridworks;
    private static StandInGame current;
    /** The one client, made before the mod's client entry point runs; it outlives a game that stops. */
    private static Minecraft client;
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers;

    private final MinecraftServer server;
    private final Path worldDir;
    private final List<Sent> sent = new ArrayList<>();
    private final List<Sent> fromClient = new ArrayList<>();
    private ServerPlayer actor;
    private boolean stopped;
    /** Payloads on their way, run between gestures and ticks as the network would hand them over. */
    private final ArrayDeque<CustomPacketPayload> toClient = new ArrayDeque<>();
    private final ArrayDeque<Sent> toServer = new ArrayDeque<>();
    /** The last mouse press, which a release lets go of. */
    private MouseButtonEvent pressed;
    /** The click of the gesture before, if it was one: the same click again is a double click. */
    private MouseButtonEvent lastClick;

    /** A payload sent to a player, as it came out of its codec. */
    public record Sent(String player, CustomPacketPayload payload) {}

    private StandInGame(Path gameDir) {
        worldDir = gameDir.resolve("saves").resolve("world");
        server = new MinecraftServer(worldDir, SEED);
        try {
            server.overworld().load(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("run");
        List<String> options = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gameDir") && i + 1 < args.length) gameDir = Path.of(args[++i]);
            else options.add(args[i]);
        }
        StandInGame game = start(gameDir, options.toArray(String[]::new));
        // An empty Optional marks the end of input.
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(Optional.of(line));
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(Optional.empty());
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (!game.stopped) {
            Optional<String> line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line != null && line.isEmpty()) {
                game.quit();
            } else if (line == null) {
                nextTick += TICK_NANOS;
                game.guarded(() -> game.tick(1));
            } else {
                game.guarded(() -> game.run(line.get()));
                // Waiting starts anew after each gesture, so piped gestures run without ticks between them.
                nextTick = System.nanoTime() + TICK_NANOS;
            }
        }
    }

    /** Loads the mod on first use, opens the world in gameDir/saves/world and joins Steve, an operator. */
    public static StandInGame start(Path gameDir, String... options) {
        boolean withGridworks = false;
        for (String option : options) {
            if (option.equals("--gridworks")) withGridworks = true;
            else throw new IllegalArgumentException("unknown option " + option);
        }
        if (current != null && !current.stopped) throw new IllegalStateException("the game is already running");
        if (modsLoaded && withGridworks != gridworks) throw new IllegalStateException("mods are loaded once per JVM");
        FabricLoader loader = FabricLoader.start(gameDir.toAbsolutePath().normalize());
        if (!modsLoaded) {
            modsLoaded = true;
            gridworks = withGridworks;
            if (gridworks) {
                loader.install("gridworks");
                Grid.install();
            }
            for (String name : loader.getEntrypoints("main")) ((ModInitializer) create(name)).onInitialize();
            client = new Minecraft(loader.getGameDir());
            for (String name : loader.getEntrypoints("client")) ((ClientModInitializer) create(name)).onInitializeClient();
            renderers = BlockEntityRenderers.createEntityRenderers();
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        }
        StandInGame game = new StandInGame(loader.getGameDir());
        current = game;
        CommandRegistrationCallback.EVENT.invoker().register(game.server.getCommands().getDispatcher(),
                new CommandBuildContext() {}, Commands.CommandSelection.INTEGRATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(game.server);
        game.join("Steve", true);
        game.flush();
        return game;
    }

    /** The running game, which routes payloads to players. */
    public static StandInGame current() {
        return current;
    }

    /** Where messages, sounds, command feedback and payloads to players are printed. */
    public static void setOut(PrintStream out) {
        MinecraftServer.out = out;
    }

    public MinecraftServer server() {
        return server;
    }

    public List<Sent> sent() {
        return sent;
    }

    /** Payloads the client sent, with the player it sent them as. */
    public List<Sent> fromClient() {
        return fromClient;
    }

    /** The client takes the types it has receivers for; players without it count as having the mod. */
    public boolean accepts(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != actor || ClientPlayNetworking.canReceive(type);
    }

    /** To the client when it plays this player, otherwise printed. */
    public void deliver(ServerPlayer player, CustomPacketPayload payload) {
        sent.add(new Sent(player.getName().getString(), payload));
        if (player == actor) toClient.add(payload);
        else MinecraftServer.out.println("[to " + player.getName().getString() + "] " + payload.type().id());
    }

    /** A payload the client sends as the player it plays now. */
    public void sendToServer(CustomPacketPayload payload) {
        if (actor != null) toServer.add(new Sent(actor.getName().getString(), payload));
    }

    /** Runs one gesture on the calling thread; a malformed one throws IllegalArgumentException. */
    public void run(String gesture) {
        try {
            gesture(gesture);
        } finally {
            flush();
        }
    }

    private void gesture(String gesture) {
        MouseButtonEvent last = lastClick;
        lastClick = null;
        String line = gesture.strip();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(actor().createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "say" -> say(line.substring(3).strip());
                case "join" -> join(w[1], false);
                case "leave" -> leave(player(w[1]));
                case "as" -> act(player(w[1]));
                case "tp" -> {
                    actor().setPos(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                    if (w.length > 4) actor.setYRot(Float.parseFloat(w[4]));
                }
                case "sneak" -> actor().setShiftKeyDown(switch (w[1]) {
                    case "on" -> true;
                    case "off" -> false;
                    default -> throw new IllegalArgumentException("sneak on|off");
                });
                case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                case "hold" -> inventory().setSelectedSlot(slot(w[1], 9));
                case "offhand" -> {
                    int slot = slot(w[1], Inventory.SLOT_OFFHAND);
                    ItemStack off = inventory().getItem(Inventory.SLOT_OFFHAND);
                    inventory().setItem(Inventory.SLOT_OFFHAND, inventory().getItem(slot));
                    inventory().setItem(slot, off);
                }
                case "inv" -> inv();
                case "cursor" -> {
                    int slot = slot(w[1], Inventory.SLOT_OFFHAND + 1);
                    if (!inventory().getCarried().isEmpty()) throw new IllegalArgumentException("the cursor holds a stack");
                    inventory().setCarried(inventory().getItem(slot));
                    inventory().setItem(slot, ItemStack.EMPTY);
                }
                case "click" -> inventory().click(slot(w[1], Inventory.SLOT_OFFHAND + 1),
                        w.length > 2 && w[2].equals("right") ? ClickAction.SECONDARY : ClickAction.PRIMARY, actor);
                case "putback" -> {
                    int slot = slot(w[1], Inventory.SLOT_OFFHAND + 1);
                    if (!inventory().getItem(slot).isEmpty()) throw new IllegalArgumentException("slot " + slot + " is taken");
                    inventory().setItem(slot, inventory().getCarried());
                    inventory().setCarried(ItemStack.EMPTY);
                }
                case "place" -> place(pos(w));
                case "setblock" -> {
                    Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(w[4]));
                    if (block == null) throw new IllegalArgumentException("no block " + w[4]);
                    level().setBlock(pos(w), block.defaultBlockState(), Block.UPDATE_ALL);
                }
                case "use" -> use(pos(w));
                case "useitem" -> actor().getMainHandItem().getItem().use(level(), actor, InteractionHand.MAIN_HAND);
                case "break" -> breakBlock(pos(w));
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "wait" -> pass(Double.parseDouble(w[1]));
                case "grid" -> {
                    requireGridworks();
                    Grid.set(Double.parseDouble(w[1]), w.length > 2 ? Double.parseDouble(w[2]) : Grid.DC_VOLTS);
                }
                case "charge" -> {
                    requireGridworks();
                    Grid.charge(actor(), Double.parseDouble(w[1]));
                }
                case "screen" -> printScreen();
                case "hud" -> printHud();
                case "mouse" -> {
                    pressed = new MouseButtonEvent(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                            new MouseButtonInfo(w.length > 3 && w[3].equals("right") ? 1 : 0, 0));
                    screen().mouseClicked(pressed, pressed.equals(last));
                    lastClick = pressed;
                }
                case "release" -> {
                    if (pressed == null) throw new IllegalArgumentException("no mouse button is down");
                    screen().mouseReleased(pressed);
                    pressed = null;
                }
                case "scroll" -> screen().mouseScrolled(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0,
                        Double.parseDouble(w[3]));
                case "key" -> key(Integer.parseInt(w[1]), true);
                case "keyup" -> key(Integer.parseInt(w[1]), false);
                case "type" -> {
                    Screen screen = screen();
                    line.substring(4).strip().codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
                }
                case "close" -> screen().onClose();
                case "quit" -> quit();
                default -> throw new IllegalArgumentException("unknown gesture " + w[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            throw new IllegalArgumentException("malformed gesture: " + line, e);
        }
    }

    /** Server tick events and the level's tick, then the client's tick and its frame, n times. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (gridworks) Grid.tick(server.overworld());
            server.tickServer();
            flush();
            if (client.gui.screen() != null) client.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            // The game draws frames between ticks, and screens key and hold there; this frame prints nothing.
            drawHud(new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT));
            if (client.gui.screen() != null) draw(client.gui.screen(), new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT));
        }
    }

    /** Real time passes, the game ticking 20 times a second as it does while it waits for input. */
    private void pass(double seconds) {
        long start = System.nanoTime(), end = start + (long) (seconds * 1e9);
        for (long next = start + TICK_NANOS; next <= end; next += TICK_NANOS) {
            sleepUntil(next);
            tick(1);
        }
        sleepUntil(end);
    }

    private static void sleepUntil(long nanos) {
        for (long left; (left = nanos - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
    }

    /**
     * Hands over what is on its way, both ways, until nothing is; the client's queued tasks run too.
     * A receiver that throws is reported, as the game would log it, and the rest go on.
     */
    private void flush() {
        while (true) {
            Sent up = toServer.poll();
            if (up != null) {
                ServerPlayer from = server.getPlayerList().getPlayerByName(up.player());
                fromClient.add(up);
                if (from != null) guarded(() -> ServerPlayNetworking.receive(from, up.payload()));
                continue;
            }
            CustomPacketPayload down = toClient.poll();
            if (down != null) {
                guarded(() -> ClientPlayNetworking.receive(down));
                continue;
            }
            client.runTasks();
            if (toServer.isEmpty() && toClient.isEmpty()) return;
        }
    }

    /** As the game stops: server stopping, everyone leaves, then the world is saved. */
    public void quit() {
        if (stopped) return;
        stopped = true;
        act(null);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) leave(p);
        try {
            server.overworld().save(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void guarded(Runnable step) {
        try {
            step.run();
        } catch (IllegalArgumentException e) {
            MinecraftServer.out.println("[game] " + e.getMessage());
        } catch (RuntimeException e) {
            MinecraftServer.out.println("[error] " + e);
            e.printStackTrace();
        }
    }

    private void join(String name, boolean op) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is online");
        ServerPlayer p = new ServerPlayer(server.overworld(), name);
        // Every player joins at this one fixed position instead of the level's spawn point.
        p.setPos(SPAWN.x, SPAWN.y, SPAWN.z);
        server.getPlayerList().placeNewPlayer(p);
        if (op) server.getPlayerList().op(p);
        if (actor == null) act(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection,
                payload -> ServerPlayNetworking.send(p, payload), server);
    }

    private void leave(ServerPlayer p) {
        boolean acting = p == actor;
        if (acting) act(null);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
        server.getPlayerList().remove(p);
        if (acting && !server.getPlayerList().getPlayers().isEmpty()) act(server.getPlayerList().getPlayers().getFirst());
    }

    /**
     * The one client follows the acting player: it closes its screen and finishes what it sent as the
     * player it leaves, then joins as the new one through the connection events.
     */
    private void act(ServerPlayer p) {
        if (p == actor && p != null) return;
        if (actor != null) {
            client.gui.setScreen(null);
            flush();
            toClient.clear();
        }
        actor = p;
        server.clientPlayer = p;
        pressed = null;
        if (p == null) {
            client.player = null;
            client.level = null;
            client.setConnection(null);
            return;
        }
        client.level = new ClientLevel(p.level());
        client.player = new LocalPlayer(client.level, p);
        ClientPacketListener connection = new ClientPacketListener();
        client.setConnection(connection);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, client);
    }

    /**
     * With a screen open, keys go to it; otherwise they press and release the key mappings bound to
     * them. A release always lets go of the mappings, so none stays held behind a screen.
     */
    private void key(int code, boolean down) {
        client.setKeyDown(code, down);
        Screen screen = client.gui.screen();
        if (screen != null) {
            if (down) screen.keyPressed(new KeyEvent(code, code, 0));
            else screen.keyReleased(new KeyEvent(code, code, 0));
        }
        if (screen != null && down) return;
        for (KeyMapping mapping : KeyMappingHelper.mappings()) {
            if (mapping.key() == code) mapping.setDown(down);
        }
    }

    private Screen screen() {
        Screen screen = client.gui.screen();
        if (screen == null) throw new IllegalArgumentException("no screen is open");
        return screen;
    }

    /** The open screen drawn once, its background first: its class, then each text with its position. */
    private void printScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            MinecraftServer.out.println("[screen] none");
            return;
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        draw(screen, g);
        MinecraftServer.out.println("[screen] " + screen.getClass().getSimpleName());
        printTexts("[screen] ", g);
    }

    private void draw(Screen screen, GuiGraphicsExtractor g) {
        int mx = pressed == null ? -1 : (int) pressed.x(), my = pressed == null ? -1 : (int) pressed.y();
        screen.extractBackground(g, mx, my, 0);
        screen.extractRenderState(g, mx, my, 0);
    }

    private static void printTexts(String prefix, GuiGraphicsExtractor g) {
        for (GuiGraphicsExtractor.Text t : g.texts()) MinecraftServer.out.println(prefix + t.x() + " " + t.y() + " " + t.text());
    }

    /**
     * One frame: the block entities with a renderer go through it into a collector that draws
     * nothing, then the HUD elements are drawn in their order; each text is printed with its position.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void printHud() {
        if (client.level != null) {
            Vec3 camera = client.player.position();
            for (BlockEntity be : List.copyOf(client.level.blockEntities())) {
                BlockEntityRenderer renderer = renderers.get(be.getType());
                if (renderer == null) continue;
                BlockEntityRenderState state = renderer.createRenderState();
                renderer.extractRenderState(be, state, 0, camera, null);
                renderer.submit(state, new PoseStack(), (pose, type, geometry) -> {}, new CameraRenderState());
            }
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        drawHud(g);
        if (g.texts().isEmpty()) MinecraftServer.out.println("[hud] nothing");
        printTexts("[hud] ", g);
    }

    private static void drawHud(GuiGraphicsExtractor g) {
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(g, new DeltaTracker() {});
    }

    /** Chat goes to everyone unless a listener takes it over. */
    private void say(String text) {
        PlayerChatMessage message = new PlayerChatMessage(Component.literal(text));
        ChatType.Bound params = ChatType.bind(ChatType.CHAT, actor());
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, actor, params)) return;
        server.broadcastChat(message, actor, params);
    }

    /** Into the first free hotbar slot, which the main hand then holds; with none free, the held stack moves aside. */
    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new IllegalArgumentException("no item " + id);
        ItemStack stack = new ItemStack(item, count);
        for (int i = 0; i < 9; i++) {
            if (inventory().getItem(i).isEmpty()) {
                inventory().setSelectedSlot(i);
                break;
            }
        }
        ItemStack aside = inventory().getSelectedItem();
        ItemStack held = stack.copy();
        held.setCount(Math.min(count, stack.getMaxStackSize()));
        inventory().setItem(inventory().getSelectedSlot(), held);
        stack.shrink(held.getCount());
        stow(stack);
        stow(aside);
    }

    /** Into the inventory wherever it fits; what does not is said and lost. */
    private void stow(ItemStack stack) {
        if (!inventory().add(stack)) MinecraftServer.out.println("[game] no room for " + stack.getCount() + " "
                + BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Slots, counts, item bars and tooltips, then the cursor. */
    private void inv() {
        for (int i = 0; i <= Inventory.SLOT_OFFHAND; i++) {
            ItemStack s = inventory().getItem(i);
            if (s.isEmpty()) continue;
            String where = i == Inventory.SLOT_OFFHAND ? "offhand" : i == inventory().getSelectedSlot() ? i + " (held)" : "" + i;
            describe("slot " + where, s);
        }
        if (!inventory().getCarried().isEmpty()) describe("cursor", inventory().getCarried());
    }

    private void describe(String where, ItemStack s) {
        String bar = s.isBarVisible()
                ? String.format(Locale.ROOT, ", bar %d/13 #%06x", s.getBarWidth(), s.getBarColor() & 0xFFFFFF) : "";
        MinecraftServer.out.println("[inv] " + where + ": " + s.getCount() + " "
                + BuiltInRegistries.ITEM.getKey(s.getItem()) + bar);
        for (Component line : s.getTooltipLines(Item.TooltipContext.EMPTY, TooltipFlag.NORMAL))
            MinecraftServer.out.println("[inv]   " + line.getString());
    }

    /** The held block item goes to pos through its placement, as if the player looked straight at it. */
    private void place(BlockPos pos) {
        ItemStack stack = actor().getMainHandItem();
        if (!(stack.getItem() instanceof BlockItem)) throw new IllegalArgumentException("the main hand holds no block");
        if (!level().getBlockState(pos).canBeReplaced()) throw new IllegalArgumentException(pos + " is taken");
        // No reach or line-of-sight check is made here, so a block can be placed at any position
        // in the level, which the game's server would refuse for a player out of reach.
        stack.getItem().useOn(new UseOnContext(actor, InteractionHand.MAIN_HAND, hit(pos)));
    }

    /**
     * A right-click on a block with the main hand: the block first (skipped while sneaking with
     * something in either hand), its item-less use on TRY_WITH_EMPTY_HAND, then the item on PASS.
     */
    private void use(BlockPos pos) {
        ItemStack stack = actor().getMainHandItem();
        BlockHitResult hit = hit(pos);
        InteractionResult result = InteractionResult.PASS;
        if (!actor.isShiftKeyDown() || stack.isEmpty() && actor.getOffhandItem().isEmpty()) {
            BlockState state = level().getBlockState(pos);
            result = state.useItemOn(stack, level(), actor, InteractionHand.MAIN_HAND, hit);
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) result = state.useWithoutItem(level(), actor, hit);
        }
        // Only the main hand is tried, and nothing follows a PASS here, while the game would go on
        // to the off hand and then to each hand's use of the item on its own.
        if (result == InteractionResult.PASS && !stack.isEmpty())
            stack.getItem().useOn(new UseOnContext(actor, InteractionHand.MAIN_HAND, hit));
    }

    /** The block goes, then its drops, computed with its block entity, go into the inventory. */
    private void breakBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.isAir()) throw new IllegalArgumentException("nothing at " + pos);
        BlockEntity be = level().getBlockEntity(pos);
        level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        LootParams.Builder params = new LootParams.Builder();
        if (be != null) params.withParameter(LootContextParams.BLOCK_ENTITY, be);
        // Drops go straight into the acting player's inventory, or are reported and lost, while
        // the game would spawn them as item entities at the broken block.
        for (ItemStack drop : state.getDrops(params)) stow(drop);
    }

    /** The face the acting player looks at when facing the block straight on. */
    private BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), actor.getDirection().getOpposite(), pos, false);
    }

    private static void requireGridworks() {
        if (!gridworks) throw new IllegalArgumentException("Gridworks is not installed: start with --gridworks");
    }

    private ServerPlayer actor() {
        if (actor == null) throw new IllegalArgumentException("nobody is online");
        return actor;
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private ServerLevel level() {
        return actor().level();
    }

    private Inventory inventory() {
        return actor().getInventory();
    }

    private static int slot(String text, int slots) {
        int slot = Integer.parseInt(text);
        if (slot < 0 || slot >= slots) throw new IllegalArgumentException("slot " + slot + " is not in 0-" + (slots - 1));
        return slot;
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entry point " + name, e);
        }
    }
}
