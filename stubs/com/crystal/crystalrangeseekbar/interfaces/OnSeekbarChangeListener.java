// Stand-in listener of the Crystal range seekbar library.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
	void valueChanged(Number value);
}
