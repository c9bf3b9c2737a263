// Replacement for JGo's JGoViewListener: only the members this project calls.
package com.nwoods.jgo;

import java.util.EventListener;

/** Told about selection changes, clicks, moves and new links in a view. */
public interface JGoViewListener extends EventListener
{
    void viewChanged(JGoViewEvent e);
}
