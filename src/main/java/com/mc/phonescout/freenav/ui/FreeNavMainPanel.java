/*
 * Builds a two-pane navigation view. The left side stacks a graph tree above a package navigation
 * panel. The right side holds a collapse button beside a container that shows one viewer panel per
 * graph. The panel registers itself as the tree's action listener, so tree load, remove and
 * device-change events come back here and are turned into calls on the container. The selected
 * main graph is kept in a field that both child-graph navigation and device-change handling read.
 * Both divider positions are read from, and written back to, the shared configuration singleton.
 */
package com.mc.phonescout.freenav.ui;

import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigation;
import com.mc.classic.ui.deviceaccess.devicemodel.navigation.ui.VDLPackageNavigationAdapter;
import com.mc.obmodel.Graph;
import com.mc.phonescout.freenav.FreeNavConfiguration;
import com.mc.phonescout.freenav.GlobalFreeNavContext;
import com.mc.phonescout.freenav.actions.TreeRemoveGraph;
import com.mc.phonescout.freenav.ui.tree.FreeNavGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavMainGraphWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.phonescout.freenav.ui.tree.FreeNavTreePanel;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;
import com.mc.ui.framework.UIDefines;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

public class FreeNavMainPanel extends PanelParent
   implements FreeNavTree.FreeNavTreeActionListener
{
   private static final long serialVersionUID = 1L;
   
   private static final FreeNavConfiguration s_configuration =
      FreeNavConfiguration.getInstance();
   
   private JSplitPane m_leftSplit;
   private JSplitPane m_mainSplit;
   
   private FreeNavTreePanel      m_freeNavTreePanel;
   private VDLPackageNavigation  m_vdlPackageNavigation;
   private FreeNavPanelContainer m_freeNavPanelContainer;
   
   private final GlobalFreeNavContext   m_globalFreeNavContext;
   /**
    * The last main graph handled by graphLoadRequested; it is null until then, and again after a
    * null load or a device change of that graph.
    */
   private Graph m_selectedGraph = null;
   
   public FreeNavMainPanel(PanelParent parent, PanelSelect parentSelection, String stateID)
   {
      super(parent, parentSelection, stateID);

      m_globalFreeNavContext =
         new GlobalFreeNavContext(parent.getMainFrame());
      
      // Both halves are built before the main split because initLeftSplit assigns m_leftSplit,
      // which the divider listener below dereferences.
      JComponent leftSplit = initLeftSplit();
      JComponent rightSplit = initRightSplit();
      
      m_mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      m_mainSplit.setDividerSize(5);
      // The stored location is applied before the listener is attached, so restoring it does not
      // write it back to the configuration.
      m_mainSplit.setDividerLocation(s_configuration.getMainDividerLocation());
      m_mainSplit.setLeftComponent(leftSplit);
      m_mainSplit.setRightComponent(rightSplit);
      m_mainSplit.setBackground(Color.white);
      m_mainSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
         new PropertyChangeListener()
         {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
               // Only remember the location while the navigation side is shown
               if (m_leftSplit.isVisible())
               {
                  s_configuration.updateMainDividerLocation(m_mainSplit.getDividerLocation());
               }
            }
         }
      );
      
      setLayout(new BorderLayout());
      add(m_mainSplit, BorderLayout.CENTER);
   }
   
   /**
    * Delegates to the tree panel created in initLeftSplit, which the constructor always runs.
    */
   public FreeNavGraphWrapper findGraphWrapper(Graph graph)
   {
      return m_freeNavTreePanel.findGraphWrapper(graph);
   }
   
   public GlobalFreeNavContext getGlobalContext()
   {
      return m_globalFreeNavContext;
   }

   /**
    * Forwards visibility changes to the viewer panel currently shown so it can react to being
    * shown or hidden. The null checks cover calls made before initRightSplit creates the container
    * and before any viewer panel has been selected.
    */
   @Override
   public void setVisible(boolean isVisible)
   {
      super.setVisible(isVisible);
      
      if (m_freeNavPanelContainer != null
            && m_freeNavPanelContainer.getCurrentlySelectedPanel() != null)
      {
         if (isVisible)
         {
            m_freeNavPanelContainer.getCurrentlySelectedPanel().panelVisible();
         }
         else
         {
            m_freeNavPanelContainer.getCurrentlySelectedPanel().panelInvisible();
         }
      }
   }

   /**
    * A main-graph wrapper switches the container to that graph's panel unless it is already shown,
    * and a null graph selects the panel with the empty ID. Any other wrapper navigates within the
    * current panel. Non-graph data objects are ignored.
    */
   @Override
   public void graphLoadRequested(FreeNavGraphWrapper wrapper)
   {
      if (wrapper.getDataObject() instanceof Graph)
      {
         Graph graph = (Graph)wrapper.getDataObject();
         if (wrapper instanceof FreeNavMainGraphWrapper)
         {
            if (graph != null)
            {
               FreeNavViewerPanel currentPanel =
                  m_freeNavPanelContainer.getCurrentlySelectedPanel();
               // Panel IDs include the device ID: graph 12 on device 3 maps to
               // FreeNavViewerPanel_12:3, so after a device change the ID differs and a panel
               // switch is triggered.
               if (currentPanel == null
                  || !FreeNavPanelContainer.getPanelID(graph).equals(getSelectedPanelId()))
               {
                  selectMainGraph(graph);
               }
               else if (currentPanel.getContext().getGraphController(graph) == null)
               {
                  // The shown panel loads its graph again after an unload.
                  currentPanel.navigateTo(graph);
               }
            }
            else
            {
               m_freeNavPanelContainer.selectPanel("");
            }
            // Recorded even when null, which makes selectChildGraph ignore later child requests
            // until a main graph is loaded again.
            m_selectedGraph = graph;
         }
         else
         {
            selectChildGraph(graph);
         }
      }
   }
   
   @Override
   public void graphRemoveRequested(FreeNavGraphWrapper wrapper)
   {
      if (wrapper.getDataObject() instanceof Graph)
      {
         Graph graph = (Graph)wrapper.getDataObject();
      
         // The remove action runs immediately on a newly built event whose source is the wrapper.
         TreeRemoveGraph removeGraphAction = new TreeRemoveGraph(m_globalFreeNavContext, graph, wrapper);
         removeGraphAction.actionPerformed(
            new ActionEvent(wrapper, 1, "remove graph"));
      }
   }
   
   @Override
   public void graphDeviceChanged(Graph graph)
   {
      // Identity comparison; the selected graph is first moved off to the empty panel so that the
      // panel being untracked is no longer the one shown.
      if (graph == m_selectedGraph)
      {
         m_freeNavPanelContainer.selectPanel("");
         m_selectedGraph = null;
      }
      
      m_freeNavPanelContainer.removePanels(graph);
   }
   
   public Graph getSelectedGraph()
   {
      return m_selectedGraph;
   }
   
   public String getSelectedPanelId()
   {
      // graphLoadRequested compares this against getPanelID to decide whether to switch panels.
      return m_freeNavPanelContainer.getSelectedState().getID();
   }
   
   private void selectMainGraph(Graph graph)
   {
      m_freeNavPanelContainer.selectFreeNavGraph(graph);
   }

   private void selectChildGraph(Graph graph)
   {
      FreeNavViewerPanel freeNavGraphViewerPanel =
         m_freeNavPanelContainer.getCurrentlySelectedPanel();
      // Child navigation requires both a shown viewer panel and a selected main graph; otherwise
      // the request is dropped.
      if (freeNavGraphViewerPanel != null && m_selectedGraph != null)
      {
         freeNavGraphViewerPanel.navigateTo(graph);
      }
   }

   /**
    * Creates the panel container and a small button that collapses or restores the left split.
    */
   private JComponent initRightSplit()
   {
      m_freeNavPanelContainer = new FreeNavPanelContainer(this);
      final JButton hideLeftSplit = new JButton(UIDefines.ICON_ARROW_LEFT_7);
      hideLeftSplit.setOpaque(true);
      hideLeftSplit.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
      hideLeftSplit.setFocusPainted(false);
      hideLeftSplit.setBackground(null);
      hideLeftSplit.setContentAreaFilled(false);
      hideLeftSplit.setMaximumSize(new Dimension(7,7));
      hideLeftSplit.addActionListener(new ActionListener()
      {
         // The toggle state lives in the listener and starts as shown, matching the initial
         // layout.
         private boolean splitShown = true;
         
         @Override
         public void actionPerformed(ActionEvent e)
         {
            splitShown = !splitShown;
            m_leftSplit.setVisible(splitShown);
            if (splitShown)
            {
               // On reopening, the divider is reset from the configuration. While the left side
               // was hidden, the main-split listener skipped saving, so the stored value is the
               // last one set while visible.
               m_mainSplit.setDividerLocation(s_configuration.getMainDividerLocation());
            }
            // Re-lays out the panel after the visibility change.
            revalidate();
            hideLeftSplit.setIcon(
               splitShown ? UIDefines.ICON_ARROW_LEFT_7 : UIDefines.ICON_ARROW_RIGHT_7);
         }
      });
      
      JPanel rightPanel = new JPanel(new BorderLayout());
      rightPanel.add(hideLeftSplit, BorderLayout.WEST);
      rightPanel.add(m_freeNavPanelContainer, BorderLayout.CENTER);
      return rightPanel;
   }

   private JComponent initLeftSplit()
   {
      m_freeNavTreePanel = new FreeNavTreePanel(this);
      // Registering this panel routes the tree's load, remove and device-change events to the
      // graph methods above.
      m_freeNavTreePanel.addTreeActionListener(this);

      m_vdlPackageNavigation = new VDLPackageNavigationAdapter();

      m_leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      m_leftSplit.setBackground(Color.white);
      m_leftSplit.setDividerSize(5);
      m_leftSplit.setDividerLocation(s_configuration.getNavigationDividerLocation());
      m_leftSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
         new PropertyChangeListener()
         {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
               // Unlike the main split, every change of this divider is saved, with no visibility
               // check.
               s_configuration.updateNavigationDividerLocation(
                  m_leftSplit.getDividerLocation());
            }
         }
      );
      m_leftSplit.setTopComponent(m_freeNavTreePanel);
      m_leftSplit.setBottomComponent(m_vdlPackageNavigation);
      return m_leftSplit;
   }
}
