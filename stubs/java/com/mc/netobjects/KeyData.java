// Stand-in for one key or touch step of a PressKeys message.
package com.mc.netobjects;

/** One key press or touch: which key, where, and its timing. The getters are for the phone that applies it. */
public class KeyData
{
	private boolean m_isTouchScreen;
	private int m_touchX;
	private int m_touchY;
	private String m_vKeyCode;
	private boolean m_isDownOnly;
	private boolean m_isUpOnly;
	private int m_holdTime;
	private int m_delayTime;

	KeyData()
	{
	}

	public void setIsTouchScreen(boolean isTouchScreen)
	{
		m_isTouchScreen = isTouchScreen;
	}

	public boolean getIsTouchScreen()
	{
		return m_isTouchScreen;
	}

	public void setTouchX(int touchX)
	{
		m_touchX = touchX;
	}

	public int getTouchX()
	{
		return m_touchX;
	}

	public void setTouchY(int touchY)
	{
		m_touchY = touchY;
	}

	public int getTouchY()
	{
		return m_touchY;
	}

	public void setVKeyCode(String vKeyCode)
	{
		m_vKeyCode = vKeyCode;
	}

	public String getVKeyCode()
	{
		return m_vKeyCode;
	}

	public void setIsDownOnly(boolean isDownOnly)
	{
		m_isDownOnly = isDownOnly;
	}

	public boolean getIsDownOnly()
	{
		return m_isDownOnly;
	}

	public void setIsUpOnly(boolean isUpOnly)
	{
		m_isUpOnly = isUpOnly;
	}

	public boolean getIsUpOnly()
	{
		return m_isUpOnly;
	}

	public void setHoldTime(int holdTime)
	{
		m_holdTime = holdTime;
	}

	public void setDelayTime(int delayTime)
	{
		m_delayTime = delayTime;
	}

	@Override
	public String toString()
	{
		return (m_isTouchScreen ? "touch(" + m_touchX + "," + m_touchY + ") " : "") + m_vKeyCode
			+ (m_isDownOnly ? " down" : "") + (m_isUpOnly ? " up" : "") + " hold=" + m_holdTime + " delay=" + m_delayTime;
	}
}
