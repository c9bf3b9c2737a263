// Replacement for JGo's JGoCopyEnvironment: only the members this project calls.
package com.nwoods.jgo;

import java.util.IdentityHashMap;

/** Maps the originals of one copy operation to their copies. */
public class JGoCopyEnvironment extends IdentityHashMap<Object, Object>
{
    private static final long serialVersionUID = 1L;
}
