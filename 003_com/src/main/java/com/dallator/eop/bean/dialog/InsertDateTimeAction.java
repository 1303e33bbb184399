/*
 * Shows a modal dialog that lists the current date and time, each formatted in every DateFormat
 * style for the editor's language, and records the user's choices. The execute method reads the
 * frame, bean and langbase properties, builds the inner dialog, shows it, and blocks until the
 * dialog is disposed. Afterwards it reads the dialog's confirmed flag and list selections. Each
 * chosen string goes through the bean's formatText into the "insertedDate" or "insertedTime"
 * property.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;

/**
 * The Class InsertDateTimeAction.
 */
public class InsertDateTimeAction extends CustomBean {

  /** The bean. */
  protected EditorBean bean = null;

  /** The window setting. */
  protected ColorScheme windowSetting = null;

  /**
   * The Class DateTimeDialog.
   */
  protected class DateTimeDialog extends JDialog implements ActionListener, KeyListener {

    /** The ok button. */
    private JButton okButton = null;

    /** The cancel button. */
    private JButton cancelButton = null;

    /** The time list. */
    protected JList timeList = null;

    /** The date list. */
    protected JList dateList = null;

    /** The confirmed. */
    protected boolean confirmed = false;

    /**
     * Constructor.
     *
     * @param parent
     * @param title
     */
    public DateTimeDialog(Frame parent, String title) {
      // The true argument makes the dialog modal, so setVisible(true) in execute blocks until
      // dispose is called.
      super(parent, title, true);

      // language
      Locale locale = null;
      // The "language" string is split on underscores into up to three locale parts; for example
      // "de_AT" gives Locale("de", "AT").
      String lang = ((LangBase) InsertDateTimeAction.this.getProperty("langbase"))
        .getString("language");
      if ((null != lang) && (0 < lang.length())) {
        String[] parts = lang.split("_");
        if (1 == parts.length) locale = new Locale(parts[0]);
        else if (2 == parts.length) locale = new Locale(parts[0], parts[1]);
        else if (3 == parts.length)
          locale = new Locale(parts[0], parts[1], parts[2]);
      }
      // A null or empty language string, or one with more than three parts, leaves locale null and
      // falls back to English.
      if (null == locale) locale = new Locale("en");

      // list of date formats
      Date now = new Date();
      java.util.List<String> entries = new ArrayList<String>();
      // Styles 0 to 3 are DateFormat.FULL, LONG, MEDIUM and SHORT, all applied to the same
      // instant.
      for (int i = 0; 4 > i; i++) {
        String entry = DateFormat.getDateInstance(i, locale).format(now);
        // Styles that render identically for this locale are added only once, so the list may hold
        // fewer than four entries.
        if (!entries.contains(entry)) entries.add(entry);
      }
      this.dateList = new JList(entries.toArray());
      this.dateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Showing as many rows as there are entries makes every format visible without scrolling.
      this.dateList.setVisibleRowCount(entries.size());
      // The preferred width is taken from the list's computed size and widened by 30 pixels; the
      // height is kept.
      dateList
      	.setPreferredSize(
      		new Dimension(this.dateList.getPreferredSize().width + 30,
      		     		       this.dateList.getPreferredSize().height)
        );
      
      // list of time formats
      entries.clear();
      // The same shared list is reused, after clearing, for the time styles; dateList already
      // holds its own array copy from toArray.
      for (int i = 0; 4 > i; i++) {
        String entry = DateFormat.getTimeInstance(i, locale).format(now);
        if (!entries.contains(entry)) entries.add(entry);
      }
      this.timeList = new JList(entries.toArray());
      this.timeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.timeList.setVisibleRowCount(entries.size());
      this.timeList.setPreferredSize(
        new Dimension(
          this.timeList.getPreferredSize().width + 30,
          this.timeList.getPreferredSize().height));

      // gui
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(12, 12, 0, 12);
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // REMAINDER puts each added component on its own row, so labels, lists and the button panel
      // stack vertically.
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      JLabel dateLabel = new JLabel(((LangBase) InsertDateTimeAction.this.getProperty("langbase")).getString("DATESTYLE"));
      getContentPane().add(dateLabel, constraints);
      // The shared constraints object is mutated between adds; GridBagLayout keeps its own copy
      // per component, so earlier rows keep their insets. A zero top inset keeps each label snug
      // against its list.
      constraints.insets.top = 0;
      getContentPane().add(new JScrollPane(this.dateList,
                                           JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                                           constraints);
      constraints.insets.top = 12;
      JLabel timeLabel = new JLabel(((LangBase) InsertDateTimeAction.this.getProperty("langbase")).getString("TIMESTYLE"));
      getContentPane().add(timeLabel, constraints);
      constraints.insets.top = 0;
      // The bottom inset of 12 applies to both the time list and the button panel, which is added
      // with the same constraints.
      constraints.insets.bottom = 12;
      getContentPane().add(new JScrollPane(this.timeList,
                                           JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                                           constraints);

      JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      this.okButton = new JButton(((LangBase) InsertDateTimeAction.this.getProperty("langbase")).getString("BTN_OK"));
      this.okButton.addActionListener(this);
      panel.add(this.okButton);
      this.cancelButton = new JButton(((LangBase) InsertDateTimeAction.this.getProperty("langbase"))
                        								   	.getString("BTN_CANCEL"));
      this.cancelButton.addActionListener(this);
      panel.add(this.cancelButton);
      getContentPane().add(panel, constraints);

      // pack sizes the dialog from the preferred sizes set above, before resizing is disabled.
      pack();
      setResizable(false);

      // Every focusable part and the dialog itself share one key listener, so Enter and Escape
      // work wherever focus sits.
      this.dateList.addKeyListener(this);
      this.timeList.addKeyListener(this);
      this.okButton.addKeyListener(this);
      this.cancelButton.addKeyListener(this);
      this.addKeyListener(this);

      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {

        // focus cycle; the outer entries wrap around so that neighbours exist for indices 1..4
        final Component[] components = {
          dateList, cancelButton, okButton, timeList, dateList, cancelButton
        };

        @Override
        public Component getDefaultComponent(Container c) {
          return DateTimeDialog.this.dateList;
        }

        @Override
        public Component getComponentAfter(Container c, Component comp) {
          // The search starts at index 4, so dateList matches there rather than at 0. Forward
          // order is dateList, timeList, OK, Cancel, then back to dateList.
          for (int i = 4; 0 < i; i--) {
            if (comp == components[i]) return components[--i];
          }
          // A component not in the cycle moves focus to the Cancel button.
          return DateTimeDialog.this.cancelButton;
        }

        @Override
        public Component getComponentBefore(Container c, Component comp) {
          // Returning index i+1 reverses the cycle. For example, okButton at index 2 goes back to
          // timeList at 3, and dateList at 4 goes back to cancelButton at 5.
          for (int i = 4; 0 < i; i--) {
            if (comp == components[i]) return components[++i];
          }
          return DateTimeDialog.this.cancelButton;
        }
      });
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      // Only the OK button sets confirmed; Cancel leaves it false before closing.
      this.confirmed = e.getSource().equals(this.okButton);
      dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter confirms from any focused component except the Cancel button. Consuming the event
        // stops it from also reaching the focused component.
        this.confirmed = !e.getSource().equals(this.cancelButton);
        e.consume();
        dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        // Escape closes without touching confirmed, which is still false on this freshly built
        // dialog.
        dispose();
      }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {}

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent e) {}
  }

