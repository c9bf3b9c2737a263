/*
 * A three-page modeless wizard searches a graph for nodes whose source links carry every requested
 * key, then flags the matches as endpoints. The first page's Next stores the keys and the
 * extra-key allowance in m_vKeys and m_otherKeys, shows the progress page and starts
 * m_searchThread. That thread scans the nodes, posts progress to the event thread, fills
 * m_searchResults and finally runs m_onSearchComplete, which swaps Cancel for Next. The results
 * page then either marks every match in one transaction on a background thread or hands the list
 * to ReviewNodesDialog for one-by-one decisions. close() sets m_searchThreadStopped, which the
 * scan checks before each node.
 */
package com.mc.phonescout.adminconsole.graphviewer;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.classic.ui.components.dialog.ProgressDialog;
import com.mc.common.cache.ImageCache;
import com.mc.common.ensemble.PhoneScoutUtils;
import com.mc.common.event.callback.IProgressDialogEvent;
import com.mc.common.resource.Messages;
import com.mc.common.util.ImageSizeHelper;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphLink;
import com.mc.obmodel.GraphMediaFrame;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;
import com.mc.ui.framework.deprecated.table_layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

class MarkEndpointWizard extends DialogBase 
{
	private static final long   serialVersionUID		= 1L;
	private static final String	TOOLTIP_ENDPOINT_KEYS	= "Semi-colon separated list of all keys that should be present in the endpoint node";
	private static final String	TOOLTIP_OTHER_KEYS		= "Number of other keys that may be present in the endpoint node";
	// the names of the cardLayout panels
	private static final String PAGE_1 = "Page1";												// enter search parameters
	private static final String PAGE_2 = "Page2";												// search in progress
	private static final String PAGE_3 = "Page3";												// display found nodes


	private final Graph m_graph;
	private final GraphViewer m_graphViewer;
	private final MainFrame m_mainFrame;
	private final CardLayout m_cardLayout = new CardLayout();
	private final JPanel m_mainPanel = new JPanel(m_cardLayout);
	private final JProgressBar m_progressBar;
	private final JLabel m_resultsLabel;

	/**
	 * Written on the event thread before m_searchThread.start(), so the search thread sees the
	 * values; explode() fills this list with trimmed keys.
	 */
	private List<String> m_vKeys = new ArrayList<String>();
	private int m_otherKeys = 0;

	/**
	 * Volatile because close() sets it on the event thread while the search thread polls it once
	 * per node.
	 */
	private volatile boolean m_searchThreadStopped = false;
	private final Thread m_searchThread;
	
	/**
	 * Created and filled by the search thread and read on the event thread only after
	 * m_onSearchComplete has signalled completion; it stays null until the search starts.
	 */
	private ArrayList<GraphNode> m_searchResults;
	/**
	 * Assigned by createSecondStepPanel() during the constructor, before the thread can be
	 * started, so the thread finds it set when the scan ends.
	 */
	private Runnable m_onSearchComplete;

