/*
 * Controls one tutorial graph. It is built only through retrieveGraphController, which reuses the
 * instance already registered in the context. It keeps the set of step controllers, whose step
 * numbers define the tutorial order, and renumbers or swaps them inside data operations. It holds
 * the current graph view and copies the locked, loaded and modified states onto the tutorial's
 * tree item. On load it resolves the root node controller and validates the tutorial, committing
 * the validation only if it passes. On unload it unloads every step and the view, and marks the
 * tree item as not loaded.
 */
package com.mc.phonescout.tutorial.controllers;

import com.mc.common.Log;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.phonescout.tutorial.ui.TutorialViewer;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;

public class TutorialGraphController extends GraphController
{
    private final TutorialContext m_context;
    /**
     * The set has no order; step order comes only from step numbers. Every access locks the
     * set itself.
     */
    protected final Set<TutorialStepController> m_childSteps = new HashSet<TutorialStepController>(25);
    private final int m_maxNodeSize;
    private final JLabel m_graphNameLabel;
    private TutorialGraphView m_graphViewInstance;
    private TutorialWrapper m_treeItem;
    
    private TutorialGraphController(Graph graph, TutorialContext context)
    {
        super(graph, null, context);
        
        m_context = context;
        
        Dimension nodeSize = getNodeSize();
                    
        // This is the larger side of the device screen size; for example, 240 by 320 gives 320.
        m_maxNodeSize = Math.max(nodeSize.width, nodeSize.height);
        
        m_graphNameLabel = new JLabel(m_graphName);

        // The tree item is read from the context once. If it is null, this controller never
        // updates the tree.
        m_treeItem = m_context.getTreeItem();
        
        if (m_treeItem != null)
        {
            m_treeItem.updateGraphObject(m_graph);
        }
        
        Log.debug3(toString(), "Tutorial graph controller loaded");
    }

    public int getMaxNodeSize()
    {
        return m_maxNodeSize;
    }

    /**
     * Returns current view of the graph.
     * @return Current view of the graph (may be {@code null} if no views
     * are currently open)
     */
    public TutorialGraphView getGraphView()
    {
        return m_graphViewInstance;
    }
    
    /**
     * Creates new graph view for the graph and returns it.
     * @return New graph view for the graph
     */
    public TutorialGraphView createGraphView(TutorialViewer parent)
    {
        // The new view replaces the stored reference. Each child node is refreshed after that
        // assignment, so any node refresh that calls getGraphView sees the new view.
        m_graphViewInstance = new TutorialGraphView(parent, this, m_context);
        
        synchronized (m_childNodes)
        {
            for (NodeController childNodeController : m_childNodes)
            {
                childNodeController.refreshViews();
            }
        }
        
        return m_graphViewInstance;
    }
    
    public JLabel getGraphNameLabel()
    {
        return m_graphNameLabel;
    }
    
    public List<TutorialStepController> getChildSteps()
    {
        List<TutorialStepController> result;
        
        // A copy is returned so that callers can iterate or sort it without holding the lock. The
        // copy has no particular order.
        synchronized (m_childSteps)
        {
            result = new ArrayList<TutorialStepController>(m_childSteps.size());
            result.addAll(m_childSteps);
        }
        
        return result;
    }
    
    public int getChildStepsCount()
    {
        synchronized (m_childSteps)
        {
            return m_childSteps.size();
        }
    }
    
    public void registerStepController(TutorialStepController stepController)
    {
        synchronized (m_childSteps)
        {
            m_childSteps.add(stepController);
        }
    }

    /**
     * The removed controller is used only for the null check. Numbering is applied to whatever set
     * of steps is current when this runs.
     */
    public void onStepControllerRemoved(
        TutorialStepController stepController, DataOperation dataOperation)
    {
        // renumber the remaining steps sequentially starting from 1
        if (stepController != null)
        {
            List<TutorialStepController> controllerList;
            
            synchronized (m_childSteps)
            {
                controllerList = new ArrayList<TutorialStepController>(m_childSteps.size());
                
                controllerList.addAll(m_childSteps);
            }
            
            // The snapshot is sorted outside the lock. Each position then becomes a number from 1
            // to n, so three remaining steps get 1, 2 and 3 in the comparator's order, with no
            // gaps.
            Collections.sort(controllerList, TutorialStepController.s_stepComparator);
            
            for (int i = 0; i < controllerList.size(); i++)
            {
                controllerList.get(i).setNewStepNumber(i + 1, dataOperation);
            }
        }
    }
    
