// Stand-in for Tensura's main class: loading it registers Tensura's content that this mod names by id.
package io.github.manasmods.tensura;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraItems;
import io.github.manasmods.tensura.registry.skill.TensuraSkills;

public final class Tensura {
    public static final String MOD_ID = "tensura";

    static {
        TensuraAttributes.init();
        TensuraMobEffects.init();
        TensuraItems.init();
        TensuraSkills.init();
        TensuraEntityTypes.init();
    }

    private Tensura() {
    }

    public static void init() {
    }
}
