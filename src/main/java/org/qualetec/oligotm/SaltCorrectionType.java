package org.qualetec.oligotm;

/**
 * Salt correction types for Tm calculation.
 * Corresponds to the Salt_corrections enum in C.
 */
public enum SaltCorrectionType {
    /**
     * Schildkraut salt correction
     */
    SCHILDKRAUT(0),

    /**
     * SantaLucia salt correction
     */
    SANTALUCIA(1),

    /**
     * Owczarzy salt correction
     */
    OWCZARZY(2);

    /**
     * This numeric code matches the C enum. OligoTmValidationTest maps 0–2 the same way in its own
     * switch, so the two must stay in step.
     */
    private final int value;

    SaltCorrectionType(int value) {
        this.value = value;
    }

    /**
     * Get the integer value corresponding to the C-version macro.
     */
    public int getValue() {
        return value;
    }

    /**
     * Convert from integer value to SaltCorrectionType.
     *
     * @param value The integer value (0-2)
     * @return The corresponding SaltCorrectionType
     * @throws IllegalArgumentException if the value is invalid
     */
    public static SaltCorrectionType fromValue(int value) {
        // Linear scan over the three constants. Any other value, including a negative one, throws.
        for (SaltCorrectionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid SaltCorrectionType value: " + value);
    }

    /**
     * Get the default salt correction type.
     *
     * @return SANTALUCIA
     */
    public static SaltCorrectionType getDefault() {
        return SANTALUCIA;
    }
}
