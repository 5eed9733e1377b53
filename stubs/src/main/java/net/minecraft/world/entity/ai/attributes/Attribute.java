// Stand-in for Minecraft 1.21.1's Attribute: only the members this mod and the host call.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    /**
     * Stored but never readable here; vanilla exposes it through isClientSyncable.
     */
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
        this.descriptionId = descriptionId;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double sanitizeValue(double value) {
        return value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }
}
