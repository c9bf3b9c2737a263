// Replacement for JGo's JGoDocumentListener: only the members this project calls.
package com.nwoods.jgo;

import java.util.EventListener;

/** Told about every document change, in the thread that made it. */
public interface JGoDocumentListener extends EventListener
{
    void documentChanged(JGoDocumentEvent e);
}