    public boolean onStepControllerUnloaded(TutorialStepController stepController)
    {
        synchronized (m_childSteps)
        {
            // Returns true only if the controller was still in the set; a second call for the same
            // step returns false.
            return m_childSteps.remove(stepController);
        }
    }
    
    public void selectNode(TutorialNodeController nodeController)
    {
        if (nodeController != null)
        {
            // The graph view must already exist from createGraphView, because it is not checked
            // for null. A null node controller is ignored.
            m_graphViewInstance.selectNode(nodeController.getNodeView());
        }
    }

    public void swapTutorialSteps(int step1, int step2, DataOperation dataOperation)
    {
        synchronized (m_childSteps)
        {
            // Valid numbers lie from 1 to the step count and must differ. For example, with 4
            // steps, swap(2, 4) is accepted, while swap(0, 3), swap(2, 5) and swap(3, 3) throw.
            if (step1 < 1 || step2 < 1 || 
                step1 > m_childSteps.size() || step2 > m_childSteps.size() ||
                step1 == step2)
            {
                throw new IllegalArgumentException("Illegal step numbers: " + step1 + " and " + step2);
            }
            
            // Both lookups happen before either number changes. If they ran after the first
            // change, the second lookup could find the wrong step, because two steps would share
            // one number.
            TutorialStepController step1Controller = getStepController(step1);
            TutorialStepController step2Controller = getStepController(step2);
            
            // A number within range can still be missing when the stored numbers are not
            // contiguous, for example 1, 2 and 4 for three steps.
            if (step1Controller == null || step2Controller == null)
            {
                throw new IllegalStateException("Steps " + step1Controller + " and " + step2Controller + " can not be swapped");
            }
            
            // ok data is fine
            step1Controller.setNewStepNumber(step2, dataOperation);
            // Both changes go into the same data operation, so the swap is recorded as one change.
            // The lock is held throughout, so the set cannot change midway.
            step2Controller.setNewStepNumber(step1, dataOperation);
        }
    }
    
    @Override
    public TutorialNodeController getRootNode()
    {
        return (TutorialNodeController)super.getRootNode();
    }
    
    @Override
    public Dimension getNodeSize()
    {
        return getDeviceScreenSize();
    }

    @Override
    public TutorialGraphController getParentGraphController()
    {
        return (TutorialGraphController)super.getParentGraphController();
    }
    
    @Override
    protected void refreshViews(
        boolean refreshInstances, boolean refreshCollapsedGraphs, boolean refreshNodes)
    {
        // A removed controller touches no views.
        if (!m_isRemoved.get())
        {
            if (refreshInstances && m_graphViewInstance != null)
            {
                // The refreshInstances flag only controls the view's locked state.
                m_graphViewInstance.setLocked(m_isLocked);
            }
            
            if (refreshNodes)
            {
                synchronized (m_childNodes)
                {
                    for (NodeController childNodeController : m_childNodes)
                    {
                        childNodeController.refreshViews();
                    }
                }
            }

            // The tree item is refreshed whatever the flags say; its modified mark follows
            // hasUnpushedChanges.
            if (m_treeItem != null)
            {
                m_treeItem.setIsLocked(m_isLocked);
                m_treeItem.setIsLoaded(m_isLoaded);
                m_treeItem.setIsModified(hasUnpushedChanges());
            }
        }
    }
    
    protected void handleNameChange()
    {
        super.handleNameChange();
        
        // This keeps the label created in the constructor in step with the graph's current name.
        m_graphNameLabel.setText(m_graphName);
    }

