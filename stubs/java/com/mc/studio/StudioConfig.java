// Stand-in for the Studio host's settings: named ints and strings kept in a properties file in the user's home.
package com.mc.studio;

import com.mc.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Missing keys give 0 and null. Every put is written to the file at once, so the values are there
 * at the next start.
 */
public class StudioConfig
{
    private final File m_file;
    private final Properties m_values = new Properties();

    StudioConfig(File file)
    {
        m_file = file;
        if (m_file.isFile())
        {
            try (InputStream in = new FileInputStream(m_file))
            {
                m_values.load(in);
            }
            catch (IOException e)
            {
                Log.error("Unable to read " + m_file, e);
            }
        }
    }

    public synchronized int getInt(String key)
    {
        try
        {
            return Integer.parseInt(m_values.getProperty(key, "0").trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public synchronized void putInt(String key, int value)
    {
        m_values.setProperty(key, Integer.toString(value));
        save();
    }

    public synchronized String getString(String key)
    {
        return m_values.getProperty(key);
    }

    public synchronized void putString(String key, String value)
    {
        if (value == null)
        {
            m_values.remove(key);
        }
        else
        {
            m_values.setProperty(key, value);
        }
        save();
    }

    private void save()
    {
        try (OutputStream out = new FileOutputStream(m_file))
        {
            m_values.store(out, "Studio host settings");
        }
        catch (IOException e)
        {
            Log.error("Unable to write " + m_file, e);
        }
    }
}
