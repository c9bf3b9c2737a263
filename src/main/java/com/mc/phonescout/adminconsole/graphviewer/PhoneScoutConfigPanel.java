/*
 * Modeless Swing dialog that edits a graph's PhoneScout settings across six tabs: screen masks,
 * settle limits, integer options, autoscout limits, autoscout triggers and autoscout options. The
 * constructor copies the stored configuration into editable state: an option map, IgnoreWrapper
 * and ConditionWrapper vectors, and the first active autoscout config, creating one if none is
 * active. It then calls initialize to build the tabs. Each list tab pairs a column of per-item
 * panels, rebuilt by a populate method whenever its list changes, with a PhoneSnapshot where the
 * user drags a region, plus buttons that turn the selection, a regional checksum and a saved
 * screen image into a new wrapper. Apart from the images saved when an item is added, nothing
 * reaches the graph until OK runs commitChanges, which validates the inputs, pulls edits back from
 * the panels, and in one transaction deletes and recreates the values, ignores, keysets and
 * conditions.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;
import com.mc.classic.ui.components.phone.PhoneSnapshot;
import com.mc.common.ImageUtil;
import com.mc.common.cache.ImageCache;
import com.mc.common.device_bridge.DeviceImageUtils;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IPhoneMouseEvent;
import com.mc.common.phonescout.Defines;
import com.mc.common.resource.Messages;
import com.mc.obmodel.Device;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphAutoscoutCondition;
import com.mc.obmodel.GraphAutoscoutConfig;
import com.mc.obmodel.GraphConfig;
import com.mc.obmodel.GraphConfigValue;
import com.mc.obmodel.GraphKey;
import com.mc.obmodel.GraphKeyset;
import com.mc.obmodel.GraphScreenIgnore;
import com.mc.obmodel.ImageHeader;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.components.text_inputs.IntegerTextField;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The dialog for editing the PhoneScout configuration of a graph.
 */
@SuppressWarnings("serial")
public class PhoneScoutConfigPanel extends DialogBase implements ActionListener, IPhoneMouseEvent {

  /**
   * Tab indexes passed to insertTab in initialize and accepted by the four-argument constructor.
   * Tabs are inserted in this numeric order, so each value must equal the number of tabs already
   * present when its tab is inserted, or insertTab throws.
   */
  public static int SCREEN_MASK_TAB = 0;
  public static int SETTLE_LIMIT_TAB = 1;
  public static int OPTIONS_TAB = 2;
  public static int AUTO_SCOUT_LIMIT_TAB = 3;
  public static int AUTO_SCOUT_TRIGGER_TAB = 4;
  public static int AUTO_SCOUT_OPTIONS_TAB = 5;
  
  /** The parent application frame. */
  MainFrame m_mainFrame;

  /** The graph being configured. */
  Graph m_graph;

  /** The graph configuration. */
  GraphConfig m_config;

  /** The configuration values. */
  HashMap<String, Integer> m_values;

  /** An ok button.*/
  JButton m_okButton;

  /** A cancel button. */
  JButton m_cancelButton;

  
  /** The starting index for the graph config, incase we want to only show a subset. */
  int m_graphConfigIndex = 0;

  /** The starting index for the autoscout config. */
  int m_autoScoutConfigIndex = 9;

  /** The end index for the config. */
  int m_endConfigIndex = Defines.s_configKeys.length;

  /** The configuration inputs. */
  IntegerTextField[] m_configInputs = new IntegerTextField[m_endConfigIndex];
  
  /** A test image for when we don't have a locked device. */
  private BufferedImage m_testImage;

  /** The ignore options panel. */
  private JPanel m_maskRightPanel;
  
  /** The list of ignores. */
  private JPanel m_maskLeftPanel;

  /** Set ignore region option flag. */
  private JRadioButton m_ignoreButton;

  /** Set condition region option flag. */
  private JRadioButton m_conditionButton;

  /** The add mask button. */
  private JButton m_addMaskButton;

  /** The clear mask selections button. */
  private JButton m_clearMaskButton;

  /** The take mask image button. */
  private JButton m_maskSnapshotButton;
  
  /** The ignore masking image. */
  private PhoneSnapshot m_ignorePhoneImage;

  /** The condition masking image. */
  private PhoneSnapshot m_conditionPhoneImage;

  /** The ignore wrappers. */
  private Vector<IgnoreWrapper> m_screenIgnores;

  /** The settle limit options panel. */
  private JPanel m_settleRightPanel;
  
  /** The list of settle limits. */
  private JPanel m_settleLeftPanel;

  /** The add settle limit button. */
  private JButton m_addSettleLimitButton;

  /** The clear settle limit selection button. */
  private JButton m_clearSettleLimitButton;

  /** The take settle limit image button. */
  private JButton m_settleLimitSnapshotButton;
  
  /** The settle limit image. */
  private PhoneSnapshot m_settlePhoneImage;

  /** The condition wrappers. */
  private Vector<ConditionWrapper> m_settles;

  /** The autoscout config for triggers, limits, and settle thresholds. */
  private GraphAutoscoutConfig m_autoscoutConfig;
  
  /** The limit options panel. */
  private JPanel m_limitRightPanel;
  
  /** The list of limits. */
  private JPanel m_limitLeftPanel;

  /** The add limit button. */
  private JButton m_addLimitButton;

  /** The clear limit selection button. */
  private JButton m_clearLimitButton;

  /** The take limit image button. */
  private JButton m_limitSnapshotButton;
  
  /** The limit image. */
  private PhoneSnapshot m_limitPhoneImage;

  /** The condition wrappers. */
  private Vector<ConditionWrapper> m_limits;

  /** The trigger options panel. */
  private JPanel m_triggerRightPanel;
  
  /** The list of triggers. */
  private JPanel m_triggerLeftPanel;

  /** The add trigger button. */
  private JButton m_addTriggerButton;

  /** The clear trigger selection button. */
  private JButton m_clearTriggerButton;

  /** The take trigger button. */
  private JButton m_triggerSnapshotButton;
  
  /** The trigger image. */
  private PhoneSnapshot m_triggerPhoneImage;

  /** The back to root sequence. */
  private JTextField m_autoscoutKeySequence;
  
  /** The back to previous sequence. */
  private JTextField m_autoscoutBackSequence;
  
  /** The condition wrappers. */
  private Vector<ConditionWrapper> m_triggers;
  
  /**
   * The wrapper class for condition options
   */
  private abstract class ConditionPanel extends JPanel {
    /**
     * Called through ConditionWrapper.updateFromPanel to copy the panel's radio and text choices
     * into the wrapper. Implementations change only fields tied to a selected radio button, so a
     * group with nothing selected leaves the wrapper's earlier value in place.
     */
    public abstract void updateWrapper(ConditionWrapper wrapper);
  }

  /**
   * The limit panel/wrapper
   */
  private class LimitPanel extends ConditionPanel {

    /** Whether or not this should match the limit. */
    private JRadioButton m_matches;
    /**
     * Shares one ButtonGroup with m_matches; the constructor selects exactly one of the pair from
     * wrapper.m_isMatch.
     */
    private JRadioButton m_notMatches;

    /** Whether the keys are enabled or disabled, and which keys. */
    private JRadioButton m_enableKeys;
    /**
     * Key text for the ALLOW choice; updateWrapper copies it into wrapper.m_keys only while
     * m_enableKeys is selected, and ignores it otherwise.
     */
    private JTextField m_enabledKeys;
    /**
     * The RESTRICT choice; it is in keyGroup with m_enableKeys, so selecting one deselects the
     * other.
     */
    private JRadioButton m_disableKeys;
    /**
     * Key text for the RESTRICT choice, copied to wrapper.m_keys only while m_disableKeys is
     * selected.
     */
    private JTextField m_disabledKeys;
    /**
     * Keyset taken from the wrapper at construction. When non-null it, rather than wrapper.m_keys,
     * supplies the initial key text and radio choice. It is null for limits added in this dialog,
     * because the add handler passes a null keyset.
     */
    private GraphKeyset m_keyset;

