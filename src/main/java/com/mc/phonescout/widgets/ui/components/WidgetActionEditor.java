/*
 * Builds an editable panel for one widget action: an action-type combo, step-in and step-out key
 * combos, and three optional sub-panels whose visibility follows the chosen type. The constructor
 * fills every control from an existing WidgetAction, or leaves defaults when it is null. It also
 * wires anonymous listeners that swap sub-panels, pick a widget or edit its configuration. The
 * chosen widget lives in m_currentWidget, which those listeners, validation and getWidgetAction
 * share. getWidgetAction builds a new WidgetAction only after getValidationMessage returns null,
 * so a caller can use the latter to explain a null result.
 */
package com.mc.phonescout.widgets.ui.components;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.phonescout.common.VirtualKeysCache;
import com.mc.phonescout.widgets.ConcreteWidget;
import com.mc.phonescout.widgets.WidgetConfiguration;
import com.mc.phonescout.widgets.WidgetImplementation;
import com.mc.phonescout.widgets.WidgetManager;
import com.mc.phonescout.widgets.helpers.WidgetAction;
import com.mc.phonescout.widgets.helpers.WidgetUIHelper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.mc.ui.framework.utils.AutoCompletion;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.swingx.HorizontalLayout;

/**
 *         WidgetActionEditor encapsulates UI functionality of the widget
 *         action controls. This control always consists of multiple visiual
 *         sub-widgets and may be used in number of coposite editors, including single
 *         and multiple controls. 
 */
public class WidgetActionEditor extends JPanel {
    
    private static final long serialVersionUID = 1L;
    
    private final JComboBox m_inKey;
    private final JComboBox m_outKey;
    private final JCheckBox m_isEndpoint;
    private final JCheckBox m_isAnimation;
    private final IntegerTextField m_animationTime;
    private final JTextField m_returnSequence;
    /**
     * Its item order is a contract used by index throughout: 0 snapshot, 1 smart snapshot, 2 empty
     * node, 3 widget. The type listener, the initial switch, getWidgetAction and
     * getValidationMessage all depend on it.
     */
    private final JComboBox m_actionType;
    /**
     * Holds the widget for the widget action type, or null when none was loaded or selected. The
     * constructor and the select button write it; the configure button, validation and
     * getWidgetAction read it.
     */
    private final AtomicReference<ConcreteWidget> m_currentWidget = new AtomicReference<ConcreteWidget>();
    
    public WidgetActionEditor(final MainFrame mainFrame, final DeviceIF deviceIF, final WidgetAction currentAction) {
        
        // Passes a null listener; Swing's listener list ignores a null add, so the combos and
        // buttons then notify only this editor's own handlers.
        this(mainFrame, deviceIF, currentAction, null);
    }
    
