// Stand-in for Minecraft 1.21.1's Hoglin: only the members this mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Vanilla's Hoglin extends Animal; this stub skips that class.
 */
public class Hoglin extends PathfinderMob implements Enemy {
    private boolean immuneToZombification;

    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
    }

    public void setImmuneToZombification(boolean immune) {
        this.immuneToZombification = immune;
    }
}
