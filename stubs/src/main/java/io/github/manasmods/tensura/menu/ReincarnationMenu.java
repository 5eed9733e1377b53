// Stand-in for Tensura's ReincarnationMenu: only the player config it holds.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.tensura.config.entity.PlayerConfig;

public class ReincarnationMenu {
    public static final PlayerConfig PLAYER_CONFIG = new PlayerConfig();
}
