/*
 * Keeps one viewer panel per graph-and-device pair inside a selectable panel host.
 * selectFreeNavGraph records the graph under its panel ID before selecting, because createPanel
 * looks the graph up in that map. An ID without the viewer prefix, or with no recorded graph,
 * makes createPanel throw. The overridden selectPanel refreshes any viewer panel it shows and
 * remembers it as current; the main panel reads that for visibility changes, reloads and child
 * navigation. The static helpers at the end build and parse panel IDs.
 */
package com.mc.phonescout.freenav.ui;

import com.mc.common.Config;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.studio.views.sidebar.panels.PanelSelect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class FreeNavPanelContainer extends PanelSelect
{
   private static final long serialVersionUID = 1L;
   
   private static final String PREFIX_FREE_NAV_PANEL = "FreeNavViewerPanel_";

   /**
    * Entries are only added, never removed here, which lets removePanels find every ID a graph was
    * shown under.
    */
   private final Map<String, Graph> m_graphs = new HashMap<String, Graph>();
   private final FreeNavMainPanel m_mainPanel;
   /**
    * Selecting a non-viewer panel, such as the empty one, leaves this unchanged.
    */
   private FreeNavViewerPanel m_currentPanel = null;
   
   public FreeNavPanelContainer(FreeNavMainPanel mainPanel)
   {
      super(mainPanel);
      
      m_mainPanel = mainPanel;
   }

   public void selectFreeNavGraph(Graph graph)
   {
      String panelId = getPanelID(graph);
      // The entry must exist before selectPanel, since creating a new panel reads the graph back
      // from m_graphs.
      m_graphs.put(panelId, graph);
      
      PanelParent panel = selectPanel(panelId);
      // A tracked panel whose graph was unloaded loads it again.
      if (panel instanceof FreeNavViewerPanel && ((FreeNavViewerPanel)panel).getContext().getGraphController(graph) == null)
      {
         ((FreeNavViewerPanel)panel).navigateTo(graph);
      }
   }
   
   public FreeNavViewerPanel getCurrentlySelectedPanel()
   {
      return m_currentPanel;
   }

   /**
    * Each selection of a viewer panel refreshes its device panel and makes it the current panel.
    */
   @Override
   public synchronized PanelParent selectPanel(String panelName)
   {
      PanelParent selectedPanel = super.selectPanel(panelName);
      if (selectedPanel instanceof FreeNavViewerPanel)
      {
         FreeNavViewerPanel freeNavViewerPanel =
            (FreeNavViewerPanel)selectedPanel;
         
         freeNavViewerPanel.refreshDevicePanel(false);
         m_currentPanel = freeNavViewerPanel;
      }
      
      return selectedPanel;
   }

   /**
    * Returns a viewer panel when the graph's device has an interface, otherwise a plain
    * placeholder panel under the same ID.
    */
   public PanelParent createPanel(String panelID) throws Exception
   {
      PanelParent panel = null;
      
      if (isFreeNavViewerPanel(panelID))
      {
         Graph graph = m_graphs.get(panelID);
         if (graph != null)
         {
            // A wait cursor is shown during creation, and the finally block restores the previous
            // cursor even when creation fails.
            Cursor oldCursor = m_mainFrame.getCursor();
            try
            {
               m_mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  
               DeviceIF deviceIF = getMainFrame().getEnsembleManager().getDeviceInterface(graph.getDevice());
               if (deviceIF != null)
               {
                  panel = new FreeNavViewerPanel(m_mainPanel, this, graph, deviceIF);
               }
               else
               {
                  panel = new PanelParent(m_parentPanel, this, getPanelID(graph));
               }
            }
            catch (Exception e)
            {
               Log.error("Unable to create panel for graph"
                  + graph.getID() , e);
               // Rethrown after logging so that the caller still sees the failure.
               throw e;
            }
            finally
            {
               m_mainFrame.setCursor(oldCursor);
            }
         }
         else
         {
            throw new RuntimeException("Invalid graphID for PhoneScout free nav builder. Panel ID: "
               + panelID);
         }
      }
      else
      {
         throw new RuntimeException("Invalid panelID for PhoneScout admin console. Panel ID: "
            + panelID);
      }

      return panel;
   }
   
   public void removePanel(String panelID)
   {
      unTrackAvailablePanel(panelID);
   }
   
   /**
    * Stops tracking every panel the graph was shown under; their IDs hold the devices it had then.
    */
   public void removePanels(Graph graph)
   {
      // A graph shown under devices 3 and 5 has two IDs, and both are untracked.
      for (Map.Entry<String, Graph> entry : m_graphs.entrySet())
      {
         if (entry.getValue() == graph) removePanel(entry.getKey());
      }
   }
   
   /**
    * Builds the panel for the empty ID, which is selected when no graph is shown. It shows the
    * bundled welcome HTML, or an image when the resource is missing or loading it throws.
    */
   public void createEmptyPanel()
   {
      PanelParent emptyPanel =
         new PanelParent(m_parentPanel, this, "", new FlowLayout());
      boolean panelInititalized = false;
      
      try
      {
         URL welcomeURL =
            getClass().getClassLoader().getResource(FreeNavUIDefines.PATH_WELCOME_PANEL);
         if (welcomeURL != null)
         {
            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setPage(welcomeURL);
            textPane.setHighlighter(null);
            JScrollPane scrollPane = new JScrollPane(textPane);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            emptyPanel.setLayout(new BorderLayout());
            emptyPanel.add(scrollPane, BorderLayout.CENTER);
            panelInititalized = true;
         }
      }
      catch (Throwable e)
      {
         Log.error("Unable to display " + FreeNavUIDefines.PATH_WELCOME_PANEL,
            e);
      }
      
      // Fall back to the "no editor selected" image
      if (!panelInititalized)
      {
         emptyPanel.setBackground(new Color(232, 237, 233));
         emptyPanel.add(
            new JLabel(
               new ImageIcon(Config.getFullUrl(Messages.MSG_COMPONENT_IMAGESNOEDITORSELECTEDPNG))));
      }
   }
   
   public static boolean isFreeNavViewerPanel(String panelID)
   {
      // A null ID throws NullPointerException.
      return panelID.startsWith(PREFIX_FREE_NAV_PANEL);
   }
   
   public static String getPanelID(Graph graph)
   {
      // A null graph yields Unknown, which lacks the prefix and so is rejected by createPanel.
      String id = "Unknown";
      if (graph != null)
      {
         id =
            PREFIX_FREE_NAV_PANEL + graph.getID()
               + ":" + graph.getDeviceID();
      }
      return id;
   }
   
   public static int getGraphID(String panelID)
   {
      // Panel IDs have the form PREFIX + graphID + ":" + deviceID
      int start = panelID.indexOf("_") + 1;
      // For FreeNavViewerPanel_12:3, start is 19 and end is 21, which gives 12. Without a colon
      // the rest of the ID is parsed. Non-numeric text throws NumberFormatException.
      int end = panelID.indexOf(":", start);
      return Integer.parseInt(end < 0 ? panelID.substring(start) : panelID.substring(start, end));
   }
}
