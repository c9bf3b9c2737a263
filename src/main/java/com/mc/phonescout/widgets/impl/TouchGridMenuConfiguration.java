package com.mc.phonescout.widgets.impl;

import com.mc.common.DataNode;
import com.mc.common.Log;
import com.mc.common.ParserException;
import com.mc.common.ensemble.DeviceIF;
import com.mc.phonescout.widgets.WidgetConfigurationEditor;
import com.mc.phonescout.widgets.helpers.PaginatedRectangleList;
import com.mc.studio.MainFrame;

/**
 * Configuration for Touch Grid Menu widget.
 */
public class TouchGridMenuConfiguration extends GridMenuConfiguration {

	/**
	 * A null field is left out of the XML by populateDataNode. This is why the fields use Boolean
	 * and String wrappers.
	 */
	private PaginatedRectangleList 		m_PaginatedLinkMask;
	private Boolean						m_NewNodeOnTouch;
	private String						m_StepInKey;

	/**
	 * Instances come from fromXml or cloneConfiguration. A new instance has all three fields null.
	 */
	protected TouchGridMenuConfiguration() {
	}

	public PaginatedRectangleList getPaginatedLinkMask() {
		return m_PaginatedLinkMask;
	}
	public void setPaginatedLinkMask(PaginatedRectangleList newValue) {
		this.m_PaginatedLinkMask = newValue;
	}

	public Boolean getNewNodeOnTouch() {
		return m_NewNodeOnTouch;
	}
	public void setNewNodeOnTouch(Boolean newValue) {
		this.m_NewNodeOnTouch = newValue;
	}

	public String getStepInKey() {
		return m_StepInKey;
	}
	public void setStepInKey(String newValue) {
		this.m_StepInKey = newValue;
	}


	@Override
	public WidgetConfigurationEditor createConfigurationEditor(MainFrame mainFrame, DeviceIF device, int displayMode) {
		return new TouchGridMenuConfigurationEditor(this, mainFrame, device, displayMode);
	}

	@Override
	protected String toXml() {
		// Populate Schema-bound configuration fields
		DataNode dataNode = new DataNode("Configuration");
		// The node name is the literal "TouchGridMenu". fromXml does not check it when reading
		// back.
		dataNode.setName("TouchGridMenu");
		populateDataNode(dataNode);

		// Populate additional (non-Schema-bound) fields
		dataNode.putString("_SavedFields_", toString(m_savedFields));
		return dataNode.toXML();
	}

	/**
	 * Creates a clone of the configuration.
	 * @return a configuration object
	 */
	@Override
	protected TouchGridMenuConfiguration cloneConfiguration() {
		TouchGridMenuConfiguration configurationClone = new TouchGridMenuConfiguration();
		// The clone shares the same PaginatedRectangleList instance, because populateConfiguration
		// passes the reference through the setter. Changing the mask in place affects both
		// configurations.
		populateConfiguration(configurationClone);

		configurationClone.m_savedFields = copy(m_savedFields);
		return configurationClone;
	}

    /**
     * Populates Schema-bound fields of the provided Data Node.
     * Inheritors should override this method adding fields they
     * are responsible for. The inheritor's implementation should call
     * super's method to populate super's fields first, then add own.
     * @param dataNode a Data Node
     */
    @Override
	protected void populateDataNode(DataNode dataNode) {
		super.populateDataNode(dataNode);

		// Each field is written only when non-null. A configuration read from XML that lacks a
		// field writes none back.
		if (m_PaginatedLinkMask != null) {
			dataNode.addChild(getPaginatedLinkMask().toDataNode("PaginatedLinkMask"));
		}
		if (m_NewNodeOnTouch != null) {
			dataNode.putBool("NewNodeOnTouch", getNewNodeOnTouch());
		}
		if (m_StepInKey != null) {
			dataNode.putString("StepInKey", getStepInKey());
		}
	}

	/**
	 * Populates Schema-bound fields of the provided configuration.
	 * Inheritors should override this method adding additional Schema fields.
	 * The inheritor's implementation should first call super's implementation
	 * and then add own:
	 * <pre>{@code
	 *		protected void populateConfiguration(TopworkConfigurationEditorBase configuration) {
	 *			super.populateConfiguration(configuration);
	 *			configuration.extraField = this.extraField;
	 *		}
	 * }</pre>
	 * @param configuration a configuration
	 */
	protected void populateConfiguration(TouchGridMenuConfiguration configuration) {
		// Super's fields are copied first, then the three fields of this class, by reference.
		super.populateConfiguration(configuration);
		configuration.setPaginatedLinkMask(this.getPaginatedLinkMask());
		configuration.setNewNodeOnTouch(this.getNewNodeOnTouch());
		configuration.setStepInKey(this.getStepInKey());
	}

	/**
	 * Populate the configuration from the data node of Schema-bound
	 * fields. Inheritors should override this method as follows:
	 * <pre>{@code
	 * 	protected static void populateConfiguration(T configuration, DataNode dataNode) {
	 *		WidgetConfigurationBase.populateConfiguration(configuration, dataNode);
	 *		configuration.extraField = findChild("extraField").getBool("value"); // "value" is xml node tag used to store the extra field
	 *  }
	 * }</pre>
	 * where T is the type name of the declaring class.
	 * @param configuration a configuration
	 * @param dataNode a data node
	 */
	protected static void populateConfiguration(TouchGridMenuConfiguration configuration, DataNode dataNode) {
		GridMenuConfiguration.populateConfiguration(configuration, dataNode);
		// The child is found by the name "PaginatedLinkMask", the same name populateDataNode gives
		// it through toDataNode.
		configuration.setPaginatedLinkMask(PaginatedRectangleList.fromDataNode(dataNode.findChild("PaginatedRectangleList", "PaginatedLinkMask")));
		configuration.setNewNodeOnTouch(dataNode.getBool("NewNodeOnTouch"));
		configuration.setStepInKey(dataNode.getString("StepInKey"));
	}

	/**
	 * Creates configuration from the provided xml string.
	 * @param xml a string
	 * @return a configuration object
	 */
	public static TouchGridMenuConfiguration fromXml(String xml) {
		try {
			TouchGridMenuConfiguration configuration = new TouchGridMenuConfiguration();
			// Null and empty input both return a configuration with every field of this class null
			// and m_savedFields not assigned.
			if (xml != null && xml.length() > 0) { // Zero xml is OK - assembles default configuration
				DataNode dataNode = DataNode.fromXML(xml);
				populateConfiguration(configuration, dataNode);

				// Populate additional (non-Schema-bound) fields
				configuration.m_savedFields = fromString(dataNode.getString("_SavedFields_"));
			}
			return configuration;
		}
		catch (ParserException ex) {
			// A parse failure is logged with the whole XML and rethrown unchecked, so fromXml
			// never returns null.
			Log.error("Unable to parse widget XML configuration: " + xml, ex);
			throw new RuntimeException("Programming error: unable to parse widget XML", ex);
		}
	}
}
