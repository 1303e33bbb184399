import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.dallator.eop.bean.EditorBean;

/**
 * A host program's part for the editor bean: a window that holds it, a document set into it, bold run
 * over a selection through the bean's command dispatcher, and the document read back and printed.
 */
public class BeanExample {

    public static void main(String[] args) throws Exception {
        String[] html = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            EditorBean bean = new EditorBean();
            JFrame frame = new JFrame("Editor bean");
            frame.getContentPane().add(bean);
            frame.setSize(700, 400);
            frame.setVisible(true);
            bean.setDocumentContent("<html><head><title>Example</title></head><body><p>alpha beta gamma</p></body></html>");
            bean.select(6, 10, false);
            try {
                bean.getController().executeCommand("BOLD", new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "BOLD"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            html[0] = bean.getDocumentContent();
            frame.dispose();
        });
        System.out.println(html[0]);
        System.exit(0);
    }
}
