/*
 * Lets the user move a free-nav graph to another device picked in a combo box dialog. execute
 * collects all tracked Device objects from the graph's data access, sorts them by name, and builds
 * one ActionSetDevice per device other than the current one; the chosen action is then run
 * directly. Only if the graph's device really became the chosen one and a tree wrapper exists for
 * that device does it move the graph's tree item under that device. It then unloads the graph,
 * clears the tree selection and fires a device-changed event.
 */
package com.mc.phonescout.freenav.actions;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.action.ActionSetDevice;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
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

/**
 * Action to set <code>Device</code> for free navigation <code>Graph</code>
 *
 */
public class TreeSetDevice extends ActionBase
{
    private static final long serialVersionUID = -1;

    private final MainFrame m_mainFrame;
    private final GlobalFreeNavContext m_context;
    private final Graph m_graph;
    private final FreeNavTree m_freenavTree;
    private final FreeNavGraphWrapper m_graphWrapper;

    public TreeSetDevice(GlobalFreeNavContext context, FreeNavTree freenavTree, FreeNavGraphWrapper graphWrapper)
    {
        super(null, Messages.MSG_COMPONENT_SET_DEVICE, null);
        m_context = context;
        m_graphWrapper = graphWrapper;
        m_freenavTree = freenavTree;
        // Graph and main frame are read from the wrapper at construction, so a null wrapper fails
        // here rather than in execute.
        m_graph = m_graphWrapper.getGraph();
        m_mainFrame = m_graphWrapper.getMainFrame();
    }

    protected void execute(ActionEvent e)
    {
        Device currentDevice = m_graph.getDevice();
        Device devices[] = (Device[]) m_graph.getDataAccess().getTrackingObjects(Device.class);
        // Sorting by name fixes the order of both the action list and the combo box; e.g. devices
        // B, A, C appear as A, B, C.
        Arrays.sort(devices, new Comparator<Device>()
        {
            public int compare(Device o1, Device o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        List<ActionSetDevice> setDeviceActions = new ArrayList<ActionSetDevice>(devices.length);
        for (Device device: devices)
        {
            // The comparison is by identity and excludes only the graph's current device; a graph
            // with no device keeps every device in the list.
            if (device != currentDevice)
            {
                // Create action to actually set device
                setDeviceActions.add(new ActionSetDevice(m_mainFrame, m_graphWrapper, device, device.getName() + " [MCD " + device.getJumperPosition() + "]"));
            }
        }
        // A null result means the dialog was cancelled or no valid entry was selected.
        ActionSetDevice result = showActionSelector("Select Device", "Select new device from the list:", setDeviceActions);
        
        if (result != null)
        {
            // Perform set device
            result.actionPerformed(e);
            
            // Move tree item to new position
            ObjectWrapper deviceWrapper = m_graphWrapper.getManager().findWrapper(result.getDevice());
            // Both conditions must hold: the chosen action must really have changed the graph's
            // device, and a tree wrapper for that device must exist; otherwise the tree item stays
            // where it is.
            if (deviceWrapper != null && m_graph.getDevice() == result.getDevice())
            {
                m_graphWrapper.removeTreeItem();
                deviceWrapper.addChildToTree(m_graphWrapper);
                // The graph is unloaded before the tree selection is cleared and the
                // device-changed event is fired.
                m_context.fireGraphUnloaded(m_graph);
                m_freenavTree.clearSelectedNode();
                m_freenavTree.fireGraphDeviceChanged(m_graph);
            }
        }
    }

    private ActionSetDevice showActionSelector(String caption, String question, List<ActionSetDevice> actions)
    {
        JComboBox actionSelector = new JComboBox();
        for (Action action: actions)
        {
            // Combo entries are the action names added in list order, so a combo index maps to the
            // same index in actions.
            actionSelector.addItem(action.getValue(Action.NAME));
        }
        
        JPanel questionPanel = new JPanel(new VerticalFlowLayout(5));
        questionPanel.add(new JLabel(question));
        questionPanel.add(actionSelector);
        
        int result = JOptionPane.showConfirmDialog(
            m_mainFrame,
            questionPanel,
            caption,
            JOptionPane.OK_CANCEL_OPTION);
        
        // The bounds check yields null when the list is empty (selected index -1) or the index
        // falls outside the list.
        if (result == JOptionPane.OK_OPTION && actionSelector.getSelectedIndex() >= 0 && actionSelector.getSelectedIndex() < actions.size())
        {
            return actions.get(actionSelector.getSelectedIndex());
        } else
        {
            return null;
        }
    }
}
