package com.mc.phonescout.widgets.impl;

import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.obmodel.Widget;
import com.mc.phonescout.widgets.GraphGenerator;
import com.mc.phonescout.widgets.PhoneCrawler;
import com.mc.phonescout.widgets.helpers.CrawlHelper;
import com.mc.phonescout.widgets.helpers.WidgetConfigurationBase;
import com.mc.phonescout.widgets.helpers.WidgetGraphHelper;

/**
 * A menu Widget that represents a generic grid menu that can scroll within a 
 * smaller region (e.g. a 5x6 grid that can only display 3 rows at a time).
 * 
 */
public class ScrollingGridMenu extends GridMenu
{
	/**
	 * The widget type ID for scrolling grid menu widgets 
	 */
	public static final String WIDGET_TYPE_ID = "ScrllGridMenu";
	
	/**
	 * Parses the widget's XML into a ScrollingGridMenuConfiguration. Null or empty XML gives a
	 * configuration with every field unset. Unparsable XML throws RuntimeException out of this
	 * constructor.
	 */
	public ScrollingGridMenu( Widget widget )
	{
		super( widget, ScrollingGridMenuConfiguration.fromXml( widget.getXml() ) );
	}

	/**
	 * Not intended to be used by client code; this constructor may be useful
	 *  for subclasses that extend/specialize generic menu widgets 
	 * @param widget
	 * @param configuration
	 */
	public ScrollingGridMenu( Widget widget, WidgetConfigurationBase configuration )
	{
		// The configuration must be a ScrollingGridMenuConfiguration or a subclass of it.
		// retrieveGraphGenerator and retrievePhoneCrawler cast to that type and would throw
		// ClassCastException otherwise.
		super( widget, configuration );
	}
	
	/**
	 * @see GridMenu#retrieveGraphGenerator()
	 */
	@Override
	protected GraphGenerator retrieveGraphGenerator()
	{
		ScrollingGridMenuConfiguration configuration = (ScrollingGridMenuConfiguration)m_configuration;
		return( new ScrollingGirdMenuGraphGenerator( m_widget, configuration ) );
	}
	
	/**
	 * @see GridMenu#retrievePhoneCrawler()
	 */
	@Override
	protected PhoneCrawler retrievePhoneCrawler()
	{
		ScrollingGridMenuConfiguration configuration = (ScrollingGridMenuConfiguration)m_configuration;
		return( new ScrollingGridMenuPhoneCrawler( configuration ) );
	}

