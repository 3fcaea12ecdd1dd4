/*
 * Checks that the logs tab shows the log file's contents, picks up lines logged while it is open,
 * and clears both the view and the file after confirmation. File logging is switched on before
 * anything is logged so the lines reach the file the tab reads.
 */
package com.selnorio.sfdc.ui.tabs;

import static com.selnorio.sfdc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selnorio.sfdc.Main;

import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class LogsTabTest {

    @Test
    void showsTheLogLiveAndClearsIt() throws Exception {
        home();
        Main.enableFileLogging();
        Logger log = Logger.getLogger("com.selnorio.sfdc.Test");
        log.info("first line for the logs tab");

        JFrame frame = onEdt(() -> {
            JFrame f = new JFrame();
            f.add(new LogsTab());
            f.setSize(800, 500);
            f.setVisible(true);
            return f;
        });
        // The first text area in the frame is taken as the log view.
        JTextArea text = find(frame.getContentPane(), JTextArea.class, t -> true).get(0);
        waitFor("first line", 5000, () -> text.getText().contains("first line for the logs tab"));
        log.info("second line while shown");
        // The live line gets a longer wait because it only appears once the tab rereads the log.
        waitFor("live update", 6000, () -> text.getText().contains("second line while shown"));

        // The YES answer is arranged before the click because the confirmation appears during it.
        answerLater("Clear Logs", JOptionPane.YES_OPTION);
        onEdt(() -> { button(frame.getContentPane(), "Clear Logs").doClick(); return null; });
        assertFalse(text.getText().contains("first line"));
        // Clearing truncates the log file to zero bytes, not just the text shown.
        assertEquals(0, java.nio.file.Files.size(LogsTab.logFile()));
        onEdt(() -> { frame.dispose(); return null; });
    }
}
