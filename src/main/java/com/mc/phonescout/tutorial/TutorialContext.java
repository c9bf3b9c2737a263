/*
 * Per-tutorial editing context layered on PhonescoutContext. The constructor looks up the
 * tutorial's graph controller and then builds the media, data, layout and keystroke managers,
 * handing each of them this context. It caches the single TutorialGraphController through the
 * register and unregister overrides. It keeps step controllers in a map keyed by TutorialStep, and
 * every access to that map is synchronized on it. TutorialLayoutManager takes the lock exposed
 * here around each change it makes to the tutorial's layout.
 */
package com.mc.phonescout.tutorial;

import com.mc.common.ensemble.DeviceIF;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.TutorialStep;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.managers.MediaAssociationManager;
import com.mc.phonescout.common.managers.PhonescoutContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.controllers.TutorialStepController;
import com.mc.phonescout.tutorial.managers.TutorialDataManager;
import com.mc.phonescout.tutorial.managers.TutorialKeyStrokeListener;
import com.mc.phonescout.tutorial.ui.tree.TutorialWrapper;
import com.mc.studio.MainFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TutorialContext extends PhonescoutContext
{
	/**
	 * Keyed by TutorialStep through HashMap equality. There is one controller per step, and
	 * registering again for the same step replaces the earlier one.
	 */
	private final Map<TutorialStep, TutorialStepController> m_stepControllers = new HashMap<TutorialStep, TutorialStepController>();

	private final DataAccess m_dataAccess;
	private final MainFrame m_mainFrame;
	/**
	 * A ReentrantLock, so a thread that already holds it can take it again, for instance by
	 * nesting layout calls.
	 */
	private final Lock m_tutorialModificationLock = new ReentrantLock();
	
	private final TutorialDataManager m_tutorialDataManager;
	private final TutorialLayoutManager m_tutorialLayoutManager;
	private final MediaAssociationManager m_mediaAssociationManager;
	private final TutorialKeyStrokeListener m_keyStrokeListener;
	private final TutorialWrapper m_treeItem;
	
	//
	// Cached values
	private TutorialGraphController m_tutorialGraphController;
	
	public TutorialContext(MainFrame mainFrame, DeviceIF deviceIF, Graph rootGraph, TutorialWrapper treeItem)
	{
		super(mainFrame, deviceIF);
		
		m_mainFrame = mainFrame;
		m_dataAccess = m_mainFrame.getDataAccess();
		m_treeItem = treeItem;
		
		// Runs before the managers below are created. Any call back into this context during it
		// sees those final manager fields still null.
		m_tutorialGraphController = TutorialGraphController.retrieveGraphController(rootGraph, this); 
		
		// Takes its cache directory from the shared TutorialConfiguration.
		m_mediaAssociationManager = new MediaAssociationManager(this, TutorialConfiguration.getInstance().getMediaCachePath());
		m_tutorialDataManager = new TutorialDataManager(this);
		m_tutorialLayoutManager = new TutorialLayoutManager(this);
		m_keyStrokeListener = new TutorialKeyStrokeListener(this);
	}
	
	public MediaAssociationManager getMediaAssociationManager()
	{
		return m_mediaAssociationManager;
	}
	
	public TutorialKeyStrokeListener getKeyStrokeListener()
	{
		return m_keyStrokeListener;
	}
	
	public Lock getTutorialModificationLock()
	{
		return m_tutorialModificationLock;
	}
	
	//
	// Context Overrides
	@Override
	public void unregisterGraphController(GraphController controller)
	{
		// The superclass unregisters first. The cache is cleared only when this exact instance is
		// the cached one, so unregistering some other controller leaves it intact.
		super.unregisterGraphController(controller);
		
		if(m_tutorialGraphController == controller)
		{
			m_tutorialGraphController = null;
		}		
	}
	
	@Override
	public void registerGraphController(GraphController controller)
	{
		// The superclass call comes before the checks, so a null or wrong-typed controller reaches
		// super before the exception is thrown and the cache is left unchanged.
		super.registerGraphController(controller);
		
		if(controller == null)
		{
			 throw new IllegalArgumentException("No tutorial graph controller specified");
		}
		
		if(!(controller instanceof TutorialGraphController))
		{
			 throw new IllegalArgumentException("Provided controller(\"" + controller.getClass().getName() + "\")is not instance of " + TutorialGraphController.class.getName());
		}
		
		m_tutorialGraphController = (TutorialGraphController)controller;
	}	
	
	/**
	 * Covariant override that returns the same manager as getTutorialDataManager.
	 */
	@Override
	public TutorialDataManager getDataManager()
	{
		return m_tutorialDataManager;
	}
	
	public TutorialWrapper getTreeItem()
	{
		return m_treeItem;
	}
	
	public TutorialLayoutManager getTutorialLayoutManager()
	{
		return m_tutorialLayoutManager;
	}
	
	/**
	 * Fails fast with IllegalStateException after the cached controller has been unregistered,
	 * rather than returning null.
	 */
	public TutorialGraphController getTutorialGraphController()
	{
		if(m_tutorialGraphController == null)
		{
			throw new IllegalStateException("Tutorial graph controller is not loaded");
		}
		
		return m_tutorialGraphController;
	}

	public TutorialDataManager getTutorialDataManager()
	{
		return m_tutorialDataManager;
	}
	
	/**
	 * The cast throws ClassCastException if the superclass returns a controller of another kind
	 * for this node.
	 */
	@Override
	public TutorialNodeController getNodeController(GraphNode node)
	{
		return (TutorialNodeController)super.getNodeController(node);
	}
	
	/**
	 * Returns null both for a null step and for a step with no registered controller.
	 */
	public TutorialStepController getStepController(TutorialStep step)
	{
		TutorialStepController controller;
		
		synchronized (m_stepControllers)
		{
			controller = step != null ? m_stepControllers.get(step) : null;
		}
		return controller;
	}
	
	public void registerStepController(TutorialStepController tutorialStepController)
	{
		synchronized (m_stepControllers)
		{
			// Controllers with no step are ignored silently, because a null key is never stored.
			if(tutorialStepController.getTutorialStep() != null)
			{
				m_stepControllers.put(tutorialStepController.getTutorialStep(), tutorialStepController);
			}
		}
	}
	
	/**
	 * Removes whatever controller is mapped to the step, not only the one passed in.
	 */
	public void unregisterStepController(TutorialStepController tutorialStepController)
	{
		synchronized (m_stepControllers)
		{
			if(tutorialStepController.getTutorialStep() != null)
			{
				m_stepControllers.remove(tutorialStepController.getTutorialStep());
			}
		}
	}
	
	/**
	 * The lookup result is cast to TutorialStep. A missing object yields whatever findObject
	 * returns in that case.
	 */
	public TutorialStep resolveTutorialStep(int objectId)
	{
		return (TutorialStep)m_dataAccess.findObject(TutorialStep.class, objectId);
	}
}
