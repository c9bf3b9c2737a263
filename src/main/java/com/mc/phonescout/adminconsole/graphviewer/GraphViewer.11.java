package com.mc.phonescout.adminconsole.graphviewer;

import com.mc.common.Log;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.phonescout.GraphListener;
import com.mc.common.resource.Messages;
import com.mc.net.callback.INetMessageEvent;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMedia;
import com.mc.obmodel.GraphMediaAnimation;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.obmodel.GraphTag;
import com.mc.studio.MainFrame;
import com.mc.studio.views.sidebar.panels.PanelParent;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;
import com.nwoods.jgo.JGoDocumentListener;
import com.nwoods.jgo.JGoViewListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GraphViewer extends JPanel implements
    JGoDocumentListener,
    MouseListener,
    JGoViewListener,
    KeyListener,
    ActionListener,
    MouseWheelListener,
    INetMessageEvent,
    GraphListener,
    PhoneScoutStateListener,
    PhoneScoutLinkListener
{

    JComboBox m_stickyGroupTagBox = new JComboBox();
    JComboBox m_stickySubGroupTagBox = new JComboBox();

    Graph m_graph;
    PanelParent m_parent;
    TagEditorDialog m_tagEditor;

    HashMap<GraphNode, Node> m_nodeMap = new HashMap<GraphNode, Node>();
    private Vector<String> virtualKeys;
    /**
     * The tag maps are synchronized because they are read from the background threads started by
     * splitFramesIntoNewNode, processRemovedTags and updateTag.
     */
    final Map<String, GraphTag> m_groupTags = Collections.synchronizedMap( new HashMap<String, GraphTag>() );
    final Map<String, GraphTag> m_subGroupTags = Collections.synchronizedMap( new HashMap<String, GraphTag>() );

    GraphNode m_selectedNode;
    List<GraphNode> m_selectedNodes;

    /**
     * A null node, or one with no view node in m_nodeMap, leaves the selection unchanged.
     * Otherwise any multi-selection is cleared so this single node is the selection.
     */
    public void setSelectedNode( GraphNode graphNode ) {
        Node node = m_nodeMap.get( graphNode );
        Point p = getLocation();
        p.x += getWidth();
        if( graphNode != null && node != null ) {
            m_viewPane.selectObject( node );
            m_viewPane.scrollRectToVisible( node.getBoundingRect() );
            m_selectedNode = graphNode;
            if( m_selectedNodes != null ) {
                m_selectedNodes.clear();
            }
        }
    }

    public Vector<String> getVirtualKeys() {
        return virtualKeys;
    }

    void createLink( GraphNode source, GraphNode destination,
            String key ) {
        createLink( source, destination, key, 0 );
    }

    /**
     * The link registers this viewer as its listener and is tracked inside the same transaction
     * that creates it. The package-level overload passes tag type 0.
     */
    private void createLink( GraphNode source, GraphNode destination,
            String key, int tagType ) {
        m_graph.getDataAccess().beginTransaction( "new link" );
        GraphLink newLink = source.newGraphLink();
        newLink.setSourceGraphNode( source );
        newLink.setDestinationGraphNode( destination );
        newLink.setKeyVirtualID( key );
        newLink.setGraphTagTypeWID( tagType );
        newLink.addListener( this );
        PhoneScoutUtils.trackLink( newLink );
        m_graph.getDataAccess().commit();
    }

    /**
     * The link is deleted and untracked inside one transaction.
     */
    public void removeLink( GraphLink link ) {
        m_graph.getDataAccess().beginTransaction( "Remove link" );
        link.delete();
        PhoneScoutUtils.untrackLink( link );
        m_graph.getDataAccess().commit();
    }

    /**
     * Each frame is written as "<frame database ID>.jpg" in savePath. If there are no ordered
     * frames, nothing is written.
     */
    private void saveNodeMedia( String savePath, GraphNode node, MainFrame mainFrame ) {
        GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames( PhoneScoutUtils.getMedia( node ) );
        if( nodeFrames != null ) {
            for( int i = 0; i < nodeFrames.length; i++ ) {
                BufferedImage image = ImageCache.loadImage( nodeFrames[i].getFilePath(), node.getDataAccess() ).getBufferedImage();
                saveBufferedImage( image, String.valueOf( nodeFrames[i].getID() ), savePath, mainFrame );
            }
        }
    }

    private void saveBufferedImage( BufferedImage image, String name, String directory, MainFrame mainFrame ) {
        String fileFormat = "jpg";
        File file = new File( directory + File.separator + name + "." + fileFormat );
        int response;
        // An existing file asks for confirmation on its own. Declining skips only this image.
        if( file.exists() ) {
            response = JOptionPane.showConfirmDialog( mainFrame, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
            if( response != JOptionPane.OK_OPTION ) {
                return;
            }
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream( file );
            // ImageIO.write returns false when no writer accepts the image in this format. No
            // exception is thrown in that case, so the error is reported here.
            if( !ImageIO.write( image, fileFormat, outputStream ) ) {
                JOptionPane.showMessageDialog( mainFrame, "Error writing file" + file.getAbsolutePath(), "Export Node Frame", JOptionPane.ERROR_MESSAGE );
            }
        } catch( Exception e ) {
            Log.error( "Unable to write file: \"" + file.getAbsolutePath() + "\": " + e.getMessage(), e );
            JOptionPane.showMessageDialog( mainFrame, "Unable to write file: " + file.getAbsolutePath(), "Export Node Frame", JOptionPane.ERROR_MESSAGE );
        } finally {
            // A failure to close is only logged and not shown to the user.
            try {
                if( outputStream != null ) {
                    outputStream.close();
                }
            } catch( IOException ex ) {
                Log.error( "Unable to close stream for file: \"" + file.getAbsolutePath() + "\": " + ex.getMessage(), ex );
            }
        }
    }

    /**
     * Runs on a new thread, so the caller returns before any data changes. The split takes four
     * separate transactions, each committed on its own: delete the frames from the old node,
     * create the node, add its media, then add the frames. The catch rolls back both data
     * accesses, which reverts only a transaction still open when the exception was thrown.
     */
    private void splitFramesIntoNewNode( final GraphNode oldNode, final int startFrameIndex ) {
        new Thread() {
            @Override
            public void run() {
                GraphMedia media = PhoneScoutUtils.getMedia( oldNode );
                GraphMediaFrame[] nodeFrames = PhoneScoutUtils.getOrderedFrames( media );
                GraphTag stickyGroupTag = getOrCreateGraphTag( ( String ) m_stickyGroupTagBox.getSelectedItem(), 2 );
                GraphTag stickySubGroupTag = getOrCreateGraphTag( ( String ) m_stickySubGroupTagBox.getSelectedItem(), 3 );
                // If startFrameIndex is at or past the last frame, nothing is split. The sticky
                // tags above are still looked up or created before this check.
                if( startFrameIndex < nodeFrames.length ) {
                    try {
                        oldNode.getDataAccess().beginTransaction( "delete frames" );
                        for( int i = startFrameIndex; i < nodeFrames.length; i++ ) {
                            nodeFrames[i].delete();
                        }
                        oldNode.getDataAccess().commit();

                        m_graph.getDataAccess().beginTransaction( "new node" );
                        GraphNode newNode = m_graph.newGraphNode();
                        newNode.setLayoutX( oldNode.getLayoutX() );
                        // The new node is placed at the same x, 160 below the old node.
                        newNode.setLayoutY( oldNode.getLayoutY() + 150 + 10 );

                        if( stickyGroupTag != null ) {
                            newNode.setGroupGraphTag( stickyGroupTag );
                            // The sticky group tag is set as both the group tag and the functional
                            // tag.
                            newNode.setFunctionalGraphTag( stickyGroupTag );
                        }
                        if( stickySubGroupTag != null ) {
                            newNode.setSubgroupGraphTag( stickySubGroupTag );
                        }
                        m_graph.getDataAccess().commit();

                        newNode.getDataAccess().beginTransaction( "add media" );
                        GraphMedia newMedia = newNode.newGraphMedia();
                        newMedia.setGraphMediaTypeID( "animation" );
                        newMedia.setGraphNode( newNode );
                        newMedia.setLcdIndex( media.getLcdIndex() );
                        GraphMediaAnimation newAnimation = newNode.newGraphMediaAnimation();
                        newAnimation.setGraphMedia( newMedia );
                        // The loop count comes from the animation of the first ordered frame of
                        // the old node.
                        newAnimation.setLoopCount( nodeFrames[0].getGraphMediaAnimation().getLoopCount() );
                        newNode.getDataAccess().commit();

                        newNode.getDataAccess().beginTransaction( "add frames" );
                        for( int i = startFrameIndex; i < nodeFrames.length; i++ ) {
                            GraphMediaFrame newFrame = newNode.newGraphMediaFrame();
                            newFrame.setGraphMediaAnimation( newAnimation );
                            newFrame.setFilePath( nodeFrames[i].getFilePath() );
                            newFrame.setChecksum( nodeFrames[i].getChecksum() );
                            // Frame order is renumbered from zero. For example, with 5 frames and
                            // startFrameIndex 3, old frames 3 and 4 become frames 0 and 1 of the
                            // new node.
                            newFrame.setFrameOrder( i - startFrameIndex );
                            newFrame.setSleepTime( nodeFrames[i].getSleepTime() );
                        }
                        newNode.getDataAccess().commit();

                    } catch( Exception e ) {
                        m_graph.getDataAccess().rollback();
                        oldNode.getDataAccess().rollback();
                    }
                }
            }
        }.start();
    }

    private GraphTag createTag( String id, String displayName, int tagType ) {
        m_graph.getDataAccess().beginTransaction( "create tag" );
        GraphTag graphTag = m_graph.getDataAccess().getCustomer().newGraphTag();
        graphTag.setTagID( id );
        graphTag.setDisplayName( displayName );
        graphTag.setGraphTagTypeID( tagType );
        m_graph.getDataAccess().commit();
        // Listeners are told about the tag only after the commit and waitUntilCreated have
        // returned.
        waitUntilCreated( graphTag );
        notifyNewTagCreated( graphTag );
        return graphTag;
    }

    /**
     * Type 2 maps to the group tags and type 3 to the subgroup tags. Any other type, or a null id,
     * gives null.
     */
    private GraphTag getGraphTag( String tagId, int tagType ) {
        if( tagId != null ) {
            if( tagType == 2 ) {
                return m_groupTags.get( tagId );
            } else if( tagType == 3 ) {
                return m_subGroupTags.get( tagId );
            }
        }
        return null;
    }

    /**
     * A null or blank-only id gives null and creates nothing. Otherwise the untrimmed id is used
     * for both the lookup and the new tag's display name.
     */
    private GraphTag getOrCreateGraphTag( String tagId, int tagType ) {
        GraphTag result = null;

        if( tagId != null && tagId.trim().length() > 0 ) {
            result = getGraphTag( tagId, tagType );
            if( result == null ) {
                result = createTag( tagId, tagId, tagType );
            }
        }
        return result;
    }

    /**
     * Walks up the parent graphs and returns the first root node found. A TUTORIAL graph's own
     * root is still checked, but the walk never goes above it. Returns null if no graph in the
     * chain has a root.
     */
    private GraphNode getRootNode() {
        Graph currentGraph = m_graph;
        while( currentGraph != null ) {
            if( currentGraph.getRootGraphNode() != null ) {
                return currentGraph.getRootGraphNode();
            }
            if( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) ) {
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return null;
    }

    /**
     * Uses the same parent walk and TUTORIAL boundary as getRootNode. Graphs are compared by
     * identity, and enteredNode must not be null.
     */
    private boolean isNodeInGraph( GraphNode enteredNode ) {
        Graph currentGraph = m_graph;
        while( currentGraph != null ) {
            if( enteredNode.getGraph() == currentGraph ) {
                return true;
            }
            if( "TUTORIAL".equals( currentGraph.getGraphTypeID() ) ) {
                currentGraph = null;
            } else {
                currentGraph = currentGraph.getParentGraph();
            }
        }
        return false;
    }

    /**
     * A non-modal dialog for editing the tags of one type, either group (2) or subgroup (3).
     */
    private class TagEditorDialog extends DialogBase {

        private final int m_tagType;
        private final DefaultListModel m_listModel;
        private final List<String> m_tagIdsToRemove = new ArrayList<String>( 10 );

        public TagEditorDialog( Point p, int tagType ) {
            super( m_parent.getMainFrame(), "Graph " + getTagTypeName( tagType ) + " Tags Editor", false );
            m_tagType = tagType;
            m_listModel = new DefaultListModel();
            for( String tagId : getAllTagIds( tagType ) ) {
                m_listModel.addElement( tagId );
            }
            //Create the list and put it in a scroll pane.
            final JList tagList = new JList( m_listModel );
            tagList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            final JTextField tagIdField = new JTextField();
            tagIdField.setColumns( 8 );
            tagIdField.setEnabled( false );
            final JTextField tagNameField = new JTextField();
            tagNameField.setColumns( 16 );
            tagNameField.setEnabled( false );
            final JLabel captionLabel = new JLabel();
            captionLabel.setText( "Select a tag to edit" );

            final JButton saveChangesButton = new JButton( "Save Changes" );
            saveChangesButton.setEnabled( false );
            final JButton removeTagButton = new JButton( "Remove Tag" );
            removeTagButton.setEnabled( false );
            final JButton okButton = new JButton( "OK" );
            JButton cancelButton = new JButton( Messages.MSG_COMPONENT_CANEL );

            okButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    processRemovedTags();
                    closeDialog();
                }
            } );
            cancelButton.addActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    closeDialog();
                }
            } );
            removeTagButton.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    if( tagList.getSelectedValue() != null ) {
                        // The value is recorded for deletion before its row is removed, while the
                        // selected index still points at it.
                        m_tagIdsToRemove.add( ( String ) tagList.getSelectedValue() );
                        m_listModel.remove( tagList.getSelectedIndex() );
                    }
                    // Clearing the selection fires the selection listener, which disables the
                    // fields and buttons and empties the text fields.
                    tagList.clearSelection();
                }
            } );
            saveChangesButton.addActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    if( tagList.getSelectedValue() != null ) {
                        // The old id is read from the list selection before the next line
                        // overwrites that entry. Swapping the two lines would pass the new id as
                        // the old one.
                        updateTag( ( String ) tagList.getSelectedValue(), tagIdField.getText(), tagNameField.getText() );
                        m_listModel.set( tagList.getSelectedIndex(), tagIdField.getText() );
                    }
                    tagList.clearSelection();
                }
            } );
            tagList.addListSelectionListener( new ListSelectionListener() {

                @Override
                public void valueChanged( ListSelectionEvent e ) {
                    if( tagList.getSelectedIndex() >= 0 ) {
                        tagIdField.setEnabled( true );
                        tagNameField.setEnabled( true );
                        removeTagButton.setEnabled( true );
                        saveChangesButton.setEnabled( true );
                        displayTag( ( String ) tagList.getSelectedValue(), captionLabel, tagIdField, tagNameField );
                    } else {
                        tagIdField.setEnabled( false );
                        tagNameField.setEnabled( false );
                        removeTagButton.setEnabled( false );
                        saveChangesButton.setEnabled( false );
                        tagIdField.setText( "" );
                        tagNameField.setText( "" );
                        captionLabel.setText( "Select a tag to edit" );
                    }
                }
            } );
            JPanel tagDetailsPanel = new JPanel( new TableLayout( new double[][] {
                { -2.0, 10, -2.0, 5 },
                { -2.0, 10, -2.0, 5, -2.0, 5 } } ) );
            tagDetailsPanel.add( captionLabel, "0,0" );
            tagDetailsPanel.add( new JLabel( Messages.MSG_COMPONENT_TAG_ID ), "0,2" );
            tagDetailsPanel.add( tagIdField, "2,2" );
            tagDetailsPanel.add( new JLabel( Messages.MSG_COMPONENT_TAG_DISPLAY_NAME ), "0,4" );
            tagDetailsPanel.add( tagNameField, "2,4" );
            tagDetailsPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

            JScrollPane listScroller = new JScrollPane( tagList );
            listScroller.setPreferredSize( new Dimension( 150, 200 ) );
            listScroller.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );

            JPanel tagButtonsPanel = new JPanel( new BorderLayout() );
            tagButtonsPanel.add( removeTagButton, BorderLayout.WEST );
            tagButtonsPanel.add( new JPanel(), BorderLayout.CENTER );
            tagButtonsPanel.add( saveChangesButton, BorderLayout.EAST );
            tagButtonsPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );

            JPanel tagPanel = new JPanel( new BorderLayout() );
            tagPanel.add( tagDetailsPanel, BorderLayout.CENTER );
            tagPanel.add( tagButtonsPanel, BorderLayout.SOUTH );
            tagPanel.setBorder( BorderFactory.createTitledBorder( Messages.MSG_COMPONENT_TAG_DETAILS ) );

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout( new BorderLayout() );
            buttonPanel.add( okButton, BorderLayout.EAST );
            buttonPanel.add( cancelButton, BorderLayout.WEST );
            buttonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );

            JPanel mainPanel = new JPanel( new BorderLayout() );
            mainPanel.add( listScroller, BorderLayout.WEST );
            mainPanel.add( tagPanel, BorderLayout.CENTER );
            mainPanel.add( buttonPanel, BorderLayout.SOUTH );

            add( mainPanel );

            validate();
            pack();
            // Width is only valid after pack(). This moves the caller's Point so the dialog's
            // right edge sits at the original p.x.
            p.x -= getWidth();
            setLocation( p );
            setVisible( true );
        }

        /**
         * Pending removals are applied only here, on OK, in one transaction on a background
         * thread. Ids with no matching tag of this dialog's type are skipped. A null tag in the
         * notification marks a removal.
         */
        private void processRemovedTags() {
            new Thread() {
                @Override
                public void run() {
                    m_graph.getDataAccess().beginTransaction( Messages.MSG_COMPONENT_UPATE_TAG );
                    for( String tagIdToRemove : m_tagIdsToRemove ) {
                        GraphTag tagToRemove = getGraphTag( tagIdToRemove, m_tagType );
                        if( tagToRemove != null ) {
                            tagToRemove.delete();
                            notifyTagUpdated( tagIdToRemove, tagToRemove.getGraphTagTypeID(), null );
                        }
                    }
                    m_graph.getDataAccess().commit();
                }
            }.start();
        }

        /**
         * Drops the outer m_tagEditor reference to this dialog after disposing it.
         */
        private void closeDialog() {
            setVisible( false );
            dispose();
            m_tagEditor = null;
        }

        private void displayTag( String tagId, JLabel captionLabel, JTextField tagIdField, JTextField tagNameField ) {
            GraphTag tag = getGraphTag( tagId, m_tagType );
            if( tag != null ) {
                captionLabel.setText( "Tag database ID: " + tag.getID() );
                tagIdField.setText( tag.getTagID() );
                tagNameField.setText( tag.getDisplayName() );
            }
        }

        /**
         * The tag is looked up on the calling thread by its old id. Only the write and the
         * notification run in the background, and the notification carries both the old id and the
         * updated tag. Save Changes applies at once, so Cancel does not undo it.
         */
        private void updateTag( final String oldTagId, final String newTagId, final String newTagName ) {
            final GraphTag tag = getGraphTag( oldTagId, m_tagType );
            if( tag != null ) {
                new Thread() {
                    @Override
                    public void run() {
                        m_graph.getDataAccess().beginTransaction( "Upate tag" );
                        tag.setTagID( newTagId );
                        tag.setDisplayName( newTagName );
                        m_graph.getDataAccess().commit();
                        notifyTagUpdated( oldTagId, tag.getGraphTagTypeID(), tag );
                    }
                }.start();
            }
        }
    };
}
