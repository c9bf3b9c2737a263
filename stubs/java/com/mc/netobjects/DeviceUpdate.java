// Stand-in for a phone's status update message.
package com.mc.netobjects;

import com.mc.net.NetMessage;

/** A phone status update (its content is not read by this project). */
public class DeviceUpdate extends NetMessage
{
}
