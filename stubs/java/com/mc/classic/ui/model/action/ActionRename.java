// Stand-in for the Studio host's rename action: only the members this project calls.
package com.mc.classic.ui.model.action;

import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;

import java.awt.Container;
import java.awt.event.ActionEvent;

/**
 * Asks for a new name of a tree node; the wrapper gets it through renameEvent.
 */
public class ActionRename
    extends ActionBase {

    private static final long   serialVersionUID = 1L;
    private final ObjectWrapper m_wrapper;

    public ActionRename(Container parent, ObjectWrapper wrapper, String name) {
        super(parent, name, null);
        m_wrapper = wrapper;
    }

    protected void execute(ActionEvent e) {
        m_wrapper.renameInTree();
    }
}
