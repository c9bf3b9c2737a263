// Stand-in for the phone's scout-mode command: stop scouting.
package com.mc.netobjects;

public class PhoneScoutStop extends PhoneScoutCommand
{
}
