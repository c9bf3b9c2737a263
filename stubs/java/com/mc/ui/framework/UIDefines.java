// Stand-in for the Studio framework's UI constants: image URLs, colours, borders, insets and cursors.
package com.mc.ui.framework;

import com.mc.common.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.net.URL;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * Shared UI constants. Images are the simple icons in images/framework/, resolved through
 * Config.getFullUrl, which never returns null.
 */
public class UIDefines
{
	private static final String IMAGE_PATH = "images/framework/";

	public static final Color COLOR_ALMOST_WHITE = new Color(250, 250, 250);
	public static final Color COLOR_DEVICE_BACKGOUND = new Color(235, 238, 242);
	public static final Color COLOR_PANEL_BACKGROUND = new Color(245, 246, 248);

	public static final Border INSET_EMPTY_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	public static final Insets INSET_JGOVIEW_AUTOINSET = new Insets(20, 20, 20, 20);

	public static final Cursor s_normalCursor = Cursor.getDefaultCursor();
	public static final Cursor s_waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	public static final Icon ICON_ARROW_LEFT_7 = new ArrowIcon(true);
	public static final Icon ICON_ARROW_RIGHT_7 = new ArrowIcon(false);

	public static final URL IMG_ADD16 = image("Add16.png");
	public static final URL IMG_ARROW_DOWN = image("ArrowDown16.png");
	public static final URL IMG_ARROW_LEFT = image("ArrowLeft16.png");
	public static final URL IMG_ARROW_RIGHT = image("ArrowRight16.png");
	public static final URL IMG_ARROW_UP = image("ArrowUp16.png");
	public static final URL IMG_BLUE_BOOK16 = image("BlueBook16.png");
	public static final URL IMG_CAMERA = image("Camera16.png");
	public static final URL IMG_CANCEL = image("Cancel16.png");
	public static final URL IMG_CHECK16 = image("Check16.png");
	public static final URL IMG_COMPONENT100 = image("Component100.png");
	public static final URL IMG_COMPONENT16 = image("Component16.png");
	public static final URL IMG_COMPONENTS16 = image("Components16.png");
	public static final URL IMG_COMPONENT_ADD16 = image("ComponentAdd16.png");
	public static final URL IMG_COMPONENT_DELETE16 = image("ComponentDelete16.png");
	public static final URL IMG_COMPONENT_GRAY16 = image("ComponentGray16.png");
	public static final URL IMG_COMPONENT_GREEN16 = image("ComponentGreen16.png");
	public static final URL IMG_COMPONENT_NEW_16 = image("ComponentNew16.png");
	public static final URL IMG_COMPONENT_NEW_32 = image("ComponentNew32.png");
	public static final URL IMG_COPY_16 = image("Copy16.png");
	public static final URL IMG_COPY_32 = image("Copy32.png");
	public static final URL IMG_CUT_16 = image("Cut16.png");
	public static final URL IMG_CUT_32 = image("Cut32.png");
	public static final URL IMG_DELETE_16 = image("Delete16.png");
	public static final URL IMG_DELETE_32 = image("Delete32.png");
	public static final URL IMG_DEVICE = image("Device16.png");
	public static final URL IMG_DOCUMENT_PLAIN48 = image("DocumentPlain48.png");
	public static final URL IMG_DROP_BLUE24 = image("DropBlue24.png");
	public static final URL IMG_EDIT_DELETE = image("EditDelete16.png");
	public static final URL IMG_ELEMENT_IN32 = image("ElementIn32.png");
	public static final URL IMG_ELEMENT_OUT32 = image("ElementOut32.png");
	public static final URL IMG_ELEMENT_OUT_RED32 = image("ElementOutRed32.png");
	public static final URL IMG_FADED_ARROW_DOWN = image("FadedArrowDown16.png");
	public static final URL IMG_FADED_ARROW_UP = image("FadedArrowUp16.png");
	public static final URL IMG_FAIL24 = image("Fail24.png");
	public static final URL IMG_GRAPH100 = image("Graph100.png");
	public static final URL IMG_GRAPH16 = image("Graph16.png");
	public static final URL IMG_GRAPH_NEW_16 = image("GraphNew16.png");
	public static final URL IMG_GRAPH_NEW_32 = image("GraphNew32.png");
	public static final URL IMG_GRAY_BOOK16 = image("GrayBook16.png");
	public static final URL IMG_GRAY_COMPONENT100 = image("GrayComponent100.png");
	public static final URL IMG_GRAY_GRAPH100 = image("GrayGraph100.png");
	public static final URL IMG_GRAY_GRAPH16 = image("GrayGraph16.png");
	public static final URL IMG_IMAGE = image("Image16.png");
	public static final URL IMG_IMAGE48 = image("Image48.png");
	public static final URL IMG_LOCK8 = image("Lock8.png");
	public static final URL IMG_LOOP24 = image("Loop24.png");
	public static final URL IMG_MEDIA_STOP16 = image("MediaStop16.png");
	public static final URL IMG_MOVIE16 = image("Movie16.png");
	public static final URL IMG_MOVIE48 = image("Movie48.png");
	public static final URL IMG_NAV_LEFT_GRAY = image("NavLeftGray16.png");
	public static final URL IMG_NAV_RIGHT_GRAY = image("NavRightGray16.png");
	public static final URL IMG_NEW8 = image("New8.png");
	public static final URL IMG_NODE_NEW_16 = image("NodeNew16.png");
	public static final URL IMG_NODE_NEW_32 = image("NodeNew32.png");
	public static final URL IMG_NOT_CHECK16 = image("NotCheck16.png");
	public static final URL IMG_PASTE_16 = image("Paste16.png");
	public static final URL IMG_PASTE_32 = image("Paste32.png");
	public static final URL IMG_PHONE32 = image("Phone32.png");
	public static final URL IMG_PHONESCOUT_CLEANUP = image("Cleanup16.png");
	public static final URL IMG_PHONESCOUT_EDITOR = image("PhoneScoutEditor24.png");
	public static final URL IMG_PHONESCOUT_LAYOUT = image("Layout16.png");
	public static final URL IMG_PHONESCOUT_RELOAD = image("Reload16.png");
	public static final URL IMG_PHONE_PAUSE16 = image("PhonePause16.png");
	public static final URL IMG_PHONE_PLAY16 = image("PhonePlay16.png");
	public static final URL IMG_RECORD16 = image("Record16.png");
	public static final URL IMG_RECORD48 = image("Record48.png");
	public static final URL IMG_REDO_16 = image("Redo16.png");
	public static final URL IMG_REDO_32 = image("Redo32.png");
	public static final URL IMG_RESET24 = image("Reset24.png");
	public static final URL IMG_SAVE = image("Save16.png");
	public static final URL IMG_UNDO_16 = image("Undo16.png");
	public static final URL IMG_UNDO_32 = image("Undo32.png");
	public static final URL SIMG_PHONESCOUT_EDITOR = image("PhoneScoutEditor16.png");

	private static URL image(String name)
	{
		return Config.getFullUrl(IMAGE_PATH + name);
	}

	/** A 7 pixel triangle pointing left or right. */
	private static class ArrowIcon implements Icon
	{
		private final boolean m_left;

		ArrowIcon(boolean left)
		{
			m_left = left;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c != null && !c.isEnabled() ? Color.GRAY : Color.DARK_GRAY);
			if (m_left)
				g2.fillPolygon(new int[] { x + 6, x + 1, x + 6 }, new int[] { y, y + 3, y + 7 }, 3);
			else
				g2.fillPolygon(new int[] { x + 1, x + 6, x + 1 }, new int[] { y, y + 3, y + 7 }, 3);
			g2.dispose();
		}

		public int getIconWidth()
		{
			return 7;
		}

		public int getIconHeight()
		{
			return 7;
		}
	}
}
