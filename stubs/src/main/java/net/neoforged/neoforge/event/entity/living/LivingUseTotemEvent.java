// Stand-in for NeoForge 21.1's LivingUseTotemEvent: posted before a totem saves an entity; cancel to stop it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingUseTotemEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;

    public LivingUseTotemEvent(LivingEntity entity, DamageSource source, ItemStack totem, InteractionHand hand) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