    @Override
    protected void handleGraphUnloaded(boolean recurse)
    {
        super.handleGraphUnloaded(recurse);
        
        List<TutorialStepController> stepsToUnload;
        
        synchronized (m_childSteps)
        {
            // The set is copied and cleared under the lock, and the steps are unloaded outside it.
            // A step's unload that calls back into this controller therefore does not run while
            // the set is held, and finds the set already empty.
            stepsToUnload = new ArrayList<TutorialStepController>(m_childSteps.size());
            
            stepsToUnload.addAll(m_childSteps);
            m_childSteps.clear();
        }
        
        for (TutorialStepController step : stepsToUnload)
        {
            step.unload();
        }
        
        if (m_graphViewInstance != null)
        {
            m_graphViewInstance.unloadView();
        }
        
        if (m_treeItem != null)
        {
            m_treeItem.setIsLoaded(false);
        }
    }

    @Override
    protected void handleGraphLoaded()
    {
        // If the graph has no root node, m_rootNode is left unchanged.
        if (m_graph.getRootGraphNode() != null)
        {
            TutorialNodeController rootNodeController =
                TutorialNodeController.retrieveNodeController(m_graph.getRootGraphNode(), m_context);
            
            // just to make sure it transitions into a proper state...
            rootNodeController.onBecameRootNode(true);
            
            m_rootNode = rootNodeController;
        }
        
        // validate tutorial
        DataOperation dataOperation = m_context.getDataManager().createDataOperation("validate tutorial");

        // A null result means the tutorial is valid. On an error the operation is never committed,
        // so any changes from validation are dropped, the user sees an error message, and the tree
        // item is still marked as loaded below.
        String validationError = 
            m_context.getTutorialLayoutManager().validateTutorial(
                dataOperation);
        
        if (validationError == null)
        {
            dataOperation.commit();
            Log.debug2(
                "TutorialGraph", 
                "Tutorial graph " + m_graph.getID() + " (" + m_graph.getName() + ") loaded");
        }
        else
        {
            m_context.fireErrorMessage(
                this, 
                validationError, 
                TutorialUIDefines.TEXT_HELP_INVALID_TUTORIAL);
            Log.error(
                "Unable to load graph " + m_graph.getID() + " (" + m_graph.getName() + 
                ") due to validation error (" + validationError + ")");
        }
        
        if (m_treeItem != null)
        {
            m_treeItem.setIsLoaded(true);
        }
    }

    /**
     * Helper method that returns step controller for the specified step number.
     * @param stepNumber Steps number to retrieve
     * @return Tutorial step controller for the specified step number or
     * {@code null} if not found.
     */
    private TutorialStepController getStepController(int stepNumber)
    {
        // This is a linear search that returns the first step with the number. Its lock is
        // re-entrant with the one held in swapTutorialSteps.
        synchronized (m_childSteps)
        {
            for (TutorialStepController currentStep : m_childSteps)
            {
                if (currentStep.getStepNumber() == stepNumber)
                {
                    return currentStep;
                }
            }
            
            return null;
        }
    }
    
    /**
     * Factory method that creates a TutorialGraphController
     * object for and connects it to the specified graph object.
     * @param graph Graph object to wrap around and connect to.
     * @param context Tutorial context this object will belong to
     * @return Instance of TutorialGraphController for the graph specified.
     */
    public static synchronized TutorialGraphController retrieveGraphController(
        Graph graph, TutorialContext context)
    {
        // The method is static and synchronized, so all callers share one class-wide lock. Two
        // threads can therefore not both miss the lookup and build two controllers for the same
        // graph.
        if (graph == null)
        {
            throw new IllegalArgumentException("No parent graph object specified");
        }
        
        if (context == null)
        {
            throw new IllegalArgumentException("No free-nav context specified");
        }
        
        TutorialGraphController result = (TutorialGraphController)context.getGraphController(graph);

        if (result == null)
        {
            result = new TutorialGraphController(graph, context);
            // Registering the controller makes later calls for this graph return the same
            // instance.
            context.registerGraphController(result);
        }
        
        return result;
    }
}
