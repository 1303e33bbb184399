package com.dallator.eop.bean;

import com.dallator.eop.editor.DocumentEditor;
import java.awt.*;
import java.awt.event.ActionEvent;
import javax.swing.*;
import org.junit.jupiter.api.Test;

class ScratchCmdsTmp {
    static void collect(Container c, java.util.List<Component> out) {
        for (Component k : c.getComponents()) { if (k instanceof JTextField || k instanceof AbstractButton) out.add(k); if (k instanceof Container) collect((Container) k, out); }
    }
    @Test void find() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three two</p></body></html>");
        DocumentEditor core = bean.settings.getCore();
        bean.settings.getDisplay().setOffset(0);
        Thread t = new Thread(() -> { try { bean.settings.getFilters().executeCommand("FIND", new ActionEvent(bean, 1001, "FIND")); } catch (Throwable e) { e.printStackTrace(); } });
        t.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
        }
        System.err.println("DBG dialog=" + (dialog == null ? null : dialog.getTitle() + " modal=" + dialog.isModal() + " " + dialog.getClass()));
        if (dialog != null) {
            final JDialog d = dialog;
            SwingUtilities.invokeAndWait(() -> {
                java.util.List<Component> cs = new java.util.ArrayList<>();
                collect(d.getContentPane(), cs);
                for (Component c : cs) System.err.println("DBG comp " + c.getClass().getSimpleName() + " " + (c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JTextField) c).getText()));
                java.util.List<JTextField> fs = new java.util.ArrayList<>();
                for (Component c : cs) if (c instanceof JTextField) fs.add((JTextField) c);
                fs.get(0).setText("two"); fs.get(1).setText("2");
                for (Component c : cs) if (c instanceof JButton && ((JButton) c).getText().startsWith("Replace All")) ((JButton) c).doClick();
            });
        }
        t.join(3000);
        System.err.println("DBG alive=" + t.isAlive() + " " + core.getSerializedHtml(false, null, null).replaceAll("\\s+"," "));
    }
}
