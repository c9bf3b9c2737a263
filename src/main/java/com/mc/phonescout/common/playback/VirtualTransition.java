/*
 * Wraps one link for the state manager, either a node's own link or a common link, leaving the
 * other field null.
 */
package com.mc.phonescout.common.playback;

import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;

class VirtualTransition {
	final GraphLink graphLink;
	final GraphCommonLink commonLink;

	VirtualTransition(GraphLink graphLink) {
		this.graphLink = graphLink;
		this.commonLink = null;
	}

	VirtualTransition(GraphCommonLink commonLink) {
		this.graphLink = null;
		this.commonLink = commonLink;
	}
}
