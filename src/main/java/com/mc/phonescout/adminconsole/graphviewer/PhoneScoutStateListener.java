/*
 * Callback that receives the graph node chosen as the current state.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.obmodel.GraphNode;

public interface PhoneScoutStateListener {

    public void eventChangePhoneScoutState(GraphNode node);



}
