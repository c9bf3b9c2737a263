/*
 * Displays the tutorial graph's node and link views on a JGo canvas, zooms and scrolls it from the
 * mouse wheel and keyboard, and binds key strokes to tutorial actions. JGo view events are routed
 * to handlers that mark node views selected, notify the tutorial context of selected and
 * unselected controllers, and open popup menus. The menus are built fresh on each right click.
 * Changes to the document are queued on the Swing event thread with invokeLater. A shared locked
 * flag stops event handling, and setLocked also switches the mapped actions and the document's
 * modifiability together. When the configuration enables parking, a divider line is painted,
 * right-clicks in the parked area get their own menu, and dragged nodes report their new location
 * through a committed data operation.
 */
package com.mc.phonescout.tutorial.ui.jgo;

import com.mc.common.resource.Messages;
import com.mc.phonescout.common.actions.ClearClipboard;
import com.mc.phonescout.tutorial.TutorialConfiguration;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.actions.AddLastNode;
import com.mc.phonescout.tutorial.actions.AddNodeAfter;
import com.mc.phonescout.tutorial.actions.AddNodeBefore;
import com.mc.phonescout.tutorial.actions.CopyNode;
import com.mc.phonescout.tutorial.actions.CutNode;
import com.mc.phonescout.tutorial.actions.EditPreferences;
import com.mc.phonescout.tutorial.actions.EditTutorialLink;
import com.mc.phonescout.tutorial.actions.EditTutorialNodeMedia;
import com.mc.phonescout.tutorial.actions.PasteNodeAfter;
import com.mc.phonescout.tutorial.actions.PasteToParkingLot;
import com.mc.phonescout.tutorial.actions.RefreshTutorial;
import com.mc.phonescout.tutorial.actions.RemoveSelected;
import com.mc.phonescout.tutorial.actions.SelectAll;
import com.mc.phonescout.tutorial.actions.SplitLastFrame;
import com.mc.phonescout.tutorial.actions.TakeSnapshot;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialViewer;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.DataOperation;
import com.nwoods.jgo.JGoDrawable;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoPen;
import com.nwoods.jgo.JGoSelection;
import com.nwoods.jgo.JGoView;
import com.nwoods.jgo.JGoViewEvent;
import com.nwoods.jgo.JGoViewListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The primary view of the tutorial graph.
 */
public class TutorialGraphView extends JGoView
{
	private static final long serialVersionUID = 1L;

	/** The pixel width of the border. */
	public static final int BORDER = 1;
	
	/** The size of the margin in points. */
	public static final int MARGIN = 4;
	
	/** The pen we use to mark the parking lot location. */
	private static final JGoPen s_dividerPen = new JGoPen( 1, 3, Color.LIGHT_GRAY );
	
	/** The zooming factor to use while zooming in/out. */
	private static final float ZOOM_FACTOR = 0.8f;
	
	/** The stepping percentage to use while moving around with up/down arrow keys. */
	private static final float MOVE_STEP = 0.30f;

	/** Our default configuration. */
	private static final TutorialConfiguration s_configuration = TutorialConfiguration.getInstance();
	
	/** The parent tutorial viewer. */
	private final TutorialViewer m_parent;
	
	/** The tutorial context. */
	private final TutorialContext m_context;
	
	/** The displayable location where the parking dock shall be displayed. */
	private final int m_parkDividerLocation;
	
	/** Contains a set of all mapped action instances. */
	private final List<Action> m_mappedActions = new CopyOnWriteArrayList<Action>();
	
	/** The locked state, which can be used to lock all operations this view handles. */
	private boolean m_isLocked;

