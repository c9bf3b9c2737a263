/*
 * Builds the graph of a concrete widget and then crawls the phone, all started from this thread's
 * run. The widget's graph generator receives every registered graph-creation listener plus an
 * internal listener; when generation completes, that listener starts crawling from the generator's
 * start node. Crawling either runs at once or waits for the user's choice in a question dialog,
 * depending on whether the crawler supplies a pre-crawl message. The two cancel flags are set from
 * other threads and read inside progress callbacks. Exceptions from either stage are logged and
 * shown to the user in an error dialog.
 */
package com.mc.phonescout.widgets;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.mc.common.Log;
import com.mc.common.ensemble.DeviceIF;
import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.obmodel.GraphNode;
import com.mc.studio.MainFrame;
import com.mc.ui.framework.UIDefines;
import com.mc.ui.framework.components.dialogs.DialogBase;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Generates the graph of a concrete widget and, once generation completes, crawls the phone.
 */
public class WidgetCoordinatorThread extends Thread {
	private final ConcreteWidget m_concreteWidget;
	private final Point m_location;
	/**
	 * Sets ignore a listener added twice and give no fixed notification order. Graph-creation
	 * listeners are copied to the generator when run starts, so they must be added before that.
	 */
	private final Set<ProgressListener> m_graphCreationProgressListeners = new HashSet<ProgressListener>();
	private final Set<ProgressListener> m_phoneCrawlProgressListeners = new HashSet<ProgressListener>();
	private final Graph m_parentGraph;
	private final DeviceIF m_device;
	private final MainFrame m_mainFrame;
	
	/**
	 * Volatile so that a cancel call from another thread is seen by the progress callbacks. A flag
	 * is only acted on at the next progress report, so setting it after the last report has no
	 * effect.
	 */
	private volatile boolean m_graphCreationCanceled = false;
	private volatile boolean m_phoneCrawlingCanceled = false;
	
	public WidgetCoordinatorThread(
				ConcreteWidget concreteWidget, 
				Point location, 
				Graph widgetGraph, 
				DeviceIF device,
				MainFrame mainFrame) 
	{
		m_concreteWidget = concreteWidget;
		m_location = location;
		m_parentGraph = widgetGraph;
		m_device = device;
		m_mainFrame = mainFrame;
	}
	
	/**
	 * A null listener is silently ignored.
	 */
	public void addGraphCreationListener(ProgressListener listener) {
		if (listener != null) {
			m_graphCreationProgressListeners.add(listener);
		}
	}
	
	public void addPhoneCrawlListener(ProgressListener listener) {
		if (listener != null) {
			m_phoneCrawlProgressListeners.add(listener);
		}
	}
	
	public void cancelGraphCreation() {
		m_graphCreationCanceled = true;
	}
	
	public void cancelPhoneCrawling() {
		m_phoneCrawlingCanceled = true;
	}
	
