package com.lorsatia.codec;

/**
 * Text of the engine kept as key material, an array of longs. The text is hidden on purpose and is
 * not decoded here, so its string form is empty.
 */
public class KeyMaterial {

    private final long[] material;

    public KeyMaterial(long[] material) {
        this.material = material;
    }

    public String toString() {
        return "";
    }
}
