// Stand-in for Minecraft's PipeBlock: only its per-side connection properties, which this mod reads.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class PipeBlock extends Block {
    /** In Direction order. */
    public static final Map<Direction, BooleanProperty> PROPERTY_BY_DIRECTION;

    static {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) map.put(d, BooleanProperty.create(d.name().toLowerCase(Locale.ROOT)));
        PROPERTY_BY_DIRECTION = Collections.unmodifiableMap(map);
    }

    /**
     * Builds no per-side shapes, unlike the game's PipeBlock, so the full-cube default shape
     * stays.
     */
    protected PipeBlock(Properties properties) {
        super(properties);
    }
}