	@Override
	public void run() {
		try {
			final GraphGenerator graphGenerator = m_concreteWidget.getGraphGenerator();
			for (ProgressListener l : m_graphCreationProgressListeners) {
				graphGenerator.addListener(l);
			}
			
			// The empty methods mean generator errors and cancellations reach only the caller's
			// listeners; this listener reacts to completion and progress only.
			graphGenerator.addListener(new ProgressListener() {
				@Override
				public void notifyCanceled() {
				}

				@Override
				public void notifyError(String message) {
				}

				@Override
				public void notifyCompleted() {
					final GraphNode startNode = graphGenerator.getStartNode();
					// Crawling is skipped when there is no start node or the start node is not
					// attached to a graph.
					if (startNode != null && startNode.getGraph() != null) {
						crawlPhone(startNode.getGraph(), graphGenerator);
					}
				}

				@Override
				public void notifyProgress(int precentDone) {					
					if (m_graphCreationCanceled) {
						graphGenerator.cancelGeneration();
					}
				}
			});
			// Only exceptions thrown directly by this call reach the catch below; failures
			// reported through notifyError are not shown to the user here.
			graphGenerator.generateGraph(m_parentGraph, m_location);
		}catch (Exception e) {
			Log.error("Unable to generate graph for " + m_concreteWidget, e);
			JOptionPane.showMessageDialog(m_mainFrame, 
												 Messages.MSG_COMPONENT_UNABLE_TO_GENERATE_GRAPH_FOR_WIDGET + "\"" + m_concreteWidget.getWidget().getName() + "\"",
												 Messages.MSG_COMPONENT_ERROR_10, 
												 JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/**
	 * Does nothing when the widget has no phone crawler or the graph is null. The graph argument
	 * is used only for this null check; the crawl itself starts from the generator's start node.
	 */
	public void crawlPhone(final Graph graph, final GraphGenerator graphGenerator) {
		try {
			final PhoneCrawler phoneCrawler = m_concreteWidget.getPhoneCrawler();
			if (phoneCrawler != null && graph != null) {
				Runnable crawl = new Runnable() {
					@Override
					public void run() {
						try {
							for (ProgressListener l : m_phoneCrawlProgressListeners) {
								phoneCrawler.addListener(l);
							}
							// As in run, this listener passes cancellation to the crawler at its
							// next progress report.
							phoneCrawler.addListener(new ProgressListener() {
								@Override
								public void notifyCanceled() {
								}

								@Override
								public void notifyError(String message) {
								}

								@Override
								public void notifyCompleted() {
								}

								@Override
								public void notifyProgress(int precentDone) {					
									if (m_phoneCrawlingCanceled) {
										phoneCrawler.cancelCrawling();
									}
								}
							});
							// Exceptions thrown here are caught inside the runnable, because it
							// may run on a dialog-started thread where the outer catch cannot see
							// them.
							phoneCrawler.crawlPhone(m_device, graphGenerator.getStartNode());
						}catch (Exception e) {
							Log.error("Unable to crawl phone for " + m_concreteWidget, e);
							JOptionPane.showMessageDialog(m_mainFrame, 
																 Messages.MSG_COMPONENT_UNABLE_TO_TRAVERSE_THE_PHONE_FOR_WIDGET + "\"" + m_concreteWidget.getWidget().getName() + "\"",
																 Messages.MSG_COMPONENT_ERROR_10, 
																 JOptionPane.ERROR_MESSAGE);
						}
					}
				};
				
				// On cancel the crawler is never started; only the caller's crawl listeners hear
				// of the cancellation.
				Runnable cancel = new Runnable() {
					@Override
					public void run() {
						for (ProgressListener l : m_phoneCrawlProgressListeners) {
							l.notifyCanceled();
						}
					}
				};
				
				
				// With no pre-crawl message the crawl runs at once on the calling thread;
				// otherwise it runs only when the user presses the dialog's start button.
				String preCrawlMessage = phoneCrawler.getPreCrawlMessage();
				if (preCrawlMessage != null) {
					new QuestionDialog(m_mainFrame, Messages.MSG_COMPONENT_READY_FOR_PHONE_TRAVERSAL, preCrawlMessage, crawl, cancel);
				}else {
					crawl.run();
				}
			}
		}catch (Exception e) {
			Log.error("Unable to crawl phone for " + m_concreteWidget, e);
			JOptionPane.showMessageDialog(m_mainFrame, 
												 Messages.MSG_COMPONENT_UNABLE_TO_TRAVERSE_THE_PHONE_FOR_WIDGET + "\"" + m_concreteWidget.getWidget().getName() + "\"",
												 Messages.MSG_COMPONENT_ERROR_10, 
												 JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Show user a question if they want to proceed with device crawling.
	 */
	private static class QuestionDialog extends DialogBase {
		private static final long serialVersionUID = 1L;

		/**
		 * Each button disposes the dialog first and then runs its action on a new thread, so
		 * neither a crawl nor the cancel notices run on the Swing event thread.
		 */
		public QuestionDialog(MainFrame mainFrame, String title, String message, final Runnable onOk, final Runnable onCancel) {
			super(mainFrame, title, false);
			
			JLabel messageLabel = new JLabel(message, new ImageIcon(UIDefines.IMG_PHONE32), SwingConstants.CENTER);
			messageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
			messageLabel.setVerticalTextPosition(SwingConstants.CENTER);
			messageLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			messageLabel.setFont(messageLabel.getFont().deriveFont(12.0f));
			
			JButton startButton = new JButton();
			startButton.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			startButton.setText(Messages.MSG_COMPONENT_START_3);
			startButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
					new Thread(onOk).start();
				}
			});
			
			JButton canelButton = new JButton();
			canelButton.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			canelButton.setText(Messages.MSG_COMPONENT_CANCEL_55);
			canelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
					new Thread(onCancel).start();
				}
			});
			
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY), BorderFactory.createEmptyBorder(5, 5, 0, 5))); 
			// Cancel is added before start, so in the panel's default flow layout it sits to the
			// left.
			buttonPanel.add(canelButton);
			buttonPanel.add(startButton);
			
			JPanel mainPanel = new JPanel(new VerticalFlowLayout(5));
			mainPanel.add(messageLabel);
			mainPanel.add(buttonPanel);
			
			add(mainPanel);
			setResizable(false);
			// Packing comes before centering so that the dialog's final size is known when it is
			// placed.
			pack();
			centerInScreen();
			setVisible(true);
		}
	}
}
