// Stand-in for the Studio host's settings: named ints and strings, kept by com.mc.common.Config.
package com.mc.studio;

import com.mc.common.Config;

/**
 * Missing keys give 0 and null. Every put is saved at once, so the values are there at the next start.
 */
public class StudioConfig
{
    public int getInt(String key)
    {
        return Config.get(key, 0);
    }

    public void putInt(String key, int value)
    {
        Config.put(key, value);
        Config.save();
    }

    public String getString(String key)
    {
        return Config.get(key, (String)null);
    }

    public void putString(String key, String value)
    {
        Config.put(key, value);
        Config.save();
    }
}
