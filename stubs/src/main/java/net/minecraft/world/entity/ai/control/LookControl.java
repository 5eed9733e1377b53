// Stand-in for Minecraft 1.21.1's LookControl: turns the mob's head toward what it looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float deltaYaw, float deltaPitch) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        double dx = x - mob.getX();
        double dz = z - mob.getZ();
        mob.setYHeadRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
    }
}
