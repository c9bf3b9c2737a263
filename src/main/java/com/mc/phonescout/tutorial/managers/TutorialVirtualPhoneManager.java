/*
 * Keeps the tutorial viewer's node selection and a virtual playback manager's phone state in step
 * while virtual mode is on. The constructor registers for selection events and creates the
 * playback manager for the tutorial graph. It subscribes to that manager's state and link events
 * and registers it in the pool under the graph's panel id. A playback state change selects the
 * matching node in the viewer, and a user's node selection sets the playback state to that node's
 * graph node. Entering virtual mode with exactly one node selected moves playback there, and while
 * the mode is off both directions are ignored.
 */
package com.mc.phonescout.tutorial.managers;

import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphNode;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutLinkListener;
import com.mc.phonescout.adminconsole.graphviewer.PhoneScoutStateListener;
import com.mc.phonescout.common.playback.VirtualPlaybackManager;
import com.mc.phonescout.common.playback.VirtualPlaybackManagerPool;
import com.mc.phonescout.common.ui.PhonescoutDeviceOuterPane;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.TutorialViewer;
import com.mc.phonescout.tutorial.ui.TutorialViewerPanelContainer;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.SelectionListener;

import java.util.List;

public class TutorialVirtualPhoneManager implements SelectionListener, PhoneScoutStateListener, PhoneScoutLinkListener, PhonescoutDeviceOuterPane.VirtualModeListener {

	private final TutorialContext m_context;
	private final TutorialViewer m_tutorialViewer;
	private VirtualPlaybackManager m_virtualPlaybackManager;
	/**
	 * Set only by notifyVirtualModeState; while false, state changes and node selections are
	 * ignored.
	 */
	private boolean m_inVirtualMode = false;
	/**
	 * While above zero, each node selection in virtual mode lowers it by one instead of moving the
	 * playback state.
	 */
	private volatile int m_ignoreNextSelect = 0;
	
	public TutorialVirtualPhoneManager(TutorialContext context, TutorialViewer tutorialViewer) {
		m_context = context;
		m_tutorialViewer = tutorialViewer;
		m_context.addSelectionListener(this);
		initVirtualPlaybackManager(m_context.getDeviceIF(), m_context.getTutorialGraphController().getGraph());
	}
	
	@Override
	public void eventChangePhoneScoutState(GraphNode state) {
		if(m_inVirtualMode) {
			// Maps the playback's graph node back to its tutorial node so the viewer highlights
			// the state the phone is in.
			TutorialNodeController nodeController = TutorialNodeController.retrieveNodeController(state, m_context);
			m_tutorialViewer.selectNode(nodeController);
		}
	}

	@Override
	public void eventFollowPhoneScoutLink(GraphLink link) {
	}

	@Override
	public void eventFollowPhoneScoutLink(GraphCommonLink link) {
	}

	@Override
	public void notifyVirtualModeState(boolean virualModeEnabled) {
		m_inVirtualMode = virualModeEnabled;
		if(m_inVirtualMode) {
			TutorialGraphView graphView = m_context.getTutorialGraphController().getGraphView();
			if(graphView != null) {
				List<TutorialNodeController> selectedNodes = graphView.getSelectedNodes();
				// With no selection or several selected nodes the playback state is left
				// unchanged.
				if(selectedNodes != null && selectedNodes.size() == 1) {
					if(m_virtualPlaybackManager != null) {
						//In virtual mode and a node is selected. Set the phone state to that of the selected node
						m_virtualPlaybackManager.setCurrentState(selectedNodes.get(0).getGraphNode());
					}
				}
			}
		}
	}
	
	@Override
	public void controllerSelected(Object parent, Controller controller) {
		// Non-node selections such as links are ignored.
		if(m_inVirtualMode && (controller instanceof TutorialNodeController)) {
			TutorialNodeController nodeController = (TutorialNodeController)controller;
			if(m_ignoreNextSelect <= 0) {
				//Set the phone state to the selected controller
				if(m_virtualPlaybackManager != null) {
					m_virtualPlaybackManager.setCurrentState(nodeController.getGraphNode());
				}
				else {
					// Without a playback manager the state cannot be moved, so the user is warned
					// instead.
					m_context.fireWarnMessage(nodeController, Messages.MSG_COMPONENT_UNABLE_TO_INITIALIZE_VIRUAL_MODE, Messages.MSG_COMPONENT_TRY_AGAIN_AFTER_SEVERAL_SECONDS_IF_ISSUE_PERSISTS_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THI);
				}
			}
			else {
				m_ignoreNextSelect--;
			}
		}
	}
	
	@Override
	public void controllerUnSelected(Object parent, Controller controller) {}

	@Override
	public void controllersSelected(Object parent, List<? extends Controller> controller) {}
	
	private void initVirtualPlaybackManager(DeviceIF deviceIF, Graph rootGraph) {
		m_virtualPlaybackManager = new VirtualPlaybackManager(deviceIF, rootGraph);
		m_virtualPlaybackManager.addPhoneScoutStateListener(this);
		m_virtualPlaybackManager.addPhoneScoutLinkListener(this);
		// Pooled under the panel id derived from the root graph, so the manager can be found by
		// that id.
		VirtualPlaybackManagerPool.registerVirtualPlaybackManager(TutorialViewerPanelContainer.getPanelID(rootGraph), m_virtualPlaybackManager);
	}
}
