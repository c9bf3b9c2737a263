// Stand-in for the phone's scout-mode command: switch camera mode.
package com.mc.netobjects;

public class PhoneScoutToggleCameraMode extends PhoneScoutCommand
{
	private boolean m_isCameraMode;

	public void setIsCameraMode(boolean isCameraMode)
	{
		m_isCameraMode = isCameraMode;
	}

	@Override
	public String toString()
	{
		return super.toString() + " isCameraMode=" + m_isCameraMode;
	}
}
