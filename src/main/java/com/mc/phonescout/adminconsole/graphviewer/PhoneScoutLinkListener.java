/*
 * Callback interface for following a plain graph link or a common link.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;

public interface PhoneScoutLinkListener
{
    public void eventFollowPhoneScoutLink(GraphLink link);
    public void eventFollowPhoneScoutLink(GraphCommonLink commonLink);
}
