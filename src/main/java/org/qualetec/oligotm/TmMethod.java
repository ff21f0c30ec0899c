/*
 * Lists the three Tm calculation methods. Each method carries a fixed integer code: getValue
 * returns the code, fromValue maps a code back to its constant, and SANTALUCIA_AUTO is the
 * default.
 */
package org.qualetec.oligotm;

/**
 * Tm计算方法枚举
 */
public enum TmMethod {
    /** Breslauer自动参数 */
    BRESLAUER_AUTO(0),
    /** SantaLucia自动参数 */
    SANTALUCIA_AUTO(1),
    /** SantaLucia 2004 */
    SANTALUCIA_2004(2);

    private final int value;

    TmMethod(int value) {
        this.value = value;
    }

    /**
     * 获取对应的整数值
     */
    public int getValue() {
        return value;
    }

    /**
     * 根据整数值获取枚举
     */
    public static TmMethod fromValue(int value) {
        // Scans the three constants in turn, so any code other than 0, 1 or 2 throws
        // IllegalArgumentException.
        for (TmMethod method : values()) {
            if (method.value == value) {
                return method;
            }
        }
        throw new IllegalArgumentException("Invalid TmMethod value: " + value);
    }

    /**
     * 获取默认Tm计算方法
     */
    public static TmMethod getDefault() {
        return SANTALUCIA_AUTO;
    }
}
