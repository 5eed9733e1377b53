// Stand-in for Minecraft 1.21.1's NumericTag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    public abstract Number getAsNumber();

    @Override
    public boolean equals(Object o) {
        // Boxed equals makes NaN match NaN and 0.0 differ from -0.0, unlike Minecraft's primitive
        // == comparison.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