	/**
	 * Creates a new instance.
	 * 
	 * @param parent the parent tutorial viewer.
	 * @param graphController the tutorial graph controller.
	 * @param tutorialContext the tutorial context.
	 */
	public TutorialGraphView( TutorialViewer parent, TutorialGraphController graphController, TutorialContext tutorialContext )
	{
		super();
		
		m_isLocked = false;
		m_parent = parent;
		m_context = tutorialContext;
		// Read once into a final field, so the painted divider stays at this x position for the
		// life of the view.
		m_parkDividerLocation = m_context.getTutorialLayoutManager().getParkDividerLocation();
		
		setAutoscrollInsets( UIDefines.INSET_JGOVIEW_AUTOINSET );
		setAutoscrolls( true );
		setGridPen( JGoPen.makeStockPen( new Color( 204, 204, 204 ) ) );
		setHidingDisabledScrollbars( true );
		// The border is drawn on the top and left edges only; bottom and right widths are zero.
		setBorder( BorderFactory.createMatteBorder( BORDER, BORDER, 0, 0, Color.lightGray ) );
		setPrimarySelectionColor( Color.BLUE );
		setSecondarySelectionColor( Color.BLUE );
	
		// Must run after the context is assigned, because every mapped action is constructed with
		// m_context.
		initActions();
	
		// zooming with mouse wheel rotation.
		getCanvas().addMouseWheelListener( new MouseWheelListener()
		{
			public void mouseWheelMoved( MouseWheelEvent e ) 
			{
				// A positive rotation zooms in and a negative one zooms out; a zero rotation does
				// nothing.
				if( e.getWheelRotation() > 0 )
				{
					zoomIn();
				}
				else if( e.getWheelRotation() < 0 )
				{
					zoomOut();
				}
			}
		});
		
		// zooming with ctrl +/- and vertical scrolling with up/down arrow keys.
		addKeyListener( new KeyAdapter()
		{
			public void keyPressed( KeyEvent e )
			{
				handleKeyPress( e );
			}
		});
		
		// The tutorial view listener.
		addViewListener( new JGoViewListener()
		{
			public void viewChanged( JGoViewEvent e )
			{
				// While locked, every view event is dropped, so no selection notifications or
				// popup menus occur.
				if( !m_isLocked )
				{
					// Each listed hint value is sent to one handler; any other hint falls through
					// and is ignored.
					switch( e.getHint() )
					{
						case 20:
							handleSelectionGained( e.getJGoObject() );
							break;
						case 21:
							handleSelectionLost( e.getJGoObject() );
							break;
						case 22:
							handleClick( e );
							break;
						case 23:
							handleDoubleClick();
							break;
						case 24:
							handleBackgroundClick( e );
							break;
						case 26:
							handleSelectionMoved();
							break;
					}
				}
			}
		});
	}
	
