package com.mc.phonescout.common.ui.tree;

import com.mc.classic.ui.ClassicUICommons;
import com.mc.classic.ui.deviceaccess.devicemodel.model.LegacyDeviceModel;
import com.mc.classic.ui.model.action.ActionBase;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapper;
import com.mc.classic.ui.model.objectwrapper.ObjectWrapperManager;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.device.access.DeviceAccessContext;
import com.mc.device.access.models.DeviceModel;
import com.mc.obmodel.DataAccess;
import com.mc.obmodel.DataCollection;
import com.mc.obmodel.DataObject;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.helpers.GraphHelper;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.trees.TreeObject;
import com.mc.ui.framework.controllers.DataManager;
import com.mc.ui.framework.controllers.DataOperation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This is the base class of the object wrappers that represent devices in the tree.
 * <P>
 * This class serves mainly to hold common device values and behaviours.
 */
public abstract class DeviceWrapperBase extends ObjectWrapper {
	/**
	 * Only ObjectWrapper children added through addChildToTree land here. getChildrenVec returns
	 * this same vector, which is what removeFromTree on a child edits.
	 */
	protected final Vector<ObjectWrapper> m_children = new Vector<>();

	protected final Device m_device;
	protected final DataManager m_dataManager;
	protected final ObjectWrapperManager m_manager;
	protected final MainFrame m_mainFrame;
	protected final ObjectWrapper m_parent;

	public DeviceWrapperBase(ObjectWrapperManager manager, Device device, ObjectWrapper parent, MainFrame mainFrame) {
		// Java requires the superclass constructor first, so it receives the device before the
		// null checks run.
		super(manager, device, false);
		if (device == null) {
			throw new IllegalAccessError("No device specified");
		}
		if (mainFrame == null) {
			throw new IllegalAccessError("No main frame specified");
		}
		m_device = device;
		m_parent = parent;
		m_manager = manager;
		m_mainFrame = mainFrame;

		m_dataManager = new DataManager(m_mainFrame.getDataAccess());
	}

	public int getDeviceId() {
		return m_device.getID();
	}

	@Override
	public void addChildToTree(TreeObject child) {
		// Children that are not ObjectWrappers still reach the tree but are not kept in
		// m_children.
		if (child instanceof ObjectWrapper) {
			m_children.add((ObjectWrapper)child);
		}
		super.addChildToTree(child);
	}

	@Override
	public void removeFromTree() {
		// remove us from our parent
		m_parent.getChildrenVec().remove(this);
		// remove us from the tree
		super.removeFromTree();
	}

	public JPopupMenu getContextMenu() {
		JPopupMenu popupMenu = new JPopupMenu();
		// The create-graph item always comes first. Device-model items follow the separator only
		// when the ensemble manager has an interface for this device.
		popupMenu.add(new JMenuItem(new CreateGraphAction()));
		popupMenu.addSeparator();

		// add device-specific commands
		DeviceIF devIF = m_objectWrapperManager.getMainFrame().getEnsembleManager().getDeviceInterface(m_device);

		if (devIF != null) {
			// now get the device model and add it as a set of menu items
			DeviceModel model = DeviceAccessContext.getDefaultContext().getDeviceManager().getDevice(devIF.getDevice());

			LegacyDeviceModel legacyModel = new LegacyDeviceModel(m_objectWrapperManager.getMainFrame(), model);
			JPopupMenu menu = ClassicUICommons.getInstance().getGlobalDeviceModelSupport().getDeviceModelPopup()
					.configurePopup(legacyModel);

			// getComponents returns an array, so moving each item into popupMenu, which takes it
			// out of menu, does not disturb the loop. Separators and any component that is not a
			// JMenuItem are dropped.
			for (Component component : menu.getComponents()) {
				if (component instanceof JMenuItem) {
					popupMenu.add((JMenuItem)component);
				}
			}
		}
		return popupMenu;
	}

	@Override
	public String getTooltip() {
		if (m_device != null) {
			return Messages.bind(Messages.MSG_COMPONENT_MCD_0,
					new String[] { Integer.toString(m_device.getJumperPosition()) });
		}
		return super.getTooltip();
	}

