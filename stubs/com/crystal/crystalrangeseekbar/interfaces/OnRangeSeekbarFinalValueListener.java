// Stand-in listener of the Crystal range seekbar library.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
	void finalValue(Number minValue, Number maxValue);
}
