package com.mc.phonescout.action;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.common.resource.Messages;
import com.mc.phonescout.Defines;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class ActionDeleteGraph extends ActionBase {

    private ObjectWrapper m_wrapper;
    private Container m_parent;
    public ActionDeleteGraph(Container parent, ObjectWrapper wrapper) {
        super(parent, "Delete Graph", new ImageIcon(Defines.IMG_DELETE_GRAPH));
        m_wrapper = wrapper;
        m_parent = parent;
    }
    
    protected void execute(ActionEvent event) {
        // Nothing changes unless the user answers Yes.
        if (JOptionPane.showConfirmDialog(m_parent, Messages.MSG_COMPONENT_ARE_YOU_SURE_YOU_WANT_TO_REMOVE_THIS_GRAPH, Messages.MSG_COMPONENT_REMOVE_GRAPH, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
            // The node leaves the tree only after the delete has been committed.
            try {
                // The delete and the commit share one transaction. Any failure rolls back and is
                // printed and shown to the user.
                m_wrapper.getDataAccess().beginTransaction("delete graph");
                m_wrapper.getDataObject().delete();
                m_wrapper.getDataAccess().commit();
                m_wrapper.removeFromTree();
            } catch (Exception e) {
                m_wrapper.getDataAccess().rollback();
                e.printStackTrace();
                JOptionPane.showMessageDialog(m_parent, String.valueOf(e.getMessage()), Messages.MSG_COMPONENT_REMOVE_GRAPH, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}
