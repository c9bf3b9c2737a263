package com.mc.phonescout.tutorial.ui.jgo;

import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.nwoods.jgo.JGoBrush;
import com.nwoods.jgo.JGoLabeledLink;
import com.nwoods.jgo.JGoLinkLabel;
import com.nwoods.jgo.JGoPen;

import java.awt.Color;

import javax.swing.SwingUtilities;

/**
 * The single jgo tutorial link view.
 */
public class TutorialLinkView extends JGoLabeledLink
{
	private static final long serialVersionUID = 1L;

	/** The tutorial link controller. */
	private final transient TutorialLinkController m_tutorialLinkController;
	
	/** Keep track of whether or not the tutorial node material has any keys. */
	private transient boolean m_hasNoKeys;
	
	/** The link label. */
	private transient String m_linkLabel;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param tutorialLinkController the tutorial link controller.
	 */
	public TutorialLinkView( TutorialLinkController tutorialLinkController )
	{
		super();
		// The controller is transient and is not serialized with the link.
		m_tutorialLinkController = tutorialLinkController;
		setAvoidsNodes( true );
		setJumpsOver( true );
		// Arrowhead at the destination end only. The link cannot be dragged on its own.
		setArrowHeads( false, true );
		setWidth( 2 );
		setDraggable( false );
	}
	
	/**
	 * @return the tutorial link controller.
	 */
	public TutorialLinkController getTutorialLinkController()
	{
		return m_tutorialLinkController;
	}
	
	/**
	 * Updates the ports for this link
	 * 
	 * @param sourceNode the source node view
	 * @param destinationNode the destination node view
	 * @param forceUpdate whether to set the ports even if they are unchanged
	 */
	public void updatePorts( final TutorialNodeView sourceNode, final TutorialNodeView destinationNode, final boolean forceUpdate )
	{
		// Deferred to the Swing event thread. Both nodes must be non-null when the task runs. A
		// port is reassigned only when it differs, unless forceUpdate is set.
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				if( getFromPort() != sourceNode.getPort() || forceUpdate )
				{
					setFromPort( sourceNode.getPort() );
				}

				if( getToPort() != destinationNode.getPort() || forceUpdate )
				{
					setToPort( destinationNode.getPort() );
				}
					
				update();
			}
		});
	}
	
	/**
	 * Sets the link label.
	 * 
	 * @param linkLabel the label entry.
	 */
	public void setLinkLabel( String linkLabel )
	{
		// Stored only. Nothing is shown until updateView runs.
		m_linkLabel = linkLabel;
	}
	
	/**
	 * Sets the has-no-keys flag. Does not update the UI.
	 * 
	 * @param hasNoKeys whether the link has no keys
	 */
	public void setHasNoKeys( boolean hasNoKeys )
	{
		// Call updateView afterwards for the change to show.
		m_hasNoKeys = hasNoKeys;
	}
	
	/**
	 * Updates the view.
	 */
	public void updateView()
	{
		SwingUtilities.invokeLater( new Runnable()
		{
			public void run()
			{
				if( m_hasNoKeys )
				{
					setBrush( new JGoBrush( 65535, Color.LIGHT_GRAY ) );
					setPen( new JGoPen( 1, 5, Color.LIGHT_GRAY ) );
					setWidth( 5 );
				}
				else
				{
					setBrush( new JGoBrush( 65535, Color.BLACK ) );
					setPen( new JGoPen( 65535, 2, Color.BLACK ) );
				}
				
				// update the label as necessary.
				boolean labelUpdateRequired = false;
				String currentText = getToLabel() != null ? ((JGoLinkLabel) getToLabel()).getText() : null;
				// The label is rebuilt only when its text differs. A null stored label removes an
				// existing label. An empty stored label adds none when none exists, but replaces
				// existing text with an empty label.
				if( currentText != null && !currentText.equals( m_linkLabel ) )
				{
					labelUpdateRequired = true;
				}
				else if( currentText == null && (m_linkLabel != null && m_linkLabel.length() > 0) )
				{
					labelUpdateRequired = true;
				}
				if( labelUpdateRequired )
				{
					JGoLinkLabel label = m_linkLabel != null ? new JGoLinkLabel( m_linkLabel ) : null;
					if( label != null )
					{
						label.setFontSize( 20 );
						label.setHeight( 24 );
					}
					
					setToLabel( label );
				}				
					
				update();
			}
		});
	}
	
}
