// Stand-in for Minecraft 1.21.1's AbstractPiglin: only the members this mod calls.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Monster {
    private boolean immuneToZombification;

    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level) {
        super(type, level);
    }

    public void setImmuneToZombification(boolean immune) {
        this.immuneToZombification = immune;
    }
}
