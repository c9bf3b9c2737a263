// Stand-in for the Studio host's action base class: only the members this project calls.
package com.mc.classic.ui.model.action;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action whose work is done in execute(ActionEvent).
 */
public abstract class ActionBase
    extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** Parent for dialogs the action shows; may be null. */
    protected Component m_parent;

    public ActionBase() {
    }

    public ActionBase(Container parent, String name, Icon icon) {
        super(name, icon);
        m_parent = parent;
    }

    public void actionPerformed(ActionEvent e) {
        execute(e);
    }

    protected abstract void execute(ActionEvent e);
}