	@Override
	public String toString() {
		return m_device != null ? m_device.getName() : Messages.MSG_COMPONENT_UNKNOWN_3;
	}

	/**
	 * Devices take no part in copy and paste: both checks refuse, the clone methods return null,
	 * and pasting inserts nothing.
	 */
	public boolean checkPasteCompatibility(ObjectWrapper object) {
		return false;
	}

	public boolean checkSelectionCompatibility(ObjectWrapper object) {
		return false;
	}

	public void cloneObjectsRecurse(Vector cloneVec) {
	}

	public ObjectWrapper cloneWrapperForCopy() {
		return null;
	}

	public ObjectWrapper cloneWrapperForPaste(Vector cloneVec, ObjectWrapper target) {
		return null;
	}

	@Override
	public Vector getChildrenVec() {
		return m_children;
	}

	public DataCollection getParentCollection() {
		return null;
	}

	public int pasteIntoTarget(ObjectWrapper target, boolean shiftDownFlag) {
		return 0;
	}

	public void pastePostProcess(ObjectWrapper newParentWrapper) {
	}

	protected boolean subclassTestPasted(DataObject originalDO, DataObject newDO) {
		return false;
	}

	/**
	 * This is a hook for subclasses to do stuff after a graph gets created.
	 * <P>
	 * The default implementation does nothing.
	 *
	 * @param graphWrapper The object wrapper for the new graph
	 */
	protected void handleGraphCreated(ObjectWrapper graphWrapper) {
	}

	/**
	 * Gets the name of the graph creator
	 */
	protected abstract String getNewGraphName();

	/**
	 * Gets the type of the new graph
	 */
	protected abstract String getNewGraphType();

	/**
	 * Gets the default name for the new graph
	 */
	protected abstract String getDefaultGraphName();

	/**
	 * Gets the icon to put on the menu item
	 */
	protected abstract Icon getNewGraphIcon();

	/**
	 * Creates the object wrapper for the new graph
	 */
	protected abstract ObjectWrapper createWrapper(Graph newGraph);

	/**
	 * This action creates a new graph of the given type.
	 */
	private class CreateGraphAction extends ActionBase {
		private static final long serialVersionUID = 1L;

		/**
		 * Creates the action
		 */
		public CreateGraphAction() {
			super(m_activeTree, getNewGraphName(), getNewGraphIcon());
		}

		protected void execute(ActionEvent ae) {
			final DataOperation dataOperation = m_dataManager.createUndoableDataOperation(getNewGraphName(), "new graph");
			final AtomicReference<ObjectWrapper> newGraphWrapperReference = new AtomicReference<>(null);
			// The latch makes execute wait until the update runnable has run, wherever commit runs
			// it. The AtomicReference carries the new wrapper out of the anonymous class.
			final CountDownLatch graphCreatedLatch = new CountDownLatch(1);

			dataOperation.addDataUpdate(new Runnable() {
				@Override
				public void run() {
					try {
						DataAccess access = m_mainFrame.getDataAccess();
						String actualName = GraphHelper.getNextAvailableName(getDefaultGraphName(), access);
						Graph graph = GraphHelper.createNewGraph(actualName, m_device, getNewGraphType(), access);
						ObjectWrapper wrapper = createWrapper(graph);
						addChildToTree(wrapper);
						newGraphWrapperReference.set(wrapper);
					} finally {
						// Counting down in finally keeps the waiting thread from blocking forever
						// if graph creation throws. The reference then stays null and the hook is
						// skipped.
						graphCreatedLatch.countDown();
					}
				}
			});
			dataOperation.commit();

			// wait for the graph to get created
			try {
				graphCreatedLatch.await();
				if (newGraphWrapperReference.get() != null) {
					// The hook runs only after commit has returned and the runnable has finished,
					// outside the data update itself.
					handleGraphCreated(newGraphWrapperReference.get());
				}
			} catch (InterruptedException e) {
				throw new RuntimeException("Wait for graph creation interrupted", e);
			}
		}
	}
}
