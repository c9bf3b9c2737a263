/*
 * Tracks the current graph node, lets PhoneScoutStateListener objects register or unregister, and
 * can set or clear that state.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.obmodel.GraphNode;

public interface PhoneScoutStateManager {
    
    public void addPhoneScoutStateListener(PhoneScoutStateListener listener);
    public void removePhoneScoutStateListener(PhoneScoutStateListener listener);

    /* Sets the current node */
    public void setCurrentState(GraphNode node);

    public void setCurrentState(GraphNode node, boolean stimulateListeners );

    public void clearState();
    
}
