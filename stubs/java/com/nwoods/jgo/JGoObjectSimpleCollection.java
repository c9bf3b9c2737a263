// Replacement for JGo's JGoObjectSimpleCollection: only the members this project calls.
package com.nwoods.jgo;

/** A walkable list of diagram objects. */
public interface JGoObjectSimpleCollection
{
    JGoListPosition getFirstObjectPos();

    JGoListPosition getNextObjectPos(JGoListPosition pos);

    JGoObject getObjectAtPos(JGoListPosition pos);
}
