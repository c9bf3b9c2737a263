// Stand-in for the Studio host's flip state callback.
package com.mc.common.ensemble;

public interface FlipStateListener {

	void handleFlipState(boolean isOpen);
}
