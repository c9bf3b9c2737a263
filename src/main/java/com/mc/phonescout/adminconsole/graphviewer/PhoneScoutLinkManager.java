/*
 * Keeps PhoneScoutLinkListener registrations and accepts requests to follow a graph link.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.obmodel.GraphLink;

public interface PhoneScoutLinkManager {

    public void addPhoneScoutLinkListener(PhoneScoutLinkListener listener);
    public void removePhoneScoutLinkListener(PhoneScoutLinkListener listener);

    public void followLink(GraphLink link);

}
