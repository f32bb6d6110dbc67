package com.valredor.deploy.service;

import com.amzass.dist.DownloadResult;

import java.awt.Color;

import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

class ProgressListener {

    private final JTextPane messagePane;
    private final JProgressBar progressBar;

    private final AttributeSet important;
    private final AttributeSet negative;
    private final AttributeSet largeFont;

    private final String separator;

    /**
     * Sets up the text styles and the separator line.
     *
     * @param messagePane The messagePane text area component
     * @param progressBar The progress bar component
     */
    ProgressListener(JTextPane messagePane, JProgressBar progressBar) {
        this.messagePane = messagePane;
        this.progressBar = progressBar;

        StyleContext cont = StyleContext.getDefaultStyleContext();
        // Each style builds on this bold set; addAttribute returns a new set and leaves bold
        // unchanged.
        AttributeSet bold = cont.addAttribute(cont.getEmptySet(), StyleConstants.Bold, true);

        this.important = cont.addAttribute(bold, StyleConstants.Foreground, Color.BLUE);
        this.negative = cont.addAttribute(bold, StyleConstants.Foreground, Color.RED);
        this.largeFont = cont.addAttribute(bold, StyleConstants.FontSize, 18);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 144; i++) {
            sb.append("-");
        }
        this.separator = sb.toString();
    }

    /**
     * Initializes progress bar min and max
     *
     * @param filesToDownload total number of files to download
     */
    void initProgress(int filesToDownload) {
        progressBar.setMinimum(0);
        // With zero files the minimum equals the maximum.
        progressBar.setMaximum(filesToDownload);
        progressBar.setValue(0);
    }

    /**
     * Increments progress bar by 1
     */
    void updateProgress() {
        // The bar's model holds values at the maximum, so extra calls stop at the end.
        progressBar.setValue(progressBar.getValue() + 1);
    }

    /**
     * Creates proper attribute set for the message
     *
     * @param returnCode return code supplied by download job
     * @return {@link AttributeSet} supplied attribute set or null if
     *         return code is not failure
     */
    private AttributeSet determineAttributeSet(DownloadResult.Status returnCode) {
        // Null means the pane's default style, so only Fail turns red.
        AttributeSet attributeSet = null;
        if (returnCode == DownloadResult.Status.Fail) {
            attributeSet = negative;
        }
        return attributeSet;
    }

    /**
     * Prints message on the text area. If the result is a failure then the message
     * is printed in red.
     *
     * @param msg        message to be provided by calling job
     * @param returnCode returnCode to be provided by calling job
     */
    synchronized void message(String msg, DownloadResult.Status returnCode) {
        AttributeSet attributeSet = determineAttributeSet(returnCode);
        _display(msg, attributeSet);
    }

    /**
     * Posts non-download related message.
     *
     * @param msg text to be posted
     */
    synchronized void notify(String msg) {
        _display(msg, important);
    }

    private void _display(String msg, AttributeSet attributeSet) {
        try {
            Document doc = messagePane.getDocument();
            // Each message goes at the end of the text as its own line.
            doc.insertString(doc.getLength(), msg + System.lineSeparator(), attributeSet);
        } catch (BadLocationException e) {
        }
    }

    /**
     * Clears the log area and resets progress bar
     */
    void reset() {
        // The maximum stays as it was; initProgress sets it for the next run.
        messagePane.setText(null);
        progressBar.setValue(0);
    }

    /**
     * Posts a summary message
     *
     * @param summary message to post
     */
    synchronized void displaySummary(String summary, DownloadResult.Status returnCode) {
        // determine color
        AttributeSet as = returnCode == DownloadResult.Status.Fail ? negative : important;
        // The separators and summary go out under one lock, so no job message can land between
        // them.
        _display(separator, as);
        // The merged set keeps the color of as and takes bold and the 18-point size from
        // largeFont, because largeFont sets no foreground.
        _display(summary, 
            StyleContext.getDefaultStyleContext().addAttributes(as, largeFont));
        _display(separator, as);
    }

}
