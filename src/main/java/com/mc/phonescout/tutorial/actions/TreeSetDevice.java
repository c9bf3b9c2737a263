/*
 * Moves a tutorial to a different device. It collects every tracked Device from the graph's data
 * access, sorts them by name and offers all but the current one in a combo-box dialog, then runs
 * the ActionSetDevice that was picked. If the graph then really points at the chosen device and
 * that device has a tree wrapper, the tutorial's tree item is moved under that wrapper. Its graph
 * controller is then unloaded and its context cleared, and the tree is told that the device
 * changed. The graph and main frame are taken from the wrapper once, at construction.
 */
package com.mc.phonescout.tutorial.actions;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.action.ActionSetDevice;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialTree;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.MainFrame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TreeSetDevice extends ActionBase
{
    private static final long serialVersionUID = -1L;
    private final TutorialWrapper m_tutorialWrapper;
    private final TutorialTree m_tutorialTree;
    private final TutorialContext m_tutorialContext;
    private final Graph m_graph;
    private final MainFrame m_mainFrame;
    
    public TreeSetDevice(
        TutorialContext context, TutorialTree tutorialTree, TutorialWrapper tutorialWrapper)
    {
        super(null, TutorialUIDefines.ACTION_SET_DEVICE, null);
        m_tutorialWrapper = tutorialWrapper;
        m_tutorialTree = tutorialTree;
        m_tutorialContext = context;
        // No null checks are made, so a null tutorialWrapper throws NullPointerException here
        // rather than when the action runs.
        m_graph = m_tutorialWrapper.getGraph();
        m_mainFrame = m_tutorialWrapper.getMainFrame();
    }

    @Override
    protected void execute(ActionEvent e)
    {
        Device currentDevice = m_graph.getDevice();
        
        Device[] devices = (Device[])m_graph.getDataAccess().getTrackingObjects(Device.class);

        // sort devices
        Arrays.sort(
            devices,
            new Comparator<Device>() {
                public int compare(Device o1, Device o2) {
                    // Names are compared with String.compareTo, which is case-sensitive; a device
                    // with a null name would throw. Devices with equal names keep their order,
                    // because the object sort in Arrays.sort is stable.
                    return o1.getName().compareTo(o2.getName());
                }
            });
        
        List<ActionSetDevice> setDeviceActions = new ArrayList<ActionSetDevice>(devices.length);
        
        for (Device device : devices) {
            // The check compares identity, which leaves out the current device. The list order is
            // kept, so index i in setDeviceActions matches combo item i. Each label has the form
            // "name [MCD jumper]", for example "Handset [MCD 3]".
            if (device != currentDevice)
            {
                setDeviceActions.add(
                    new ActionSetDevice(
                        m_mainFrame, 
                        m_tutorialWrapper,
                        device,
                        device.getName() + " [MCD " + device.getJumperPosition() + "]"));
            }
        }
        
        ActionSetDevice result = showActionSelector("Select Device", "Select new device from the list:", setDeviceActions);
        
        if (result != null)
        {
            // The chosen action does the actual device change. The identity check below confirms
            // that the change took effect; if it did not, or if the device has no wrapper in the
            // tree, the tree is left as it was.
            result.actionPerformed(e);
            
            ObjectWrapper deviceWrapper = m_tutorialWrapper.getManager().findWrapper(result.getDevice());
            
            if (deviceWrapper != null && m_graph.getDevice() == result.getDevice())
            {
                // The item is detached from its old parent before it is added under the new device
                // wrapper and before its parent is reset. The controller is unloaded and the
                // context is cleared so that the tutorial is rebuilt the next time it is opened.
                m_tutorialWrapper.removeTreeItem();
                
                deviceWrapper.addChildToTree(m_tutorialWrapper);
                m_tutorialWrapper.setParent(deviceWrapper);
                m_tutorialContext.getTutorialGraphController().unload();
                m_tutorialWrapper.setTutorialContext(null);
                m_tutorialTree.clearSelectedNode();
                m_tutorialTree.fireGraphDeviceChanged(m_graph);
            }
        }
    }
    
    /**
     * Combo item i holds the name of actions.get(i), so the selected index maps straight back to
     * an action. It returns null on cancel, when the dialog is closed, or when the list is empty,
     * because the selected index is then -1.
     */
    private ActionSetDevice showActionSelector(String caption, String question, List<ActionSetDevice> actions)
    {
        JComboBox actionSelector = new JComboBox();
        
        for (Action action : actions)
        {
            actionSelector.addItem(action.getValue(Action.NAME));
        }
        
        JPanel questionPanel = new JPanel(new VerticalFlowLayout(5));
        
        questionPanel.add(new JLabel(question));
        questionPanel.add(actionSelector);
        
        int result = JOptionPane.showConfirmDialog(
            m_mainFrame, 
            questionPanel, caption, 
            JOptionPane.OK_CANCEL_OPTION);        
        
        if (result == JOptionPane.OK_OPTION &&
            actionSelector.getSelectedIndex() >= 0 && 
            actionSelector.getSelectedIndex() < actions.size())
        {
            return actions.get(actionSelector.getSelectedIndex());
        }
        
        return null;
    }
}