	/**
	 * The class responsible for graph generation 
	 */
	protected class ScrollingGirdMenuGraphGenerator
		extends GridMenu.GridMenuGraphGenerator
	{
		private final ScrollingGridMenuConfiguration m_configuration;
		
		protected ScrollingGirdMenuGraphGenerator( Widget widget, ScrollingGridMenuConfiguration configuration )
		{
			super( widget, configuration );
			
			// This typed copy shadows the outer m_configuration, so scrolling getters need no
			// cast.
			m_configuration = configuration;
		}
		
		/**
		 * @see GridMenu.GridMenuGraphGenerator#createMenu(Graph graph)
		 */
		@Override
		protected void createMenu( Graph graph )
		{
			createScrollingMenu( graph );
		}
		
		/**
		 * Designed to be overriden by subclasses
		 * @param graph
		 */
		protected void createScrollingMenu( Graph graph )
		{
			WidgetGraphHelper widgetGraphHelper = ScrollingGridMenu.this.retrieveGraphHelper( graph );
			
			int menuWidth = m_configuration.getMenuWidth();
			int menuHeight = m_configuration.getMenuHeight();
			// If RowsOnScreen was never set, unboxing it throws NullPointerException here. That
			// happens before the try block, so it reaches the caller and notifyError is not
			// called.
			int rowsOnScreen = m_configuration.getRowsOnScreen();
			
			int menuSize = menuWidth * menuHeight;
			
			GraphTag menuTag = null;
			
			try
			{
				if( m_configuration.getIsMenuGroup() )
				{
					// The group tag is created only for menu groups and is attached to every node
					// below.
					menuTag = widgetGraphHelper.createMenuTag( "w_" + m_widget.getID() + "_menu_group" );
				}
				
				/*
				 * Calculate the offsets
				 */
				int[] offsetCounts = calculateOffsets( menuHeight, rowsOnScreen );
				
				/*
				 * Generate the individual menu nodes and arrange them in a temporal coordinate system (y-axis on the phone corresponds to time on the graph)
				 */
				GraphNode[][][] menuNodes = new GraphNode[menuWidth][menuHeight][rowsOnScreen];
				// Each offset copy of row j gets its own y, one gap below the previous copy. Slots
				// at o >= offsetCounts[j] stay null; with offsets [1,2,3,2,1] only 9 of the 15 row
				// slots hold nodes.
				int y = getOffsetY();
				for( int j = 0; (j < menuHeight) && !m_isCancelled.get(); j++ )
				{
					for( int o = 0; (o < offsetCounts[ j ]) && !m_isCancelled.get(); o++ )
					{
						// x restarts for every offset copy, so the copies of a row line up column
						// by column.
						int x = getOffsetX();
						for( int i = 0; (i < menuWidth) && !m_isCancelled.get(); i++ )
						{
							// x already advances one gap per column and i * gap adds another, so
							// columns land two gaps apart: offsetX, offsetX + 2g, offsetX + 4g.
							GraphNode node = createMenuNode( widgetGraphHelper, i, j, x + (i * getNodeGap()), y );
							onMenuNode( widgetGraphHelper, node, i, j );
							
							if( menuTag != null )
							{
								widgetGraphHelper.setNodeTags( node, null, null, menuTag );
							}
							
							// Row 0 has exactly one offset copy when rowsOnScreen is at least 1,
							// so the start and root node are set once.
							if( (i == 0) && (j == 0) )
							{
								m_startNode.set( node );
								widgetGraphHelper.setRootNode( node );
							}
							
							menuNodes[ i ][ j ][ o ] = node;
							x += getNodeGap();
							
							// Node creation covers 0-75% of progress. The value depends only on i
							// and j, so it repeats for each offset copy. Width 4, height 5, i = 1,
							// j = 2: 9 / 20 * 75 = 33.75, which rounds to 34.
							m_listenerHelper.notifyProgress( Math.round( (((j * menuWidth) + i) / (float)menuSize) * 75 ));
						}
						
						y += getNodeGap();
						
					} // end for( int o = 0; o < offsetCounts[ j ]; o++ )
					// Together with the gap after the last copy, consecutive rows end up three
					// gaps apart.
					y += 2 * getNodeGap();
				} // end for( int j = 0; j < menuHeight; j++ )
				
				/*
				 * Connect the nodes together
				 */
				for( int j = 0; (j < menuHeight) && !m_isCancelled.get(); j++ )
				{
					for( int o = 0; (o < offsetCounts[ j ]) && !m_isCancelled.get(); o++ )
					{
						for( int i = 0; (i < menuWidth) && !m_isCancelled.get(); i++ )
						{
							GraphNode source = menuNodes[ i ][ j ][ o ];
							
							if( j < rowsOnScreen ) // The upper menu region
							{
								if( o == 0 ) // The top of menu... the following for loop iteration will cover draw the o == 1 case, so just link to the current row's above and below
								{
									if( (j - 1) >= 0 )
									{
										linkUp( widgetGraphHelper, source, menuNodes[ i ][ j - 1 ][ o ] );
									}
									
									/*
									 * If we have height, draw the link between the current node and the beneath it
									 */
									if( (j + 1) < menuHeight )
									{
										linkDown( widgetGraphHelper, source, menuNodes[ i ][ j + 1 ][ o ] );
									}
									
								}
								else // The folks "sandwiched" in the middle, so can go up and down
								{
									/*
									 * If we're not at the top of the menu, draw a link between the current node and the one above it
									 */
									if( menuNodes[ i ][ j - 1 ][ o ] != null )
									{
										linkUp( widgetGraphHelper, source, menuNodes[ i ][ j - 1 ][ o ] );
									}
									else
									{
										// Reached only when o == j. Row j - 1 has j copies
										// (offsets 0..j-1), so the copy one offset lower is used.
										linkUp( widgetGraphHelper, source, menuNodes[ i ][ j - 1 ][ o - 1 ] );
									}
									
									/*
									 * If we're not at the bottom row of visible grid, draw the link between the current node and the one beneath it
									 */
									if( j < (rowsOnScreen - 1) )
									{
										/*
										 * If we're not at the bottom of the menu, draw the link between the current node and the one beneath it
										 */
										if( (j + 1) < menuHeight )
										{
											// Rows above the last visible one have one more copy
											// in the next row (offsetCounts[j + 1] = j + 2), so [j
											// + 1][o] exists.
											linkDown( widgetGraphHelper, source, menuNodes[ i ][ j + 1 ][ o ] );
										}
										
									}
									else // We're at the bottom row of the visible grid
									{
										if( (j + 1) < menuHeight )
										{
											// On the last visible row, down leads to the next
											// row's copy at one offset less.
											linkDown( widgetGraphHelper, source, menuNodes[ i ][ j + 1 ][ o - 1 ] );
										}
									}
								}
							}
							else // can only go up and down within the menu subset...gotta scroll beyond
							{
								// Below the visible region, up targets offset o + 1 of the row
								// above, capped at rowsOnScreen - 1. Down targets offset o - 1 of
								// the row below, floored at 0.
								if( (j - 1) >= 0 )
								{
									/*
									 * If we're not at the top of the menu, draw a link between the current node
									 * and the one SCROLLING UP AS MANY TIMES as we can from where we are
									 */
									linkUp( widgetGraphHelper, source, menuNodes[ i ][ j - 1 ][ Math.min( rowsOnScreen - 1, o + 1 ) ] );
								}
								
								if( (j + 1) < menuHeight )
								{
									/*
									 * If we're not at the bottom of the menu, draw a link between the current node
									 * and the one SCROLLING DOWN AS MANY TIMES as we can from where we are
									 */
									linkDown( widgetGraphHelper, source, menuNodes[ i ][ j + 1 ][ Math.max( 0, o - 1 ) ] );
								}
							}

							/*
							 * If we're not at the end of a row, draw the link between the current node and the one to the right
							 */
							if( (i + 1) < menuWidth )
							{
								// Each adjacent pair is handled once, from its left node, with
								// both the right key pair and the left key pair.
								this.createLinks( widgetGraphHelper,
													menuNodes[ i ][ j ][ o ], menuNodes[ i + 1 ][ j ][ o ],
													m_configuration.getRightKey(),
													m_configuration.getAltRightKey(),
													m_configuration.getLeftKey(),
													m_configuration.getAltLeftKey() );
							}
							
						} // end for( int i = 0; i < menuWidth; i++ )
						
					} // end for( int o = 0; o < offsetCounts[ j]; o++ )
					
					// Linking covers 75-100%, reported once per row. Row 2 of 5 gives 75 + 0.4 *
					// 25 = 85.
					m_listenerHelper.notifyProgress( Math.round( 75 + ((j / (float)menuHeight) * 25) ) );
				} // end for( int j = 0; j < menuHeight; j++ )
				
				// After cancellation onMenuCreated is skipped, and the listener gets only
				// notifyCanceled.
				if( !m_isCancelled.get() )
				{
					onMenuCreated( widgetGraphHelper, menuNodes );
					
					m_listenerHelper.notifyCompleted();
				}
				else
				{
					m_listenerHelper.notifyCanceled();
				}
				
			} // end try
			catch( Exception e )
			{
				// Any exception ends generation with notifyError only. Nodes and links already
				// created are not removed by this method.
				Log.error( "Unable to generate graph for " + m_widget + ": " +  e.getMessage(), e );
				
				m_listenerHelper.notifyError( e.getMessage() );
			}
			
		}

		/**
		 * Called when the scrolling menu nodes are created and all connected to within the graph
		 * @param widgetGraphHelper the widget graph helper
		 * @param nodeGrid the scrolling menu node grid with the following dimensions:
		 * 			[menu_wdith][menu_height][rows_on_screen]
		 */
		protected void onMenuCreated( WidgetGraphHelper widgetGraphHelper, GraphNode[][][] nodeGrid )
		{
		}

		/**
		 * Calculates the offsets are which each individual row on the screen starts
		 * 
		 * @param menuHeight the total menu height
		 * @param rowsOnScreen the number of rows on screen
		 * @return an array containing the calculated offsets
		 */
		protected int[] calculateOffsets( int menuHeight, int rowsOnScreen )
		{
			/*
			 * Calculate the number of items scrolled for each row
			 */
			int[] offsetCounts = new int[ menuHeight ];
			// Counts rise by one per row through the visible rows, stay at rowsOnScreen in the
			// middle, then fall over the last rows. Height 5 with 3 on screen gives [1,2,3,2,1];
			// height 6 gives [1,2,3,3,2,1]. No count exceeds rowsOnScreen, so every offset fits
			// the array's third dimension. rowsOnScreen 0 gives all zeros.
			for( int i = 0; i < menuHeight; i++ )
			{
				int offsetCount = 0;
				if( i < rowsOnScreen )
				{
					offsetCount = i + 1;
				}
				else if( i > (menuHeight - rowsOnScreen) )
				{
					offsetCount = menuHeight - i;
				}
				else
				{
					offsetCount = rowsOnScreen;
				}
				offsetCounts[ i ] = offsetCount;
			}
			return offsetCounts;
		}

		/**
		 * Links the two nodes with the configured up key(s)
		 * @param widgetGraphHelper the widget graph helper
		 * @param from the "from" node
		 * @param to the "to" node
		 */
		protected void linkUp( WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to )
		{
			// The primary key is always linked. The alternate key is linked only when it is
			// non-null and non-empty; linkDown follows the same rule.
			widgetGraphHelper.createLink( from, to, m_configuration.getUpKey(), 0 );
			if( (m_configuration.getAltUpKey() != null) && (m_configuration.getAltUpKey().length() > 0) )
			{
				widgetGraphHelper.createLink( from, to, m_configuration.getAltUpKey(), 0 );
			}
		}

		/**
		 * Links the two nodes with the configured down key(s)
		 * @param widgetGraphHelper the widget graph helper
		 * @param from the "from" node
		 * @param to the "to" node
		 */
		protected void linkDown( WidgetGraphHelper widgetGraphHelper, GraphNode from, GraphNode to )
		{
			widgetGraphHelper.createLink( from, to, m_configuration.getDownKey(), 0 );
			if( (m_configuration.getAltDownKey() != null) && (m_configuration.getAltDownKey().length() > 0) )
			{
				widgetGraphHelper.createLink( from, to, m_configuration.getAltDownKey(), 0 );
			}
		}
	}

