/*
 * Arranges a tutorial as one vertical chain of nodes in the context's graph. validateTutorial
 * strips links from parked nodes and sorts the rest by position. It then walks the chain from the
 * root, renumbering and moving each node and linking unlinked nodes on in sorted order, and
 * returns an error string or null. updateNodeOrder renumbers the existing chain. The other helpers
 * walk the same getNextNode chain and read the same grid, in which nodes are parked to the right
 * of a divider at five times the largest node size. Only the two methods that change the layout
 * hold the context's modification lock.
 */
package com.mc.phonescout.tutorial;

import com.mc.common.Log;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.controllers.LinkController;
import com.mc.phonescout.common.controllers.NodeController;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialLinkController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialUIDefines;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TutorialLayoutManager
{
	private final TutorialContext m_context;
	
	public TutorialLayoutManager(TutorialContext context)
	{
		m_context = context;
	}
	
	/**
	 * Returns null on success, or an error message, which can come after nodes have already been
	 * moved, renumbered or relinked through dataOperation.
	 */
	public String validateTutorial(final DataOperation dataOperation)
	{
		try
		{
			m_context.getTutorialModificationLock().lock();

			List<TutorialNodeController> tutorialNodes = new ArrayList<TutorialNodeController>();

			// First check for parked nodes that have "forsoken" links
			for(NodeController nodeController : getTutorialGraphController().getChildNodes())
			{
				if(nodeController instanceof TutorialNodeController)
				{
					TutorialNodeController tutorialNodeController = (TutorialNodeController)nodeController;
					
					// Parked nodes are left out of the chain, and every link they have, incoming
					// and outgoing, is removed.
					if(!tutorialNodeController.isParked())
					{
						tutorialNodes.add(tutorialNodeController);
					}
					else
					{
						// Remove "forsoken" links
						for(LinkController linkController : tutorialNodeController.getIncomingLinks())
						{
							linkController.remove(dataOperation);
						}

						for(LinkController linkController : tutorialNodeController.getOutgoingLinks())
						{
							linkController.remove(dataOperation);
						}
					}
				}
			}

			// Counted before any node is removed from the list. This is the number of non-parked
			// nodes that the final check compares against.
			int tutorialNodesSize = tutorialNodes.size();
			if(tutorialNodesSize == 0)
			{
				return null;
			}

			// reorder node controllers by location (top to bottom, then left to right)
			Collections.sort(tutorialNodes
					, new Comparator<NodeController>()
					{
						// Orders by y first, then by x. For example, (300,100) sorts after
						// (100,100) because yDiff is 0 and xDiff is 200, and both sort before
						// (50,150).
						public int compare(NodeController o1,NodeController o2)
						{
							final int xDiff = o1.getCurrentLocation().x - o2.getCurrentLocation().x;
							final int yDiff = o1.getCurrentLocation().y - o2.getCurrentLocation().y;
							return yDiff != 0 ? yDiff : xDiff;
						}
					});

			Set<Integer> processedNodes = new HashSet<Integer>();
			TutorialNodeController currentNode = getTutorialGraphController().getRootNode();
			int processedCount = 0;

			// With no root, the top-left non-parked node becomes the root.
			if(currentNode == null)
			{
				Log.debug1("Tutorial Validator","Tutorial  " + getTutorialGraphController() + " doesn't have a root node");
				
				if(!tutorialNodes.isEmpty())
				{
					currentNode = tutorialNodes.remove(0);
				}
			}
			
			if(currentNode != null)
			{
				getTutorialGraphController().setNewRootNode(currentNode, dataOperation);
				while(currentNode != null)
				{
					processedCount++;
					// The position and number are set before the checks below, so a node that
					// triggers an error has already been moved.
					currentNode.setNewLocation(getNodeLocation(processedCount), dataOperation);
					currentNode.updateNodeNumber(processedCount);

					// Meeting a graph node id a second time means the chain loops back, or two
					// links lead into this node.
					if(processedNodes.contains(currentNode.getGraphNodeId()))
					{
						return "Validation error: node " + currentNode.getNodeNumber() +" has more then one incoming link"; 
					}

					processedNodes.add(currentNode.getGraphNodeId());
					tutorialNodes.remove(currentNode);

					Set<? extends LinkController> outgoingLinks = currentNode.getOutgoingLinks();
					if (outgoingLinks.size() > 1)
					{
						return "Validation error: node " + currentNode.getNodeNumber() + " has more then one outgoing link";
					}
					else if (outgoingLinks.size() == 1)
					{
						// A single outgoing link is followed to its destination. A destination
						// that resolves to null is rejected as dynamic.
						TutorialLinkController linkController = (TutorialLinkController)outgoingLinks.iterator().next();
						
						TutorialNodeController nextNodeController = linkController.getDestinationNodeController();
						if (nextNodeController != null)
						{
							currentNode = nextNodeController;
						}
						else
						{
							return "Validation error: node " + currentNode.getNodeNumber() + " has a dynamic link";
						}
					}
					else if(!tutorialNodes.isEmpty())
					{
						TutorialNodeController nextNodeController = tutorialNodes.remove(0);
						TutorialLinkController.createLinkControllerInstance(currentNode, nextNodeController, m_context);
						currentNode = nextNodeController;
					}
					else
					{
						// The chain ended with the list empty, but fewer nodes were walked than
						// non-parked nodes counted at the start.
						if(tutorialNodesSize > processedCount)
						{
							return TutorialUIDefines.TEXT_ERROR_NOT_ALL_NODES_PROCESSED;
						}

						currentNode = null;
					}
				}
			}

			return null;
		}
		finally
		{
			m_context.getTutorialModificationLock().unlock();
		}
	}

	/**
	 * Renumbers nodes from 1 along getNextNode and refreshes their views. It moves them into their
	 * slots only when dataOperation is not null.
	 */
	public void updateNodeOrder(DataOperation dataOperation)
	{
		try
		{
			m_context.getTutorialModificationLock().lock();

			Set<TutorialNodeController> processedNodes = new HashSet<TutorialNodeController>();
			TutorialNodeController currentNode = getTutorialGraphController().getRootNode();

			int nodeNumer = 0;

			while(currentNode != null)
			{
				// On a loop it logs the node and stops. Nodes before that point keep their new
				// numbers.
				if(processedNodes.contains(currentNode))
				{
					Log.error(currentNode + " seems to be a part of tutorial loop");

					return;
				}

				processedNodes.add(currentNode);
				nodeNumer++;

				currentNode.updateNodeNumber(nodeNumer);
				
				if(dataOperation != null)
				{
					currentNode.setNewLocation(getNodeLocation(nodeNumer), dataOperation);
				}

				currentNode.refreshViews();

				currentNode = currentNode.getNextNode();
			}
		}
		finally
		{
			m_context.getTutorialModificationLock().unlock();
		}
	}

	/**
	 * Keeps the previous node's x and takes the y of the slot after its number. With no previous
	 * node it returns slot 1.
	 */
	public Point getNextNodeLocation(TutorialNodeController previousNode)
	{
		if(previousNode != null)
		{
			int x = previousNode.getCurrentLocation().x;
			int y = getNodeLocation(previousNode.getNodeNumber() + 1).y;

			return new Point(x, y);
		}

		return getNodeLocation(1);
	}

	/**
	 * Returns the node whose next node is null or already visited, so a loop ends the walk.
	 * Returns null when there is no root.
	 */
	public TutorialNodeController getLastNode()
	{
		Set<TutorialNodeController> visitedNodes = new HashSet<TutorialNodeController>();
		TutorialNodeController currentNode = getTutorialGraphController().getRootNode();

		while(currentNode != null)
		{
			visitedNodes.add(currentNode);
			TutorialNodeController nextNode = currentNode.getNextNode();

			if((nextNode == null) || visitedNodes.contains(nextNode))
			{
				return currentNode;
			}

			currentNode = nextNode;
		}

		return null;
	}

	/**
	 * Walks the chain until a node lies below location.y and returns the node visited before it.
	 * Because previousNode starts as the root, a location above the root returns the root itself.
	 * Returns null with no root.
	 */
	public TutorialNodeController getPreviousNodeByLocation(Point location)
	{
		Set<TutorialNodeController> visitedNodes = new HashSet<TutorialNodeController>();

		TutorialNodeController previousNode = getTutorialGraphController().getRootNode();
		TutorialNodeController currentNode = previousNode;

		while((currentNode != null) && !visitedNodes.contains(currentNode))
		{
			if(location.y < currentNode.getCurrentLocation().y)
			{
				return previousNode;
			}

			visitedNodes.add(currentNode);
			previousNode = currentNode;
			currentNode = currentNode.getNextNode();
		}

		return previousNode;
	}

	/**
	 * Nodes are matched by graph node id. Returns null when the node is the root or is never
	 * reached before the chain ends.
	 */
	public TutorialNodeController getPreviousNode(TutorialNodeController nodeController)
	{
		TutorialNodeController currentNode = nodeController.getParentGraphController().getRootNode();
		TutorialNodeController previousNode = null;

		while((currentNode != null) && (currentNode.getGraphNodeId() != nodeController.getGraphNodeId()))
		{
			previousNode = currentNode;
			currentNode = currentNode.getNextNode();
		}

		return previousNode;
	}

	public boolean isParkedNode(GraphNode node)
	{
		// Uses the layout coordinates stored on the GraphNode, not the controller's current
		// location.
		return isParkedLocation(new Point(node.getLayoutX(), node.getLayoutY()));
	}

	public boolean isParkedLocation(Point location)
	{
		// Strictly greater: a node whose x equals the divider is not parked.
		return (location.x > getParkDividerLocation());
	}

	public int getParkDividerLocation()
	{
		// For example, a maximum node size of 40 puts the divider at x=200.
		return 5 * getTutorialGraphController().getMaxNodeSize();
	}

	/**
	 * Slot n for a gap g sits at x=2g+g/2 and y=2g(n-1)+g. With g=40, x=100, slot 1 is at y=40 and
	 * slot 3 at y=200, so the column lies left of the park divider.
	 */
	private Point getNodeLocation(int nodeNumber)
	{
		int nodeGap = getTutorialGraphController().getMaxNodeSize();
		
		int x = 2 * nodeGap + nodeGap/2;
		int y = 2 * nodeGap * (nodeNumber - 1) + nodeGap;

		return new Point(x, y);
	}

	private TutorialGraphController getTutorialGraphController()
	{
		return m_context.getTutorialGraphController();
	}
}
