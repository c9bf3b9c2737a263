// Stand-in for the phone's scout-mode command: stop automatic scouting.
package com.mc.netobjects;

public class PhoneScoutAutoStop extends PhoneScoutCommand
{
}
