/*
 * Holds a computed melting temperature and a bound fraction in public, mutable fields. TM_ERROR
 * serves as a sentinel, so a failed calculation still returns an object that callers test with
 * isValid or isError. Factory methods build results and the string methods format them for
 * display.
 */
package org.qualetec.oligotm;

/**
 * Tm计算结果封装类
 * 
 * 封装计算结果和状态信息
 */
public class TmResult {
    /** 计算出的解链温度（°C） */
    public double tm;
    
    /** 结合比例 */
    public double bound;
    
    /** 预定义的错误值 */
    public static final double TM_ERROR = -999999.9999;
    
    /**
     * 默认构造函数 - 初始化为错误状态
     */
    public TmResult() {
        // A new result starts in the error state with the sentinel Tm until a caller stores a real
        // value.
        this.tm = TM_ERROR;
        this.bound = 0.0;
    }
    
    /**
     * 带参构造函数
     */
    public TmResult(double tm, double bound) {
        this.tm = tm;
        this.bound = bound;
    }
    
    /**
     * 检查结果是否有效
     */
    public boolean isValid() {
        // An exact comparison with the sentinel works because error results store the constant
        // itself; NaN and either infinity also count as invalid.
        return tm != TM_ERROR && !Double.isNaN(tm) && !Double.isInfinite(tm);
    }
    
    /**
     * 检查是否为错误状态
     */
    public boolean isError() {
        return !isValid();
    }
    
    /**
     * 创建错误结果
     */
    public static TmResult error() {
        return new TmResult();
    }
    
    /**
     * 创建成功结果
     */
    public static TmResult ofTm(double tm) {
        return new TmResult(tm, 0.0);
    }
    
    @Override
    public String toString() {
        if (isError()) {
            return "TmResult{ERROR}";
        }
        return String.format("TmResult{Tm=%.2f°C, bound=%.4f}", tm, bound);
    }
    
    /**
     * 格式化为显示字符串
     */
    public String getTmString() {
        if (isError()) {
            return "ERROR";
        }
        return String.format("%.2f°C", tm);
    }
    
    /**
     * 格式化结合比例为百分比字符串
     */
    public String getBoundString() {
        // Treats bound as a fraction, so 0.1234 prints as 12.34%; unlike the Tm formatters it does
        // not check isError.
        return String.format("%.2f%%", bound * 100);
    }
    
    /**
     * 复制结果
     */
    public TmResult copy() {
        // The new result has the same tm and bound values, but later changes to either object do
        // not affect the other.
        return new TmResult(this.tm, this.bound);
    }
}
