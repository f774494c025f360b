/*
 * Maps an input value to a magnification piecewise-linearly. minValue maps to minMagnification,
 * oneValue to 1, and maxValue to maxMagnification.
 */
package jp.dalnodor.mikumikuphoto.util;

/**
 * 拡大縮小の計算メソッド
 *
 * <p>
 * <pre>
 * 変換ロジック
 * minValue	-→	最小の倍率
 *
 * oneValue	-→	1
 *
 * maxValue	-→	最大の倍率
 * </pre>
 *
 *
 */
public class MagnificationCalculator {

	private double minMagnification;
	private double maxMagnification;
	private double oneValue;
	private double minValue;
	private double maxValue;

	public MagnificationCalculator(double minMagnification, double maxMagnification, double oneValue, double minValue, double maxValue) {
		this.minMagnification = minMagnification;
		this.maxMagnification = maxMagnification;
		this.oneValue = oneValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public double calc(double value) {
		double magnification = 1.0f;
		if (oneValue != value) {
			if (value < this.oneValue) {
				// Example with min 0.5, max 2, oneValue 50, minValue 0, maxValue 100: an input of
				// 25 gives 0.5 + 0.5 × 25/50 = 0.75.
				magnification = calcMagnificationByLerp(minMagnification, 1.0, value, minValue, oneValue);
			} else if (oneValue < value) {
				// With the same setup, 75 gives 2 + (1 − 2) × (75 − 100)/(50 − 100) = 1.5.
				magnification = calcMagnificationByLerp(maxMagnification, 1.0, value, maxValue, oneValue);
			}
		}
		return magnification;
	}

	/**
	 * 線形補間で倍率を算出
	 */
	protected double calcMagnificationByLerp(double minMagnification, double maxMagnification
			, double seek, double minSeek, double maxSeek) {
		return minMagnification + ((maxMagnification - minMagnification) * (seek - minSeek) / (maxSeek - minSeek));
	}
}
