/*
 * Shows a dialog in which the user picks a widget by first choosing a category and then a widget
 * from that category. Categories and widgets come from a WidgetManager built for the main frame's
 * customer. Selecting a category runs displayCategory, which filters, sorts and caches that
 * category's widgets and fills the second list; that list's selection listener records the chosen
 * widget. Static indices keep the last category and widget positions across dialog instances, so a
 * new dialog reopens at the same place. Callers register OK and Cancel listeners, read
 * getSelectedWidget, and hear through the cancel listeners whenever the dialog is disposed.
 */
package com.mc.phonescout.widgets.ui.components;

import com.mc.common.resource.Messages;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.deprecated.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class WidgetSelectorDialog extends DialogBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Orders widgets by the name of their wrapped widget using String.compareTo, so the order is
	 * case-sensitive: "Zoom" sorts before "alarm" because uppercase letters come first.
	 */
	private static final Comparator<WidgetImplementation> s_widgetComparator = new Comparator<WidgetImplementation>()
	{
		@Override
		public int compare(WidgetImplementation o1, WidgetImplementation o2)
		{
			return o1.getWidget().getName().compareTo(o2.getWidget().getName());
		}
	};

	/**
	 * Shared by every instance for the life of the class, so the next dialog starts on the
	 * category and widget last selected in any earlier one. Values may be -1, which
	 * getSelectedIndex returns when nothing is selected, hence the range checks in the
	 * constructor.
	 */
	private static int s_lastSelectedCategoryIndex = 0;
	private static int s_lastSelectedWidgetIndex = 0;

	private final WidgetManager m_widgetManager;
	/**
	 * Filled lazily, one entry per category on its first display, and never refreshed, so each
	 * dialog instance keeps showing the widget set it first loaded for a category.
	 */
	private final Map<String, Vector<AbstractWidget>> m_widgetCache = new HashMap<String, Vector<AbstractWidget>>();
	private final JList m_categoriesList;
	private final JList m_widgetsList;

	private final JButton m_okButton;
	private final JButton m_cancelButton;

	private AbstractWidget m_selectedWidget = null;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public WidgetSelectorDialog(MainFrame mainFrame)
	{
		super(mainFrame, Messages.MSG_COMPONENT_SELECT_WIDGET, false);
		m_widgetManager = new WidgetManager(mainFrame.getDataAccess().getCustomer());

		Vector<String> categories = initCategories();
		Collections.sort(categories);
		DefaultListModel categoriesListModel = new DefaultListModel();
		for (String category : categories)
		{
			categoriesListModel.addElement(category);
		}

		m_categoriesList = new JList<String>();
		m_categoriesList.setModel(categoriesListModel);
		m_categoriesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_categoriesList.setPreferredSize(new Dimension(150, 100));
		m_categoriesList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		m_categoriesList.setLayoutOrientation(JList.VERTICAL);
		// Every category selection change, including the programmatic one in the constructor
		// below, refills the widgets list.
		m_categoriesList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				displayCategory((String)m_categoriesList.getSelectedValue());
			}
		});

		m_widgetsList = new JList<AbstractWidget>();
		m_widgetsList.setModel(new DefaultListModel());
		m_widgetsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_widgetsList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		m_widgetsList.setPreferredSize(new Dimension(150, 100));
		m_widgetsList.setLayoutOrientation(JList.VERTICAL);
		m_widgetsList.setCellRenderer(new WidgetCellRenderer());
		m_widgetsList.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Stores the widget that getSelectedWidget returns, and saves its position so a
				// later dialog can reselect it.
				m_selectedWidget = (AbstractWidget)m_widgetsList.getSelectedValue();
				s_lastSelectedWidgetIndex = m_widgetsList.getSelectedIndex();
			}
		});

		m_okButton = new JButton();
		m_okButton.setPreferredSize(new Dimension(75, 22));
		m_okButton.setText(Messages.MSG_COMPONENT_OK_26);

		m_cancelButton = new JButton();
		m_cancelButton.setPreferredSize(new Dimension(75, 22));
		m_cancelButton.setText(Messages.MSG_COMPONENT_CANCEL_55);

		JPanel categoriesPanel = new JPanel(new VerticalLayout(5, 2));
		categoriesPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		categoriesPanel.add(new JLabel(Messages.MSG_COMPONENT_CATEGORY + ":"));
		categoriesPanel.add(m_categoriesList);

		JPanel widgetsPanel = new JPanel(new VerticalLayout(5, 2));
		widgetsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		widgetsPanel.add(new JLabel(Messages.MSG_COMPONENT_WIDGET + ":"));
		widgetsPanel.add(m_widgetsList);

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.X_AXIS));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		leftPanel.add(categoriesPanel);
		leftPanel.add(Box.createRigidArea(new Dimension(10, 10)));
		leftPanel.add(widgetsPanel);

		JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new VerticalLayout(5));
		rightPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		rightPanel.add(new JLabel());
		rightPanel.add(m_okButton);
		rightPanel.add(m_cancelButton);

		setLayout(new BorderLayout());
		add(leftPanel, BorderLayout.CENTER);
		add(rightPanel, BorderLayout.EAST);

		initActions();

		// Restore the previous selection; the widget index is saved first because selecting a category resets it
		if (s_lastSelectedCategoryIndex >= 0 && s_lastSelectedCategoryIndex < m_categoriesList.getModel().getSize())
		{
			int lastSelectedWidgetIndex = s_lastSelectedWidgetIndex;
			m_categoriesList.setSelectedIndex(s_lastSelectedCategoryIndex);
			// For example, with a saved category 2 and widget 3, selecting category 2 selects
			// widget 0; if that category now holds only three widgets, index 3 fails this check
			// and the first widget stays selected.
			if (lastSelectedWidgetIndex >= 0 && lastSelectedWidgetIndex < m_widgetsList.getModel().getSize())
			{
				m_widgetsList.setSelectedIndex(lastSelectedWidgetIndex);
			}
		}
	}

	public void addOkListener(ActionListener listener)
	{
		m_okButton.addActionListener(listener);
	}

	public void addCancelListener(ActionListener listener)
	{
		m_cancelButton.addActionListener(listener);
	}

	public AbstractWidget getSelectedWidget()
	{
		return m_selectedWidget;
	}

	public void showDialog(boolean isModal)
	{
		pack();
		setResizable(false);
		centerInScreen();
		setVisible(true);
	}

	/**
	 * Disposes through the base class directly, so unlike dispose it does not notify the cancel
	 * listeners.
	 */
	public void closeDialog()
	{
		super.dispose();
	}

	@Override
	public void dispose()
	{
		// Every call to dispose is reported to the cancel listeners with the command "close", so
		// callers can handle it the same way as Cancel.
		super.dispose();
		for (ActionListener listener : m_cancelButton.getActionListeners())
		{
			listener.actionPerformed(new ActionEvent(this, 0, "close"));
		}
	}

	private void initActions()
	{
		// Enter and Ctrl+Enter both call the OK button's listeners directly with the command "ok";
		// the event source is this action, not the button or the dialog.
		Action okAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				for (ActionListener listener : m_okButton.getActionListeners())
				{
					listener.actionPerformed(new ActionEvent(this, 0, "ok"));
				}
			}
		};
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// The action object itself serves as the action-map key that the input map binds the
		// stroke to; WHEN_IN_FOCUSED_WINDOW makes the key work whichever component in the dialog
		// has focus.
		getRootPane().getActionMap().put(okAction, okAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, okAction);

		stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK);
		getRootPane().getActionMap().put(okAction, okAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, okAction);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void displayCategory(String category)
	{
		// Records the position before loading, so the next dialog reopens on this category.
		s_lastSelectedCategoryIndex = m_categoriesList.getSelectedIndex();

		Vector<AbstractWidget> widgets = m_widgetCache.get(category);
		// On a cache miss, scans all widgets from the manager, and the set drops duplicates before
		// sorting. A null category, passed when the category list has no selection, matches
		// nothing and caches an empty list under the null key.
		if (widgets == null)
		{
			List<AbstractWidget> abstractWidgets = m_widgetManager.getAbstractWidgets();
			Set<AbstractWidget> resultSet = new HashSet<AbstractWidget>();
			for (AbstractWidget abstractWidget : abstractWidgets)
			{
				if (category != null && category.equals(abstractWidget.getWidgetCategory()))
				{
					resultSet.add(abstractWidget);
				}
			}
			widgets = new Vector<AbstractWidget>(resultSet);
			Collections.sort(widgets, s_widgetComparator);
			m_widgetCache.put(category, widgets);
		}

		DefaultListModel listModel = (DefaultListModel)m_widgetsList.getModel();
		listModel.removeAllElements();
		for (int i = 0; i < widgets.size(); i++)
		{
			listModel.addElement(widgets.get(i));
		}
		// Selecting the first entry fires the widget listener, so switching to a non-empty
		// category leaves a widget chosen. It also overwrites the saved widget index with 0, which
		// is why the constructor saves that index first.
		if (listModel.getSize() > 0)
		{
			m_widgetsList.setSelectedIndex(0);
		}
	}

	/**
	 * Collects each distinct category once; the HashSet gives no order, so the constructor sorts
	 * the result.
	 */
	private Vector<String> initCategories()
	{
		List<AbstractWidget> abstractWidgets = m_widgetManager.getAbstractWidgets();
		Set<String> resultSet = new HashSet<String>();
		for (AbstractWidget abstractWidget : abstractWidgets)
		{
			resultSet.add(abstractWidget.getWidgetCategory());
		}
		return new Vector<String>(resultSet);
	}

	/**
	 * One label is reused to paint every cell, so each call must reset the colours and text for
	 * the current row.
	 */
	private class WidgetCellRenderer extends JLabel implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public WidgetCellRenderer()
		{
			setOpaque(true);
			setHorizontalAlignment(LEFT);
			setVerticalAlignment(CENTER);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Only WidgetImplementation values get a name; anything else shows the generic unknown
			// message. The list font is applied only in the named branch.
			if (value instanceof WidgetImplementation)
			{
				WidgetImplementation widget = (WidgetImplementation)value;
				String caption = widget.getWidget().getName();
				setText(caption);
				setFont(list.getFont());
			}
			else
			{
				setText(Messages.MSG_COMPONENT_UNKNOWN_5);
			}

			return this;
		}
	}
}
