// Stand-in for Minecraft 1.21.1's ResolvableProfile: a player profile as an entity or item carries it.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile gameProfile) {
}
