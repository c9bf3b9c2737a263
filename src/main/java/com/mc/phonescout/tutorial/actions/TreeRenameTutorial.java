/*
 * Asks the user for a new tutorial name and, if the answer is not blank, renames the tutorial
 * graph through the context's graph controller inside an undoable data operation. After that it
 * relabels the tree item. The dialog is prefilled with the graph's current name. The constructor
 * rejects a null context, graph or tree item, so execute can use all three without checks.
 */
package com.mc.phonescout.tutorial.actions;

import com.mc.classic.ui.model.action.ActionBase;
import com.mc.obmodel.Graph;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class TreeRenameTutorial extends ActionBase
{
    private static final long serialVersionUID = 1L;
    private final TutorialContext m_context;
    private final Graph m_graph;
    private final TutorialWrapper m_treeItem;    
    
    public TreeRenameTutorial(TutorialContext context, TutorialWrapper treeItem, Graph graph)
    {
        // The action has no parent component or icon of its own; only its name is set here.
        super(null, TutorialUIDefines.ACTION_RENAME_TUTORIAL, null);
        
        if (context == null)
        {
            throw new IllegalArgumentException("No tutorial context specified");
        }
        
        if (graph == null)
        {
            throw new IllegalArgumentException("No tutorial graph specified");
        }

        if (treeItem == null)
        {
            throw new IllegalArgumentException("No tutorial tree item specified");
        }
        
        m_context = context;
        m_graph = graph;
        m_treeItem = treeItem;
    }

    @Override
    protected void execute(ActionEvent e)
    {
        String caption = "New name for tutorial \"" + m_graph.getName() + "\":";
        
        String newGraphName = promptUser(TutorialUIDefines.TITLE_RENAME_GRAPH, caption, m_graph.getName());
        
        // Cancelling the dialog returns null, and input that is only whitespace fails the trim
        // test, so neither case opens a data operation. A name with surrounding spaces is stored
        // exactly as typed, without trimming.
        if (newGraphName != null && newGraphName.trim().length() > 0)
        {
            // set tutorial new name
            DataOperation dataOperation = m_context.getDataManager().createUndoableDataOperation(
                    "Rename tutorial", "rename tutorial");
            
            m_context.getTutorialGraphController().setNewName(newGraphName, dataOperation);
            
            // The tree item is relabelled only after the rename has been committed, so the tree
            // never shows a name that the data operation did not record.
            dataOperation.commit();
            
            m_treeItem.setNewName(newGraphName);
        }
    }
    
    /**
     * Message type -1 is JOptionPane.PLAIN_MESSAGE, so the dialog shows no icon. Because no
     * selection values are passed, the dialog shows a text field and the result is a String, or
     * null on cancel. The method is protected, so a subclass can replace the dialog.
     */
    protected String promptUser(String caption, String question, String defaultText)
    {
        return (String)JOptionPane.showInputDialog(m_parent, question, caption, -1, null, null, defaultText);
    }
}
