/*
 * Clickable label that shows a free-nav graph's name. Clicking it asks the navigation controller
 * to navigate to that graph. Any text change re-lays-out the label and its parent so the new text
 * width is taken into account.
 */
package com.mc.phonescout.freenav.ui;

import com.mc.phonescout.freenav.controllers.FreeNavGraphController;
import com.mc.ui.framework.components.labels.LinkLabel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;

public class Breadcrumb extends LinkLabel
{
    private static final long serialVersionUID = 1L;

    private final FreeNavGraphController m_graphController;
    
    public Breadcrumb(FreeNavGraphController graphController, final NavigationController navigationController)
    {
        m_graphController = graphController;
        
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // This calls the overridden setText below. During construction there is no parent yet, so
        // only revalidate takes effect.
        setText(graphController.getGraph().getName());
        addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                navigationController.navigateTo(graphController.getGraph());
            }
        });
    }
    
    public FreeNavGraphController getFreeNavGraphController()
    {
        return m_graphController;
    }
    
    @Override
    public void setText(String text)
    {
    	super.setText(text);
    	Component parent = getParent();
    	// Validating the parent lets its layout pick up the label's new size; the null check
    	// covers a label not yet added to a container.
    	if (parent != null) {
    		parent.validate();
    	}
    	
    	this.revalidate();
    }
}