  /* (non-Javadoc)
   * @see com.dallator.eop.bean.custom.CustomBean#execute()
   */
  @Override
  public boolean execute() {
    Frame parent = (Frame) getProperty("frame");
    this.bean = (EditorBean) getProperty("bean");
    this.windowSetting = (ColorScheme) getProperty("windowsetting");
    DateTimeDialog dialog = new DateTimeDialog(parent,
                                               ((LangBase) getProperty("langbase"))
                                                 .getString("INSERTDATETIME_TTL"));
    // The dialog stays hidden while CustomDialogUtil positions it relative to the parent frame.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(parent, dialog);
    // This call returns only after actionPerformed or keyPressed disposes the modal dialog.
    dialog.setVisible(true);
    if (dialog.confirmed) {
      String selected;
      // Confirming without selecting a row leaves that list's value null, so its property is not
      // set.
      if (null != (selected = (String) dialog.dateList.getSelectedValue())) {
        setProperty("insertedDate", ((EditorBean) getProperty("bean")).formatText(selected));
      }
      if (null != (selected = (String) dialog.timeList.getSelectedValue())) {
        setProperty("insertedTime", ((EditorBean) getProperty("bean")).formatText(selected));
      }
    }
    // The return value reflects only whether the user confirmed; it is true even when neither list
    // had a selection.
    return (dialog.confirmed);
  }
}
