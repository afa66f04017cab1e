// Stand-in listener of the Crystal range seekbar library.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {
	void finalValue(Number value);
}
