// Stand-in for the phone's scout-mode command: start automatic scouting.
package com.mc.netobjects;

public class PhoneScoutAutoStart extends PhoneScoutCommand
{
}