    /**
     * @param mainFrame
     * @param deviceIF
     * @param currentAction
     */
    public WidgetActionEditor(final MainFrame mainFrame, final DeviceIF deviceIF, final WidgetAction currentAction, final ActionListener actionListener) {
        
        // Caption for the fourth type entry: the loaded widget's name when editing an existing
        // widget action, otherwise the generic use-widget text.
        final String widgetActionCaption;
        
        if (currentAction != null && currentAction.getActionType() == WidgetAction.ActionType.WIDGET) {
            // Loads the widget by id for the main frame's customer. If this yields null, the
            // generic caption is used and m_currentWidget is null, so validation reports a missing
            // widget until one is selected.
            final WidgetImplementation widgetImplementation = new WidgetManager(mainFrame.getDataAccess().getCustomer()).loadWidget(currentAction.getWidgetId());
            widgetActionCaption = (widgetImplementation != null) ? widgetImplementation.getWidget().getName() : Messages.MSG_COMPONENT_USE_WIDGET;
            m_currentWidget.set((ConcreteWidget) widgetImplementation);
        } else {
            widgetActionCaption = Messages.MSG_COMPONENT_USE_WIDGET;
        }
        
        // The combo's model is built on this same Vector, so the select handler can later rename
        // entry 3 in place.
        final Vector<String> widgetTypes = new Vector<String>();
        widgetTypes.add(Messages.MSG_COMPONENT_TAKE_SNAPSHOT_7);
        widgetTypes.add(Messages.MSG_COMPONENT_SMART_SNAPSHOT);
        widgetTypes.add(Messages.MSG_COMPONENT_CREATE_EMPTY_NODE);
        widgetTypes.add(widgetActionCaption);
        
        m_actionType = new JComboBox(widgetTypes);
        
        // Both key combos are built over this one Vector, so they list the same keys while each
        // keeps its own selection.
        final Vector<String> virualKeys = VirtualKeysCache.getVirtualKeys(deviceIF);

        m_inKey = new JComboBox(virualKeys);
        m_inKey.addActionListener(actionListener);
        AutoCompletion.enable(m_inKey);
        
        // Without a current action, each key combo keeps the model's default selection, which is
        // the first key when the list is non-empty.
        if (currentAction != null) {
            m_inKey.setSelectedItem(currentAction.getInKey());
        }

        m_outKey = new JComboBox(virualKeys);
        m_outKey.addActionListener(actionListener);
        AutoCompletion.enable(m_outKey);
        
        if (currentAction != null) {
            m_outKey.setSelectedItem(currentAction.getOutKey());
        }
        
        m_isAnimation = new JCheckBox();
        if (currentAction != null) {
            m_isAnimation.setSelected(currentAction.isCaptureAnimation());
        }
        
        m_isEndpoint = new JCheckBox();
        if (currentAction != null) {
            m_isEndpoint.setSelected(currentAction.isMarkAsEndpoint());
        }
        
        m_animationTime = new IntegerTextField(false);
        m_animationTime.setColumns(5);
        if (currentAction != null) {
            m_animationTime.setIntegerValue(currentAction.getAnimationTime());
        }
        
        m_returnSequence = new JTextField();
        m_returnSequence.setColumns(12);
        if (currentAction != null) {
            m_returnSequence.setText(currentAction.getReturnSequence());
        }
        
        final JButton configureWidget = new JButton();
        configureWidget.setText(Messages.MSG_COMPONENT_CONFIGURE_WIDGET_2);
        // Enabled only when editing an existing widget action; the select handler enables it once
        // a widget is picked. If the load above failed, the button is enabled but its handler does
        // nothing while m_currentWidget is null.
        configureWidget.setEnabled(currentAction != null && currentAction.getActionType() == WidgetAction.ActionType.WIDGET);
        
        // if caller wants to be notified for this button but the call is interited from ActionListener
        // share this listener to button press
        configureWidget.addActionListener(actionListener);
        
        configureWidget.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // since objects are passed on a by-reference basis, copy it before editing
                if (m_currentWidget.get() != null) {
                    // Edits a configuration copy and applies it only when editWidgetConfiguration
                    // returns true; on false the copy is dropped and the widget keeps its
                    // configuration.
                    final WidgetConfiguration currentConfig = m_currentWidget.get().getConfigurationCopy();
                    if (WidgetUIHelper.editWidgetConfiguration(currentConfig, mainFrame, deviceIF)) {
                        m_currentWidget.get().updateConfiguration(currentConfig);
                    }
                }
            }
        });
        
        final JButton selectWidget = new JButton();
        selectWidget.setText(Messages.MSG_COMPONENT_SELECT_WIDGET_2);
        
        selectWidget.addActionListener(actionListener);
        selectWidget.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // A null result leaves the widget, caption and type untouched. Otherwise the new
                // widget replaces m_currentWidget and its name overwrites entry 3 of the shared
                // caption Vector. Selecting index 3 then fires the type listener, which shows the
                // widget panel.
                final ConcreteWidget newWidget = WidgetUIHelper.createConcreteWidget(mainFrame, deviceIF, deviceIF.getDataAccess().getCustomer(), false);
                if (newWidget != null) {
                    m_currentWidget.set(newWidget);
                    configureWidget.setEnabled(true);
                    widgetTypes.setElementAt(newWidget.getWidget().getName(), 3);
                    m_actionType.setSelectedIndex(3);
                }
            }
        });
        
        // Columns are labels, a 5-pixel gap, then controls; rows alternate with 3-pixel gaps. So
        // "0, 2, R, C" puts a right-aligned label in row 2, and its control goes in column 2,
        // left-aligned.
        final JPanel animationPanel = new JPanel(new TableLayout(new double[] { TableLayout.PREFERRED, 5, TableLayout.PREFERRED }, new double[] { TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 3, TableLayout.PREFERRED }));
        animationPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        animationPanel.add(new JLabel(Messages.MSG_COMPONENT_CREATE_ENDPOINT_NODES), "0, 0, R, C");
        animationPanel.add(m_isEndpoint, "2, 0, L, C");
        animationPanel.add(new JLabel(Messages.MSG_COMPONENT_ANIMATION_LENGTH), "0, 2, R, C");
        animationPanel.add(m_animationTime, "2, 2, L, C");
        animationPanel.add(new JLabel(Messages.MSG_COMPONENT_ANIMATION_ENABLED), "0, 4, R, C");
        animationPanel.add(m_isAnimation, "2, 4, L, C");
        
        // Starts hidden, like the widget panel, to match the default type index 0, which shows
        // only the animation panel.
        final JPanel returnSequencePanel = new JPanel();
        returnSequencePanel.setVisible(false);
        returnSequencePanel.add(new JLabel(Messages.MSG_COMPONENT_RETURN_SEQUENCE));
        returnSequencePanel.add(m_returnSequence);
        
        final JPanel widgetPanel = new JPanel(new HorizontalLayout(5));
        widgetPanel.setVisible(false);
        widgetPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        widgetPanel.add(selectWidget);
        widgetPanel.add(configureWidget);
        
        m_actionType.addActionListener(actionListener);
        // Snapshot shows the animation options, smart snapshot adds the return sequence, empty
        // node shows no sub-panel, and widget shows only the select and configure buttons.
        m_actionType.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                switch (m_actionType.getSelectedIndex()) {
                    case 0:
                        animationPanel.setVisible(true);
                        returnSequencePanel.setVisible(false);
                        widgetPanel.setVisible(false);
                        break;
                    case 1:
                        animationPanel.setVisible(true);
                        returnSequencePanel.setVisible(true);
                        widgetPanel.setVisible(false);
                        break;
                    case 2:
                        animationPanel.setVisible(false);
                        returnSequencePanel.setVisible(false);
                        widgetPanel.setVisible(false);
                        break;
                    case 3:
                        animationPanel.setVisible(false);
                        returnSequencePanel.setVisible(false);
                        widgetPanel.setVisible(true);
                        break;
                }
            }
        });
        
        // Selects the saved type and sets panel visibility to the same table the listener uses.
        // Any other action type throws IllegalArgumentException, so a new ActionType value needs a
        // case here, in the listener and in getWidgetAction.
        if (currentAction != null) {
            switch (currentAction.getActionType()) {
                case SNAPSHOT:
                    m_actionType.setSelectedIndex(0);
                    animationPanel.setVisible(true);
                    returnSequencePanel.setVisible(false);
                    widgetPanel.setVisible(false);
                    break;
                case SMART_SNAPSHOT:
                    m_actionType.setSelectedIndex(1);
                    animationPanel.setVisible(true);
                    returnSequencePanel.setVisible(true);
                    widgetPanel.setVisible(false);
                    break;
                case NODE_ONLY:
                    m_actionType.setSelectedIndex(2);
                    animationPanel.setVisible(false);
                    returnSequencePanel.setVisible(false);
                    widgetPanel.setVisible(false);
                    break;
                case WIDGET:
                    m_actionType.setSelectedIndex(3);
                    animationPanel.setVisible(false);
                    returnSequencePanel.setVisible(false);
                    widgetPanel.setVisible(true);
                    break;
                default:
                    throw new IllegalArgumentException("Programming error: unsupported action");
            }
        }
        
        final JPanel mainPanel = new JPanel(new TableLayout(new double[] { TableLayout.PREFERRED, 5, TableLayout.PREFERRED }, new double[] { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 3, TableLayout.PREFERRED }));
        mainPanel.add(new JLabel(Messages.MSG_COMPONENT_ACTION_TYPE + ":"), "0, 0, R, C");
        mainPanel.add(m_actionType, "2, 0, L, C");
        mainPanel.add(new JLabel(Messages.MSG_COMPONENT_STEPIN_KEY), "0, 2, R, C");
        mainPanel.add(m_inKey, "2, 2, L, C");
        mainPanel.add(new JLabel(Messages.MSG_COMPONENT_STEPOUT_KEY), "0, 4, R, C");
        mainPanel.add(m_outKey, "2, 4, L, C");
        
        setLayout(new VerticalFlowLayout(1));
        setBorder(BorderFactory.createEtchedBorder());
        setMinimumSize(new Dimension(250, 250));
        setPreferredSize(new Dimension(250, 250));
        
        add(mainPanel);
        add(animationPanel);
        add(returnSequencePanel);
        add(widgetPanel);
    }
    
    /**
     * Provide user entered valus and create a new Widget Action
     * that holds them.
     *
     * @return object that holds the value
     */
    public WidgetAction getWidgetAction() {
        
        // A null result means validation failed; otherwise the factory for the type index builds
        // the action from the current controls. Indexes 0 and 1 read the animation fields, only 1
        // reads the return sequence, 2 uses just the keys and 3 attaches m_currentWidget.
        if (getValidationMessage() == null) {
            switch (m_actionType.getSelectedIndex()) {
                case 0:
                    return WidgetAction.createSnapshotWidgetAction((String) m_inKey.getSelectedItem(), (String) m_outKey.getSelectedItem(), m_isEndpoint.isSelected(), m_isAnimation.isSelected(), m_animationTime.intValue());
                case 1:
                    return WidgetAction.createSmartSnapshotWidgetAction((String) m_inKey.getSelectedItem(), (String) m_outKey.getSelectedItem(), m_isEndpoint.isSelected(), m_isAnimation.isSelected(), m_animationTime.intValue(), m_returnSequence.getText());
                case 2:
                    return WidgetAction.createNodeOnlyWidgetAction((String) m_inKey.getSelectedItem(), (String) m_outKey.getSelectedItem());
                case 3:
                    return WidgetAction.createWidgetAction((String) m_inKey.getSelectedItem(), (String) m_outKey.getSelectedItem(), m_currentWidget.get());
                default:
                    return null;
            }
        }
        
        return null;
    }
    
    /**
     * Perform validation on the entered fields. This method may be called
     * to make sure all fields are entered properly and to get a user
     * readable error message in case they are not.
     *
     * @return null if no problems found, or an error message.
     */
    public String getValidationMessage() {
        // Checks run in the order in-key, out-key, widget, and the first failure's message is
        // returned. A key counts as missing when nothing is selected or its text is empty.
        if ((m_inKey.getSelectedItem() == null) || (((String) m_inKey.getSelectedItem()).length() < 1)) {
            return Messages.MSG_COMPONENT_NO_STEPIN_KEY_SPECIFIED;
        }
        if ((m_outKey.getSelectedItem() == null) || (((String) m_outKey.getSelectedItem()).length() < 1)) {
            return Messages.MSG_COMPONENT_NO_STEPOUT_KEY_SPECIFIED;
        }
        // A widget is required only for type index 3; other types pass without one.
        if ((m_actionType.getSelectedIndex() == 3) && (m_currentWidget.get() == null)) {
            return Messages.MSG_COMPONENT_NO_WIDGET_SPECIFIED;
        }
        
        return null;
    }
}
