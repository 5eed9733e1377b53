// Stand-in for Minecraft 1.21.1's Team.
package net.minecraft.world.scores;

import java.util.Collection;

import net.minecraft.ChatFormatting;

public abstract class Team {
    public abstract String getName();

    public abstract boolean isAllowFriendlyFire();

    public abstract boolean canSeeFriendlyInvisibles();

    public abstract ChatFormatting getColor();

    public abstract Collection<String> getPlayers();
}
