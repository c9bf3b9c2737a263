/*
 * Shared icons, the welcome panel's resource path and the text pieces of a device-creation
 * confirmation prompt.
 */
package com.mc.phonescout.common.ui;

import com.mc.ui.framework.UIDefines;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class PhoneScoutUIDefines {
	public static final Icon		ICON_LOCK	= new ImageIcon(UIDefines.IMG_LOCK8);
	public static final Icon		ICON_NEW	= new ImageIcon(UIDefines.IMG_NEW8);
	
	public static final String		PATH_WELCOME_PANEL = "images/phonescout/welcome_main.html";
	
	/**
	 * The three parts wrap two quoted names: part 1, then the first name, part 2, then the second
	 * name, then part 3.
	 */
	public static final String		TEXT_CONFIRM_DEVICE_CREATE_1 = "Are you sure you want to create \"";
	public static final String		TEXT_CONFIRM_DEVICE_CREATE_2 = "\" on \"";
	public static final String		TEXT_CONFIRM_DEVICE_CREATE_3 = "\"?";
	
}
