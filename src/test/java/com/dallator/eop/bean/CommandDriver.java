package com.dallator.eop.bean;

import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Runs commands as the bean does: the bean built as the applet builds it, the command through the
 * bean's dispatcher, a modal dialog answered on the event thread.
 */
final class CommandDriver {

    final EditorBean bean = new EditorBean();
    final DocumentEditor core;

    /** Loads the body with the caret at start, selecting up to end as a mouse drag leaves it. */
    CommandDriver(String body, int start, int end) throws Exception {
        this("<config></config>", body, start, end);
    }

    CommandDriver(String config, String body, int start, int end) throws Exception {
        bean.setConfigFile("<?xml version=\"1.0\"?>" + config);
        bean.setDocumentContent("<html><head><title>t</title></head><body>" + body + "</body></html>");
        core = bean.settings.getCore();
        CaretState caret = bean.settings.getDisplay();
        caret.setOffset(start);
        caret.setAnchor(end);
    }

    String html() throws Exception {
        return core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
    }

    String run(String command) throws Exception {
        bean.settings.getFilters().executeCommand(command,
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
        return html();
    }

    /** Runs the command on its own thread while the user answers its modal dialog. */
    String runWithDialog(String command, Consumer<Container> answer) throws Exception {
        closeDialogs();
        Thread thread = new Thread(() -> {
            try {
                run(command);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        Container pane = showingDialog().getContentPane();
        SwingUtilities.invokeAndWait(() -> answer.accept(pane));
        thread.join(5000);
        return html();
    }

    /** Closes the dialogs that earlier tests left open, so that the next one found is the command's. */
    static void closeDialogs() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
        });
    }

    /** The showing dialog, once the event thread has had its shown event (a JOptionPane clears its answer then). */
    static JDialog showingDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(() -> { });
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The components of the type in the pane, in layout order. */
    static <T extends Component> List<T> all(Container pane, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : pane.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    static void click(Container pane, String text) {
        for (AbstractButton b : all(pane, AbstractButton.class)) {
            if (text.equals(b.getText().trim())) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
