// Stand-in for Minecraft 1.21.1's DamageType: the message id and exhaustion of a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
