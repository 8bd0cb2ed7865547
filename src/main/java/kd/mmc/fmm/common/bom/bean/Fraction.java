/*
 * Immutable numerator (mole) and denominator (done) pair that MMCUtils returns so quantities can
 * be carried without dividing; it does no reduction or zero check.
 */
package kd.mmc.fmm.common.bom.bean;

import java.math.BigDecimal;

/**
 * 分数：分子/分母，用于替代用量的计算
 */
public class Fraction {
	private final BigDecimal mole;
	private final BigDecimal done;

	public Fraction(BigDecimal mole, BigDecimal done) {
		this.mole = mole;
		this.done = done;
	}

	public BigDecimal getMole() {
		return mole;
	}

	public BigDecimal getDone() {
		return done;
	}
}
