// Stand-in for Minecraft's Player: only what this mod calls, plus what the game's gestures use.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Messages and sounds for the player are printed to the game's output. */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();

    /** The UUID follows from the name, as for offline players, so it is the same on every start. */
    protected Player(Level level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    /** A standing player's eyes, 1.62 above the feet. */
    public Vec3 getEyePosition() {
        // Fixed at standing height; Minecraft's eye height follows the pose and is lower when
        // crouching.
        return new Vec3(getX(), getY() + 1.62, getZ());
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND);
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Only printed, without the pitch; Minecraft plays the sound in the level around the
        // player.
        MinecraftServer.out.println(String.format(Locale.ROOT, "[sound] %s %.1f %.1f %.1f %.1f",
                sound.location(), getX(), getY(), getZ(), volume));
    }

    public void sendSystemMessage(Component message) {
        print("chat", message);
    }

    /** The action bar above the hotbar. */
    public void sendOverlayMessage(Component message) {
        print("overlay", message);
    }

    protected void print(String kind, Component message) {
        MinecraftServer.out.println("[" + kind + "] " + message.getString());
    }
}
