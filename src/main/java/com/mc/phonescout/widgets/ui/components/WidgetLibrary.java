/*
 * A non-modal dialog that lists a customer's widgets as a tree, interface widgets at the top with
 * their matching abstract widgets beneath, and edits the configuration of the selected abstract
 * widget. Choosing a tree node swaps in an editor that works on a configuration copy. A shared
 * change flag, set by the editor's listener, enables the save button, and the copy is written back
 * to the widget only on save. Leaving a modified widget, by selecting another one or by closing,
 * first asks whether to save and validates. Context menu actions create, clone, rename and remove
 * abstract widgets, and a removal clears the editor if it showed that widget.
 */
package com.mc.phonescout.widgets.ui.components;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.components.trees.TreeMouse;
import com.mc.classic.ui.model.action.ActionRename;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Customer;
import com.mc.obmodel.DataAccess;
import com.mc.phonescout.widgets.AbstractWidget;
import com.mc.phonescout.widgets.InterfaceWidget;
import com.mc.phonescout.widgets.WidgetConfiguration;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.panels.GradientToolbar;
import com.mc.ui.framework.components.trees.TreeBase;
import com.mc.ui.framework.components.trees.TreeObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

/**
 * The dialog builds and shows itself in its constructor, so creating an instance is enough to open
 * it.
 */
public class WidgetLibrary extends DialogBase
{
	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the interface and abstract widget lists for the tree, and is shared with every
	 * wrapper and menu action built here.
	 */
	private final WidgetManager	  m_widgetManager;

	private final DataAccess m_dataAccess;

	private final MainFrame  m_mainFrame;

	private final DeviceIF	 m_device;

	private final WidgetTree m_tree;

	/**
	 * Holds either the current configuration editor or the nothing-selected label, never both,
	 * because refreshWidgetPanel clears it before each swap.
	 */
	private final JPanel m_configurationPanel;

	private final Toolbar m_toolbar;

	/**
	 * A single listener instance is attached to each new editor, so any editor change marks the
	 * dialog dirty and re-enables the save button.
	 */
	private final ActionListener m_changeListener;

	private final JLabel m_nothingSelectedLabel;

	private final JLabel m_widgetNameLabel;

	/**
	 * The abstract widget whose configuration is shown; null while nothing is selected or after
	 * the shown widget was removed.
	 */
	private AbstractWidget	m_currentWidget;

	/**
	 * A copy taken from the current widget on selection; editors change this copy, and the widget
	 * only sees it through saveChanges.
	 */
	private WidgetConfiguration m_currentConfiguration;

	private WidgetConfigurationEditor m_currentConfigurationEditor;

	/**
	 * Cleared whenever a new editor is created, after a save and after a discard, so it tracks
	 * only unsaved edits of the current editor.
	 */
	private boolean m_changesMade;

