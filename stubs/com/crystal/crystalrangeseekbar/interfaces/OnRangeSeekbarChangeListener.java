// Stand-in listener of the Crystal range seekbar library.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
	void valueChanged(Number minValue, Number maxValue);
}
