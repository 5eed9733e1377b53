// Stand-in for S.T.Extras' STSkillLockScreen: its skill lock screen (the mod replaces it by class name when it opens).
package org.crypticdev.stextras.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class STSkillLockScreen extends Screen {
    public STSkillLockScreen() {
        super(Component.literal("Skill Lock"));
    }
}
