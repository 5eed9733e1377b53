// Stand-in for Minecraft 1.21.1's PathNavigation: walks its mob straight toward the goal (no path finding).
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    private Vec3 goal;
    @Nullable
    private Entity goalEntity;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        goal = new Vec3(x, y, z);
        goalEntity = null;
        speedModifier = speed;
        // Always true; vanilla gives false when it cannot build a path to the point.
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        goal = null;
        goalEntity = entity;
        speedModifier = speed;
        return true;
    }

    public void stop() {
        goal = null;
        goalEntity = null;
    }

    public void tick() {
        Vec3 target = goalEntity != null ? goalEntity.position() : goal;
        if (target == null) {
            return;
        }
        Vec3 delta = target.subtract(mob.position());
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        double stopAt = goalEntity != null ? (mob.getBbWidth() + goalEntity.getBbWidth()) / 2.0 + 0.5 : 0.5;
        if (horizontal <= stopAt) {
            if (goalEntity == null) {
                stop();
            }
            return;
        }
        double step = Math.min(horizontal - stopAt, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        // The goal's height is ignored and the mob is moved directly, while vanilla steers it
        // through its MoveControl.
        mob.move(MoverType.SELF, new Vec3(delta.x / horizontal * step, 0.0, delta.z / horizontal * step));
        mob.setYRot((float) (Math.atan2(delta.z, delta.x) * 180.0 / Math.PI) - 90.0F);
    }
}