	public WidgetLibrary(final Customer customer, final DeviceIF device, final MainFrame mainFrame, final Point location)
	{
		super(mainFrame, Messages.MSG_COMPONENT_WIDGET_LIBRARY, false);

		// Checked before any other work because the data access, widget manager and tree are all
		// derived from the customer.
		if(customer == null) throw new IllegalArgumentException("No customer specified");
		m_dataAccess = customer.getDataAccess();
		m_mainFrame = mainFrame;
		m_device = device;
		m_widgetManager = new WidgetManager(customer);

		// Must run after the data access, main frame and widget manager are assigned, since
		// initWidgetTree reads all three.
		m_tree = initWidgetTree();

		m_nothingSelectedLabel = new JLabel(Messages.MSG_COMPONENT_WIDGET_NOT_SELECTED, JLabel.CENTER);
		m_nothingSelectedLabel.setPreferredSize(new Dimension(400, 200));
		m_nothingSelectedLabel.setFont(m_nothingSelectedLabel.getFont().deriveFont(Font.BOLD, 14f));

		m_widgetNameLabel = new JLabel();
		m_widgetNameLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		m_widgetNameLabel.setFont(m_widgetNameLabel.getFont().deriveFont(Font.BOLD, 14f));
		m_widgetNameLabel.setVisible(false);

		m_changeListener = new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				m_changesMade = true;
				updateToolbar();
			}
		};

		// The toolbar is an inner class whose buttons call validateChanges, saveChanges and
		// dispose on this dialog.
		m_toolbar = new Toolbar();

		final JScrollPane treeScroll = new JScrollPane(m_tree);
		treeScroll.setBorder(BorderFactory.createEmptyBorder());

		final JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.setPreferredSize(new Dimension(300, 400));
		treePanel.setBorder(BorderFactory.createEtchedBorder());
		treePanel.add(treeScroll, BorderLayout.CENTER);

		m_configurationPanel = new JPanel();
		// Until a widget is picked, the panel shows the placeholder label.
		m_configurationPanel.add(m_nothingSelectedLabel);

		final JPanel centerPanel = new JPanel(new VerticalFlowLayout(10));
		centerPanel.add(m_widgetNameLabel);
		centerPanel.add(m_configurationPanel);

		final JScrollPane centerScroll = new JScrollPane(centerPanel);

		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(m_toolbar, BorderLayout.NORTH);
		mainPanel.add(treePanel, BorderLayout.WEST);
		mainPanel.add(centerScroll, BorderLayout.CENTER);

		add(mainPanel);

		setResizable(true);
		// pack sizes the window from the preferred sizes set above before it is positioned and
		// made visible.
		pack();
		setLocation(location);
		setVisible(true);
	}

	@Override
	public void dispose()
	{
		// Closing only prompts when an editor exists and holds unsaved edits; otherwise the dialog
		// closes at once.
		if((m_currentConfigurationEditor != null) && m_changesMade)
		{
			final int result = showExitDialog();
			if(result == JOptionPane.YES_OPTION)
			{
				// If validation fails, the error is shown and the dialog stays open with the edits
				// kept.
				if(validateChanges())
				{
					saveChanges();
					super.dispose();
				}
			}
			else if(result == JOptionPane.NO_OPTION)
			{
				m_changesMade = false;
				super.dispose();
			}
			else if(result == JOptionPane.CANCEL_OPTION)
			{
			}
			else
			{
				// Any other answer, such as closing the confirmation window, closes the dialog
				// without saving.
				super.dispose();
			}
		}
		else
		{
			super.dispose();
		}
	}

	private int showExitDialog()
	{
		// Quotes the widget name, for example "Clock" followed by the modified message; falls back
		// to a generic widget label when no widget is current.
		final String widgetName = (m_currentWidget != null) ? "\"" + m_currentWidget.getWidget().getName() + "\"" :
																												Messages.MSG_COMPONENT_WIDGET;
		return JOptionPane.showConfirmDialog(m_mainFrame, widgetName + " " + Messages.MSG_COMPONENT_HAS_BEEN_MODIFIED_SAVE_CHANGES, Messages.MSG_COMPONENT_SAVE_WIDGET, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	/**
	 * Rebuilds the center area for m_currentWidget, so callers must set that field first.
	 */
	private void refreshWidgetPanel()
	{
		m_configurationPanel.removeAll();
		if(m_currentWidget != null)
		{
			// A fresh copy is taken on every refresh, so reselecting after a discard shows the
			// widget's stored configuration, not the abandoned edits.
			m_currentConfiguration = m_currentWidget.getConfigurationCopy();
			m_currentConfigurationEditor = m_currentConfiguration.createConfigurationEditor(m_mainFrame, m_device, 0);
			m_currentConfigurationEditor.addActionListner(m_changeListener);
			// Reset after the editor is built and hooked up, so the new editor starts with the
			// save button disabled.
			m_changesMade = false;
			m_configurationPanel.add(m_currentConfigurationEditor);

			m_widgetNameLabel.setText(m_currentWidget.getWidget().getName());
			m_widgetNameLabel.setVisible(true);
		}
		else
		{
			m_configurationPanel.add(m_nothingSelectedLabel);
			m_widgetNameLabel.setVisible(false);
		}

		m_configurationPanel.repaint();
		updateToolbar();
		// Re-packs so the window resizes to the size of the newly inserted editor.
		pack();
	}

	private void saveChanges()
	{
		// Does nothing without both a widget and a copy, so the save button cannot push a stale
		// copy after a removal.
		if(m_currentWidget != null && m_currentConfiguration != null)
		{
			m_currentWidget.updateConfiguration(m_currentConfiguration);
			m_changesMade = false;
			updateToolbar();
		}
	}

	/**
	 * Relies on m_currentConfigurationEditor being set, which holds whenever m_changesMade is
	 * true, because only an editor's listener sets that flag.
	 */
	private boolean validateChanges()
	{
		// A non-null panel means the editor found errors; the panel itself is shown as the error
		// message body.
		final JPanel validationResultPanel = m_currentConfigurationEditor.getValidationResultPanel();
		if(validationResultPanel != null)
		{
			JOptionPane.showMessageDialog(m_mainFrame, validationResultPanel, Messages.MSG_COMPONENT_ERROR_10, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else return true;
	}

	/**
	 * Compares by reference, so only the wrapper-held instance being shown triggers a reset; the
	 * flag is cleared first so the refresh does not prompt to save a widget that no longer exists.
	 */
	private void widgetRemoved(final AbstractWidget widget)
	{
		if(m_currentWidget != null && widget == m_currentWidget)
		{
			m_currentWidget = null;
			m_changesMade = false;
			refreshWidgetPanel();
		}
	}

	private void updateToolbar()
	{
		m_toolbar.m_saveButton.setEnabled(m_changesMade);
	}

	private WidgetTree initWidgetTree()
	{
		// Customer is not necessarily loaded
		if(!m_dataAccess.getCustomer().getIsLoaded())
		{
			m_dataAccess.getCustomer().loadCollection();
		}

		final ObjectWrapperManager objectWrapperManager = new ObjectWrapperManager(m_dataAccess, m_mainFrame);
		final RootWrapper treeRoot = new RootWrapper(objectWrapperManager);
		final WidgetTree widgetTree = new WidgetTree(m_mainFrame, treeRoot);
		// Root and tree reference each other, and the wrapper manager needs the root, so these
		// links are set before any child is added.
		treeRoot.setTree(widgetTree);
		objectWrapperManager.setRootWrapper(treeRoot);

		final List<InterfaceWidget> interfaceWidgets = m_widgetManager.getInterfaceWidgets();
		final List<AbstractWidget> abstractWidgets = m_widgetManager.getAbstractWidgets();

		for(final InterfaceWidget interfaceWidget : interfaceWidgets)
		{
			try
			{
				final InterfaceWidgetWrapper interfaceWidgetWrapper = new InterfaceWidgetWrapper(interfaceWidget, objectWrapperManager, m_widgetManager);
				treeRoot.addChildToTree(interfaceWidgetWrapper);

				final String typeId = interfaceWidget.getWidget().getWidgetTypeID();
				// Abstract widgets are matched to an interface widget by equal widget type ID.
				// Each interface widget scans the full list, so an abstract widget whose type
				// matches no interface widget does not appear in the tree.
				for(final AbstractWidget abstractWidget : abstractWidgets)
				{
					try
					{
						if(typeId.equals(abstractWidget.getWidget().getWidgetTypeID()))
						{
							final AbstractWidgetWrapper abstractWidgetWrapper = new AbstractWidgetWrapper(abstractWidget, interfaceWidget, interfaceWidgetWrapper, objectWrapperManager, m_widgetManager);
							interfaceWidgetWrapper.addChildToTree(abstractWidgetWrapper);
						}
					}
					catch(final Exception e)
					{
						// Each abstract widget is guarded separately, so one failing entry is
						// logged and the rest of that interface widget's children are still added.
						Log.error("Unable to add " + abstractWidget, e);
					}
				}
			}
			catch(final Exception e)
			{
				// A failure building an interface widget's node skips that node and its children,
				// but the remaining interface widgets are still processed.
				Log.error("Unable to add abstract widgets child to " + interfaceWidget, e);
			}
		}
		return widgetTree;
	}

	/**
	 * Non-static so that selection handling can read and change the dialog's current widget,
	 * editor and change flag.
	 */
	private class WidgetTree extends TreeBase
	{
		private static final long serialVersionUID = 1L;

		public WidgetTree(final MainFrame mainFrame, final RootWrapper root)
		{
			super(root, false);
			addMouseListener(new TreeMouse(this, mainFrame));
		}

		/**
		 * Only abstract widget nodes change the editor; selecting the root or an interface widget
		 * leaves the current editor as it is.
		 */
		public void primarySelectionEvent(final TreeObject newPrimary)
		{
			if(newPrimary instanceof AbstractWidgetWrapper)
			{
				final AbstractWidgetWrapper newWidgetWrapper = (AbstractWidgetWrapper) newPrimary;
				// Widgets are compared by ID, so reselecting the shown widget keeps its unsaved
				// edits instead of reloading the editor.
				final boolean sameWidgetSelected = m_currentWidget != null && newWidgetWrapper.m_widget.getWidget().getID() == m_currentWidget.getWidget().getID();

				if(!sameWidgetSelected && m_currentConfigurationEditor != null && m_changesMade)
				{
					final int result = showExitDialog();
					if(result == JOptionPane.YES_OPTION)
					{
						// When validation fails, the previous widget and its edits stay current
						// and the error is shown.
						if(validateChanges())
						{
							saveChanges();
							m_currentWidget = newWidgetWrapper.m_widget;
							refreshWidgetPanel();
						}
					}
					else if(result == JOptionPane.NO_OPTION)
					{
						m_currentWidget = newWidgetWrapper.m_widget;
						refreshWidgetPanel();
					}
				}
				else if(!sameWidgetSelected)
				{
					m_currentWidget = newWidgetWrapper.m_widget;
					refreshWidgetPanel();
				}
			}
		}
	}

	/**
	 * The tree root keeps its own list of interface widget nodes and reports that list as its
	 * children.
	 */
	private static class RootWrapper extends ObjectWrapperBase
	{
		private Vector<InterfaceWidgetWrapper> m_children;

		public RootWrapper(final ObjectWrapperManager objectWrapperManager)
		{
			super(objectWrapperManager, false);
			m_children = new Vector<>();
		}

		@Override
		public void addChildToTree(final TreeObject child)
		{
			// Only interface widget nodes are recorded in the local list, but every child is still
			// passed to the base class.
			if(child instanceof InterfaceWidgetWrapper)
			{
				m_children.add((InterfaceWidgetWrapper) child);
			}
			super.addChildToTree(child);
		}

      public Icon getIcon16(boolean selected, boolean expanded)
		{
			return new ImageIcon(UIDefines.IMG_BLUE_BOOK16);
		}

		@Override
		public String toString()
		{
			return Messages.MSG_COMPONENT_WIDGET_LIBRARY;
		}

		@Override
		public Vector<InterfaceWidgetWrapper> getChildrenVec()
		{
			return m_children;
		}
	}

	/**
	 * Tree node for an interface widget; its local child list holds the abstract widget nodes
	 * grouped under it.
	 */
	private static class InterfaceWidgetWrapper extends ObjectWrapperBase
	{
		private static final Icon ICON = new ImageIcon(UIDefines.IMG_COMPONENT_GREEN16);

		private Vector<AbstractWidgetWrapper> m_children;

		private final InterfaceWidget m_widget;

		private final WidgetManager m_widgetManager;

		InterfaceWidgetWrapper(final InterfaceWidget widget, final ObjectWrapperManager objectWrapperManager, final WidgetManager widgetManager)
		{
			super(objectWrapperManager, widget.getWidget(), false);
			m_children = new Vector<>();
			m_widget = widget;
			m_widgetManager = widgetManager;
		}

      public Icon getIcon16(boolean selected, boolean expanded)
		{
			return ICON;
		}

		/**
		 * The only menu entry creates a new abstract widget of this interface widget's type under
		 * this node.
		 */
		public JPopupMenu getContextMenu()
		{
			final JPopupMenu widgetMenu = new JPopupMenu();
			widgetMenu.add(new CreateAbstractWidget(m_widget, this, m_objectWrapperManager, m_widgetManager));
			return widgetMenu;
		}

		@Override
		public void addChildToTree(final TreeObject child)
		{
			if(child instanceof AbstractWidgetWrapper)
			{
				m_children.add((AbstractWidgetWrapper) child);
			}
			super.addChildToTree(child);
		}

		/**
		 * Returns the same live vector that AbstractWidgetWrapper.removeFromTree removes entries
		 * from.
		 */
		@Override
		public Vector<?> getChildrenVec()
		{
			return m_children;
		}

		@Override
		public String getTooltip()
		{
			return m_widget.getWidget().getName();
		}

		@Override
		public String toString()
		{
			return m_widget.getWidget().getName();
		}
	}

	/**
	 * Tree node for one abstract widget; it keeps its parent interface widget and node so that
	 * clones can be added beside it.
	 */
	private static class AbstractWidgetWrapper extends ObjectWrapperBase
	{
		private final static Icon ICON = new ImageIcon(UIDefines.IMG_COMPONENT16);

		private final AbstractWidget m_widget;

		private final InterfaceWidget m_parentWidget;

		private final InterfaceWidgetWrapper m_parentWrapper;

		private final WidgetManager m_widgetManager;

		AbstractWidgetWrapper(final AbstractWidget widget, final InterfaceWidget parentWidget, final InterfaceWidgetWrapper parentWrapper, final ObjectWrapperManager objectWrapperManager, final WidgetManager widgetManager)
		{
			super(objectWrapperManager, widget.getWidget(), true);
			m_widget = widget;
			m_parentWidget = parentWidget;
			m_parentWrapper = parentWrapper;
			m_widgetManager = widgetManager;
		}

		public JPopupMenu getContextMenu()
		{
			final JPopupMenu widgetMenu = new JPopupMenu();
			widgetMenu.add(new ActionRename(widgetMenu, this, Messages.MSG_COMPONENT_RENAME_WIDGET));
			widgetMenu.add(new RemoveAbstractWidget(m_widget, this, m_widgetManager));
			widgetMenu.addSeparator();
			widgetMenu.add(new CloneAbstractWidget(m_widget, m_parentWidget, m_parentWrapper, m_objectWrapperManager, m_widgetManager));
			return widgetMenu;
		}

      public Icon getIcon16(boolean selected, boolean expanded)
		{
			return ICON;
		}

		@Override
		public void renameEvent(final String newName)
		{
			try
			{
				if(WidgetManager.widgetNameValid(newName))
				{
					getDataAccess().beginTransaction("rename widget");
					m_widget.getWidget().setName(newName);
					getDataAccess().commit();
				}
				else
				{
					// The invalid-name message is deferred with invokeLater, so it appears after
					// the current rename event finishes.
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							JOptionPane.showMessageDialog(m_objectWrapperManager.getMainFrame(),
									Messages.MSG_COMPONENT_ILLEGAL_WIDGET_NAME + "\"" + newName + "\"");
						}
					});
				}
			}
			catch(final Exception e)
			{
				Log.error("Unable to rename " + m_widget, e);
				JOptionPane.showMessageDialog(m_objectWrapperManager.getMainFrame(), Messages.MSG_COMPONENT_ERROR_DURING_RENAMING_WIDGET);
			}
		}

		@Override
		public void removeFromTree()
		{
			// The parent's local vector is what the tree reads as its children, so the node must
			// also be removed there, not only through the base class.
			m_parentWrapper.getChildrenVec().remove(this);
			super.removeFromTree();
		}

		@Override
		public String getTooltip()
		{
			return m_widget.getWidget().getName();
		}

		@Override
		public String toString()
		{
			return m_widget.getWidget().getName();
		}
	}

	/**
	 * The new abstract widget starts with a copy of the interface widget's configuration and the
	 * interface widget's name. An in-place rename is then started so the user can name it.
	 */
	private static class CreateAbstractWidget extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final InterfaceWidget m_parentWidget;

		private final InterfaceWidgetWrapper m_parentWrapper;

		private final ObjectWrapperManager m_manager;

		private final WidgetManager m_widgetManager;

		public CreateAbstractWidget(final InterfaceWidget parentWidget, final InterfaceWidgetWrapper parentWrapper, final ObjectWrapperManager manager, final WidgetManager widgetManager)
		{
			super(Messages.MSG_COMPONENT_CREATE_NEW_WIDGET, new ImageIcon(UIDefines.IMG_COMPONENT_ADD16));
			m_parentWidget = parentWidget;
			m_parentWrapper = parentWrapper;
			m_manager = manager;
			m_widgetManager = widgetManager;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final WidgetConfiguration configuration = m_parentWidget.getConfigurationCopy();
			final AbstractWidget newAbstractWidget= m_parentWidget.createAbstractWidget(m_parentWidget.getWidget().getName(), configuration);
			final AbstractWidgetWrapper wrapper = new AbstractWidgetWrapper(newAbstractWidget, m_parentWidget, m_parentWrapper, m_manager, m_widgetManager);
			m_parentWrapper.addChildToTree(wrapper);
			wrapper.renameInTree();
		}
	}

	/**
	 * Deletes the widget through the manager and then drops its tree node.
	 */
	private static class RemoveAbstractWidget extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final AbstractWidget m_widget;

		private final AbstractWidgetWrapper m_wrapper;

		private final WidgetManager m_widgetManager;

		public RemoveAbstractWidget(final AbstractWidget widget, final AbstractWidgetWrapper wrapper, final WidgetManager widgetManager)
		{
			super(Messages.MSG_COMPONENT_REMOVE_WIDGET_2, new ImageIcon(UIDefines.IMG_COMPONENT_DELETE16));
			m_widget = widget;
			m_wrapper = wrapper;
			m_widgetManager = widgetManager;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			m_widgetManager.removeAbstractWidget(m_widget);
			m_wrapper.removeFromTree();
			final Object source = e.getSource();
			// Being a static class, the action has no dialog reference. It finds the dialog by
			// walking up from the popup menu's invoker; when it is not fired from a popup menu
			// item, the dialog is not told and its editor is left as it was.
			if(source instanceof Component && ((Component) source).getParent() instanceof JPopupMenu)
			{
				final Component invoker = ((JPopupMenu) ((Component) source).getParent()).getInvoker();
				final WidgetLibrary library = (WidgetLibrary) SwingUtilities.getAncestorOfClass(WidgetLibrary.class, invoker);
				if(library != null) library.widgetRemoved(m_widget);
			}
		}
	}

	/**
	 * The clone gets a copy of the source widget's configuration and the source name with a copy
	 * suffix, for example "Clock" followed by a space and the suffix. It is added under the same
	 * parent and then opened for renaming.
	 */
	private static class CloneAbstractWidget extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		private final AbstractWidget m_widgetToClone;

		private final InterfaceWidget m_parentWidget;

		private final InterfaceWidgetWrapper m_parentWrapper;

		private final ObjectWrapperManager m_manager;

		private final WidgetManager m_widgetManager;

		public CloneAbstractWidget(final AbstractWidget widgetToClone, final InterfaceWidget parentWidget, final InterfaceWidgetWrapper parentWrapper, final ObjectWrapperManager manager, final WidgetManager widgetManager)
		{
			super(Messages.MSG_COMPONENT_CLONE_WIDGET, new ImageIcon(UIDefines.IMG_COMPONENTS16));
			m_widgetToClone = widgetToClone;
			m_parentWidget = parentWidget;
			m_parentWrapper = parentWrapper;
			m_manager = manager;
			m_widgetManager = widgetManager;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final WidgetConfiguration configuration = m_widgetToClone.getConfigurationCopy();
			final AbstractWidget newAbstractWidget= m_parentWidget.createAbstractWidget(m_widgetToClone.getWidget().getName() + " " + Messages.MSG_COMPONENT_COPY_4, configuration);
			final AbstractWidgetWrapper wrapper = new AbstractWidgetWrapper(newAbstractWidget, m_parentWidget, m_parentWrapper, m_manager, m_widgetManager);
			m_parentWrapper.addChildToTree(wrapper);
			wrapper.renameInTree();
		}
	}

	/**
	 * Inner class so its buttons can reach the dialog's validate, save and dispose methods.
	 */
	private class Toolbar extends GradientToolbar
	{

		private static final long serialVersionUID = 1L;

		private JButton m_saveButton;

		private JButton m_cancelButton;

		public Toolbar()
		{
			super(0, 0, SystemColor.controlShadow.brighter(), 0, 20, SystemColor.controlShadow);
			setBorder(new MatteBorder(0, 0, 1, 0, SystemColor.controlDkShadow));
			m_saveButton = new JButton();
			m_cancelButton = new JButton();
			m_saveButton.setToolTipText(Messages.MSG_COMPONENT_SAVE_PERFORMED_CHANGES);
			m_saveButton.setOpaque(false);
			m_saveButton.setText(Messages.MSG_COMPONENT_SAVE_8);
			m_saveButton.setIcon(new ImageIcon(UIDefines.IMG_SAVE));
			// Starts disabled; updateToolbar enables it only while m_changesMade is true.
			m_saveButton.setEnabled(false);
			m_saveButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// Saves only when the editor reports no validation errors; otherwise the error
					// dialog is shown and the edits are kept.
					if(validateChanges())
					{
						saveChanges();
					}
				}
			});

			m_cancelButton.setMnemonic(27); //VK_ESCAPE
			m_cancelButton.setToolTipText(Messages.MSG_COMPONENT_EXIT_CURRENT_DIALOG);
			m_cancelButton.setOpaque(false);
			m_cancelButton.setIcon(new ImageIcon(UIDefines.IMG_CANCEL));
			m_cancelButton.setText(Messages.MSG_COMPONENT_CLOSE_11);
			m_cancelButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(final ActionEvent e)
				{
					// Closing goes through the overridden dispose, so unsaved edits still trigger
					// the save prompt.
					dispose();
				}
			});

			add(m_saveButton);
			addSeparator();
			add(m_cancelButton);
		}
	}
}
