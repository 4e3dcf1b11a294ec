// Stand-in for Minecraft's LocalPlayer: mirrors the server's player (position, facing, inventory) the client acts as.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private final ServerPlayer server;

    public LocalPlayer(ClientLevel level, ServerPlayer server) {
        super(level, server.getName().getString());
        this.server = server;
    }

    @Override
    public Inventory getInventory() {
        return server.getInventory();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return server.getItemInHand(hand);
    }

    @Override
    public double getX() {
        return server.getX();
    }

    @Override
    public double getY() {
        return server.getY();
    }

    @Override
    public double getZ() {
        return server.getZ();
    }

    @Override
    public Vec3 position() {
        return server.position();
    }

    @Override
    public float getYRot() {
        return server.getYRot();
    }
}