	MarkEndpointWizard(MainFrame mainFrame, Graph graph, GraphViewer graphViewer, Point p)
	{
		super(mainFrame, "Process endpoint nodes", false);
		this.m_graph = graph;
		this.m_graphViewer = graphViewer;
		this.m_mainFrame = mainFrame;
		
		// The maximum is clamped so a graph with fewer than three nodes still gets a valid range
		// of 0 to 0.
		m_progressBar = new JProgressBar(0, Math.max(this.m_graph.allGraphNode().length - 3, 0));
		m_progressBar.setValue(0);
		
		m_resultsLabel = new JLabel();
		m_resultsLabel.setFont(m_resultsLabel.getFont().deriveFont(Font.BOLD, 14));
		
		m_searchThread = new Thread()
		{
			@Override
			public void run()
			{
				GraphNode[] graphNodes = MarkEndpointWizard.this.m_graph.getGraphNodes();
				// The initial capacity is only a size hint: 100 nodes give room for 26 results
				// before the list grows.
				m_searchResults = new ArrayList<GraphNode>(graphNodes.length / 4 + 1);
				// nodes cannot have more links than keys
				int maxLinkCount = m_otherKeys + MarkEndpointWizard.this.m_vKeys.size();
				// the count to give some progress feedback
				int count = 0;
				for (GraphNode graphNode : graphNodes)
				{
					// Copying the counter into a final local lets each posted Runnable carry its
					// own value rather than the loop's changing one.
					final int progress = count++;
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							m_progressBar.setValue(progress);
						}
					});
					// The stop flag is checked after the progress update and before the node is
					// tested. On a stop the thread returns without running m_onSearchComplete, so
					// the progress page never shows its Next button.
					if (m_searchThreadStopped)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								JOptionPane.showMessageDialog(m_mainFrame, "Search stopped", "Process endpoint nodes", JOptionPane.INFORMATION_MESSAGE);
							}
						});
						return;
					}
					Set<GraphLink> links = PhoneScoutUtils.getSourceGraphLinks(graphNode);
					if (links.size() <= maxLinkCount)
					{
						Set<String> matchedKeys = new HashSet<String>();
						for (GraphLink link : links)
						{
							// collect the requested keys that the links carry
							boolean keyMatched = false;
							// Keys are compared with String.equals, so case and inner spaces must
							// match exactly; only the surrounding spaces are removed, by
							// explode().
							for (String vKey : m_vKeys)
							{
								if (vKey.equals(link.getKeyVirtualID()))
								{
									keyMatched = true;
									break;
								}
							}
							if (keyMatched)
							{
								matchedKeys.add(link.getKeyVirtualID());
							}
						}
						// Matching counts distinct keys, not links. With keys "a;b", a node whose
						// links carry "a", "a" matches only "a" and is not added. With an empty
						// key list nothing is required, so every node within the link limit is
						// added.
						if (matchedKeys.containsAll(m_vKeys))
						{
							// if all keys are present as incoming links, add the node
							// to search results
							m_searchResults.add(graphNode);
						}
					}
				}
				// The completion callback is posted to the event thread because it changes button
				// visibility.
				if (m_onSearchComplete != null)
				{
					SwingUtilities.invokeLater(m_onSearchComplete);
				}
			}
		};

		JPanel page1 = createFirstStepPanel();
		JPanel page2 = createSecondStepPanel();
		JPanel page3 = createThirdStepPanel();
		m_mainPanel.setLayout(m_cardLayout);
		m_mainPanel.add(page1, PAGE_1);
		m_mainPanel.add(page2, PAGE_2);
		m_mainPanel.add(page3, PAGE_3);
		add(m_mainPanel);

		setResizable(false);
		pack();
		setLocation(p);
		setVisible(true);
	}
	
	/** Panel 1: enter search parameters. */
	private JPanel createFirstStepPanel()
	{
		JLabel keysCaption = new JLabel("Endpoint virtual keys:");
		keysCaption.setToolTipText(TOOLTIP_ENDPOINT_KEYS);
		final JTextField keysFiled = new JTextField();
		keysFiled.setToolTipText(TOOLTIP_ENDPOINT_KEYS);
		keysFiled.setColumns(15);
		
		JLabel otherKeysCaption = new JLabel("Number of other keys:");
		otherKeysCaption.setToolTipText(TOOLTIP_OTHER_KEYS);
		// Allows 0 to 10 extra keys in steps of 1, starting at 0.
		final JSpinner otherKeysSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 10, 1));
		otherKeysSpinner.setToolTipText(TOOLTIP_OTHER_KEYS);
		
		JButton nextButton = new JButton();
		nextButton.setText("Next");
		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// At least one parameter is required. Empty text with a spinner value of 2 still
				// searches, with an empty key list, and then matches every node with at most 2
				// source links. Text of " " passes this check and becomes the single key "" after
				// trimming.
				if ((keysFiled.getText() != null && keysFiled.getText().length() >= 1) || (Integer) otherKeysSpinner.getValue() >= 1)
				{
					// at least one search parameter was specified; let's do the search
					m_otherKeys = (Integer) otherKeysSpinner.getValue();
					m_vKeys = explode(keysFiled.getText());
					searchNodes();
				}
				else
				{
					JOptionPane.showMessageDialog(m_mainFrame, Messages.MSG_COMPONENT_NO_SEARCH_PARAMETERS_SPECIFIED, "Process endpoint nodes", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		// Columns and rows are preferred-size cells separated by 5-pixel gaps, so components go
		// into cells 0 and 2 and each constraint string gives column then row.
		TableLayout tableLayout = new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.PREFERRED }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED } });
		JPanel inputTablePanel = new JPanel(tableLayout);
		inputTablePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Enter endpoint node search parameters"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		inputTablePanel.add(keysCaption, "0,0");
		inputTablePanel.add(keysFiled, "2,0");
		inputTablePanel.add(otherKeysCaption, "0,2");
		inputTablePanel.add(otherKeysSpinner, "2,2");
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(nextButton);
		
		JPanel firstStepPanel = new JPanel(new VerticalFlowLayout(5));
		firstStepPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		firstStepPanel.add(inputTablePanel);
		firstStepPanel.add(buttonPanel);
		
		return firstStepPanel;
	}
	
	/** Panel 2: search in progress. */
	private JPanel createSecondStepPanel()
	{
		final JButton cancelButton = new JButton();
		cancelButton.setText(Messages.MSG_COMPONENT_CANCEL_51);
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// close() raises the stop flag, so a running scan ends before its next node and
				// reports "Search stopped".
				MarkEndpointWizard.this.close();
			}
		});
		
		final JButton nextButton = new JButton();
		nextButton.setText("Next");
		nextButton.setVisible(false);
		nextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showFoundNodes();
			}
		});
		
		// Runs on the event thread once the scan completes, replacing the Cancel button with Next.
		// This is the only way the user can move on to the results page.
		m_onSearchComplete = new Runnable()
		{
			public void run()
			{
				// make the cancel button invisible
				cancelButton.setVisible(false);
				// and make the next button visible
				nextButton.setVisible(true);
			}
		};
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(cancelButton);
		// initially this button is invisible, it appears when the search finishes
		buttonPanel.add(nextButton);
		
		JPanel progressPanel = new JPanel(new BorderLayout());
		progressPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Search progress"), BorderFactory.createEmptyBorder(20, 5, 20, 5)));
		progressPanel.add(m_progressBar, BorderLayout.CENTER);
		
		JPanel secondStepPanel = new JPanel(new VerticalFlowLayout(5));
		secondStepPanel.add(progressPanel);
		secondStepPanel.add(buttonPanel);
		
		return secondStepPanel;
	}
	
	/** Panel 3: show search results. */
	private JPanel createThirdStepPanel()
	{
		final JButton cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MarkEndpointWizard.this.close();
			}
		});
		
		JButton applyAllButton = new JButton();
		applyAllButton.setText("Mark All Endpoint");
		applyAllButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				applyAll();
			}
		});
		
		JButton reviewNodesButton = new JButton();
		reviewNodesButton.setText("Review Nodes");
		reviewNodesButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				reviewNodes();
			}
		});
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(cancelButton);
		buttonPanel.add(reviewNodesButton);
		buttonPanel.add(applyAllButton);
		
		JPanel resultsPanel = new JPanel(new BorderLayout());
		resultsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Search Results"), BorderFactory.createEmptyBorder(20, 5, 20, 5)));
		resultsPanel.add(m_resultsLabel, BorderLayout.CENTER);
		
		JPanel thirdStepPanel = new JPanel(new VerticalFlowLayout(5));
		thirdStepPanel.add(resultsPanel);
		thirdStepPanel.add(buttonPanel);
		
		return thirdStepPanel;
	}
	
	/** Go to 2nd panel and perform search. */
	private void searchNodes()
	{
		// show 2nd panel
		m_cardLayout.show(this.m_mainPanel, PAGE_2);
		// pack() runs after the card switch so the dialog is laid out again for the shown page.
		pack();
		// let's (finally) go and do the search
		if (!m_searchThread.isAlive())
		{
			// only if it's not already running
			m_searchThread.start();
		}
	}
	
	/** Go to 3rd panel and give feedback on results. */
	private void showFoundNodes()
	{
		String resultsString;
		// The label text depends on the result count: 0 gives "No nodes found", 1 gives "Found one
		// node (id)" and 5 gives "Found 5 nodes".
		if (m_searchResults == null || m_searchResults.isEmpty())
		{
			resultsString = "No nodes found";
		}
		else
		{
			if (m_searchResults.size() > 1)
			{
				resultsString = "Found " + m_searchResults.size() + " nodes";
			}
			else
			{
				resultsString = "Found one node (" + m_searchResults.get(0).getID() + ")";
			}

		}
		m_resultsLabel.setText(resultsString);
		m_cardLayout.show(m_mainPanel, PAGE_3);
		pack();
	}
	
	/** Apply the needed changes to all nodes found. */
	private void applyAll()
	{
		// With no results nothing is written and the wizard just closes.
		if (m_searchResults != null && !m_searchResults.isEmpty())
		{
			final AtomicBoolean threadStopped = new AtomicBoolean(false);
			// The progress range runs from 0 to the number of results, and each node advances it
			// by one.
			final ProgressDialog progressDialog = new ProgressDialog(m_mainFrame, "Applying changes", "", 0, m_searchResults.size());
			progressDialog.setListener(new IProgressDialogEvent()
			{
				public void eventCancel()
				{
					threadStopped.set(true);
				}

				public void eventPoll()
				{}
			});
			// The work runs off the event thread so the progress dialog stays responsive and its
			// cancel can set threadStopped. The thread keeps its own references to m_graph and
			// m_searchResults, so it continues after close() disposes the wizard.
			new Thread()
			{
				@Override
				public void run()
				{
					int count = 0;
					m_graph.getDataAccess().beginTransaction("mark nodes as endpoint");
					for (GraphNode node : m_searchResults)
					{
						// Cancelling stops at the next node and commits the nodes flagged so far.
						// Nodes flagged so far stay set on the objects.
						if (threadStopped.get())
						{
							break;
						}
						// The progress is set to the number of nodes already flagged, before the
						// current node is flagged.
						progressDialog.setProgress(count++);
						node.setIsEndpoint(true);
					}
					// The commit also runs after a cancel, so the transaction is always closed and
					// partial work is kept.
					m_graph.getDataAccess().commit();
				}
			}.start();
		}
		// The wizard closes at once without waiting for the marking thread.
		close();
	}
	
	/** Open another dialog to review found nodes. */
	private void reviewNodes()
	{
		// The wizard closes first, which also raises the stop flag. The review dialog receives the
		// same results list object.
		close();
		if (m_searchResults != null && !m_searchResults.isEmpty())
		{
			// The guard matters because ReviewNodesDialog reads the node at index 0 during
			// construction and would fail on an empty list.
			new ReviewNodesDialog(m_mainFrame, m_searchResults);
		}
	}

	/** Stop the search and close the wizard. */
	private void close()
	{
		m_searchThreadStopped = true;
		dispose();
	}

	/** Node review dialog. */
	private class ReviewNodesDialog extends DialogBase
	{
		private static final long	serialVersionUID	= 1L;

		// list of nodes to review
		private final List<GraphNode>		m_nodes;
		// index (in the list above) of the node currently being reviewed
		private int							m_index;

		private final JLabel				m_label;
		private final JButton				m_notEndpointButton;
		private final JButton				m_isEndpointButton;
		private final JButton				m_previousButton;
		private final JButton				m_nextButton;

		/**
		 * The dialog starts at the first node with the previous arrow disabled and shows it
		 * through updatePanel() before packing.
		 */
		public ReviewNodesDialog(MainFrame mainFrame, List<GraphNode> nodes)
		{
			super(mainFrame, "Review Nodes", false);
			this.m_nodes = nodes;
			this.m_index = 0;
			
			m_label = new JLabel("", null, JLabel.CENTER);
			m_label.setVerticalTextPosition(JLabel.TOP);
			m_label.setHorizontalTextPosition(JLabel.CENTER);
			m_label.setPreferredSize(new Dimension(230, 230));
			m_label.setFont(m_label.getFont().deriveFont(Font.BOLD, 14));
			
			JButton stopButton = new JButton();
			stopButton.setText("Exit");
			stopButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ReviewNodesDialog.this.dispose();
				}
			});
			
			m_notEndpointButton = new JButton();
			m_notEndpointButton.setText("Not endpoint node");
			m_notEndpointButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// update node
			    	m_graph.getDataAccess().beginTransaction("set node as not endpoint");
					// The node at the current index is updated; at the last node showNext() then
					// only disables the next arrow, so a later decision would overwrite the same
					// node.
					m_nodes.get(m_index).setIsEndpoint(false);
			    	m_graph.getDataAccess().commit();
					// an go to next one
					showNext();
				}
			});
			
			m_isEndpointButton = new JButton();
			m_isEndpointButton.setText("Endpoint node");
			m_isEndpointButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// update node
			    	m_graph.getDataAccess().beginTransaction("set node as endpoint");
					m_nodes.get(m_index).setIsEndpoint(true);
			    	m_graph.getDataAccess().commit();
					// an go to next one
					showNext();
				}
			});
			
			m_nextButton = new JButton();
			m_nextButton.setIcon(new ImageIcon(UIDefines.IMG_ARROW_RIGHT));
			m_nextButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			m_nextButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showNext();
				}
			});
			m_previousButton = new JButton();
			m_previousButton.setEnabled(false);
			m_previousButton.setIcon(new ImageIcon(UIDefines.IMG_ARROW_LEFT));
			m_previousButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			m_previousButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showPrevious();
				}
			});
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(stopButton);
			buttonPanel.add(m_notEndpointButton);
			buttonPanel.add(m_isEndpointButton);
			
			JPanel imagePanel = new JPanel(new BorderLayout());
			imagePanel.add(m_label, BorderLayout.CENTER);
			imagePanel.add(m_previousButton, BorderLayout.WEST);
			imagePanel.add(m_nextButton, BorderLayout.EAST);
			
			JPanel mainPanel = new JPanel(new VerticalFlowLayout(5));
			mainPanel.add(imagePanel);
			mainPanel.add(buttonPanel);

			add(mainPanel);
			updatePanel();

			setResizable(false);
			pack();
			setLocation(new Point(200, 200));
			setVisible(true);
		}
		
		/** Show the next node picture. */
		private void showNext()
		{
			// The previous arrow is re-enabled on every call, even when the index cannot move.
			m_previousButton.setEnabled(true);
			// With 3 nodes at index 2, no move is possible, so the index stays at 2 and the next
			// arrow is disabled.
			if (m_index + 1 < m_nodes.size())
			{
				m_index++;
				updatePanel();
			}
			else
			{
				m_nextButton.setEnabled(false);
			}
		}
		
		/** Show the previous node picture. */
		private void showPrevious()
		{
			// The next arrow is re-enabled on every call; at index 0 the index stays put and the
			// previous arrow is disabled.
			m_nextButton.setEnabled(true);
			if (m_index - 1 >= 0)
			{
				m_index--;
				updatePanel();
			}
			else
			{
				m_previousButton.setEnabled(false);
			}
		}
		
		/**
		 * Shows the current node's image, its position and its ID, and selects the node in the
		 * graph viewer so the main view follows the review.
		 */
		private void updatePanel()
		{
			ImageIcon image;
			GraphNode node = m_nodes.get(m_index);
			GraphMediaFrame[] frames = PhoneScoutUtils.getOrderedFrames(PhoneScoutUtils.getMedia(node));
			if (frames != null && frames.length > 0)
			{
				// The last of the ordered media frames is loaded through the image cache, using
				// the node's own data access, and scaled to fit 200 by 200 inside the 230-pixel
				// label.
				BufferedImage bufferedImage = ImageCache.loadImage(frames[frames.length - 1].getFilePath(), node.getDataAccess()).getBufferedImage();
				image = new ImageIcon(ImageSizeHelper.resizeToFit(bufferedImage, 200, 200));
			}
			else
			{
				// A node without frames is shown with a generic document icon.
				image = new ImageIcon(UIDefines.IMG_DOCUMENT_PLAIN48);
			}
			// The position is shown counting from 1, so index 0 of 4 reads "(1 of 4)".
			m_label.setText("Node: " + node.getID() + " (" + (m_index + 1) + " of " + m_nodes.size() + ")");
			m_label.setIcon(image);
			m_graphViewer.setSelectedNode(node);
		}
	}
	
	/** Explode a string, taking out all leading and trailing spaces. */
	private List<String> explode(String keyList)
	{
		if (keyList.length() < 1)
		{
			return Arrays.asList(new String[0]);
		}
		else
		{
			String[] vKeys = keyList.split(";");
			List<String> result = new ArrayList<String>(vKeys.length);
			for (String vKey : vKeys)
			{
				result.add(vKey.trim());
			}
			return result;
		}
	}
}