	/**
	 * The class responsible for crawling a phone
	 */
	protected class ScrollingGridMenuPhoneCrawler
		extends GridMenu.GridMenuPhoneCrawler
	{
		protected final ScrollingGridMenuConfiguration m_configuration;
		
		protected ScrollingGridMenuPhoneCrawler( ScrollingGridMenuConfiguration configuration )
		{
			super( configuration );
			
			// This typed copy shadows the outer m_configuration.
			m_configuration = configuration;
		}
		
		/**
		 * @see GridMenu.GridMenuPhoneCrawler#crawlPhone(DeviceIF, GraphNode)
		 */
		@Override
		public void crawlPhone( DeviceIF device, GraphNode startNode )	
		{
			crawlScrollingMenu( device, startNode );
		}
		
		/**
		 * Designed to be overriden by subclasses
		 * @param device
		 * @param startNode
		 */
		protected void crawlScrollingMenu( DeviceIF device, GraphNode startNode )	
		{
			CrawlHelper crawlHelper = ScrollingGridMenu.this.retrieveCrawlHelper( device, startNode.getGraph(), m_configuration.getFrameRate() );

			// The whole grid is resolved from the graph before any key is sent. A broken graph
			// therefore fails with RuntimeException before the device receives input.
			GraphNode[][][] menuNodes = buildScrollingMenuNodes( startNode );
			
			/*
			 * At this point, we have all the visible menu nodes on the current screen, so now just cycle
			 */
			int onScreenCount = m_configuration.getRowsOnScreen();
			int menuHeight = m_configuration.getMenuHeight();
			String downKey = m_configuration.getDownKey();
			String upKey = m_configuration.getUpKey();
			
			// Cancellation is checked per row and inside crawlRow. The up and down presses for the
			// current row are still sent after a cancel.
			for( int j = 0; (j < menuHeight) && !m_isCancelled.get(); j++ )
			{
				/*
				 * If the current row is still above the on-screen row threshold, we can simply go down
				 */
				if( j < onScreenCount )
				{
					// crawlRow leaves the cursor at column 0, so one down press reaches the next
					// row.
					crawlRow( crawlHelper, j, 0, menuNodes );
					sendKey( crawlHelper, downKey );
				}
				else
				{
					crawlRow( crawlHelper, j, 0, menuNodes ); // index 0 will be the node at the top of the visible menu

					/*
					 * Scroll up so that we can cycle through the rest of the row
					 */
					for( int o = 1; (o < onScreenCount); o++ )
					{
						// After o up presses the cursor is on the nodes recorded at offset o for
						// this row.
						sendKey( crawlHelper, upKey );
						crawlRow( crawlHelper, j, o, menuNodes );
					}
					
					// Undo the onScreenCount - 1 up presses, then press down once more to reach
					// the next row. With 3 on screen that is two up presses followed by three down
					// presses.
					for( int o = 1; (o < onScreenCount); o++ )
					{
						sendKey( crawlHelper, downKey );
					}
					sendKey( crawlHelper, downKey );
				}
			}

			if( !m_isCancelled.get() )
			{
				m_listenerHelper.notifyCompleted();
			}
			else
			{
				m_listenerHelper.notifyCanceled();
			}
		}

		/**
		 * Cycles through the row specified by j, using the specified menuNodes's row at offset o
		 * @param crawlHelper the crawl helper
		 * @param j the current row being cycled
		 * @param o the index to use for the row being cycled
		 * @param menuNodes the menu nodes
		 */
		protected void crawlRow( CrawlHelper crawlHelper, int j, int o, GraphNode[][][] menuNodes )
		{
			int rowLength = m_configuration.getMenuWidth();
			int totalItems = (m_configuration.getMenuHeight() * m_configuration.getMenuWidth());
			
			String keyRight = m_configuration.getRightKey();
			String keyLeft = m_configuration.getLeftKey();
			for( int i = 0; (i < rowLength) && !m_isCancelled.get(); i++ )
			{
				onMenuNode( crawlHelper, menuNodes[ i ][ j ][ o ], i, j );

				// Right is also pressed after the last column. The rowLength left presses below
				// balance this and return the cursor to column 0, unless a cancel stops the loop
				// first.
				sendKey( crawlHelper, keyRight );
				
				// Progress runs 0-100 by row and column and is identical for every offset of a
				// row. Width 4, height 5, j = 2, i = 1: 9 / 20 * 100 = 45.
				m_listenerHelper.notifyProgress( Math.round( (((j * rowLength) + i) / (float)totalItems) * 100 ) );
			}
			
			for( int i = 0; (i < rowLength) && !m_isCancelled.get(); i++ )
			{
				sendKey( crawlHelper, keyLeft );
			}
		}

		/**
		 * Cycles the rows and columns to build the menu nodes that can be used to cycle through the grid during crawling
		 * 
		 * @param startNode the starting node in the grid/menu
		 * @return a GraphNode 3-dimenstional array [width][height][rows on screen] that represents the menu footprint
		 */
		protected GraphNode[][][] buildScrollingMenuNodes( GraphNode startNode )
		{
			int menuHeight = m_configuration.getMenuHeight();
			int menuWidth = m_configuration.getMenuWidth();
			int rowCount = m_configuration.getRowsOnScreen();
			
			String upKey = m_configuration.getUpKey();
			String downKey = m_configuration.getDownKey();
			
			// [i][j][o] holds the node reached from row j's first node by pressing up o times and
			// then right i times, which is what crawlRow expects at offset o.
			GraphNode[][][] menuNodes = new GraphNode[ menuWidth ][ menuHeight ][ rowCount ];
			GraphNode currentNode = startNode;

			for( int j = 0; (j < menuHeight) && !m_isCancelled.get(); j++ )
			{
				if( currentNode == null )
				{
					throw( new RuntimeException( "Invalid graph: unexpected end of nodes" ) );
				}
				
				if( j < rowCount )
				{
					// buildRow does not move currentNode, so the down step starts from the row's
					// first node.
					buildRow( currentNode, j, 0, menuNodes ); // build the first node
					currentNode = WidgetGraphHelper.getNodeForVKey( currentNode, downKey ); // goto the NEXT row
				}
				else
				{
					buildRow( currentNode, j, 0, menuNodes ); // build the first node
					
					for( int o = 1; (o < rowCount); o++ )
					{
						// This check runs before the up step. A null produced by the last step is
						// caught inside buildRow.
						if( currentNode == null )
						{
							throw( new RuntimeException( "Invalid graph: unexpected end of nodes" ) );
						}
						
						currentNode = WidgetGraphHelper.getNodeForVKey( currentNode, upKey ); // goto the next row up's value
						
						buildRow( currentNode, j, o, menuNodes );
					}

					// currentNode has been moved up rowCount - 1 times. Starting from it would
					// land back in earlier rows.
					currentNode = WidgetGraphHelper.getNodeForVKey( menuNodes[ 0 ][ j ][ 0 ], downKey ); // goto the NEXT row - this link is important in that it navigates from the first node in the row

				}
			}
			
			return menuNodes;
		}

		/**
		 * Starting at startNode, programmatically moves through the starting row represented by j
		 * with an offset position on the screen of o.  While the row is traversed, the 
		 * nodeMenu[][j][o] values are updated with the corresponding node values.
		 *  
		 * @param startNode the row's beginning node
		 * @param j the row being traversed
		 * @param o the offset position
		 * @param nodeMenu the menu nodes
		 */
		protected void buildRow( GraphNode startNode, int j, int o, GraphNode[][][] nodeMenu )
		{
			int menuWidth = m_configuration.getMenuWidth();
			String rightKey = m_configuration.getRightKey();
			
			GraphNode currentNode = startNode;
			for( int i = 0; (i < menuWidth) && !m_isCancelled.get(); i++ )
			{
				// The chain must yield menuWidth nodes. A missing link after the last column is
				// never followed, so it is not checked.
				if( currentNode == null )
				{
					throw( new RuntimeException( "Invalid graph: unexpected end of nodes (row: " + j + ", column:" + i +")" ) );
				}
				
				nodeMenu[ i ][ j ][ o ] = currentNode;
				currentNode = WidgetGraphHelper.getNodeForVKey( currentNode, rightKey );
			}
		}
		
	}

}
