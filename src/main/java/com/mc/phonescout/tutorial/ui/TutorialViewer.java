/*
 * Shows one tutorial graph in a panel, with a name strip, stacked message panels and stacked
 * progress panels above the graph view. loadTutorial asks the context's graph loader for a graph
 * and shows a cancellable progress panel while it loads. When the loader hands over a graph
 * controller, the view and name label are swapped in; when the graph load completes, loadImages
 * starts a second cancellable load of the images through the image loader. Errors and
 * cancellations from either stage become message panels. The viewer also registers with the
 * context as a message listener, so controller errors and warnings appear the same way.
 */
package com.mc.phonescout.tutorial.ui;

import com.mc.common.resource.Messages;
import com.mc.common.util.concurrency.ProgressListener;
import com.mc.obmodel.Graph;
import com.mc.phonescout.common.controllers.GraphController;
import com.mc.phonescout.common.managers.GraphLoader;
import com.mc.phonescout.common.managers.ImageLoader;
import com.mc.phonescout.common.ui.ProgressPanelHandler;
import com.mc.phonescout.common.ui.components.MessagePanel;
import com.mc.phonescout.common.ui.components.ProgressPanel;
import com.mc.phonescout.tutorial.TutorialContext;
import com.mc.phonescout.tutorial.controllers.TutorialGraphController;
import com.mc.phonescout.tutorial.controllers.TutorialNodeController;
import com.mc.phonescout.tutorial.ui.jgo.TutorialGraphView;
import com.mc.ui.framework.controllers.Controller;
import com.mc.ui.framework.controllers.MessageListener;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TutorialViewer extends JPanel
    implements MessageListener, ProgressPanelHandler
{
    private static final long serialVersionUID = 1L;

    private final TutorialContext m_context;
    private final GraphLoader m_graphLoader;
    private final ImageLoader m_imageLoader;

    private TutorialGraphView m_tutorialGraphView;
    private JLabel m_graphNameLabel;

    private final JPanel m_tutorialNamePanel;
    private final JPanel m_progressPanelsHome;
    private final JPanel m_messagePanelsHome;

    public TutorialViewer(TutorialContext tutorialContext)
    {
        m_context = tutorialContext;

        m_graphLoader = m_context.getGraphLoader();
        m_imageLoader = m_context.getImageLoader();
        // Registering here means errorReported and warnReported can be called as soon as the
        // context reports anything, even before the rest of this constructor has built the panels.
        m_context.addMessageListener(this);

        // Create panel with tutorial name
        m_tutorialNamePanel = new JPanel();
        m_tutorialNamePanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3,
            3));

        m_progressPanelsHome = new JPanel();
        m_progressPanelsHome.setLayout(new BoxLayout(m_progressPanelsHome,
            BoxLayout.Y_AXIS));

        m_messagePanelsHome = new JPanel();
        m_messagePanelsHome.setLayout(new BoxLayout(m_messagePanelsHome,
            BoxLayout.Y_AXIS));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

        topPanel.add(m_tutorialNamePanel);
        topPanel.add(m_messagePanelsHome);
        topPanel.add(m_progressPanelsHome);

        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
    }

    /**
     * The graph is read from the current controller before it is unloaded, then loaded again with
     * forceReload set, so a graph must already be loaded.
     */
    public void reloadTutorial()
    {
        Graph currentGraph =
            m_context.getTutorialGraphController().getGraph();
        m_context.getTutorialGraphController().unload();
        loadTutorial(currentGraph, true);
    }

    /**
     * Progress is set to 1 before the request and to 10 once the loader accepts it, then follows
     * loader-reported values above 10.
     */
    public void loadTutorial(final Graph graph, boolean forceReload)
    {
        Runnable cancelLoading = new Runnable()
        {
            public void run()
            {
                // Passed to the progress panel as its cancel action; it asks the loader to stop
                // loading this specific graph.
                m_graphLoader.cancelLoading(graph);
            }
        };

        final String caption =
            graph.getName() + ": " + TutorialUIDefines.TEXT_LOADING_TUTORIAL +
                "...";
        final String cancelCaption =
            graph.getName() + ": " +
                TutorialUIDefines.TEXT_CANCEL_LOADING_TUTORIAL + "...";

        final ProgressPanel progressPanel = new ProgressPanel(caption,
            cancelCaption,
            cancelLoading,
            m_context);
        addProgressPanel(progressPanel);

        GraphLoader.GraphLoadProgressListener loadProgressListener =
            new GraphLoader.GraphLoadProgressListener()
            {
                @Override
                public void notifyCompleted()
                {
                    // Images are loaded only after the graph load completes, because loadImages
                    // takes the controller from the context rather than from this callback.
                    removeProgressPanel(progressPanel);
                    loadImages();
                }

                @Override
                public void notifyError(String message)
                {
                    displayMessage(
                        Messages.MSG_COMPONENT_UNABLE_TO_LOAD_GRAPH + " \"" +
                            graph.getName() + "\": " + message,
                        Messages.MSG_COMPONENT_TRY_RESTARTING_DA_STUDIO_TO_RESOLVE_THIS_ISSUE,
                        MessagePanel.LEVEL_ERROR);
                    removeProgressPanel(progressPanel);
                }

                @Override
                public void notifyCanceled()
                {
                    displayMessage(
                        TutorialUIDefines.TEXT_WARN_TUTORIAL_LOAD_CANCELED +
                            " \"" + graph.getName() + "\"",
                        null,
                        MessagePanel.LEVEL_WARN);
                    removeProgressPanel(progressPanel);
                }

                @Override
                public void notifyProgress(int newProgress)
                {
                    // Values of 10 or less are ignored so the bar never falls below the 10 set
                    // when the request was accepted; for example, a reported 5 leaves it at 10.
                    if (newProgress > 10)
                        progressPanel.setProgress(newProgress);
                }

                @Override
                public void graphControllerAvailable(GraphController graphController)
                {
                    // The cast assumes this context's loader yields a TutorialGraphController; any
                    // other controller type would throw ClassCastException here.
                    refreshTutorialView((TutorialGraphController)graphController);
                }
            };

        progressPanel.setProgress(1);
        boolean graphLoading =
            m_graphLoader.loadGraph(graph, forceReload, loadProgressListener);
        // A false result means the loader started no load, so the progress panel is removed at
        // once.
        if (graphLoading)
            progressPanel.setProgress(10);
        else
            removeProgressPanel(progressPanel);
    }

    /**
     * Works like loadTutorial, using the same 1, 10, above-10 progress scheme, but for the images
     * of the context's current tutorial controller, and it starts no further step on completion.
     */
    private void loadImages()
    {
        final TutorialGraphController tutorialGraphController =
            m_context.getTutorialGraphController();

        Runnable cancelLoading = new Runnable()
        {
            public void run()
            {
                m_imageLoader.cancelLoading(tutorialGraphController);
            }
        };

        final String caption =
            tutorialGraphController.getGraphName() + ": " +
                TutorialUIDefines.TEXT_LOADING_TUTORIAL_IMAGES + "...";
        final String cancelCaption =
            tutorialGraphController.getGraphName() + ": " +
                TutorialUIDefines.TEXT_CANCEL_LOADING_TUTORIAL_IMAGES + "...";

        final ProgressPanel progressPanel = new ProgressPanel(caption,
            cancelCaption,
            cancelLoading,
            m_context);
        addProgressPanel(progressPanel);

        ProgressListener loadProgressListener = new ProgressListener()
        {
            @Override
            public void notifyCompleted()
            {
                removeProgressPanel(progressPanel);
            }

            @Override
            public void notifyError(String message)
            {
                displayMessage(
                    TutorialUIDefines.TEXT_ERROR_LOAD_IMAGES + " \"" +
                        tutorialGraphController.getGraphName() + "\": " +
                        message, null,
                    MessagePanel.LEVEL_ERROR);
                removeProgressPanel(progressPanel);
            }

            @Override
            public void notifyCanceled()
            {
                displayMessage(
                    TutorialUIDefines.TEXT_WARN_IMAGE_LOAD_CANCELED + " \"" +
                        tutorialGraphController.getGraphName() + "\"",
                    null,
                    MessagePanel.LEVEL_WARN);
                removeProgressPanel(progressPanel);
            }

            @Override
            public void notifyProgress(int newProgress)
            {
                if (newProgress > 10)
                    progressPanel.setProgress(newProgress);
            }

        };

        progressPanel.setProgress(1);
        boolean imagesLoading =
            m_imageLoader.loadImages(tutorialGraphController,
                loadProgressListener);
        if (imagesLoading)
            progressPanel.setProgress(10);
        else
            removeProgressPanel(progressPanel);
    }

    private void refreshTutorialView(
        TutorialGraphController tutorialGraphController)
    {
        // The old view and label are copied into finals before the fields are overwritten, so the
        // queued removal targets the old components and not the new ones. Both this removal and
        // the addition below are queued with invokeLater in that order, so the old view leaves
        // CENTER before the new one is added.
        if (m_tutorialGraphView != null && m_graphNameLabel != null)
        {
            final TutorialGraphView graphViewToRemove = m_tutorialGraphView;
            final JLabel labelToRemove = m_graphNameLabel;

            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    remove(graphViewToRemove);
                    m_tutorialNamePanel.remove(labelToRemove);
                    revalidate();
                }
            });
        }

        // The fields are updated right away on the calling thread, while the matching component
        // changes happen later on the event thread.
        m_tutorialGraphView =
            tutorialGraphController.createGraphView(this);
        m_graphNameLabel = tutorialGraphController.getGraphNameLabel();

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                add(m_tutorialGraphView, BorderLayout.CENTER);
                m_tutorialNamePanel.add(m_graphNameLabel);
                revalidate();
            }
        });
    }

    @Override
    public void addProgressPanel(ProgressPanel progressPanel)
    {
        // Progress panels stack top to bottom in the order added. Unlike the graph view swap,
        // these calls are not queued with invokeLater.
        m_progressPanelsHome.add(progressPanel);
        revalidate();
    }

    @Override
    public void removeProgressPanel(ProgressPanel progressPanel)
    {
        m_progressPanelsHome.remove(progressPanel);
        revalidate();
    }

    /**
     * The message panel is sized to the viewer's current width, which is 0 if the viewer has not
     * been laid out yet.
     */
    public void displayMessage(String message, String helpMessage, int level)
    {
        final MessagePanel messagePanel = new MessagePanel(message,
            helpMessage,
            level,
            getWidth(),
            m_context);
        displayMessagePanel(messagePanel);
    }

    public void displayMessagePanel(final MessagePanel messagePanel)
    {
        // A null panel is ignored.
        if (messagePanel != null)
        {
            // Make sure to remove the message panel if the
            // closing button is pressed ...
            messagePanel.setOnClose(new Runnable() {
                @Override
                public void run()
                {
                    m_messagePanelsHome.remove(messagePanel);
                    revalidate();
                }
            });
            // The close action captures this exact panel instance, so closing one message leaves
            // the others in place.
            m_messagePanelsHome.add(messagePanel);
            revalidate();
        }
    }

    public void errorReported(Controller source, String message, String helpMessage)
    {
        String caption;
        // A non-null source prefixes its name; for example, source name "Nodes" and message
        // "Failed" give "Nodes: Failed". A null source gives the bare message.
        if (source != null)
            caption = source.getName() + ": " + message;
        else
            caption = message;

        displayMessage(caption, helpMessage, MessagePanel.LEVEL_ERROR);
    }

    public void warnReported(Controller source, String message, String helpMessage)
    {
        String caption;
        if (source != null)
            caption = source.getName() + ": " + message;
        else
            caption = message;

        displayMessage(caption, helpMessage, MessagePanel.LEVEL_WARN);
    }

    public void selectNode(TutorialNodeController nodeController)
    {
        // Selection is ignored when no controller is given or no graph view has been created yet.
        if (nodeController != null && m_tutorialGraphView != null)
            m_tutorialGraphView.selectNode(nodeController.getNodeView());
    }
}
