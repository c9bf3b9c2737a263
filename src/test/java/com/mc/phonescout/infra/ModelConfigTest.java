package com.mc.phonescout.infra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mc.common.resource.Messages;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.StudioFixture;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.phonescout.freenav.ui.FreeNavMainPanel;
import com.mc.phonescout.freenav.ui.tree.DeviceWrapper;
import com.mc.phonescout.freenav.ui.tree.FreeNavTree;
import com.mc.phonescout.widgets.impl.ListMenuConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

/**
 * The data model (issue 4) and the common replacement (issue 3) as the project's classes use them.
 */
public class ModelConfigTest
{
   /** A graph made through GraphHelper, with two nodes and a link: found by id, changed and rolled back, deleted with its nodes. */
   @Test
   public void graphIsFoundChangedRolledBackAndDeletedWithItsNodes() throws Exception
   {
      DataAccess access = StudioFixture.app().getDataAccess();
      Device device = (Device)access.getTrackingObjects(Device.class)[0];
      access.beginTransaction("infra graph");
      Graph graph = GraphHelper.createNewGraph(GraphHelper.getNextAvailableName("Infra model", access), device,
         GraphHelper.GRAPH_TYPE_PRIMARY, access);
      GraphNode source = graph.newGraphNode();
      GraphNode destination = graph.newGraphNode();
      GraphLink link = source.newGraphLink();
      link.setSourceGraphNode(source);
      link.setDestinationGraphNode(destination);
      link.setKeyVirtualID("Down");
      graph.setRootGraphNode(source);
      access.commit();
      assertFalse(access.hasReadyXacts());

      assertTrue(graph.getID() > 0 && source.getID() > 0 && link.getID() > 0);
      assertSame(graph, access.findObject(Graph.class, graph.getID()));
      assertSame(link, access.findObject(GraphLink.class, link.getID()));
      assertTrue(GraphHelper.getAllGraphs(access).contains(graph));
      assertEquals(Arrays.asList(source, destination), Arrays.asList(graph.getGraphNodes()));
      assertArrayEquals(new GraphLink[] { link }, source.getSourceGraphLinks());

      String name = graph.getName();
      access.beginTransaction("infra change");
      assertTrue(access.hasReadyXacts());
      graph.setName(name + " changed");
      destination.delete();
      GraphNode extra = graph.newGraphNode();
      access.rollback();
      assertFalse(access.hasReadyXacts());
      assertEquals(name, graph.getName());
      assertFalse(destination.isDeletedObject());
      assertSame(destination, link.getDestinationGraphNode());
      assertNull(access.findObject(GraphNode.class, extra.getID()));
      assertEquals(2, graph.getGraphNodes().length);

      int customerGraphs = access.getCustomer().getCustomerGraphs().length;
      access.beginTransaction("infra delete");
      graph.delete();
      access.commit();
      assertTrue(graph.isDeletedObject() && source.isDeletedObject() && destination.isDeletedObject() && link.isDeletedObject());
      assertFalse(GraphHelper.getAllGraphs(access).contains(graph));
      assertEquals(customerGraphs - 1, access.getCustomer().getCustomerGraphs().length);
   }

   /** Moving the Widget Builder's divider writes its place to the settings file, where the next start reads it. */
   @Test
   public void dividerPlaceIsSavedInSettingsFile() throws Exception
   {
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      JSplitPane split = StudioFixture.find(StudioFixture.showing(FreeNavMainPanel.class), JSplitPane.class).get(0);
      int old = split.getDividerLocation();
      StudioFixture.onEdt(() -> { split.setDividerLocation(old + 17); return null; });
      Properties saved = new Properties();
      try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".phonescout-studio.properties")))
      {
         saved.load(in);
      }
      StudioFixture.onEdt(() -> { split.setDividerLocation(old); return null; });
      assertEquals(String.valueOf(old + 17), saved.getProperty("freenav.mainDivLoc"));
   }

   /** A widget configuration written to XML (DataNode) reads back exactly, tabs, line breaks and markup included. */
   @Test
   public void widgetConfigurationXmlRoundTripsExactly() throws Exception
   {
      class Written extends ListMenuConfiguration
      {
         Written()
         {
            m_savedFields = new HashSet<String>();
         }

         String xml()
         {
            return toXml();
         }
      }
      Written written = new Written();
      written.setMenuLength(7);
      written.setIsCyclic(true);
      written.setOrientation("\tvertical\n  <a & \"b\"> ");
      written.setUpKey("Up\t");
      written.setWidgetCategory("Menus");
      written.setSaved("UpKey", true);

      ListMenuConfiguration read = ListMenuConfiguration.fromXml(written.xml());
      assertEquals(7, (int)read.getMenuLength());
      assertTrue(read.getIsCyclic());
      assertEquals("\tvertical\n  <a & \"b\"> ", read.getOrientation());
      assertEquals("Up\t", read.getUpKey());
      assertEquals("Menus", read.getWidgetCategory());
      assertNull(read.getDownKey());
      assertNull(read.getAnimationWaitTime(), "a value never written stays unset");
      assertNull(read.getCaptureAnimation());
      assertTrue(read.isSaved("UpKey"));
      assertFalse(read.isSaved("DownKey"));
   }

   /** Messages.bind fills the placeholder of the device item's tooltip. */
   @Test
   public void deviceTooltipIsBoundFromMessages() throws Exception
   {
      StudioFixture.selectCard(Messages.MSG_COMPONENT_FREENAV_BUILDER);
      FreeNavTree tree = StudioFixture.showing(FreeNavTree.class);
      DeviceWrapper device = (DeviceWrapper)((DefaultMutableTreeNode)((DefaultMutableTreeNode)tree.getModel().getRoot()).getChildAt(0)).getUserObject();
      int mcd = ((Device)device.getDataObject()).getJumperPosition();
      assertEquals(Messages.MSG_COMPONENT_MCD_0.replace("{0}", String.valueOf(mcd)), device.getTooltip());
   }
}
