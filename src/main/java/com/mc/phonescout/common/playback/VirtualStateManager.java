/*
 * Tracks the current node of a graph during playback and turns user input (virtual keys, touches,
 * drags) into links to follow. Lookup tries the current node's own links first, then GRAPH-scoped
 * common links of the node's graph, then GLOBAL-scoped common links of the root graph. Following a
 * link with a destination moves there and pushes the old node on a history stack. A link without a
 * destination but with a group or subgroup tag type pops back through that history instead. For
 * each menu tag, the last node entered is remembered so that re-entering the menu resumes there.
 */
package com.mc.phonescout.common.playback;

import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.common.DragArea;
import com.mc.phonescout.common.TouchArea;
import com.mc.phonescout.common.helpers.TouchAreaHelper;
import com.mc.phonescout.common.playback.VirutalUserInput.DragInput;
import com.mc.phonescout.common.playback.VirutalUserInput.TouchInput;
import com.mc.phonescout.common.playback.VirutalUserInput.VKeyInput;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class VirtualStateManager {

	/**
	 * Guards the current state, the history stack and the menu map, so each lookup or transition
	 * reads and updates them as one step.
	 */
	private final Lock m_transitionLock = new ReentrantLock();
	private final Graph m_rootGraph;
	private GraphNode m_currentState = null;
	/**
	 * History of earlier states: a normal transition pushes the state it leaves, and a tag-based
	 * back transition pops from the top.
	 */
	private Stack<GraphNode> m_stateStack = new Stack<GraphNode>();
	/**
	 * Maps a menu tag id to the node last entered with that tag; entries may later point to
	 * deleted nodes, which getMenuState treats as absent.
	 */
	private Map<Integer, GraphNode> m_menuState = new HashMap<Integer, GraphNode>();

	/**
	 * Playback starts with no current state, so lookups return nothing until a state is set; the
	 * root graph supplies the GLOBAL-scoped links.
	 */
	VirtualStateManager(Graph rootGraph) {
		if(rootGraph == null) {
			throw new IllegalArgumentException("No root graph specified");
		}
		m_rootGraph = rootGraph;
	}

	/**
	 * Returns the links from the current state whose key matches the input, or an empty set when
	 * there is no current state. Scopes are fallbacks, not merged: if a node link for key OK
	 * matches, GRAPH and GLOBAL links for OK are never checked.
	 */
	Collection<VirtualTransition> findPossibleTransitions(VirutalUserInput userInput) {
		if(userInput == null) {
			throw new IllegalArgumentException("No user input specified");
		}

		try {
			m_transitionLock.lock();

			Collection<VirtualTransition> foundTransitions = new HashSet<VirtualTransition>();
			if(m_currentState != null) {
				for(GraphLink graphLink : PhoneScoutUtils.getSourceGraphLinks(m_currentState)) {
					String keyVirtualId = graphLink.getKeyVirtualID();
					if(virutalKeyMatches(keyVirtualId, userInput)) {
						foundTransitions.add(new VirtualTransition(graphLink));
					}
				}

				//If nothing matched at the state-level we try to figure out if there are common or global transitions for the current node

				if(foundTransitions.isEmpty()) {
					for(GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_currentState.getGraph())) {
						if("GRAPH".equals(commonLink.getLinkScope())) {
							String keyVirtualId = commonLink.getKeyVirtualID();
							if(virutalKeyMatches(keyVirtualId, userInput)) {
								foundTransitions.add(new VirtualTransition(commonLink));
							}
						}
					}
				}

				if(foundTransitions.isEmpty()) {
					// Last fallback: GLOBAL-scoped links always come from the root graph, whatever
					// graph the current node belongs to.
					for(GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_rootGraph)) {
						if("GLOBAL".equals(commonLink.getLinkScope())) {
							String keyVirtualId = commonLink.getKeyVirtualID();
							if(virutalKeyMatches(keyVirtualId, userInput)) {
								foundTransitions.add(new VirtualTransition(commonLink));
							}
						}
					}
				}
			}

			return foundTransitions;
		} finally {
			m_transitionLock.unlock();
		}
	}

	/**
	 * Unlike findPossibleTransitions, gathers every node, GRAPH and GLOBAL link without matching
	 * any input and without stopping at the first scope that has entries.
	 */
	Collection<VirtualTransition> findAllTransitions() {
		Collection<VirtualTransition> foundTransitions = new HashSet<VirtualTransition>();

		try {
			m_transitionLock.lock();

			if(m_currentState != null) {
				for(GraphLink graphLink : PhoneScoutUtils.getSourceGraphLinks(m_currentState)) {
					foundTransitions.add(new VirtualTransition(graphLink));
				}
				for(GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_currentState.getGraph())) {
					if("GRAPH".equals(commonLink.getLinkScope())) {
						foundTransitions.add(new VirtualTransition(commonLink));
					}
				}
				for(GraphCommonLink commonLink : PhoneScoutUtils.getCommonGraphLinks(m_rootGraph)) {
					if("GLOBAL".equals(commonLink.getLinkScope())) {
						foundTransitions.add(new VirtualTransition(commonLink));
					}
				}
			}
		} finally {
			m_transitionLock.unlock();
		}

		return foundTransitions;
	}

	/**
	 * Moves to the state a transition leads to and returns it; a null transition changes nothing.
	 * If the link has neither a destination nor a positive tag type, null is returned and becomes
	 * the current state, with any previous state pushed.
	 */
	GraphNode followTransition(VirtualTransition transition) {
		if(transition == null) {
			return m_currentState;
		}

		try {
			m_transitionLock.lock();

			// Exactly one of the two link fields is set, depending on which VirtualTransition
			// constructor built it.
			GraphNode destinationNode = transition.graphLink != null ? transition.graphLink.getDestinationGraphNode() : transition.commonLink.getDestinationGraphNode();
			GraphNode newState = null;

			boolean rememberCurrentState = true;
			if(destinationNode != null) {
				newState = destinationNode;
			} else if(m_currentState != null) {
				// Type 2 pops history by the current node's group tag id and type 3 by its
				// subgroup tag id; any other positive value throws, and zero or less leaves
				// newState null.
				int tagType = transition.graphLink != null ? transition.graphLink.getGraphTagTypeWID() : transition.commonLink.getGraphTagTypeWID();
				if(tagType > 0) {
					int tagID;
					if(tagType == 2) {
						tagID = m_currentState.getGroupGraphTagWID();
					} else if(tagType == 3) {
						tagID = m_currentState.getSubgroupGraphTagWID();
					} else {
						throw new IllegalArgumentException("Unknown tag type: " + tagType);
					}
					newState = popNodes(tagID, tagType);
					// The state being left is not pushed, so a back move really shortens the
					// history.
					rememberCurrentState = false;
				}
			}

			// A node carrying a menu tag, entered from outside that menu, is swapped for the node
			// last remembered under that tag. If none is remembered, or it was deleted, it is kept.
			if(newState != null && newState.getMenuGraphTagWID() != 0
					&& (m_currentState == null || m_currentState.getMenuGraphTagWID() != newState.getMenuGraphTagWID())) {
				GraphNode menuState = getMenuState(newState.getMenuGraphTagWID());
				newState = menuState != null ? menuState : newState;
			}

			// Also stores a menu-tagged newState in the menu map, which is where the swap above
			// looks it up later.
			setNewState(newState, rememberCurrentState);

			return newState;
		} finally {
			m_transitionLock.unlock();
		}
	}

	/**
	 * Takes the lock and pushes any current state, just like a normal transition.
	 */
	void setNewState(GraphNode newState) {
		try {
			m_transitionLock.lock();

			setNewState(newState, true);
		} finally {
			m_transitionLock.unlock();
		}
	}

	void clearState() {
		m_currentState = null;
		m_stateStack.clear();
		m_menuState.clear();
	}

	/**
	 * Dispatches on the runtime input type; a null or empty key never matches, and neither does an
	 * input of any other type.
	 */
	private boolean virutalKeyMatches(String virualKey, VirutalUserInput userInput) {
		if(virualKey == null || virualKey.length() < 1) {
			return false;
		} else if(userInput instanceof VKeyInput) {
			return virutalKeyMatches(virualKey, (VKeyInput) userInput);
		} else if(userInput instanceof DragInput) {
			return virutalKeyMatches(virualKey, (DragInput) userInput);
		} else if(userInput instanceof TouchInput) {
			return virutalKeyMatches(virualKey, (TouchInput) userInput);
		} else {
			return false;
		}
	}

	/**
	 * The key is parsed into a DragArea; both points must lie inside it and the direction computed
	 * from start to end must equal the area's direction.
	 */
	private boolean virutalKeyMatches(String virualKey, DragInput userInput) {
		if(DragArea.isDragVirtualKey(virualKey)) {
			DragArea dragArea = new DragArea(virualKey);
			boolean pointsInside = dragArea.contains(userInput.startPoint) && dragArea.contains(userInput.endPoint);
			boolean directionMatches = dragArea.direction == TouchAreaHelper.getDragDirection(userInput.startPoint, userInput.endPoint);

			return pointsInside && directionMatches;
		} else {
			return false;
		}
	}

	/**
	 * Only touch keys can match, and only when the parsed area contains the touched point.
	 */
	private boolean virutalKeyMatches(String virualKey, TouchInput userInput) {
		if(TouchArea.isTouchVirutalKey(virualKey)) {
			TouchArea touchArea = new TouchArea(virualKey);
			return touchArea.contains(userInput.point);
		} else {
			return false;
		}
	}

	/**
	 * A key may list alternatives separated by slashes, each compared exactly and
	 * case-sensitively. Example: key UP/DOWN matches input DOWN but not down.
	 */
	private boolean virutalKeyMatches(String virualKey, VKeyInput userInput) {
		StringTokenizer tokenizer = new StringTokenizer(virualKey, "/");
		while(tokenizer.hasMoreElements()) {
			final String currentKey = tokenizer.nextToken();
			if(currentKey.equals(userInput.virtualKey)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pops while the top entry carries tagId in its group (type 2) or subgroup (type 3) field, and
	 * returns the first popped entry whose tag differs. Example: stack [A(g1), B(g5), C(g5)] with
	 * tagId 5 pops C, B and A and returns A. If the stack empties first, the last popped node is
	 * returned even if it matches. An empty stack or a deleted result yields null.
	 */
	private GraphNode popNodes(int tagId, int tagType) {
		GraphNode currentNode = m_stateStack.isEmpty() ? null : m_stateStack.peek();
		if(currentNode != null) {
			if(tagType == 2) {
				while(currentNode != null && currentNode.getGroupGraphTagWID() == tagId && !m_stateStack.isEmpty()) {
					currentNode = m_stateStack.pop();
				}
			} else if(tagType == 3) {
				while(currentNode != null && currentNode.getSubgroupGraphTagWID() == tagId && !m_stateStack.isEmpty()) {
					currentNode = m_stateStack.pop();
				}
			}

			currentNode = currentNode == null || currentNode.isDeletedObject() ? null : currentNode;
		}

		return currentNode;
	}

	/**
	 * Pushes the outgoing state only when asked and only if one exists, then replaces it; a null
	 * newState clears the current state.
	 */
	private void setNewState(GraphNode newState, boolean rememberCurrentState) {
		if(rememberCurrentState && m_currentState != null) {
			m_stateStack.push(m_currentState);
		}

		if(newState != null && newState.getMenuGraphTagWID() != 0) {
			setMenuState(newState.getMenuGraphTagWID(), newState);
		}

		m_currentState = newState;
	}

	/**
	 * A remembered node that has since been deleted counts as no entry, so the caller keeps the
	 * node it was given.
	 */
	private GraphNode getMenuState(int menuGroupId) {
		GraphNode state = m_menuState.get(menuGroupId);
		if(state != null && !state.isDeletedObject()) {
			return state;
		} else {
			return null;
		}
	}

	private void setMenuState(int menuGroupId, GraphNode currentState) {
		m_menuState.put(menuGroupId, currentState);
	}

}
