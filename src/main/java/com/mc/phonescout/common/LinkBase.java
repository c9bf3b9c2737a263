/*
 * Holds a link's virtual key, destination node id and tag type id, optionally together with the
 * graph link or common link it was read from.
 */
package com.mc.phonescout.common;

import com.mc.obmodel.GraphCommonLink;
import com.mc.obmodel.GraphLink;

/**
 * Immutable representation of a link
 */
public class LinkBase {
	
    protected final String m_vKey;
    protected final int m_destinationNodeId;
    protected final int m_tagTypeId;
    protected GraphLink m_parentLink;
    protected GraphCommonLink m_parentCommonLink;
    
    public LinkBase(String vKey, int destination, int tag) {
    	this(vKey, destination, tag, null, null);
    }
    
    /**
     * Copies key, destination and tag type from the graph link and records it as the parent; the
     * common-link parent stays null.
     */
    public LinkBase(GraphLink parentLink) {
    	this(parentLink.getKeyVirtualID(), parentLink.getDestinationGraphNodeID(), parentLink.getGraphTagTypeWID(), parentLink, null);
    }
    
    /**
     * Mirrors the graph-link constructor: the common link becomes the parent and the graph-link
     * parent stays null.
     */
    public LinkBase(GraphCommonLink commonLink) {
    	this(commonLink.getKeyVirtualID(), commonLink.getDestinationGraphNodeID(), commonLink.getGraphTagTypeWID(), null, commonLink);
    }
    
    public LinkBase(final String vKey, final int destinationNodeId, final int tagTypeId, 
    		GraphLink parentLink, GraphCommonLink commonLink) {
		m_destinationNodeId = destinationNodeId;
		m_tagTypeId = tagTypeId;
		m_vKey = vKey;
		
		m_parentLink = parentLink;
		m_parentCommonLink = commonLink;
	}

	public String getVKey() {
		return m_vKey;
	}
	
	public int getDestinationNodeId() {
		return m_destinationNodeId;
	}
	
	public int getTagTypeId() {
		return m_tagTypeId;
	}
	
	public GraphLink getParentLink() {
		return m_parentLink;
	}
	
	public GraphCommonLink getParentCommonLink() {
		return m_parentCommonLink;
	}
}
