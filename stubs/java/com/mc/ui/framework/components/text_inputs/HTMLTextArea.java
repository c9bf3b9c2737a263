// Stand-in for the Studio framework's HTML text editor.
package com.mc.ui.framework.components.text_inputs;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * An HTML editor pane. The formatting operations given to the constructor are offered in the
 * context menu while the pane is editable (bold and italic also on Ctrl+B and Ctrl+I).
 */
public class HTMLTextArea extends JEditorPane
{
	private static final long serialVersionUID = 1L;

	public enum Operation
	{
		BOLD, ITALIC, LINK, ORDERED_LIST, UNORDERED_LIST
	}

	public HTMLTextArea()
	{
		this(Collections.<Operation> emptyList());
	}

	public HTMLTextArea(List<Operation> operations)
	{
		super("text/html", "");
		JPopupMenu menu = new JPopupMenu();
		for (Operation operation : operations)
		{
			Action action = createAction(operation);
			menu.add(action);
			if (operation == Operation.BOLD)
				getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK), action);
			else if (operation == Operation.ITALIC)
				getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK), action);
		}
		if (menu.getComponentCount() > 0)
			setComponentPopupMenu(menu);
	}

	public void setHTML(String html)
	{
		setText(html != null ? html : "");
		setCaretPosition(0);
	}

	public String getHTML()
	{
		return getText();
	}

	private Action createAction(Operation operation)
	{
		switch (operation)
		{
		case BOLD:
			return named(new StyledEditorKit.BoldAction(), "Bold");
		case ITALIC:
			return named(new StyledEditorKit.ItalicAction(), "Italic");
		case ORDERED_LIST:
			return named(new HTMLEditorKit.InsertHTMLTextAction("ol", "<ol><li></li></ol>", HTML.Tag.BODY, HTML.Tag.OL), "Numbered list");
		case UNORDERED_LIST:
			return named(new HTMLEditorKit.InsertHTMLTextAction("ul", "<ul><li></li></ul>", HTML.Tag.BODY, HTML.Tag.UL), "Bulleted list");
		default:
			return new AbstractAction("Link...")
			{
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e)
				{
					insertLink();
				}
			};
		}
	}

	private static Action named(Action action, String name)
	{
		action.putValue(Action.NAME, name);
		return action;
	}

	/** Asks for an address and turns the selection (or the address itself) into a link. */
	private void insertLink()
	{
		if (!isEditable())
			return;
		String url = JOptionPane.showInputDialog(this, "Link address:", "Link", JOptionPane.PLAIN_MESSAGE);
		if (url == null || url.trim().isEmpty())
			return;
		String text = getSelectedText() != null ? getSelectedText() : url.trim();
		int start = getSelectionStart();
		try
		{
			if (getSelectionEnd() > start)
				getDocument().remove(start, getSelectionEnd() - start);
			String link = "<a href=\"" + url.trim().replace("\"", "&quot;") + "\">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</a>";
			((HTMLEditorKit) getEditorKit()).insertHTML((HTMLDocument) getDocument(), start, link, 0, 0, HTML.Tag.A);
		}
		catch (BadLocationException | java.io.IOException e)
		{
			// the text stays as it is
		}
	}
}
