/*
 * Keeps one clipboard per device, obtained through getInstance, holding node controllers together
 * with whether they were copied or cut. Setting new contents first clears the old ones, which
 * unlocks each old node, and every change notifies the registered listeners. Readers get a
 * snapshot through getClipboardState.
 */
package com.mc.phonescout.common;

import com.mc.obmodel.Device;
import com.mc.phonescout.common.controllers.NodeController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PhonescoutClipboard {
    
    public static enum ClipboardOperation {
        COPY,
        CUT
    }
    
    /**
     * Filled lazily by getInstance; no entry is ever removed here, so each device keeps its
     * clipboard for the life of the class.
     */
    private static final Map<Device, PhonescoutClipboard> s_clipboards = new HashMap<Device, PhonescoutClipboard>();
    
    private final List<NodeController> m_clipboardNodes = new ArrayList<NodeController>();
    
    private final List<ClipboardStateListener> m_listeners = Collections.synchronizedList(new LinkedList<ClipboardStateListener>());
    
    private ClipboardOperation m_clipboardOperation = null;
    
    /**
     * Replacing non-empty contents fires two notifications, one from clearClipboard and one at the
     * end; a null list leaves the clipboard empty with no operation.
     */
    public synchronized void setClipboardNodes(List<? extends NodeController> nodeControllers, ClipboardOperation clipboardOperation) {
        if (!m_clipboardNodes.isEmpty()) {
            clearClipboard();
        }
        
        if (nodeControllers != null) {
            m_clipboardNodes.addAll(nodeControllers);
            m_clipboardOperation = clipboardOperation;
        }
        
        notifyListeners();
    }
    
    public void addListener(ClipboardStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No listener specified");
        }
        
        m_listeners.add(listener);
    }
    
    /**
     * Copies the node list so later changes to the clipboard do not alter the returned state.
     */
    public synchronized ClipboardState getClipboardState() {
        List<NodeController> nodesCopy = new ArrayList<NodeController>(m_clipboardNodes.size());
        // Will not perform DEEP copy, we want the same nodes and we want to leave their lock states unchanged
        nodesCopy.addAll(m_clipboardNodes);
        return new ClipboardState(nodesCopy, m_clipboardOperation);
    }
      
    public synchronized void clearClipboard() {
        List<NodeController> clipboardNodes = m_clipboardNodes;
        if (clipboardNodes != null && !clipboardNodes.isEmpty()) {
            for (NodeController nodeController : clipboardNodes) {
                nodeController.setLocked(false);
            }
        }
        m_clipboardNodes.clear();
        m_clipboardOperation = null;
        notifyListeners();
    }
    
    /**
     * Synchronized on the class so two callers for the same device never create separate
     * clipboards.
     */
    public static synchronized PhonescoutClipboard getInstance(Device device) {
        PhonescoutClipboard result = s_clipboards.get(device);
        if (result == null) {
            result = new PhonescoutClipboard();
            s_clipboards.put(device, result);
        }
        return result;
    }
    
    private void notifyListeners() {
        // Iterates over a copy so a listener can add listeners during notification; callers hold
        // this clipboard's lock, so listeners run while it is held.
        for (ClipboardStateListener listener : new ArrayList<ClipboardStateListener>(m_listeners)) {
            listener.clipboardStateChanged();
        }
    }
    
    public static interface ClipboardStateListener {
        public void clipboardStateChanged();
    }
    
    public static class ClipboardState {
        private final List<NodeController> m_clipboardNodes;
        private final ClipboardOperation m_operation;
        
        private ClipboardState(List<NodeController> clipboardNodes, ClipboardOperation operation) {
            m_clipboardNodes = clipboardNodes;
            m_operation = operation;
        }
        
        public List<NodeController> getNodes() {
            return m_clipboardNodes;
        }
        
        public ClipboardOperation getOperation() {
            return m_operation;
        }
    }
}
