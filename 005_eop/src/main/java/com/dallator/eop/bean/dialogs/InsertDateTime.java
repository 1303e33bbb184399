/*
 * Shows a modal dialog listing the current date and time in each DateFormat style for the editor's
 * language, and on confirmation stores the chosen strings as properties. execute reads the frame,
 * bean and language resources from properties, builds DateTimeDialog, centers it and blocks until
 * the dialog is disposed. The dialog fills its confirmed flag and two lists. execute then encodes
 * each selected string through the EditorBean and sets insertedDate and insertedTime. Each
 * property is set only if its list has a selection, so callers must allow for either one being
 * absent.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.WindowSettings;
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

public class InsertDateTime extends CustomBean {

	protected EditorBean bean = null;
	protected WindowSettings windowSettings = null;

	/**
	 * Returns true only when OK, or Enter on anything but the cancel button, closed the dialog.
	 */
	public boolean execute() {

		Frame parentFrame = (Frame) getProperty("frame");

		bean = (EditorBean) getProperty("bean");
		windowSettings = (WindowSettings) getProperty("windowsetting");

		DateTimeDialog dialog = new DateTimeDialog(this, parentFrame, ((LangBase) getProperty("langbase")).getString("INSERTDATETIME_TTL"));
		
		// The dialog is hidden while it is centered. Because it is modal, setVisible(true) blocks
		// until actionPerformed or keyPressed disposes it.
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parentFrame, dialog);
		dialog.setVisible(true);

		if (dialog.confirmed) {
			String date=null;
			// A JList starts with no selection, so confirming without picking a date leaves
			// insertedDate unset.
			if (null != ((date = (String) dialog.dateList.getSelectedValue()))) {
				setProperty("insertedDate", ((EditorBean) getProperty("bean")).encode(date));
			}
			String time;
			if (null != ((time = (String) dialog.timeList.getSelectedValue()))) {
				setProperty("insertedTime", ((EditorBean) getProperty("bean")).encode(time));
			}
		}

		return dialog.confirmed;
	}

	protected static class DateTimeDialog
		extends JDialog implements ActionListener, KeyListener {

		JButton okButton;
		JButton cancelButton;

		protected JList timeList;
		protected JList dateList;
		protected boolean confirmed;

		public DateTimeDialog(
			final InsertDateTime owner,
			Frame frame,
			String title) {

			super(frame, title, true);

			okButton = null;
			cancelButton = null;
			timeList = null;
			dateList = null;
			confirmed = false;

			// Splits the language resource on underscores into up to three Locale parts, e.g.
			// "ja_JP" gives language ja and country JP. A missing or empty value, or four or more
			// parts, leaves l null and falls back to English.
			Locale l = null;
			String language;
			if(
				null != (language = ((LangBase) owner.getProperty("langbase")).getString("language"))
				&& 0 < language.length()){
				
				String[] langList = language.split("_");
				if(1 == langList.length){
					l = new Locale(langList[0]);
				} else if(2 == langList.length){
					l = new Locale(langList[0], langList[1]);
				} else if(3 == langList.length){
					l = new Locale(langList[0], langList[1], langList[2]);
				}
			}
			if(null == l){
				l = new Locale("en");
			}
			
			// One Date feeds both lists, so the date and the time describe the same moment.
			Date date = new Date();
			
			ArrayList<String> strList = new ArrayList<String>();
			// Styles 0 to 3 are DateFormat FULL, LONG, MEDIUM and SHORT. Identical results are
			// skipped, so the list keeps one to four rows in that order.
			for (int i=0; 4>i; i++) {
				String str = DateFormat.getDateInstance(i, (Locale)l).format(date);
				if(!strList.contains(str)){
					strList.add(str);
				}
			}
			dateList = new JList(strList.toArray());
			dateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The visible row count matches the entries so all of them show without scrolling. The
			// extra 30 pixels widen the list past its longest string.
			dateList.setVisibleRowCount(strList.size());
			dateList.setPreferredSize(
				new Dimension(
					dateList.getPreferredSize().width+30,
					dateList.getPreferredSize().height));

			// Reusing the list is possible because toArray already copied the date strings into
			// the JList.
			strList.clear();
			for (int i=0; 4>i; i++) {
				String str = DateFormat.getTimeInstance(i, (Locale)l).format(date);
				if(!strList.contains(str)){
					strList.add(str);
				}
			}
			timeList = new JList(strList.toArray());
			timeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			timeList.setVisibleRowCount(strList.size());
			timeList.setPreferredSize(
				new Dimension(
					timeList.getPreferredSize().width+30,
					timeList.getPreferredSize().height));

			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints grid = new GridBagConstraints();
			// One constraint object serves every row. REMAINDER gives each component its own row,
			// and the insets change between adds so each label sits flush above its list.
			grid.insets = new Insets(12,12,0,12);
			grid.fill = GridBagConstraints.HORIZONTAL;
			grid.gridwidth = GridBagConstraints.REMAINDER;

			JLabel label =
				new JLabel(
					((LangBase) owner.getProperty("langbase")).getString("DATESTYLE"));
			getContentPane().add(label, grid);

			grid.insets.top = 0;
			getContentPane().add(
				new JScrollPane(
					dateList,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				grid);

			grid.insets.top = 12;
			JLabel label2 =
				new JLabel(
					((LangBase) owner.getProperty("langbase")).getString("TIMESTYLE"));
			getContentPane().add(label2, grid);

			grid.insets.top = 0;
			grid.insets.bottom = 12;
			getContentPane().add(
				new JScrollPane(
					timeList,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				grid);

			JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

			okButton =
				new JButton(((LangBase) owner.getProperty("langbase")).getString("BTN_OK"));
			okButton.addActionListener(this);
			southPanel.add(okButton);

			cancelButton =
				new JButton(
					((LangBase) owner.getProperty("langbase")).getString("BTN_CANCEL"));
			cancelButton.addActionListener(this);
			southPanel.add(cancelButton);

			getContentPane().add(southPanel, grid);

			// pack must follow every add, since it sizes the non-resizable dialog from the lists'
			// preferred sizes.
			pack();
			setResizable(false);

			dateList.addKeyListener(this);
			timeList.addKeyListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			addKeyListener(this);

			// focus cycle: dateList -> timeList -> okButton -> cancelButton -> dateList
			setFocusTraversalPolicy(
				new LayoutFocusTraversalPolicy(){
					final Component[] components = {
						dateList,
						cancelButton,
						okButton,
						timeList,
						dateList,
						cancelButton
					};
					public Component getDefaultComponent(Container cont){
						return dateList;
					}

					public Component getComponentAfter(Container cont, Component comp){
						for(int i=4; 0<i; ){
							if(comp == components[i--]){
								return components[i];
							}
						}
						return cancelButton;
					}

					public Component getComponentBefore(Container cont, Component comp){
						for(int i=4; 0<i; i--){
							if(comp == components[i]){
								return components[++i];
							}
						}
						return cancelButton;
					}
				}
			);
		}

		/**
		 * Cancel closes with confirmed false.
		 */
		public void actionPerformed(ActionEvent e) {
			confirmed = e.getSource().equals(okButton);
			dispose();
		}

		/**
		 * Enter confirms from any source except the cancel button, so pressing it inside a list
		 * accepts the selection. Escape disposes without setting confirmed, which is still false.
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				confirmed = !e.getSource().equals(cancelButton);
				e.consume();
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
				dispose();
			}
		}
		public void keyReleased(KeyEvent e){}
		public void keyTyped(KeyEvent e){}
	}
}
