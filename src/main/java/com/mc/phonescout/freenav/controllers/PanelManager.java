package com.mc.phonescout.freenav.controllers;

import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.freenav.FreeNavContext;
import com.mc.phonescout.freenav.actions.TogglePanel;
import com.mc.phonescout.freenav.ui.panels.ObjectInspectorPanel;
import com.mc.phonescout.freenav.ui.panels.PhonePanel;
import com.mc.phonescout.freenav.ui.panels.WidgetsPanel;
import com.mc.ui.framework.controllers.Controller;

import java.util.List;

/**
 * PanelManager manages the panels displayed by FreeNav mode:
 *    - PhonePanel
 *    - WidgetsPanel
 *    - ObjectInspectorPanel
 *    
 */
public class PanelManager
{
   /**
    * Construct a PanelManager object (for the specifed context)
    *
    * @param context    FreeNavContext object
    */
   public PanelManager( FreeNavContext context )
   {
      // Save off the context
      m_context = context;

      // Create the default panels for free-nav mode
      m_phonePanel = new PhonePanel( m_context, m_context.getDeviceIF() );
      // Only the phone panel is opened at start, which matches the initial shown flags below.
      m_phonePanel.displayPanel();
      
      m_inspectorPanel = new ObjectInspectorPanel( m_context );
      // The inspector follows selection changes made anywhere in the context, not only those
      // passed to showObjectInspector.
      m_context.addSelectionListener( m_inspectorPanel );
      m_widgetPanel = new WidgetsPanel( m_context );

      // Register common actions
      m_context.registerCommonAction( "ctrl 1", new TogglePanel( m_context.getMainFrame(), m_phonePanel ) );
      m_context.registerCommonAction( "ctrl 2", new TogglePanel( m_context.getMainFrame(), m_widgetPanel ) );
      m_context.registerCommonAction( "ctrl 3", new TogglePanel( m_context.getMainFrame(), m_inspectorPanel ) );
   }
   
   /**
    * Throw up the ObjectInspectorPanel for the specified controller(s).
    *
    * @param controller  Controller(s) to display
    */
   public void showObjectInspector(List<? extends Controller> controller)
   {
      // Tell the inspector to show the selected controller
      
      if ( ( controller != null ) && ( !controller.isEmpty() ) )
      {
         // Reached only for a non-empty list; a null or empty one leaves the inspector untouched.
         m_inspectorPanel.displayPanel();
         
         // One controller goes through the single-selection call and several through the list
         // call; the parent is null in both.
         if ( controller.size() == 1 )
         {
            m_inspectorPanel.controllerSelected( null, controller.get( 0 ) );
         }
         else
         {
            m_inspectorPanel.controllersSelected( null, controller );
            
         }
      }
   }

   /**
    * Refreshes the phone panel; the flag is not used.
    */
   public void refreshPhonePanel(boolean attemptPowerUp)
   {
      m_phonePanel.refreshDevicePanel();
   }
   
   
   public void addVirtualModeListener( PhonescoutDeviceOuterPane.VirtualModeListener listener )
   {
      m_phonePanel.setVirtualModeListener( listener );
   }
   
   
   public void restorePanels()
   {
      if ( m_phonePanelShown && m_phonePanel != null )
      {
         m_phonePanel.refreshDevicePanel();
         m_phonePanel.displayPanel();
      }

      if ( m_widgetPanelShown && m_widgetPanel != null )
      {
         m_widgetPanel.displayPanel();
      }

      if ( m_inspectorPanelShown && m_inspectorPanel != null )
      {
         m_inspectorPanel.displayPanel();
      }
   }
   
   public void hidePanels()
   {
      if ( m_phonePanel != null )
      {
         // Visibility is recorded before hiding so restorePanels reopens only what was open. A
         // second call without a restore in between records every panel as hidden.
         m_phonePanelShown = m_phonePanel.isVisible();
         m_phonePanel.hidePanel();
      }
      
      if ( m_widgetPanel != null )
      {
         m_widgetPanelShown = m_widgetPanel.isVisible();
         m_widgetPanel.hidePanel();
      }
      
      if ( m_inspectorPanel != null )
      {
         m_inspectorPanelShown = m_inspectorPanel.isVisible();
         m_inspectorPanel.hidePanel();
      }
   }

   // Private members

   private final FreeNavContext   m_context;
   private final PhonePanel       m_phonePanel;
   private final ObjectInspectorPanel    m_inspectorPanel;
   private final WidgetsPanel     m_widgetPanel;
   
   //we need to know if these panels are showing so that we can re-display properly
   private boolean                m_phonePanelShown              = true; //phone panel always shown at start
   private boolean                m_inspectorPanelShown          = false;
   private boolean                m_widgetPanelShown             = false;
   
}
