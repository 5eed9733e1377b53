// Stand-in for Minecraft 1.21.1's Camera: where the client looks from, at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        position = entity.getEyePosition();
    }

    public Vec3 getPosition() {
        return position;
    }
}