    /** 
     * Create a LimitPanel from a wrapper
     */
    public LimitPanel(ConditionWrapper wrapper, int imageWidth, int imageHeight) {
      
      super();
      
      m_keyset = wrapper.m_keyset;
      // Registering the panel lets updateFromPanel read it later; each rebuild by populateLimits
      // replaces this link with the newest panel.
      wrapper.m_conditionPanel = this;

      // Columns are gap, radio, gap, field and a filler that takes leftover width. Rows are three
      // preferred rows between 5-pixel gaps, of which rows 1 and 3 are filled here.
      double[][] size = {{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL},
                          {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
      JPanel optionsPanel = new JPanel(new TableLayout(size));

      // Intialize all of the components
      ButtonGroup conditionGroup = new ButtonGroup();
      // The two match radios go in their own group, separate from the key radios, so a match
      // choice and a key choice can both be selected.
      m_matches = new JRadioButton("Matches");
      m_notMatches = new JRadioButton("Doesn't Match");

      conditionGroup.add(m_matches);
      conditionGroup.add(m_notMatches);
      
      // Do the layout
      optionsPanel.add(m_matches, "1,1");
      optionsPanel.add(m_notMatches, "3,1");
      // Both radios are set from the single isMatch flag, so exactly one starts selected.
      m_matches.setSelected(wrapper.m_isMatch);
      m_notMatches.setSelected(!wrapper.m_isMatch);

      // Intialize all of the components
      ButtonGroup keyGroup = new ButtonGroup();
      m_enableKeys = new JRadioButton("Enable Keys:");

      m_enabledKeys = new JTextField();
      m_enabledKeys.setColumns(25);
      m_enabledKeys.setText("");

      keyGroup.add(m_enableKeys);
      optionsPanel.add(m_enableKeys, "1,3");
      // The field spans columns 3 and 4, so the filler column lets it widen with the panel.
      optionsPanel.add(m_enabledKeys, "3,3,4,3");

      m_disableKeys = new JRadioButton("Disable Keys:");
      m_disabledKeys = new JTextField();
      m_disabledKeys.setColumns(25);
      keyGroup.add(m_disableKeys);
      optionsPanel.add(m_disableKeys, Messages.MSG_COMPONENT_15);
      optionsPanel.add(m_disabledKeys, Messages.MSG_COMPONENT_3545);

      // A loaded keyset's type picks the radio. A type other than ALLOW or RESTRICT leaves both
      // radios unselected and both fields empty, and updateWrapper then keeps the wrapper's loaded
      // keyset type and keys.
      if (m_keyset != null) {
        if (m_keyset.getGraphKeysetTypeID().equals("ALLOW")) {
          // The field shows the keyset's keys as joined by buildKeySequence, in the order
          // getGraphKeys returns them. The trigger panel, by contrast, sorts its keys first.
          m_enabledKeys.setText(PhoneScoutUtils.buildKeySequence(m_keyset.getGraphKeys()));
          m_disabledKeys.setText("");
          m_enableKeys.setSelected(true);
          m_disableKeys.setSelected(false);
        } else if (m_keyset.getGraphKeysetTypeID().equals("RESTRICT")) {
          m_enabledKeys.setText("");
          m_disabledKeys.setText(PhoneScoutUtils.buildKeySequence(m_keyset.getGraphKeys()));
          m_enableKeys.setSelected(false);
          m_disableKeys.setSelected(true);
        }        
      } else {
        // Without a keyset the wrapper's own strings are used. Any type but RESTRICT, including
        // the ALLOW default of a newly added limit, selects the enable row. A new limit has empty
        // m_keys, so its field starts blank.
        boolean restrict = wrapper.m_keysetType.equals("RESTRICT");
        if (!restrict) {
          m_enabledKeys.setText(wrapper.m_keys);
          m_enableKeys.setSelected(true);
          m_disabledKeys.setText("");
          m_disableKeys.setSelected(false);
        } else {
          m_disabledKeys.setText(wrapper.m_keys);
          m_disableKeys.setSelected(true);
          m_enabledKeys.setText("");
          m_enableKeys.setSelected(false);
        }
      }

      // XYLayout gives both children absolute bounds, so the image keeps the device screen size
      // and the options sit beside it.
      setLayout(new XYLayout());
      JPanel imagePanel = new ConditionImagePanel(wrapper, imageWidth, imageHeight);
      imagePanel.setSize(imageWidth, imageHeight);
      imagePanel.setBackground(Color.BLACK);

      optionsPanel.validate();

      // Add the image panel and the option panel.
      add(imagePanel, new XYConstraints(0, 0, imageWidth, imageHeight));
      // The options start 15 pixels past the image's right edge, for example at x=255 for a
      // 240-pixel-wide screen, and use the preferred size measured after validate.
      add(optionsPanel, new XYConstraints(imageWidth + 15, 0, (int)optionsPanel.getPreferredSize().getWidth(), (int)optionsPanel.getPreferredSize().getHeight()));
    }
    
    /**
     * Copies the match flag, then either ALLOW with the enable text or RESTRICT with the disable
     * text. It runs before every rebuild of the limit column and before commitChanges checks the
     * keys with validateKeySequence.
     */
    public void updateWrapper(ConditionWrapper wrapper) {
      
      if (m_matches.isSelected()) {
        wrapper.m_isMatch = true;
      } else if (m_notMatches.isSelected()) {
        wrapper.m_isMatch = false;
      }

      if (m_enableKeys.isSelected()) {
        wrapper.m_keysetType = "ALLOW";
        wrapper.m_keys = m_enabledKeys.getText();
      } else if (m_disableKeys.isSelected()) {
        wrapper.m_keysetType = "RESTRICT";
        wrapper.m_keys = m_disabledKeys.getText();
      }
    }
  }
  
  /**
   * The settle panel/wrapper
   */
  private class SettlePanel extends ConditionPanel {

    /** Whether or not this should match the settle. */
    private JRadioButton m_matches;
    /**
     * Second choice of the match pair; with m_matches it sets wrapper.m_isMatch in updateWrapper.
     */
    private JRadioButton m_notMatches;

    /** Whether this prevents a loop or a settle. */
    private JRadioButton m_preventLoop;
    /**
     * Grouped with m_preventLoop; the selected one decides whether the wrapper is saved as LOOP or
     * SETTLE.
     */
    private JRadioButton m_preventSettle;

    /** 
     * Create a SettlePanel from a wrapper
     */
    public SettlePanel(ConditionWrapper wrapper, int imageWidth, int imageHeight) {
      
      super();
      // As in the other condition panels, this link lets updateFromPanel copy choices back before
      // populateSettleLimits discards the panel.
      wrapper.m_conditionPanel = this;

      // Same grid as LimitPanel; only rows 1 and 3 are used, for the match pair and the
      // loop/settle pair.
      double[][] size = {{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL},
                          {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
      JPanel optionsPanel = new JPanel(new TableLayout(size));

      // Intialize all of the components
      ButtonGroup matchGroup = new ButtonGroup();
      m_matches = new JRadioButton("Matches");
      m_notMatches = new JRadioButton("Doesn't Match");

      matchGroup.add(m_matches);
      matchGroup.add(m_notMatches);
      
      // Do the layout
      optionsPanel.add(m_matches, Messages.MSG_COMPONENT_11);
      optionsPanel.add(m_notMatches, "3,1");
      m_matches.setSelected(wrapper.m_isMatch);
      m_notMatches.setSelected(!wrapper.m_isMatch);

      // Intialize all of the components
      ButtonGroup conditionGroup = new ButtonGroup();
      m_preventLoop = new JRadioButton("Prevent Loop");
      m_preventSettle = new JRadioButton("Prevent Settle");

      conditionGroup.add(m_preventLoop);
      conditionGroup.add(m_preventSettle);
      
      // Do the layout
      optionsPanel.add(m_preventLoop, Messages.MSG_COMPONENT_13);
      optionsPanel.add(m_preventSettle, "3,3");
      // Only a LOOP type selects Prevent Loop. SETTLE or any other type selects Prevent Settle, so
      // the pair always starts with one selection.
      m_preventLoop.setSelected(wrapper.m_conditionType.equals("LOOP"));
      m_preventSettle.setSelected(!wrapper.m_conditionType.equals("LOOP"));

      setLayout(new XYLayout());
      JPanel imagePanel = new ConditionImagePanel(wrapper, imageWidth, imageHeight);
      imagePanel.setSize(imageWidth, imageHeight);
      imagePanel.setBackground(Color.BLACK);

      optionsPanel.validate();

      // Add the image panel and the option panel.
      add(imagePanel, new XYConstraints(0, 0, imageWidth, imageHeight));
      add(optionsPanel, new XYConstraints(imageWidth + 15, 0, (int)optionsPanel.getPreferredSize().getWidth(), (int)optionsPanel.getPreferredSize().getHeight()));
    }
    
    /**
     * Writes back the match flag and LOOP or SETTLE, so a settle can become a loop here.
     * ConditionImagePanel's delete and commitChanges treat the two types alike: both live in
     * m_settles and are saved without a keyset.
     */
    public void updateWrapper(ConditionWrapper wrapper) {
      
      if (m_matches.isSelected()) {
        wrapper.m_isMatch = true;
      } else if (m_notMatches.isSelected()) {
        wrapper.m_isMatch = false;
      }

      if (m_preventLoop.isSelected()) {
        wrapper.m_conditionType = "LOOP";
      } else if (m_preventSettle.isSelected()) {
        wrapper.m_conditionType = "SETTLE";
      }
    }
  }
  
  /**
   * The Trigger panel/wrapper
   */
  private class TriggerPanel extends ConditionPanel {

    /** Whether or not this should match the Trigger. */
    private JRadioButton m_matches;
    /**
     * Second choice of the match pair; with m_matches it sets wrapper.m_isMatch in updateWrapper.
     */
    private JRadioButton m_notMatches;

    /** The text field for trigger keys. */
    private JTextField m_triggerKeys;
    /**
     * Stored keyset of a loaded trigger, or null for a trigger added in this dialog. It only feeds
     * the initial text of m_triggerKeys.
     */
    private GraphKeyset m_keyset;

    /** 
     * Create a TriggerPanel from a wrapper
     */
    public TriggerPanel(ConditionWrapper wrapper, int imageWidth, int imageHeight) {
      
      super();
      
      m_keyset = wrapper.m_keyset;
      wrapper.m_conditionPanel = this;
      // Marks the wrapper SEQUENCE while the panel is live. updateWrapper replaces this with ALLOW
      // unconditionally, and commitChanges calls it for each trigger before saving, so a
      // successful save stores triggers with ALLOW keysets.
      wrapper.m_keysetType = "SEQUENCE";

      // Only two content rows: the match pair on row 1 and the key label and field on row 3, with
      // row 4 as the bottom gap.
      double[][] size = {{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL},
                          {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
      JPanel optionsPanel = new JPanel(new TableLayout(size));

      // Intialize all of the components
      ButtonGroup conditionGroup = new ButtonGroup();
      // The match pair sets whether the trigger fires on a matching region or a non-matching one,
      // as stored in wrapper.m_isMatch.
      m_matches = new JRadioButton("Matches");
      m_notMatches = new JRadioButton("Doesn't Match");

      conditionGroup.add(m_matches);
      conditionGroup.add(m_notMatches);
      
      // Do the layout
      optionsPanel.add(m_matches, "1,1");
      optionsPanel.add(m_notMatches, "3,1");
      m_matches.setSelected(wrapper.m_isMatch);
      m_notMatches.setSelected(!wrapper.m_isMatch);

      // Intialize all of the components
      m_triggerKeys = new JTextField();
      m_triggerKeys.setColumns(25);

      if (m_keyset != null) {
        GraphKey[] keys = m_keyset.getGraphKeys();
        // Keys are ordered by PhoneScoutUtils' key comparator before joining, so the text follows
        // that order rather than the stored array order.
        Arrays.sort(keys, PhoneScoutUtils.getKeyComparator());
        m_triggerKeys.setText(PhoneScoutUtils.buildKeySequence(keys));
      } else {
        m_triggerKeys.setText("");
      }

      // Do the layout
      optionsPanel.add(new JLabel(Messages.MSG_COMPONENT_KEYS_TO_PRESS), "1,3");
      // The field spans rows 3 to 4 of column 3, the last of which is the 5-pixel bottom gap.
      optionsPanel.add(m_triggerKeys, "3,3,3,4");

      setLayout(new XYLayout());
      JPanel imagePanel = new ConditionImagePanel(wrapper, imageWidth, imageHeight);
      imagePanel.setSize(imageWidth, imageHeight);
      imagePanel.setBackground(Color.BLACK);

      optionsPanel.validate();

      // Add the image panel and the option panel.
      add(imagePanel, new XYConstraints(0, 0, imageWidth, imageHeight));
      add(optionsPanel, new XYConstraints(imageWidth + 15, 0, (int)optionsPanel.getPreferredSize().getWidth(), (int)optionsPanel.getPreferredSize().getHeight()));
    }
    
    /**
     * Stores ALLOW and the field's text whatever was loaded, and takes the match flag from
     * whichever radio is selected.
     */
    public void updateWrapper(ConditionWrapper wrapper) {
      
      if (m_matches.isSelected()) {
        wrapper.m_isMatch = true;
      } else if (m_notMatches.isSelected()) {
        wrapper.m_isMatch = false;
      }

      wrapper.m_keysetType = "ALLOW";
      wrapper.m_keys = m_triggerKeys.getText();
    }
  }
  
  /**
   * A class for wrappering the transient settings for each
   * trigger, limit, or "settle limit" condition.
   */
  private class ConditionWrapper {
    
    /** The condition x coordinate. */
    private int m_x = 0;

    /** The condition y coordinate. */
    private int m_y = 0;

    /** The condition width. */
    private int m_width = 0;

    /** The condition height. */
    private int m_height = 0;

    /** The checksum for the region. */
    private String m_checksum = null;

    /** The autoscout configuration. */
    private GraphAutoscoutConfig m_config = null;

    /** The keyset to use if we satisfy the condition. */
    private GraphKeyset m_keyset = null;

    /** Whether or not the condition is enabled. */
    private boolean m_isEnabled = false;

    /** The image header. */
    private ImageHeader m_header = null;

    /** Whether or not this should match the limit. */
    private boolean m_isMatch = false;

    /** The key sequence virtual ids, semi-colon delimited. */
    private String m_keys = "";

    /** The keyset type (SEQUENCE, ALLOW, or RESTRICT). */
    private String m_keysetType = "ALLOW";

    /** The condition panel to get updates from. */
    private ConditionPanel m_conditionPanel;
    
    /** The condition type (LIMIT, TRIGGER, SETTLE, or LOOP). */
    private String m_conditionType = null;

    /**
     * A condition wrapper constructor
     */
    public ConditionWrapper(GraphAutoscoutCondition condition) {
      // Unpacks a stored condition. The wrapper keeps that condition's keyset and config objects,
      // and edits stay in the wrapper's fields until commitChanges recreates the condition.
      this(condition.getX(), condition.getY(), condition.getWidth(), condition.getHeight(), condition.getChecksum(), condition.getGraphKeyset(), condition.getIsEnabled(), condition.getIsMatch(), condition.getGraphAutoscoutConditionTypeID(), condition.getGraphAutoscoutConfig(), condition.getImageHeader());
    }

    /**
     * A condition wrapper constructor
     */
    public ConditionWrapper(int x, int y, int width, int height, String checksum, GraphKeyset keyset, boolean isEnabled, boolean isMatch, String conditionType, GraphAutoscoutConfig config, ImageHeader header) {
      
      m_x = x;
      m_y = y;
      m_width = width;
      m_height = height;
      m_checksum = checksum;
      m_keyset = keyset;
      m_config = config;
      m_isEnabled = isEnabled;
      m_isMatch = isMatch;
      m_conditionType = conditionType;
      m_header = header;

      // A given keyset replaces the ALLOW default with its own type. Its virtual IDs are joined
      // with ';' in array order, so keys X, Y, Z give "X;Y;Z". With a null keyset, m_keys stays
      // empty and the type stays ALLOW.
      if (m_keyset != null) {
        m_keysetType = m_keyset.getGraphKeysetTypeID();
        StringBuffer keys = new StringBuffer();
        GraphKey[] graphKeys = m_keyset.getGraphKeys();
        for (int i = 0; i < graphKeys.length; i++) {
          // The separator goes before every key but the first, so the text never ends in ';'.
          if (i != 0) keys.append(";");
          keys.append(graphKeys[i].getKeyVirtualID());
        }
        m_keys = keys.toString();
      }
    }

    /**
     * Update the wrapper according to the panel state.
     */
    public void updateFromPanel() {
      // A wrapper whose panel has not been built yet keeps its fields unchanged.
      if (m_conditionPanel != null) {
        m_conditionPanel.updateWrapper(this);
      }
    }
  }

  /**
   * A class for wrappering the transient settings for each ignore.
   */
  private class IgnoreWrapper {
    
    /** The ignore x coordinate. */
    private int m_ignoreX = 0;

    /** The ignore y coordinate. */
    private int m_ignoreY = 0;

    /** The ignore width. */
    private int m_ignoreWidth = 0;

    /** The ignore height. */
    private int m_ignoreHeight = 0;

    /** The condition x coordinate. */
    private int m_conditionX = 0;

    /** The condition y coordinate. */
    private int m_conditionY = 0;

    /** The condition width. */
    private int m_conditionWidth = 0;

    /** The condition height. */
    private int m_conditionHeight = 0;

    /** The checksum for the region. */
    private String m_conditionChecksum = null;

    /** Whether or not the mask is enabled. */
    private boolean m_isEnabled = false;

    /** The image header. */
    private ImageHeader m_header = null;

    /**
     * A ignore wrapper.
     */
    public IgnoreWrapper(GraphScreenIgnore ignore) {
      // Copies both rectangles, the condition checksum, the enabled flag and the image header.
      // commitChanges rebuilds each ignore from these fields alone.
      this(ignore.getIgnoreX(), ignore.getIgnoreY(), ignore.getIgnoreWidth(), ignore.getIgnoreHeight(), ignore.getConditionX(), ignore.getConditionY(), ignore.getConditionWidth(), ignore.getConditionHeight(), ignore.getConditionChecksum(), ignore.getIsEnabled(), ignore.getImageHeader());
    }

    /**
     * A ignore wrapper.
     */
    public IgnoreWrapper(int ignoreX, int ignoreY, int ignoreWidth, int ignoreHeight, int conditionX, int conditionY, int conditionWidth, int conditionHeight, String conditionChecksum, boolean isEnabled, ImageHeader header) {
      
      m_ignoreX = ignoreX;
      m_ignoreY = ignoreY;
      m_ignoreWidth = ignoreWidth;
      m_ignoreHeight = ignoreHeight;
      m_conditionX = conditionX;
      m_conditionY = conditionY;
      m_conditionWidth = conditionWidth;
      m_conditionHeight = conditionHeight;
      m_conditionChecksum = conditionChecksum;
      m_isEnabled = isEnabled;
      m_header = header;
    }
  }

  /**
   * The ignore panel
   */
  private class IgnorePanel extends JPanel implements MouseListener, ActionListener {
    
    /** The screen ignore being displayed. */
    private IgnoreWrapper m_wrapper;

    /** The enable menu option. */
    private JMenuItem m_enable;
    
    /** The disable menu option. */
    private JMenuItem m_disable;
    
    /** The delete menu option. */
    private JMenuItem m_delete;
    
    /** The popup menu for enable/disable/delete. */
    private JPopupMenu m_popupMenu;
    
    /** The buffered image for display. */
    private BufferedImage m_displayImage;
    
    /** The original buffered image. */
    private BufferedImage m_originalImage;
    
    /** 
     * Create an IgnorePanel from a wrapper
     */
    public IgnorePanel(IgnoreWrapper wrapper, int imageWidth, int imageHeight) {
      
      m_wrapper = wrapper;

      // Two buffers of the screen size: the untouched pixels, pushed into the snapshots on a left
      // click, and a dimmed copy used for painting.
      m_originalImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
      m_displayImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        
      byte[] bytes = null;
      // With no header, bytes stays null and every pixel is 0, so both images stay black.
      if (m_wrapper.m_header != null) {
        bytes = ImageCache.loadImage(m_wrapper.m_header);
      }

      // Pixels inside either rectangle keep full brightness in the display copy; everything else
      // is dimmed.
      Rectangle ignoreRect = new Rectangle(m_wrapper.m_ignoreX, m_wrapper.m_ignoreY, m_wrapper.m_ignoreWidth, m_wrapper.m_ignoreHeight);
      Rectangle conditionRect = new Rectangle(m_wrapper.m_conditionX, m_wrapper.m_conditionY, m_wrapper.m_conditionWidth, m_wrapper.m_conditionHeight);
      
      for (int i = 0; i < m_displayImage.getHeight(); i++) {
        for (int j = 0; j < m_displayImage.getWidth(); j++) {
          int pixel = 0;
          if (bytes != null) {
            // Four bytes per pixel in row-major order; pixel j=3 of row i=2 in a 240-wide image
            // starts at 4*(2*240+3)=1932.
            int index = 4*(i*m_displayImage.getWidth() + j);
            // When the data runs short, the inner loop stops before setting that pixel. Every
            // later row also stops at its first pixel, so the rest of the image keeps the buffer's
            // initial black.
            if (bytes.length < (index + 3)) break;
            // Byte 3 of the group becomes alpha, byte 2 red, byte 1 green and byte 0 blue. The
            // masks strip the sign extension that Java applies when shifting signed bytes.
            pixel =  ((bytes[index + 3] << 24) & 0xff000000)
                   | ((bytes[index + 2] << 16) & 0x00ff0000)
                   | ((bytes[index + 1] << 8) & 0x0000ff00)
                   | (bytes[index + 0] & 0x000000ff);
          }
          
          // The undimmed value is stored first so a left click can hand the real screen to the
          // snapshots.
          m_originalImage.setRGB(j, i, pixel);
          
          if (!ignoreRect.contains(j, i) && !conditionRect.contains(j, i)) {
            
            // Shift each color channel down by one to darken it.
            int red = (pixel & 0x00fe0000) >> 1;
            int green = (pixel & 0x0000fe00) >> 1;
            int blue = (pixel & 0x000000fe) >> 1;
            // Each channel was masked with 0xfe before the shift so its low bit cannot spill into
            // the channel below. For example, 0xC8A064 becomes 0x645032, halving every channel;
            // the alpha byte is dropped.
            pixel = (red | green | blue);
          }
          
          m_displayImage.setRGB(j, i, pixel);
        }
      }

      // Delete is always offered, while enable and disable are toggled so only the action that
      // changes the current state is active.
      m_popupMenu = new JPopupMenu();

      m_enable = new JMenuItem(Messages.MSG_COMPONENT_ENABLE_2);
      // The initial enabled state of the two items mirrors the wrapper flag, as actionPerformed
      // keeps it afterwards.
      m_enable.setEnabled(!wrapper.m_isEnabled);

      m_disable = new JMenuItem(Messages.MSG_COMPONENT_DISABLE_2);
      m_disable.setEnabled(wrapper.m_isEnabled);

      m_delete = new JMenuItem(Messages.MSG_COMPONENT_DELETE_SCREEN_MASK);

      m_enable.addActionListener(this);
      m_disable.addActionListener(this);
      m_delete.addActionListener(this);

      addMouseListener(this);

      m_popupMenu.add(m_enable);
      m_popupMenu.add(m_disable);
      m_popupMenu.addSeparator();
      m_popupMenu.add(m_delete);
    }
    
    /**
     * Paints the dimmed image, then outlines the ignore rectangle in red and the condition
     * rectangle in yellow. drawRect covers one pixel more than the stored width and height.
     */
    public void paint(Graphics g) {
      super.paint(g);
      g.drawImage(m_displayImage, 0, 0, null);
      g.setColor(Color.RED);
      g.drawRect(m_wrapper.m_ignoreX, m_wrapper.m_ignoreY, m_wrapper.m_ignoreWidth, m_wrapper.m_ignoreHeight);
      g.setColor(Color.YELLOW);
      g.drawRect(m_wrapper.m_conditionX, m_wrapper.m_conditionY, m_wrapper.m_conditionWidth, m_wrapper.m_conditionHeight);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * The popup is checked on both press and release because platforms differ in which of the two
     * events reports isPopupTrigger.
     */
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        m_popupMenu.show(this, e.getX(), e.getY());
      } else if (e.getButton() == MouseEvent.BUTTON1) {

        // One is taken off each dimension because the add handler adds one to a selection before
        // storing it. A stored 40x30 region is reselected as 39x29, and adding it again would
        // store 40x30.
        Rectangle ignoreRect = new Rectangle(m_wrapper.m_ignoreX, m_wrapper.m_ignoreY, m_wrapper.m_ignoreWidth - 1, m_wrapper.m_ignoreHeight - 1);
        Rectangle conditionRect = new Rectangle(m_wrapper.m_conditionX, m_wrapper.m_conditionY, m_wrapper.m_conditionWidth - 1, m_wrapper.m_conditionHeight - 1);
        
        // Loads this mask's saved screen into all five snapshots so the user can work against it.
        // Its regions are then selected only in the ignore and condition views, while the limit,
        // trigger and settle selections are cleared.
        m_limitPhoneImage.setImageData(m_originalImage);
        m_triggerPhoneImage.setImageData(m_originalImage);
        m_settlePhoneImage.setImageData(m_originalImage);

        m_ignorePhoneImage.setImageData(m_originalImage);
        m_conditionPhoneImage.setImageData(m_originalImage);
        
        m_limitPhoneImage.clearSelection();
        m_triggerPhoneImage.clearSelection();
        m_settlePhoneImage.clearSelection();

        m_ignorePhoneImage.setSelection(ignoreRect);
        m_conditionPhoneImage.setSelection(conditionRect);
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        m_popupMenu.show(this, e.getX(), e.getY());
      }
    }

    /**
     * Enable and disable only flip the wrapper flag and swap the menu items; the change reaches
     * the graph through commitChanges.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == m_enable) {
        
        m_wrapper.m_isEnabled = true;
        m_enable.setEnabled(false);
        m_disable.setEnabled(true);
        
      } else if (e.getSource() == m_disable) {
        
        m_wrapper.m_isEnabled = false;
        m_disable.setEnabled(false);
        m_enable.setEnabled(true);

      } else if (e.getSource() == m_delete) {
        
        // Removing the wrapper from the shared list and rebuilding the whole mask column also
        // discards this panel.
        m_screenIgnores.remove(m_wrapper);
        populateScreenMasks();
        
      }
    }
  }

  /**
   * The condition panel
   */
  private class ConditionImagePanel extends JPanel implements MouseListener, ActionListener {
    
    /** The wrapper being displayed. */
    private ConditionWrapper m_wrapper;

    /** The enable menu option. */
    private JMenuItem m_enable;
    
    /** The disable menu option. */
    private JMenuItem m_disable;
    
    /** The delete menu option. */
    private JMenuItem m_delete;
    
    /** The popup menu for enable/disable/delete. */
    private JPopupMenu m_popupMenu;
    
    /** The buffered image for display. */
    private BufferedImage m_displayImage;
    
    /** The original buffered image. */
    private BufferedImage m_originalImage;
        
    /** 
     * Create an ConditionImagePanel from a wrapper
     */
    public ConditionImagePanel(ConditionWrapper wrapper, int imageWidth, int imageHeight) {
      
      m_wrapper = wrapper;

      // Same pair of buffers as IgnorePanel: original pixels for loading into the snapshots and a
      // dimmed copy for painting.
      m_originalImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
      m_displayImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        
      byte[] bytes = null;
      if (m_wrapper.m_header != null) {
        bytes = ImageCache.loadImage(m_wrapper.m_header);
      }
      
      // Only the single condition rectangle stays bright in the display copy.
      Rectangle conditionRect = new Rectangle(m_wrapper.m_x, m_wrapper.m_y, m_wrapper.m_width, m_wrapper.m_height);

      for (int i = 0; i < m_displayImage.getHeight(); i++) {
        for (int j = 0; j < m_displayImage.getWidth(); j++) {
          int pixel = 0;
          if (bytes != null) {
            // Same byte layout and channel order as IgnorePanel: byte 3 alpha, then red, green and
            // blue.
            int index = 4*(i*m_displayImage.getWidth() + j);
            pixel =  ((bytes[index + 3] << 24) & 0xff000000)
                   | ((bytes[index + 2] << 16) & 0x00ff0000)
                   | ((bytes[index + 1] << 8) & 0x0000ff00)
                   | (bytes[index + 0] & 0x000000ff);
          }
          
          m_originalImage.setRGB(j, i, pixel);
          
          // Outside the condition rectangle each channel is halved with the same 0xfe mask and
          // shift as in IgnorePanel.
          if (!conditionRect.contains(j, i)) {
            
            // Shift each color channel down by one to darken it.
            int red = (pixel & 0x00fe0000) >> 1;
            int green = (pixel & 0x0000fe00) >> 1;
            int blue = (pixel & 0x000000fe) >> 1;
            pixel = (red | green | blue);
          }
           
          m_displayImage.setRGB(j, i, pixel);
        }
      }

      m_popupMenu = new JPopupMenu();

      m_enable = new JMenuItem(Messages.MSG_COMPONENT_ENABLE);
      // Menu items start from the wrapper's enabled flag, so only the action that would change it
      // is active.
      m_enable.setEnabled(!wrapper.m_isEnabled);

      m_disable = new JMenuItem(Messages.MSG_COMPONENT_DISABLE);
      m_disable.setEnabled(wrapper.m_isEnabled);

      m_delete = new JMenuItem(Messages.MSG_COMPONENT_DELETE_CONDITION);

      m_enable.addActionListener(this);
      m_disable.addActionListener(this);
      m_delete.addActionListener(this);

      addMouseListener(this);

      m_popupMenu.add(m_enable);
      m_popupMenu.add(m_disable);
      m_popupMenu.addSeparator();
      m_popupMenu.add(m_delete);
    }
    
    /**
     * A single red outline, since a condition has one region.
     */
    public void paint(Graphics g) {
      super.paint(g);
      g.drawImage(m_displayImage, 0, 0, null);
      g.setColor(Color.RED);
      g.drawRect(m_wrapper.m_x, m_wrapper.m_y, m_wrapper.m_width, m_wrapper.m_height);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * The popup check runs on both press and release for the same reason as in IgnorePanel.
     */
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        m_popupMenu.show(this, e.getX(), e.getY());
      } else if (e.getButton() == MouseEvent.BUTTON1) {
        
        // One is taken off each dimension to undo the +1 that the add handlers apply before
        // storing.
        Rectangle conditionRect = new Rectangle(m_wrapper.m_x, m_wrapper.m_y, m_wrapper.m_width - 1, m_wrapper.m_height - 1);

        // All five snapshots receive this condition's saved screen. Its region is selected in the
        // limit, trigger and settle views together, whichever tab owns it, while the ignore and
        // condition selections are cleared.
        m_limitPhoneImage.setImageData(m_originalImage);
        m_triggerPhoneImage.setImageData(m_originalImage);
        m_settlePhoneImage.setImageData(m_originalImage);

        m_ignorePhoneImage.setImageData(m_originalImage);
        m_conditionPhoneImage.setImageData(m_originalImage);
        
        m_limitPhoneImage.setSelection(conditionRect);
        m_triggerPhoneImage.setSelection(conditionRect);
        m_settlePhoneImage.setSelection(conditionRect);

        m_ignorePhoneImage.clearSelection();
        m_conditionPhoneImage.clearSelection();
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        m_popupMenu.show(this, e.getX(), e.getY());
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == m_enable) {
        
        // Only the wrapper flag and menu items change here; commitChanges later copies m_isEnabled
        // into the new condition row.
        m_wrapper.m_isEnabled = true;
        m_enable.setEnabled(false);
        m_disable.setEnabled(true);
        
      } else if (e.getSource() == m_disable) {
        
        m_wrapper.m_isEnabled = false;
        m_disable.setEnabled(false);
        m_enable.setEnabled(true);

      } else if (e.getSource() == m_delete) {

        // Delete is routed by condition type, with SETTLE and LOOP both held in m_settles. Each
        // populate call first copies the remaining panels' choices into their wrappers, then
        // rebuilds that column.
        if (m_wrapper.m_conditionType.equals("LIMIT")) {
          m_limits.remove(m_wrapper);
          populateLimits();
        } else if (m_wrapper.m_conditionType.equals("TRIGGER")) {
          m_triggers.remove(m_wrapper);
          populateTriggers();
        } else if (m_wrapper.m_conditionType.equals("SETTLE") || m_wrapper.m_conditionType.equals("LOOP")) {
          m_settles.remove(m_wrapper);
          populateSettleLimits();
        }
        
      }
    }
  }
  
  /**
   * Build a new configuration panel.
   * 
   * @param mainFrame
   * @param graph
   * @param p
   */
  public PhoneScoutConfigPanel(MainFrame mainFrame, Graph graph, Point p) {
    
    // Create a modeless dialog so we can view the device image
    this(mainFrame, graph, p, SCREEN_MASK_TAB);
  }

  /**
   * Build a new configuration panel.
   * 
   * @param mainFrame
   * @param graph
   * @param p
   * @param tab
   */
  public PhoneScoutConfigPanel(MainFrame mainFrame, Graph graph, Point p, int tab) {

    super(mainFrame, "PhoneScout", false);

    // Keep a reference to the graph
    m_graph = graph;
    // Everything below reads from this GraphConfig, and commitChanges writes back to it.
    m_config = m_graph.getGraphConfig();

    // Keep a reference to the parent
    m_mainFrame = mainFrame;

    // The map starts from every default, so each key in Defines.s_configKeys has a value even if
    // the graph stores none. Stored values then overwrite matching keys. Stored keys unknown to
    // Defines are kept as well and are written back on commit.
    m_values = new HashMap<String, Integer>();
    for (int i = 0; i < Defines.s_configKeys.length; i++) {
      m_values.put(Defines.s_configKeys[i], Defines.s_configDefaults[i]);
    }

    // Get the values from the graph and populate its settings.
    for (GraphConfigValue config : m_config.getGraphConfigValues()) {
      m_values.put(config.getGraphConfigKeyID(), config.getGraphConfigValue());
    }

    // Get the ignores for the root.
    m_screenIgnores = new Vector<IgnoreWrapper>();
    GraphScreenIgnore[] ignores = m_config.getGraphScreenIgnores();
    // Sorted in descending ID order: IDs 3, 7, 5 become 7, 5, 3. Higher IDs therefore head the
    // mask column, while masks added in this session are appended at the end.
    Arrays.sort(ignores, new Comparator<GraphScreenIgnore>() {
      public int compare(GraphScreenIgnore o1, GraphScreenIgnore o2) {
        return new Integer(o2.getID()).compareTo(new Integer(o1.getID()));
      }
    });
    
    for (GraphScreenIgnore ignore : ignores) {
      m_screenIgnores.add(new IgnoreWrapper(ignore));
    }

    m_limits = new Vector<ConditionWrapper>();
    m_triggers = new Vector<ConditionWrapper>();
    m_settles = new Vector<ConditionWrapper>();

    // Get the active autoscout config.
    GraphAutoscoutConfig[] autoscoutConfigs = m_config.getGraphAutoscoutConfigs();
    // Only the first active config is used: its conditions are loaded and the loop breaks.
    // Inactive configs are skipped and are not edited here.
    for (GraphAutoscoutConfig config : autoscoutConfigs) {
      if (config.getIsActive() == false) continue;
      
      m_autoscoutConfig = config;
      
      // Get the used limits for the autoscout.
      GraphAutoscoutCondition[] conditions = m_autoscoutConfig.getGraphAutoscoutConditions();
      // Conditions are also put in descending ID order before being split by type. A type other
      // than LIMIT, TRIGGER, SETTLE or LOOP gets no wrapper, and because commitChanges deletes
      // every condition of this config, such a condition is gone after a save.
      Arrays.sort(conditions, new Comparator<GraphAutoscoutCondition>() {
        public int compare(GraphAutoscoutCondition o1, GraphAutoscoutCondition o2) {
          return new Integer(o2.getID()).compareTo(new Integer(o1.getID()));
        }
      });
      
      for (GraphAutoscoutCondition condition : conditions) {
        if (condition.getGraphAutoscoutConditionTypeID().equals("LIMIT")) {
          m_limits.add(new ConditionWrapper(condition));
        } else if (condition.getGraphAutoscoutConditionTypeID().equals("TRIGGER")) {
          m_triggers.add(new ConditionWrapper(condition));
        } else if (condition.getGraphAutoscoutConditionTypeID().equals("SETTLE") || condition.getGraphAutoscoutConditionTypeID().equals("LOOP")) {
          m_settles.add(new ConditionWrapper(condition));
        }
      }
      
      break;
    }

    // If we don't have an active autoscout config then create one.
    if (m_autoscoutConfig == null) {
      try {
        m_graph.getDataAccess().beginTransaction("new autoscout config");
        GraphKeyset keyset = m_config.newGraphKeyset();
        keyset.setGraphKeysetTypeID("SEQUENCE");
        
        int index = 0;
        for (String key : Defines.DEFAULT_BACK_TO_ROOT_SEQUENCE) {
          GraphKey graphKey = keyset.newGraphKey();
          graphKey.setGraphKeyset(keyset);
          graphKey.setKeyOrder(index++);
          graphKey.setKeyVirtualID(key);
        }

        m_autoscoutConfig = m_config.newGraphAutoscoutConfig();
        m_autoscoutConfig.setGraphConfig(m_config);
        m_autoscoutConfig.setIsActive(true);
        m_autoscoutConfig.setBackToRootGraphKeyset(keyset);
        m_graph.getDataAccess().commit();
      } catch (Exception e) {
        // A failure is printed and the transaction rolled back; the constructor still goes on to
        // initialize.
        e.printStackTrace();
        m_graph.getDataAccess().rollback();
      }
    }

    // initialize sets centered bounds; setLocation afterwards moves the dialog to p and keeps that
    // size.
    initialize(tab);

    setLocation(p);

    // Allow the dialog to be resized.
    setResizable(true);

    // Show the dialog.
    setVisible(true);
  }

  /**
   * Initialize the dialog.
   */
  private void initialize(int tab) {

    // Get the content pane.
    getContentPane().setLayout(new BorderLayout());

    // Create the ok, cancel buttons.
    m_okButton = new JButton(Messages.MSG_COMPONENT____OK);
    m_cancelButton = new JButton(Messages.MSG_COMPONENT__CANCEL_2);

    // Add the callbacks.
    m_okButton.addActionListener(this);
    m_cancelButton.addActionListener(this);

    // Add the buttons to the button panel.
    FlowLayout buttonPanelLayout = new FlowLayout();
    buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
    // The right-aligned FlowLayout places OK then Cancel at the right edge of the south strip.
    JPanel buttonPanel = new JPanel(buttonPanelLayout);
    buttonPanel.add(m_okButton);
    buttonPanel.add(m_cancelButton);

    // deviceIF may be null; takeSnapshot checks for that and shows a generated gradient instead of
    // a capture.
    Device device = m_graph.getDevice();
    DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);
    Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
    
    // Create the ignore image panel
    m_ignorePhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_ignorePhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    m_conditionPhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_conditionPhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    // Add the snapshot panel.
    JPanel maskSnapshotPanel = new JPanel();
    maskSnapshotPanel.setLayout(new XYLayout());
    maskSnapshotPanel.add(m_ignorePhoneImage, new XYConstraints(15, 15, m_ignorePhoneImage.getWidth(), m_ignorePhoneImage.getHeight()));
    m_ignorePhoneImage.setVisible(true);

    // Placed at the same (15, 15) as the ignore snapshot and hidden. actionPerformed shows one and
    // hides the other as the ignore or condition radio is chosen, so both regions of a mask are
    // dragged on the same spot.
    maskSnapshotPanel.add(m_conditionPhoneImage, new XYConstraints(15, 15, m_conditionPhoneImage.getWidth(), m_conditionPhoneImage.getHeight()));
    m_conditionPhoneImage.setVisible(false);

    // Create the ignore/condition region radio.
    JPanel maskSelectionPanel = new JPanel();
    
    m_ignoreButton = new JRadioButton("set ignore region");
    m_ignoreButton.addActionListener(this);
    // Ignore region is the default choice, matching the ignore snapshot that starts visible.
    m_ignoreButton.setSelected(true);

    m_conditionButton = new JRadioButton("set condition region");
    m_conditionButton.addActionListener(this);

    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(m_ignoreButton);
    buttonGroup.add(m_conditionButton);
    
    maskSelectionPanel.add(m_ignoreButton);
    maskSelectionPanel.add(m_conditionButton);

    // Create the mask button panel.
    JPanel maskButtonPanel = new JPanel();
    maskButtonPanel.setLayout(new VerticalFlowLayout(10));

    m_addMaskButton = new JButton("Add Screen Mask");
    m_addMaskButton.addActionListener(this);

    m_clearMaskButton = new JButton("Clear Selections");
    m_clearMaskButton.addActionListener(this);

    m_maskSnapshotButton = new JButton("Take Snapshot");
    m_maskSnapshotButton.addActionListener(this);

    maskButtonPanel.add(m_addMaskButton);
    maskButtonPanel.add(m_clearMaskButton);
    maskButtonPanel.add(m_maskSnapshotButton);

    // Create the right panel.
    m_maskRightPanel = new JPanel();
    m_maskRightPanel.setLayout(new VerticalFlowLayout());
    m_maskRightPanel.add(maskSelectionPanel);
    m_maskRightPanel.add(maskSnapshotPanel);
    m_maskRightPanel.add(maskButtonPanel);
    
    // Now add the screen masks.
    m_maskLeftPanel = new JPanel();
    m_maskLeftPanel.setLayout(new XYLayout());
    // Must run after m_maskLeftPanel exists. The panel has no parent yet, so only its own validate
    // runs.
    populateScreenMasks();

    // Create a split panel.
    JSplitPane screenMaskPanel = new JSplitPane();
    screenMaskPanel.setBorder(null);
    screenMaskPanel.setDividerSize(5);
    screenMaskPanel.setLeftComponent(new JScrollPane(m_maskLeftPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    screenMaskPanel.setRightComponent(new JScrollPane(m_maskRightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));    
    // The mask list gets 40% of any extra width.
    screenMaskPanel.setResizeWeight(.40);

    // Add the "settle limit" events.
    m_settlePhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_settlePhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    // Create the settle limit image panel
    m_settlePhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_settlePhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    // Add the snapshot panel.
    JPanel settleSnapshotPanel = new JPanel();
    settleSnapshotPanel.setLayout(new XYLayout());
    settleSnapshotPanel.add(m_settlePhoneImage, new XYConstraints(15, 15, m_settlePhoneImage.getWidth(), m_settlePhoneImage.getHeight()));
    m_settlePhoneImage.setVisible(true);

    // Create the settle limit button panel.
    JPanel settleButtonPanel = new JPanel();
    settleButtonPanel.setLayout(new VerticalFlowLayout(10));

    m_addSettleLimitButton = new JButton(Messages.MSG_COMPONENT_ADD_SETTLE_LIMIT);
    m_addSettleLimitButton.addActionListener(this);

    m_clearSettleLimitButton = new JButton("Clear Selection");
    m_clearSettleLimitButton.addActionListener(this);

    m_settleLimitSnapshotButton = new JButton("Take Snapshot");
    m_settleLimitSnapshotButton.addActionListener(this);

    settleButtonPanel.add(m_addSettleLimitButton);
    settleButtonPanel.add(m_clearSettleLimitButton);
    settleButtonPanel.add(m_settleLimitSnapshotButton);

    // Create the right panel.
    m_settleRightPanel = new JPanel();
    m_settleRightPanel.setLayout(new VerticalFlowLayout());
    m_settleRightPanel.add(settleSnapshotPanel);
    m_settleRightPanel.add(settleButtonPanel);
    
    // Now add the settle limits.
    m_settleLeftPanel = new JPanel(new VerticalFlowLayout(15));
    // Settle panels are stacked by VerticalFlowLayout with 15-pixel gaps, unlike the mask column,
    // which uses absolute positions.
    populateSettleLimits();

    // Create a split panel.
    JSplitPane settleLimitPanel = new JSplitPane();
    settleLimitPanel.setBorder(null);
    settleLimitPanel.setDividerSize(5);
    settleLimitPanel.setLeftComponent(new JScrollPane(m_settleLeftPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    settleLimitPanel.setRightComponent(new JScrollPane(m_settleRightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));    
    settleLimitPanel.setResizeWeight(.40);
    
    // Create the spacing and gap sizes for the table.

    double[][] size = new double[2][];
    size[0] = new double[] {5, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL};
    size[1] = new double[2 * m_configInputs.length + 1];

    for (int i = 0; i < (m_autoScoutConfigIndex - m_graphConfigIndex); i++) {
      size[1][2 * i            ] =  5;
      size[1][2 * i + 1] = TableLayout.PREFERRED;
    }

    size[1][2*(m_autoScoutConfigIndex - m_graphConfigIndex)] = 5;

    // Create the options panel.
    JPanel advancedSettingsPanel = new JPanel(new TableLayout(size));
    advancedSettingsPanel.setBorder(BorderFactory.createTitledBorder("Advanced Settings"));

    // Input i goes on row 2*i+1, so input 4 lands on row 9, between gap rows; the label is in
    // column 1 and the field in column 2.
    for (int i = m_graphConfigIndex; i < m_autoScoutConfigIndex; i++) {
      // Each field starts from the merged map value for its key, which is either the stored value
      // or the Defines default.
      m_configInputs[i] = new IntegerTextField(m_values.get(Defines.s_configKeys[i]).intValue());
      m_configInputs[i].setColumns(6);
      advancedSettingsPanel.add(new JLabel(Defines.s_configTitles[i] + ": "), "1," + (2*(i-m_graphConfigIndex)+1));
      advancedSettingsPanel.add(m_configInputs[i], "2," + (2*(i-m_graphConfigIndex)+1));
    }

    // Create the panel.
    JPanel optionsPanel = new JPanel(new VerticalFlowLayout(0, 5, 10, true, false));
    optionsPanel.add(advancedSettingsPanel);
    
    // Add the "trigger" events.
    m_triggerPhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_triggerPhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    // Add the snapshot panel.
    JPanel triggerSnapshotPanel = new JPanel();
    triggerSnapshotPanel.setLayout(new XYLayout());
    triggerSnapshotPanel.add(m_triggerPhoneImage, new XYConstraints(15, 15, m_triggerPhoneImage.getWidth(), m_triggerPhoneImage.getHeight()));
    m_triggerPhoneImage.setVisible(true);

    // Create the trigger button panel.
    JPanel triggerButtonPanel = new JPanel();
    triggerButtonPanel.setLayout(new VerticalFlowLayout(10));

    m_addTriggerButton = new JButton(Messages.MSG_COMPONENT_ADD_TRIGGER_CONDITION);
    m_addTriggerButton.addActionListener(this);

    m_clearTriggerButton = new JButton(Messages.MSG_COMPONENT_CLEAR_SELECTION_3);
    m_clearTriggerButton.addActionListener(this);

    m_triggerSnapshotButton = new JButton(Messages.MSG_COMPONENT_TAKE_SNAPSHOT);
    m_triggerSnapshotButton.addActionListener(this);

    triggerButtonPanel.add(m_addTriggerButton);
    triggerButtonPanel.add(m_clearTriggerButton);
    triggerButtonPanel.add(m_triggerSnapshotButton);

    // Create the right panel.
    m_triggerRightPanel = new JPanel();
    m_triggerRightPanel.setLayout(new VerticalFlowLayout());
    m_triggerRightPanel.add(triggerSnapshotPanel);
    m_triggerRightPanel.add(triggerButtonPanel);
    
    // Now add the triggers.
    m_triggerLeftPanel = new JPanel(new VerticalFlowLayout(15));
    populateTriggers();

    // Create a split panel.
    JSplitPane triggerPanel = new JSplitPane();
    triggerPanel.setBorder(null);
    triggerPanel.setDividerSize(5);
    triggerPanel.setLeftComponent(new JScrollPane(m_triggerLeftPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    triggerPanel.setRightComponent(new JScrollPane(m_triggerRightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));    
    // Triggers and limits give their list two thirds of extra width, against 40% for masks and
    // settles.
    triggerPanel.setResizeWeight(.67);

    // Add the "limit" events.
    m_limitPhoneImage = new PhoneSnapshot(deviceIF, (int[][])null, screenSize.width, screenSize.height, true, new Rectangle(0, 0), this);
    m_limitPhoneImage.setBorder(BorderFactory.createLoweredBevelBorder());

    // Add the snapshot panel.
    JPanel limitSnapshotPanel = new JPanel();
    limitSnapshotPanel.setLayout(new XYLayout());
    limitSnapshotPanel.add(m_limitPhoneImage, new XYConstraints(15, 15, m_limitPhoneImage.getWidth(), m_limitPhoneImage.getHeight()));
    m_limitPhoneImage.setVisible(true);

    // Create the limit button panel.
    JPanel limitButtonPanel = new JPanel();
    limitButtonPanel.setLayout(new VerticalFlowLayout(10));

    m_addLimitButton = new JButton(Messages.MSG_COMPONENT_ADD_LIMIT_CONDITION);
    m_addLimitButton.addActionListener(this);

    m_clearLimitButton = new JButton(Messages.MSG_COMPONENT_CLEAR_SELECTION_4);
    m_clearLimitButton.addActionListener(this);

    m_limitSnapshotButton = new JButton(Messages.MSG_COMPONENT_TAKE_SNAPSHOT_2);
    m_limitSnapshotButton.addActionListener(this);

    limitButtonPanel.add(m_addLimitButton);
    limitButtonPanel.add(m_clearLimitButton);
    limitButtonPanel.add(m_limitSnapshotButton);

    // Create the right panel.
    m_limitRightPanel = new JPanel();
    m_limitRightPanel.setLayout(new VerticalFlowLayout());
    m_limitRightPanel.add(limitSnapshotPanel);
    m_limitRightPanel.add(limitButtonPanel);
    
    // Now add the limits.
    m_limitLeftPanel = new JPanel(new VerticalFlowLayout(15));
    populateLimits();

    // Create a split panel.
    JSplitPane limitPanel = new JSplitPane();
    limitPanel.setBorder(null);
    limitPanel.setDividerSize(5);
    limitPanel.setLeftComponent(new JScrollPane(m_limitLeftPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    limitPanel.setRightComponent(new JScrollPane(m_limitRightPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));    
    limitPanel.setResizeWeight(.67);
    
    // Create the spacing and gap sizes for the table.

    size = new double[2][];
    size[0] = new double[] {5, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL};
    size[1] = new double[2 * m_endConfigIndex + 3];

    for (int i = 0; i < (m_endConfigIndex + 2 - m_autoScoutConfigIndex); i++) {
      size[1][2 * i            ] =  5;
      size[1][2 * i + 1] = TableLayout.PREFERRED;
    }

    size[1][2*(m_endConfigIndex + 2 - m_autoScoutConfigIndex)+1] = 5;

    // Create the options panel.
    JPanel autoscoutSettingsPanel = new JPanel(new TableLayout(size));
    autoscoutSettingsPanel.setBorder(BorderFactory.createTitledBorder("Autoscout Settings"));

    // Input i sits on row 2*(i-9)+1, so the first autoscout input is on row 1 of this second
    // table.
    for (int i = m_autoScoutConfigIndex; i < m_endConfigIndex; i++) {
      m_configInputs[i] = new IntegerTextField(m_values.get(Defines.s_configKeys[i]).intValue());
      m_configInputs[i].setColumns(6);
      autoscoutSettingsPanel.add(new JLabel(Defines.s_configTitles[i] + ": "), "1," + (2*(i-m_autoScoutConfigIndex)+1));
      autoscoutSettingsPanel.add(m_configInputs[i], "2," + (2*(i-m_autoScoutConfigIndex)+1));
    }

    // Add the option for the back to root sequence.
    m_autoscoutKeySequence = new JTextField();
    
    // Stored back-to-root keys are shown in key-comparator order; without a keyset the Defines
    // default sequence is shown.
    if (m_autoscoutConfig.getBackToRootGraphKeyset() != null) {
      GraphKey[] keys = m_autoscoutConfig.getBackToRootGraphKeyset().getGraphKeys();
      Arrays.sort(keys, PhoneScoutUtils.getKeyComparator());
      m_autoscoutKeySequence.setText(PhoneScoutUtils.buildKeySequence(keys));
    } else {
      m_autoscoutKeySequence.setText(PhoneScoutUtils.buildKeySequence(Defines.DEFAULT_BACK_TO_ROOT_SEQUENCE));
    }

    // The two sequence rows follow the last input row, at 2*(n-9)+1 and 2*(n-9)+3; each field
    // spans columns 2 and 3.
    autoscoutSettingsPanel.add(new JLabel(Messages.MSG_COMPONENT_BACKTOHOME_KEY_SEQUENCE), "1," + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+1));
    autoscoutSettingsPanel.add(m_autoscoutKeySequence, "2," + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+1) + ",3," + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+1));

    m_autoscoutBackSequence = new JTextField();
    
    // Same fallback for back-to-previous: stored keys sorted by the comparator, or the Defines
    // default.
    if (m_autoscoutConfig.getBackToPreviousGraphKeyset() != null) {
      GraphKey[] keys = m_autoscoutConfig.getBackToPreviousGraphKeyset().getGraphKeys();
      Arrays.sort(keys, PhoneScoutUtils.getKeyComparator());
      m_autoscoutBackSequence.setText(PhoneScoutUtils.buildKeySequence(keys));
    } else {
      m_autoscoutBackSequence.setText(PhoneScoutUtils.buildKeySequence(Defines.DEFAULT_BACK_TO_PREVIOUS_SEQUENCE));
    }

    autoscoutSettingsPanel.add(new JLabel(Messages.MSG_COMPONENT_BACKTOPREVIOUS_KEY_SEQUENCE), "1," + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+3));
    autoscoutSettingsPanel.add(m_autoscoutBackSequence, "2," + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+3) + Messages.MSG_COMPONENT_3 + (2*(m_endConfigIndex-m_autoScoutConfigIndex)+3));

    // Create the panel.
    JPanel autoscoutOptionsPanel = new JPanel(new VerticalFlowLayout(0, 5, 10, true, false));
    autoscoutOptionsPanel.add(autoscoutSettingsPanel);
    
    // Take a snapshot to start off the dialog.
    takeSnapshot();

    // Create the tabbed pane.
    JTabbedPane tabPane = new JTabbedPane();
    // Tabs are inserted at their constant indexes in ascending order, so each insert appends.
    tabPane.insertTab("Screen Masks", null, screenMaskPanel, "Screen Masks", SCREEN_MASK_TAB);
    tabPane.insertTab("Settle Limits", null, settleLimitPanel, "Settle Limits", SETTLE_LIMIT_TAB);
    tabPane.insertTab("Options", null, optionsPanel, "Options", OPTIONS_TAB);
    tabPane.insertTab("AutoScout Limits", null, limitPanel, "AutoScout Limits", AUTO_SCOUT_LIMIT_TAB);
    tabPane.insertTab("AutoScout Triggers", null, triggerPanel, "AutoScout Triggers", AUTO_SCOUT_TRIGGER_TAB);
    tabPane.insertTab("AutoScout Options", null, autoscoutOptionsPanel, "AutoScout Options", AUTO_SCOUT_OPTIONS_TAB);
    
    // Pass one of the six tab constants; setSelectedIndex throws for an index past the last tab.
    tabPane.setSelectedIndex(tab);

    // Add the tabbed pane.
    getContentPane().add(tabPane, BorderLayout.CENTER);

    // Place the button panel in the bottom.
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    // Situate the dialog at the middle of the screen.
    Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers a 518 by 490 box: on a 1920 by 1080 screen it starts at (700, 360). The constructor
    // then moves it to p.
    setBounds(screensize.width/2 - 260, screensize.height/2 - 180, 518, 490);
    setTitle("PhoneScout Config");

    // Make the cancel button the root default button.
    getRootPane().setDefaultButton(m_cancelButton);
  }

  /**
   * Populate the settle limits.
   */
  private void populateSettleLimits() {

    // Update the wrappers.
    for (ConditionWrapper limit : m_settles) {
      // Choices in the old panels are copied into their wrappers first, because removeAll discards
      // those panels and the new ones are built from the wrappers.
      limit.updateFromPanel();
    }
    
    m_settleLeftPanel.removeAll();
    
    // Get the image size so we know how to display the limits.
    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
    int width = screenSize.width;
    int height = screenSize.height;

    // Build each panel.
    for (ConditionWrapper limit : m_settles) {
      // Each SettlePanel re-registers itself on its wrapper, so the next update pass reads the new
      // panel.
      JPanel settlePanel = new SettlePanel(limit, width, height);
      m_settleLeftPanel.add(settlePanel);
    }
    
    // Update the panel.
    m_settleLeftPanel.validate();
    // During initialize the panel is not yet inside its scroll pane, so the parent check skips the
    // second validate there.
    if (m_settleLeftPanel.getParent() != null) {
      m_settleLeftPanel.getParent().validate();
    }
  }

  /**
   * Populate the screen masks.
   */
  private void populateScreenMasks() {

    // No update pass is needed here, because IgnorePanel writes its enable state straight into the
    // wrapper.
    m_maskLeftPanel.removeAll();
    
    // Get the image size so we know how to display the masks.
    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
    int width = screenSize.width;
    int height = screenSize.height;

    // Build each panel.
    int count = 0;
    for (IgnoreWrapper ignore : m_screenIgnores) {
      
      JPanel ignorePanel = new IgnorePanel(ignore, width, height);
      ignorePanel.setSize(width, height);
      ignorePanel.setBackground(Color.BLACK);
      // Absolute stacking with 15-pixel margins: for a 320-high screen the masks start at y=15,
      // 350 and 685.
      m_maskLeftPanel.add(ignorePanel, new XYConstraints(15, 15+(height+15)*count++, width, height));
    }
    
    // Update the panel.
    m_maskLeftPanel.validate();
    if (m_maskLeftPanel.getParent() != null) {
      m_maskLeftPanel.getParent().validate();
    }
  }

  /**
   * Populate the limits.
   */
  private void populateLimits() {

    // Update the wrappers.
    for (ConditionWrapper limit : m_limits) {
      // Match flags, key types and key text are copied back before the rebuild, as in
      // populateSettleLimits.
      limit.updateFromPanel();
    }
    
    m_limitLeftPanel.removeAll();
    
    // Get the image size so we know how to display the limits.
    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
    int width = screenSize.width;
    int height = screenSize.height;

    // Build each panel.
    for (ConditionWrapper limit : m_limits) {
      // The new panel reads its keyset when present, otherwise the wrapper's copied key text.
      JPanel limitPanel = new LimitPanel(limit, width, height);
      m_limitLeftPanel.add(limitPanel);
    }
    
    // Update the panel.
    m_limitLeftPanel.validate();
    if (m_limitLeftPanel.getParent() != null) {
      m_limitLeftPanel.getParent().validate();
    }
  }

  /**
   * Populate the triggers.
   */
  private void populateTriggers() {

    // Update the wrappers.
    for (ConditionWrapper trigger : m_triggers) {
      // Match flags and key text are copied back before the rebuild, as in populateSettleLimits.
      trigger.updateFromPanel();
    }
    
    m_triggerLeftPanel.removeAll();
    
    // Get the image size so we know how to display the triggers.
    Dimension screenSize = DeviceImageUtils.getLcdImageSize(m_graph.getDevice());
    int width = screenSize.width;
    int height = screenSize.height;

    // Build each panel.
    for (ConditionWrapper trigger : m_triggers) {
      JPanel triggerPanel = new TriggerPanel(trigger, width, height);
      m_triggerLeftPanel.add(triggerPanel);
    }
    
    // Update the panel.
    m_triggerLeftPanel.validate();
    if (m_triggerLeftPanel.getParent() != null) {
      m_triggerLeftPanel.getParent().validate();
    }
  }

  /**
   * The callback.
   */
  public void actionPerformed(ActionEvent event) {

    // Only a successful commit closes the dialog. On a validation or save failure it stays open,
    // showing any clamped or reset values.
    if (event.getSource() == m_okButton) {
      
      // Attempt to commit the changes.
      // If this is successful then clean up the dialog.
      if (commitChanges()) {
        
        setVisible(false);
        dispose();
      }
      
    } else if (event.getSource() == m_cancelButton) {
      
      // Close without saving the data.
      setVisible(false);
      dispose();
    
    } else if (event.getSource() == m_ignoreButton) {
      
      // The two radios swap which stacked snapshot is visible; both keep their own selection.
      m_ignorePhoneImage.setVisible(true);
      m_conditionPhoneImage.setVisible(false);
      
    } else if (event.getSource() == m_conditionButton) {

      m_ignorePhoneImage.setVisible(false);
      m_conditionPhoneImage.setVisible(true);
      
    } else if (event.getSource() == m_addMaskButton) {
      
      // Both selections are taken even if only one was dragged. If a selection is still the 0-by-0
      // rectangle set by takeSnapshot or a clear, the increments below turn it into 1 by 1 at the
      // origin.
      Rectangle ignoreRect = m_ignorePhoneImage.getSelection();
      Rectangle conditionRect = m_conditionPhoneImage.getSelection();

      // Add one to each dimension since we're computing the points.
      ignoreRect.height++;
      ignoreRect.width++;
      
      conditionRect.height++;
      conditionRect.width++;
      
      // Get the image from the original image buffer, rather than the display image.
     BufferedImage image = m_conditionPhoneImage.getImageBuffer();

      // The checksum covers only conditionRect of the condition snapshot. rawData, sized image
      // height by width, is passed to the checksum call and then serialized with image2dToBytes as
      // the stored screen.
      int[][] rawData = new int[image.getHeight()][image.getWidth()];
      long checksum = PhoneScoutUtils.calculateRegionalChecksum(rawData, image, conditionRect);
      ImageHeader imageHeader = null;
      
      try {
        
        // The header is committed in its own transaction, and the image data is saved against it
        // in a second one. waitAvailable(5000) then blocks until the data is available or that
        // limit passes.
        m_graph.getDataAccess().beginTransaction("save image header");
        imageHeader = m_config.newImageHeader();
        imageHeader.setImageFormat("DAT");
        m_graph.getDataAccess().commit();

        m_graph.getDataAccess().beginTransaction("save image data");
        ImageCache.saveImage(imageHeader, ImageUtil.image2dToBytes(rawData, image.getWidth(), image.getHeight()), false);
        m_graph.getDataAccess().commit();
        imageHeader.getImageData().waitAvailable(5000);
      } catch (Exception e) {
        e.printStackTrace();
        // The wrapper is added even after a failure. If newImageHeader never returned, its header
        // is null and the mask panel paints black.
        m_graph.getDataAccess().rollback();
      }

      // checksum+"" stores the long as decimal text; the new mask starts enabled.
      IgnoreWrapper wrapper = new IgnoreWrapper(ignoreRect.x, ignoreRect.y, ignoreRect.width, ignoreRect.height, conditionRect.x, conditionRect.y, conditionRect.width, conditionRect.height, checksum+"", true, imageHeader);
      m_screenIgnores.add(wrapper);

      // The rebuild shows the new mask at the bottom of the column.
      populateScreenMasks();
      
      // Clear the selections
      m_ignorePhoneImage.setSelection(new Rectangle(0,0));
      m_conditionPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_clearMaskButton) {

      // Clear the selections
      m_ignorePhoneImage.setSelection(new Rectangle(0,0));
      m_conditionPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_maskSnapshotButton) {
      
      takeSnapshot();

    } else if (event.getSource() == m_addLimitButton) {
      
      // Same capture sequence as the mask add, using the limit snapshot's single selection and its
      // image buffer.
      Rectangle conditionRect = m_limitPhoneImage.getSelection();

      // Add one to each dimension since we're computing the points.
      conditionRect.height++;
      conditionRect.width++;
      
      // Get the image from the original image buffer, rather than the display image.
     BufferedImage image = m_limitPhoneImage.getImageBuffer();

      int[][] rawData = new int[image.getHeight()][image.getWidth()];
      long checksum = PhoneScoutUtils.calculateRegionalChecksum(rawData, image, conditionRect);
      ImageHeader imageHeader = null;
      
      try {
        
        m_graph.getDataAccess().beginTransaction("save image header");
        imageHeader = m_config.newImageHeader();
        imageHeader.setImageFormat("DAT");
        m_graph.getDataAccess().commit();

        m_graph.getDataAccess().beginTransaction("save image data");
        ImageCache.saveImage(imageHeader, ImageUtil.image2dToBytes(rawData, image.getWidth(), image.getHeight()), false);
        m_graph.getDataAccess().commit();
        imageHeader.getImageData().waitAvailable(5000);
      } catch (Exception e) {
        e.printStackTrace();
        m_graph.getDataAccess().rollback();
      }

      // New limits are enabled, set to match and have no keyset, so LimitPanel shows the ALLOW row
      // with empty keys.
      ConditionWrapper wrapper = new ConditionWrapper(conditionRect.x, conditionRect.y, conditionRect.width, conditionRect.height, checksum+"", null, true, true, "LIMIT", m_autoscoutConfig, imageHeader);
      m_limits.add(wrapper);

      populateLimits();
      
      // Clear the selections
      m_limitPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_addTriggerButton) {
      
      // Same capture sequence as the limit add, using the trigger snapshot.
      Rectangle conditionRect = m_triggerPhoneImage.getSelection();

      // Add one to each dimension since we're computing the points.
      conditionRect.height++;
      conditionRect.width++;
      
      // Get the image from the original image buffer, rather than the display image.
     BufferedImage image = m_triggerPhoneImage.getImageBuffer();

      int[][] rawData = new int[image.getHeight()][image.getWidth()];
      long checksum = PhoneScoutUtils.calculateRegionalChecksum(rawData, image, conditionRect);
      ImageHeader imageHeader = null;
      
      try {
        
        m_graph.getDataAccess().beginTransaction("save image header");
        imageHeader = m_config.newImageHeader();
        imageHeader.setImageFormat("DAT");
        m_graph.getDataAccess().commit();

        m_graph.getDataAccess().beginTransaction("save image data");
        ImageCache.saveImage(imageHeader, ImageUtil.image2dToBytes(rawData, image.getWidth(), image.getHeight()), false);
        m_graph.getDataAccess().commit();
        imageHeader.getImageData().waitAvailable(5000);
      } catch (Exception e) {
        e.printStackTrace();
        m_graph.getDataAccess().rollback();
      }

      // New triggers start enabled and matching with no keyset, so TriggerPanel shows an empty key
      // field.
      ConditionWrapper wrapper = new ConditionWrapper(conditionRect.x, conditionRect.y, conditionRect.width, conditionRect.height, checksum+"", null, true, true, "TRIGGER", m_autoscoutConfig, imageHeader);
      m_triggers.add(wrapper);

      populateTriggers();
      
      // Clear the selections
      m_triggerPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_clearLimitButton) {
      
      // Clear the selections
      m_limitPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_limitSnapshotButton) {
    
      // Every snapshot button refreshes all five snapshots and clears all selections, not only
      // those of this tab.
      takeSnapshot();

    } else if (event.getSource() == m_clearTriggerButton) {
      
      // Clear the selections
      m_triggerPhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_triggerSnapshotButton) {
      
      takeSnapshot();

    } else if (event.getSource() == m_addSettleLimitButton) {
      
      // Same capture sequence as the limit add, using the settle snapshot.
      Rectangle conditionRect = m_settlePhoneImage.getSelection();

      // Add one to each dimension since we're computing the points.
      conditionRect.height++;
      conditionRect.width++;
      
      // Get the image from the original image buffer, rather than the display image.
     BufferedImage image = m_settlePhoneImage.getImageBuffer();

      int[][] rawData = new int[image.getHeight()][image.getWidth()];
      long checksum = PhoneScoutUtils.calculateRegionalChecksum(rawData, image, conditionRect);
      ImageHeader imageHeader = null;
      
      try {
        
        m_graph.getDataAccess().beginTransaction("save image header");
        imageHeader = m_config.newImageHeader();
        imageHeader.setImageFormat("DAT");
        m_graph.getDataAccess().commit();

        m_graph.getDataAccess().beginTransaction("save image data");
        ImageCache.saveImage(imageHeader, ImageUtil.image2dToBytes(rawData, image.getWidth(), image.getHeight()), false);
        m_graph.getDataAccess().commit();
        imageHeader.getImageData().waitAvailable(5000);
      } catch (Exception e) {
        e.printStackTrace();
        m_graph.getDataAccess().rollback();
      }

      // New captures are always SETTLE; SettlePanel can switch them to LOOP.
      ConditionWrapper wrapper = new ConditionWrapper(conditionRect.x, conditionRect.y, conditionRect.width, conditionRect.height, checksum+"", null, true, true, "SETTLE", m_autoscoutConfig, imageHeader);
      m_settles.add(wrapper);

      populateSettleLimits();
      
      // Clear the selections
      m_settlePhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_clearSettleLimitButton) {
      
      // Clear the selections
      m_settlePhoneImage.setSelection(new Rectangle(0,0));
      
    } else if (event.getSource() == m_settleLimitSnapshotButton) {
      
      takeSnapshot();

    }
  }

  /**
   * Validate the inputs and save the configuration.
   */
  private boolean commitChanges() {
    
    // All checks run before returning, so each problem is reported in one pass. A clamped value
    // also counts as a failure, so the user sees the corrected number and must press OK again.
    boolean validInputs = true;
    
    // Validate the inputs.
    for (int i = 0; i < m_configInputs.length; i++) {
      // Index i lines up across m_configInputs and the Defines arrays of keys, titles, minimums
      // and maximums. With a maximum of 100, entering 150 shows a warning, puts 100 in the field
      // and blocks this save.
      if (!m_configInputs[i].isValid()) {
        m_mainFrame.getDialogCommon().errorMessage("Options", Defines.s_configTitles[i] + " must be an integer.");
        validInputs = false;
      } else if (m_configInputs[i].intValue() > Defines.s_configMaxs[i]) {
        m_mainFrame.getDialogCommon().warningMessage("Options", Defines.s_configTitles[i] + " is too large.  It has been reset to the maximum allowable size.");
        m_configInputs[i].setIntegerValue(Defines.s_configMaxs[i]);
        validInputs = false;
      } else if (m_configInputs[i].intValue() < Defines.s_configMins[i]) {
        m_mainFrame.getDialogCommon().warningMessage("Options", Defines.s_configTitles[i] + " is too small.  It has been reset to the minimum allowable size.");
        m_configInputs[i].setIntegerValue(Defines.s_configMins[i]);
        validInputs = false;
      }
    }

    // Validate the back to root and back to previous keysequences.
    if (!PhoneScoutUtils.validateKeySequence(m_graph.getDevice(), m_autoscoutKeySequence.getText())) {
      m_mainFrame.getDialogCommon().warningMessage(Messages.MSG_COMPONENT_OPTIONS_6, Messages.MSG_COMPONENT_PLEASE_ENTER_A_SEMICOLON_SEPARATED_LIST_OF_VALID_VIRTUAL_KEYS_FOR_THE_BACK_TO_ROOT_SEQUEN);
      m_autoscoutKeySequence.setText(PhoneScoutUtils.buildBackToRootSequence(Defines.DEFAULT_BACK_TO_ROOT_SEQUENCE));
      validInputs = false;
    }

    if (!PhoneScoutUtils.validateKeySequence(m_graph.getDevice(), m_autoscoutBackSequence.getText())) {
      m_mainFrame.getDialogCommon().warningMessage(Messages.MSG_COMPONENT_OPTIONS_7, Messages.MSG_COMPONENT_PLEASE_ENTER_A_SEMICOLON_SEPARATED_LIST_OF_VALID_VIRTUAL_KEYS_FOR_THE_BACK_TO_PREVIOUS_SC);
      m_autoscoutBackSequence.setText(PhoneScoutUtils.buildBackToRootSequence(Defines.DEFAULT_BACK_TO_PREVIOUS_SEQUENCE));
      validInputs = false;
    }

    // Validate the limit and trigger sequences.
    for (ConditionWrapper wrapper : m_limits) {
      wrapper.updateFromPanel();
      if (!PhoneScoutUtils.validateKeySequence(m_graph.getDevice(), wrapper.m_keys)) {
        m_mainFrame.getDialogCommon().warningMessage(Messages.MSG_COMPONENT_OPTIONS_8, Messages.MSG_COMPONENT_PLEASE_ENTER_A_SEMICOLON_SEPARATED_LIST_OF_VALID_VIRTUAL_KEYS_FOR_THE_LIMIT_CONDITION);
        validInputs = false;
        break;
      }
    }
    
    for (ConditionWrapper wrapper : m_triggers) {
      wrapper.updateFromPanel();
      if (!PhoneScoutUtils.validateKeySequence(m_graph.getDevice(), wrapper.m_keys)) {
        m_mainFrame.getDialogCommon().warningMessage(Messages.MSG_COMPONENT_OPTIONS_9, Messages.MSG_COMPONENT_PLEASE_ENTER_A_SEMICOLON_SEPARATED_LIST_OF_VALID_VIRTUAL_KEYS_FOR_THE_TRIGGER_CONDITION);
        validInputs = false;
        break;
      }
    }

    // Update the settle wrappers.
    for (ConditionWrapper wrapper : m_settles) {
      wrapper.updateFromPanel();
    }
    
    
    // Return if everything wasn't validated.
    if (!validInputs) return false;

    // Update the graph config options.
    try {
      
      // Remove any currently stored graph config options.
      m_graph.getDataAccess().beginTransaction("save graph configuration");
      
      // Every step from here to commit is one transaction, so a failure rolls back the deletions
      // as well as the new rows.
      for(GraphConfigValue config : m_config.getGraphConfigValues()){
        config.delete();
      }
      
      // Save the new configuration values.

      // Store the new input data.
      for (int i = 0; i < m_configInputs.length; i++) {
        // Inputs overwrite the map by key. Loaded entries whose keys are not in Defines keep their
        // loaded value and are written back too, one row per map entry.
        m_values.put(Defines.s_configKeys[i], m_configInputs[i].intValue());
      }

      // Store each configuration value.
      for (String key : m_values.keySet()) {
        Integer value = m_values.get(key);
        GraphConfigValue config = m_config.newGraphConfigValue();
        config.setGraphConfig(m_config);
        config.setGraphConfigKeyID(key);
        config.setGraphConfigValue(value);
      }

      // Replace all the ignores
      for(GraphScreenIgnore ignore : m_config.getGraphScreenIgnores()){
        // Ignores are replaced wholesale: old rows are deleted and one new row is made per
        // wrapper. Deleted masks therefore disappear, and disabled ones are kept with isEnabled
        // false.
        ignore.delete();
      }
      
      for (IgnoreWrapper wrapper : m_screenIgnores) {
        
        GraphScreenIgnore ignore = m_config.newGraphScreenIgnore();
        ignore.setIgnoreX(wrapper.m_ignoreX);
        ignore.setIgnoreY(wrapper.m_ignoreY);
        ignore.setIgnoreWidth(wrapper.m_ignoreWidth);
        ignore.setIgnoreHeight(wrapper.m_ignoreHeight);
        ignore.setConditionX(wrapper.m_conditionX);
        ignore.setConditionY(wrapper.m_conditionY);
        ignore.setConditionWidth(wrapper.m_conditionWidth);
        ignore.setConditionHeight(wrapper.m_conditionHeight);
        ignore.setConditionChecksum(wrapper.m_conditionChecksum);
        ignore.setGraphConfig(m_config);
        ignore.setIsEnabled(wrapper.m_isEnabled);
        ignore.setImageHeader(wrapper.m_header);
      }

      // Remove any backtoroot and backtoprevious
      if (m_autoscoutConfig.getBackToRootGraphKeyset() != null) {
        // Old back-to-root and back-to-previous keysets are deleted and unlinked before new ones
        // are built from the text fields.
        m_autoscoutConfig.getBackToRootGraphKeyset().delete();
      }
      
      m_autoscoutConfig.setBackToRootGraphKeyset(null);

      if (m_autoscoutConfig.getBackToPreviousGraphKeyset() != null) {
        m_autoscoutConfig.getBackToPreviousGraphKeyset().delete();
      }
      
      m_autoscoutConfig.setBackToPreviousGraphKeyset(null);

      // Remove any of the existing conditions.
      for (GraphAutoscoutCondition condition : m_autoscoutConfig.getGraphAutoscoutConditions()) {
        // Each old condition is deleted together with its keyset. Only conditions of
        // m_autoscoutConfig are touched, and every wrapper still in the lists is recreated below.
        if (condition.getGraphKeyset() != null) {
          condition.getGraphKeyset().delete();
        }
        condition.delete();
      }

      // Save the new backtoroot.
      GraphKeyset backToRootKeyset = m_config.newGraphKeyset();
      backToRootKeyset.setGraphKeysetTypeID("SEQUENCE");
      
      int index = 0;
      // Key order follows position in the text, starting at 0.
      for (String key : PhoneScoutUtils.breakDownBackToRootSequence(m_autoscoutKeySequence.getText())) {
        GraphKey graphKey = backToRootKeyset.newGraphKey();
        graphKey.setGraphKeyset(backToRootKeyset);
        graphKey.setKeyVirtualID(key);
        graphKey.setKeyOrder(index++);
      }
      
      m_autoscoutConfig.setBackToRootGraphKeyset(backToRootKeyset);

      // Save the new backtoprevious.
      GraphKeyset backToPreviousKeyset = m_config.newGraphKeyset();
      backToPreviousKeyset.setGraphKeysetTypeID("SEQUENCE");
      
      index = 0;
      for (String key : PhoneScoutUtils.breakDownBackToRootSequence(m_autoscoutBackSequence.getText())) {
        GraphKey graphKey = backToPreviousKeyset.newGraphKey();
        graphKey.setGraphKeyset(backToPreviousKeyset);
        graphKey.setKeyVirtualID(key);
        graphKey.setKeyOrder(index++);
      }
      
      m_autoscoutConfig.setBackToPreviousGraphKeyset(backToPreviousKeyset);

      // Limits, then triggers, then settles are saved, each in list order.
      Vector<ConditionWrapper> conditions = new Vector<ConditionWrapper>();
      conditions.addAll(m_limits);
      conditions.addAll(m_triggers);
      conditions.addAll(m_settles);
      
      // Save the new limits, triggers and settle limits.
      for (ConditionWrapper wrapper : conditions) {

        GraphKeyset keyset = null;
        
        // Only LIMIT and TRIGGER conditions get a keyset, built from the wrapper's type and keys;
        // SETTLE and LOOP conditions are saved with a null keyset.
        if ((wrapper.m_conditionType.equals("LIMIT")) || wrapper.m_conditionType.equals("TRIGGER")) {
          keyset = m_config.newGraphKeyset();
          keyset.setGraphKeysetTypeID(wrapper.m_keysetType);

          int count = 0;
          for (String vkey : PhoneScoutUtils.breakDownKeySequence(wrapper.m_keys)) {
            GraphKey key = keyset.newGraphKey();
            key.setGraphKeyset(keyset);
            key.setKeyVirtualID(vkey);
            key.setKeyOrder(count++);
          }
        }

        GraphAutoscoutCondition condition = m_config.newGraphAutoscoutCondition();

        condition.setX(wrapper.m_x);
        condition.setY(wrapper.m_y);
        condition.setWidth(wrapper.m_width);
        condition.setHeight(wrapper.m_height);
        condition.setChecksum(wrapper.m_checksum);
        // New wrappers carry m_autoscoutConfig; loaded ones carry the config their stored
        // condition named.
        condition.setGraphAutoscoutConfig(wrapper.m_config);
        condition.setIsEnabled(wrapper.m_isEnabled);
        condition.setImageHeader(wrapper.m_header);
        condition.setIsMatch(wrapper.m_isMatch);
        condition.setGraphAutoscoutConditionTypeID(wrapper.m_conditionType);
        condition.setGraphKeyset(keyset);
      }

      m_graph.getDataAccess().commit();

      // Return successful.
      return true;

    } catch (Exception e) {
      // On any failure the whole save is undone, and returning false keeps the dialog open.
      e.printStackTrace();
      m_graph.getDataAccess().rollback();
      return false;
    }
  }

  /**
   * Take a snapshot so the user can select regions.
   */
  private void takeSnapshot() {
    
    Device device = m_graph.getDevice();
    DeviceIF deviceIF = m_mainFrame.getEnsembleManager().getDeviceInterface(device);
    // Without an interface for the graph's device, or when getIsLockedPrimary is false, a
    // generated gradient is shown instead of a device capture.
    if ((deviceIF == null) || (!deviceIF.getIsLockedPrimary())) {
      
      // Create a test image to at least test out hud functionality.
      if (m_testImage == null) {
        Dimension screenSize = DeviceImageUtils.getLcdImageSize(device);
        int width = screenSize.width;
        int height = screenSize.height;
        m_testImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int iX = 0; iX < width; iX++) {
          for (int iY = 0; iY < height; iY++) {
            float scale = (((float)iX/(float)width) + ((float)iY/(float)height))/2.0f;
            int color = (int)(255.0 * scale);
            m_testImage.setRGB(iX, iY, (color<<16)|(color<<8)|(color));
          }
        }
      }
      
      // Set the test image
      m_ignorePhoneImage.setImageData(m_testImage);
      // All five views share the same gradient object, so every tab shows an identical picture.
      m_conditionPhoneImage.setImageData(m_testImage);
      m_limitPhoneImage.setImageData(m_testImage);
      m_triggerPhoneImage.setImageData(m_testImage);
      m_settlePhoneImage.setImageData(m_testImage);
      
    } else {
      
      // Take a snapshot of the device and set it.
      m_ignorePhoneImage.takeImageSnapshot();
      m_conditionPhoneImage.takeImageSnapshot();
      m_limitPhoneImage.takeImageSnapshot();
      m_triggerPhoneImage.takeImageSnapshot();
      m_settlePhoneImage.takeImageSnapshot();
    }
    
    // Clear the selections
    m_ignorePhoneImage.setSelection(new Rectangle(0,0));
    m_conditionPhoneImage.setSelection(new Rectangle(0,0));
    m_limitPhoneImage.setSelection(new Rectangle(0,0));
    m_triggerPhoneImage.setSelection(new Rectangle(0,0));
    m_settlePhoneImage.setSelection(new Rectangle(0,0));
  }

  /**
   * The PhoneSnapshots report region and color events to this dialog, which ignores them;
   * selections are read through getSelection when an add button is pressed.
   */
  public void eventSetVisibleRegion(Rectangle p_visibleRegion) {} // Ignore events

  public void eventSetColor(int p_rgb) {} // Ignore events

  public void eventHoverColor(int p_rgb) {} // Ignore events
}
