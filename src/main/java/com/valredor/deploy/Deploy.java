package com.valredor.deploy;

import com.amzass.common.Application;
import com.valredor.deploy.service.FileSynchronizer;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the deploy program: a window that syncs an application from its Dropbox repository into a local folder.
 */
public class Deploy {
    private static final Logger LOGGER = LoggerFactory.getLogger(Deploy.class);

    /**
     * Thread number to download files with
     */
    private static final int THREAD_COUNT = 4;

    /**
     * Open the deploy window and run the synchronization off the event thread.
     *
     * @param args application name, local directory and an optional {@code beta}; the access key of the
     *             application's Dropbox repository is read from the environment variable DROPBOX_ACCESS_KEY
     */
    public static void main(final String[] args) {
        String key = System.getenv("DROPBOX_ACCESS_KEY");
        if (args == null || args.length < 2 || key == null || key.isEmpty()) {
            System.err.println("Please provide application name and local directory, e.g. 'App C:/App [beta]', " +
                    "and the access key in environment variable DROPBOX_ACCESS_KEY to continue.");
            System.exit(4);
        }

        Application application = new Application(args[0], key);
        FileSynchronizer synchronizer = new FileSynchronizer(application, args.length > 2 &&
                "beta".equalsIgnoreCase(args[2]), args[1], THREAD_COUNT);

        JTextPane messagePane = new JTextPane();
        JProgressBar progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        synchronizer.initListener(messagePane, progressBar);
        JFrame frame = new JFrame("Deploy " + application);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new JScrollPane(messagePane), BorderLayout.CENTER);
        frame.add(progressBar, BorderLayout.SOUTH);
        frame.setSize(960, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        new Thread(() -> {
            try {
                synchronizer.execute();
            } catch (RuntimeException e) {
                LOGGER.error("Failed to deploy {}: ", application, e);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, e.getMessage(),
                        "Deploy " + application, JOptionPane.ERROR_MESSAGE));
            }
        }, "Deploy").start();
    }
}