	/**
	 * Unloads the view.
	 */
	public void unloadView()
	{
		// Clearing the document is queued on the event thread, so it happens after any view
		// changes already queued there.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				getDocument().deleteContents();
				updateView();
			}
		});
	}
	
	/**
	 * Selects the given node in the view and scrolls it to the visible rectangle.
	 * 
	 * @param node the node to select
	 */
	public void selectNode( final TutorialNodeView node )
	{
		if( node != null )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					// Selection is compared by controller, so a node whose controller is already
					// selected is neither reselected nor scrolled to.
					if( !getSelectedNodes().contains( node.getTutorialNodeController() ) )
					{
						selectObject( node );
						scrollRectToVisible( node.getBoundingRect() );
					}
				}
			});
		}
	}
	
	/**
	 * Adds the link between the two views.
	 * 
	 * @param sourceNode the source view
	 * @param destinationNode the destination view
	 * @param linkView the linking view
	 */
	public void addLinkView( final TutorialNodeView sourceNode, final TutorialNodeView destinationNode, final TutorialLinkView linkView )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// Both nodes are raised and the link is added and then sent to the back, so the
				// link is drawn beneath its end nodes.
				getDocument().bringObjectToFront( sourceNode );
				getDocument().bringObjectToFront( destinationNode );
				getDocument().addObjectAtTail( linkView );
				getDocument().sendObjectToBack( linkView );
			}
		});
	}
	
	/**
	 * Adds the given node view to the document.
	 * 
	 * @param nodeView the node view to add
	 */
	public void addNodeView( final TutorialNodeView nodeView )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				getDocument().addObjectAtHead( nodeView );
			}
		});
	}
	
	/**
	 * Removes the given view from the document.
	 * 
	 * @param view the view to remove.
	 */
	public void removeView( final JGoObject view )
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				// The null check runs inside the queued task, so a null view is silently ignored
				// rather than failing on the event thread.
				if( view != null )
				{
					getDocument().removeObject( view );
					getDocument().update();
					updateView();
				}
			}
		});
	}
	
	/**
	 * Retrieves the current center point.
	 * 
	 * @return Point
	 */
	public Point getCurrentCenter()
	{
		// Adds half the visible size to the view's top-left corner; for example, a position of
		// (100,50) with an 800x600 view rect gives (500,350).
		return new Point( getViewPosition().x + getViewRect().width / 2, getViewPosition().y + getViewRect().height / 2 );
	}
	
	/**
	 * @return the list of currently selected nodes
	 */
	public List<TutorialNodeController> getSelectedNodes()
	{
		// Only node views are collected, and views without a controller are skipped, so the result
		// can be shorter than the selection.
		List<JGoObject> selectedObjects = getSelectedObjects();
		List<TutorialNodeController> result = new ArrayList<TutorialNodeController>( selectedObjects.size( ) );
		
		for( JGoObject object : selectedObjects )
		{
			if( object instanceof TutorialNodeView )
			{
				TutorialNodeController nodeController = ((TutorialNodeView) object).getTutorialNodeController();
				if( nodeController != null )
				{
					result.add( nodeController );
				}
			}
		}
		
		return result;
	}

	/**
	 * @return the list of currently selected links
	 */
	public List<TutorialLinkController> getSelectedLinks()
	{
		// Same filtering as getSelectedNodes but for link views; only links with a non-null
		// controller are returned.
		List<JGoObject> selectedObjects = getSelectedObjects();
		List<TutorialLinkController> result = new ArrayList<TutorialLinkController>( selectedObjects.size( ) );
		
		for( JGoObject object : selectedObjects )
		{
			if( object instanceof TutorialLinkView )
			{
				TutorialLinkController nodeController = ((TutorialLinkView) object).getTutorialLinkController();
				if( nodeController != null )
				{
					result.add( nodeController );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the locked state.
	 * 
	 * @param isLocked whether or not we are locking this view.
	 */
	public void setLocked( boolean isLocked )
	{
		// The flag and the mapped actions change at once on the calling thread, while the layer
		// and document modifiability change later on the event thread.
		m_isLocked = isLocked;
		
		for( Action action : m_mappedActions )
		{
			action.setEnabled( !isLocked );
		}
		
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				getDocument().getDefaultLayer().setModifiable( !isLocked );
				getDocument().getLastLayer().setModifiable( !isLocked );
				getDocument().setModifiable( !isLocked );
				getDocument().update();
			}
		});
	}
	
	/**
	 * Paints the view decorations.
	 * 
	 * @param g2 graphics interface.
	 * @param clipRect the view clip rectangle object.
	 */
	@Override
	protected void paintBackgroundDecoration( Graphics2D g2, Rectangle clipRect )
	{
		super.paintBackgroundDecoration( g2, clipRect );
		
		// The vertical divider is drawn only across the clip rectangle's height, since only that
		// strip is being repainted.
		if( s_configuration.isParkingEnabled() )
		{
			JGoDrawable.drawLine(
				g2, 
				s_dividerPen,
				m_parkDividerLocation,
				clipRect.y,
				m_parkDividerLocation,			
				clipRect.y + clipRect.height );
		}
	}
		
	/**
	 * Returns null for any object that is neither a node view nor a link view; callers use this to
	 * skip such objects.
	 */
	private Controller getController( JGoObject view )
	{
		if( view instanceof TutorialNodeView )
		{
			return ((TutorialNodeView) view).getTutorialNodeController();
		}
		else if( view instanceof TutorialLinkView )
		{
			return ((TutorialLinkView) view).getTutorialLinkController();
		}
		
		return null;
	}

	/**
	 * Handles only node views in the selection; selected links are left alone.
	 */
	private void handleSelectionMoved()
	{
		TutorialNodeController movedController;

		for( JGoObject movedObject : getSelectedObjects() )
		{
			if( movedObject instanceof TutorialNodeView )
			{
				movedController = ((TutorialNodeView) movedObject).getTutorialNodeController();
				if( s_configuration.isParkingEnabled() )
				{
					// Each moved node gets its own data operation, committed right after
					// onNodeMoved, so a multi-node drag produces one operation per node.
					DataOperation dataOperation = m_context.getDataManager().createDataOperation( "node drag-n-drop" );
					movedController.onNodeMoved( movedObject.getLocation(), dataOperation );
					dataOperation.commit();					
				}
				else
				{
					// Without parking, the node's views are refreshed from the controller instead
					// of storing the new location.
					movedController.refreshViews();
				}
			}
		}
	}
	
	private void handleKeyPress( KeyEvent keyEvent )
	{
		int verticalOffset = 0;
		
		// The plus, numeric-pad add and '=' key codes all count as zoom in, but only with Ctrl
		// held.
		if( keyEvent.getKeyCode() == KeyEvent.VK_PLUS || keyEvent.getKeyCode() == KeyEvent.VK_ADD || keyEvent.getKeyCode() == '=' )
		{
			if( keyEvent.isControlDown() )
			{
				zoomIn();
			}
		}
		else if( keyEvent.getKeyCode() == '-' || keyEvent.getKeyCode() == KeyEvent.VK_SUBTRACT )
		{
			if( keyEvent.isControlDown() )
			{
				zoomOut();
			}
		}
		else if( keyEvent.getKeyCode() == KeyEvent.VK_UP )
		{
			// The step is 30% of the visible height; for a 600-pixel view, round(180.0) gives a
			// 180-pixel move up.
			verticalOffset = -Math.round( getViewRect().height * MOVE_STEP );
		}
		else if( keyEvent.getKeyCode() == KeyEvent.VK_DOWN )
		{
			verticalOffset = Math.round( getViewRect().height * MOVE_STEP );
		}
		
		// Called for every key press; for keys other than up and down the offset is zero, so the
		// call only clamps the position to non-negative values.
		moveVisibleRect( 0, verticalOffset );
	}
	
	private void handleBackgroundClick( JGoViewEvent e )
	{
		// right click on the background shows the background menu.
		if( (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0 )
		{
			Point clickLocation = new Point( e.getPointViewCoords().x, e.getPointViewCoords().y );
			// The click point is converted to document coordinates for the parked-area test and
			// the paste location, while the popup still uses the original view coordinates.
			convertViewToDoc( clickLocation );
			
			boolean showParkingLotMenu = false;
			if( s_configuration.isParkingEnabled() )
			{
				showParkingLotMenu = m_context.getTutorialLayoutManager().isParkedLocation( clickLocation );
			}
			
			if( showParkingLotMenu )
			{
				popupMenu( buildBackgroundParkingLotPopupMenu( clickLocation ), e.getPointViewCoords() );
			}
			else
			{
				popupMenu( buildBackgroundPopupMenu( clickLocation ), e.getPointViewCoords() );
			}
		}
	}
	
	private void handleDoubleClick()
	{
		List<JGoObject> selectedObjects = getSelectedObjects();
		// The editor opens only when exactly one object is selected; an empty selection or several
		// objects do nothing.
		if( selectedObjects.size() == 1 )
		{
			Controller controller = getController( selectedObjects.get( 0 ) );
			if( controller != null )
			{
				if( controller instanceof TutorialNodeController )
				{ 
					// The edit action is run directly with a null event instead of being placed in
					// a menu.
					new EditTutorialNodeMedia( this, m_context, (TutorialNodeController) controller ).actionPerformed( null );
				}
				else if( controller instanceof TutorialLinkController )
				{ 
					new EditTutorialLink( this, m_context, (TutorialLinkController) controller ).actionPerformed( null );
				}
			}
		}
	}

	private void handleClick( JGoViewEvent e )
	{
		Controller controller = getController( e.getJGoObject() );
		if( controller != null )
		{
			// The right-click menu depends on the controller type, and the selection notification
			// below fires for any mouse button.
			if( (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0 ) 
			{
				if( controller instanceof TutorialNodeController )
				{
					TutorialNodeController nodeController = (TutorialNodeController) controller;
					// Only a parked node that is not locked gets the reduced menu; a locked parked
					// node gets the full node menu.
					if( nodeController.isParked() && !nodeController.isLocked() )
					{
						popupMenu( buildParkedNodePopupMenu( nodeController ), e.getPointViewCoords() );
					}
					else
					{
						popupMenu( buildNodePopupMenu( nodeController ), e.getPointViewCoords() );
					}
				}
				else if( controller instanceof TutorialLinkController )
				{ 
					popupMenu( buildLinkPopupMenu( (TutorialLinkController) controller ), e.getPointViewCoords() );
				}
			}
			
			m_context.fireControllerSelected( this, controller );
		}
	}
	
	private void handleSelectionLost( JGoObject object )
	{
		if( object instanceof TutorialNodeView )
		{
			((TutorialNodeView) object).setSelected( false );
			// The node's selected flag is cleared and the node repainted before listeners are told
			// it was unselected.
			object.update();
		}
		
		Controller unSelectedController = getController( object );
		if( unSelectedController != null )
		{
			m_context.fireControllerUnSelected( this, unSelectedController );
		}
	}
	
	private void handleSelectionGained( JGoObject goObject )
	{
		if( goObject instanceof TutorialNodeView )
		{
			((TutorialNodeView) goObject).setSelected( true );
			goObject.update();
		}
	
		// The whole selection is queried again after marking the node. One node fires a
		// single-controller notification, several fire the list, and a selection of links only
		// fires nothing here.
		List<TutorialNodeController> selectedControllers = getSelectedNodes();
		if( !selectedControllers.isEmpty() )
		{
			if( selectedControllers.size() == 1 )
			{
				m_context.fireControllerSelected( this, selectedControllers.get( 0 ) );
			}
			else
			{
				m_context.fireControllersSelected( this, selectedControllers );
			}
		}
	}
	
	private void popupMenu( JPopupMenu popupMenu, Point clickPoint )
	{
		// Coordinates are relative to this view component, which is why callers pass view
		// coordinates.
		popupMenu.show( this, clickPoint.x, clickPoint.y );
	}

	private JPopupMenu buildNodePopupMenu( TutorialNodeController nodeController )
	{
		// create the paste after action.
		PasteNodeAfter pasteNode = new PasteNodeAfter( this, m_context, nodeController );
		// The paste entry's enabled state is taken from clipboardHasOneNode when the menu is
		// built, so it reflects the clipboard at the moment of the right click.
		pasteNode.setEnabled( pasteNode.clipboardHasOneNode() );

		JPopupMenu menu = new JPopupMenu();
		menu.add( new EditTutorialNodeMedia( this, m_context, nodeController ) );
		menu.addSeparator();

		menu.add( new AddNodeAfter( this, m_context, nodeController ) );
		menu.add( new AddNodeBefore( this, m_context, nodeController ) );
		
		// The advanced submenu is placed between the add entries and the clipboard entries.
		menu.add( buildAdvancedNodeMenu( nodeController ) );
		
		menu.addSeparator();
		menu.add( pasteNode );
		menu.add( new CopyNode( this, m_context, nodeController ) );
		menu.add( new CutNode( this, m_context, nodeController ) );
		menu.addSeparator();
		menu.add( new RemoveSelected( this, m_context ) );		

		return menu;
	}
	
	private JMenu buildAdvancedNodeMenu( TutorialNodeController nodeController )
	{
		JMenu menu = new JMenu( Messages.MSG_COMPONENT_ADVANCED_2 );
		menu.add( new SplitLastFrame( this, m_context, nodeController ) );
		
		return menu;
	}
	
	/**
	 * Parked nodes get only edit, copy, cut and remove; the add, paste and advanced entries are
	 * left out.
	 */
	private JPopupMenu buildParkedNodePopupMenu( TutorialNodeController nodeController )
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add( new EditTutorialNodeMedia( this, m_context, nodeController ) );
		menu.addSeparator();
		
		menu.add( new CopyNode( this, m_context, nodeController ) );
		menu.add( new CutNode( this, m_context, nodeController ) );
		menu.addSeparator();
		
		menu.add( new RemoveSelected( this, m_context ) );		
		
		return menu;
	}
	
	private JPopupMenu buildLinkPopupMenu( TutorialLinkController linkController )
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add( new EditTutorialLink( this, m_context, linkController ) );
		menu.addSeparator();

		menu.add( new RemoveSelected( this, m_context ) );		
		
		return menu;
	}
	
	private JPopupMenu buildBackgroundPopupMenu( Point location )
	{
		JPopupMenu menu = new JPopupMenu();
		menu.add( new AddLastNode( this, m_context ) );
		menu.addSeparator();
		
		menu.add( new EditPreferences( this, m_context ) );
		
		menu.addSeparator();
		menu.add( new RefreshTutorial( m_parent, m_context ) );
		
		return menu;
	}

	private JPopupMenu buildBackgroundParkingLotPopupMenu( Point location )
	{
		JPopupMenu menu = new JPopupMenu();
		
		// The converted document location is passed so the paste targets the clicked point, and
		// the entry is enabled only when clipboardHasNodes reports nodes.
		PasteToParkingLot pasteToParkingLot = new PasteToParkingLot( this, m_context, location );
		pasteToParkingLot.setEnabled( pasteToParkingLot.clipboardHasNodes() );
		menu.add( pasteToParkingLot );
		
		menu.addSeparator();
		menu.add( new EditPreferences( this, m_context ) );
		
		menu.addSeparator();
		menu.add( new RefreshTutorial( m_parent, m_context ) );
		
		return menu;
	}
	
	/**
	 * Copies the JGo selection into a new list in selection order; with no selection it returns
	 * Collections.emptyList(), which cannot be modified.
	 */
	private List<JGoObject> getSelectedObjects()
	{
		JGoSelection selection = getSelection();
		if( selection != null && selection.getNumObjects() > 0 )
		{
			List<JGoObject> selectedObjects = new ArrayList<JGoObject>( selection.getNumObjects() );
			for( JGoListPosition pos = selection.getFirstObjectPos(); pos != null; pos = selection.getNextObjectPos( pos ) )
			{
				selectedObjects.add( selection.getObjectAtPos( pos ) );
			}

			return selectedObjects;
		}
		
		return Collections.emptyList();
	}

	private void initActions()
	{
		// Map actions.
		mapAction( "ctrl A", new SelectAll( this, m_context ) );
		// These actions get no node controller, unlike the popup menu versions built per node.
		mapAction( "ctrl N", new AddLastNode( this, m_context ) );
		mapAction( "ctrl C", new CopyNode( this, m_context ) );
		mapAction( "ctrl X", new CutNode( this, m_context ) );
		mapAction( "ctrl T", new TakeSnapshot( this, m_context ) );
		mapAction( "ctrl V", new PasteToParkingLot( this, m_context ) ); 
		mapAction( "DELETE", new RemoveSelected( this, m_context ) );
		// The graph controller, its graph and the device must already be available from the
		// context when the view is constructed.
		mapAction( "ESCAPE", new ClearClipboard( m_context, m_context.getTutorialGraphController().getGraph().getDevice() ) );
	}
	
	private void mapAction( String keyStroke, Action action )
	{
		// Stored so that setLocked can enable or disable every key-bound action.
		m_mappedActions.add( action );
		// The action's toString is the key that links the input map to the action map, so two
		// actions with equal strings would share one action map entry.
		getInputMap().put(
			KeyStroke.getKeyStroke( keyStroke ), 
			action.toString() );
		getActionMap().put(
			action.toString(), 
			action );
	}
	
	/**
	 * Zooms into the graph view, keeping the vertical center of the view.
	 */
	private void zoomIn()
	{
		// Divides by 0.8 and rounds to two decimals; for example, 1.0 becomes 1.25.
		double newscale = getScale() / ZOOM_FACTOR;
		newscale = Math.rint( newscale * 100 ) / 100;
		// At small scales rounding can cancel the increase: 0.01 / 0.8 = 0.0125 rounds back to
		// 0.01, so the scale is bumped by one hundredth to 0.02.
		if ( newscale <= getScale() )
		{
			newscale = Math.rint( getScale() * 100 + 1 ) / 100;
		}
		Rectangle oldRect = getViewRect();
		setScale( newscale );
		// The view rect shrinks as the scale grows, so the top moves down by half the shrink; a
		// 600 to 480 height change shifts y by 60.
		setViewPosition( getViewPosition().x, getViewPosition().y + ( oldRect.height - getViewRect().height ) / 2 );
	}

	/**
	 * Zooms out of the graph view, keeping the vertical center of the view. The document is grown so that it is
	 * at least as high as the resulting view rectangle.
	 */
	private void zoomOut()
	{
		// Multiplies by 0.8 and rounds to two decimals. There is no bump here, so at 0.02 the
		// result 0.016 rounds back to 0.02 and the scale stays the same.
		double newscale = getScale() * ZOOM_FACTOR;
		newscale = Math.rint( newscale * 100 ) / 100;
		Rectangle oldRect = getViewRect();
		setScale( newscale );
		// The top moves up by half the growth in height; a 480 to 600 change shifts y by -60.
		setViewPosition( getViewPosition().x, getViewPosition().y - ( getViewRect().height - oldRect.height ) / 2 );
		// If the enlarged view now reaches past the document's bottom, the document height is
		// grown to match, and its width is kept.
		if ( getViewRect().getMaxY() > getDocument().getDocumentSize().getHeight() )
		{
			getDocument().setDocumentSize( (int) getDocument().getDocumentSize().getWidth(), (int) getViewRect().getMaxY() );
		}
	}

	/**
	 * Helper to scroll the view rect, used in arrow key handling.
	 * 
	 * @param horizontalOffset the horizontal offset (use 0 if you are changing the vertical offset only).
	 * @param verticalOffset the vertical offset (use 0 if you are changing the horizontal offset only).
	 */
	private void moveVisibleRect( int horizontalOffset, int verticalOffset )
	{
		// ensure we do not move before the document origin
		int newXLocation = Math.max( getViewPosition().x + horizontalOffset, 0 );
		// Clamps only at zero, so a view at y 100 moving by -180 stops at 0; no upper bound is
		// applied here.
		int newYLocation = Math.max( getViewPosition().y + verticalOffset, 0 );
		setViewPosition( newXLocation, newYLocation ); 
	}
	
}
