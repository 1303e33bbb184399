package com.dallator.eop.bean.custom;

import com.dallator.eop.editor.util.LangBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

/**
* CustomBean.java
*
* The warpper class for the Custom Dialog
* developers need to extend from this class to write Custom Dialog.
* The dialogs read and write the attribute table under several names (property, parameter, value,
* param): all are the attribute table.
*
*/

public abstract class CustomBean {

	
	/* The attribute table */
	private Hashtable attributeTable = null;

	/* Language base for Custom Dialogs */
	protected LangBase langBase = null;

	/*
	* 	Runs the custom dialog. Each dialog overrides one of doDialog, showDialog and execute; each
	* 	of the three hands on to the next, so a call to any of them reaches that override.
	*/
	public boolean doDialog() {
		return showDialog();
	}

	public boolean showDialog() {
		return execute();
	}

	public boolean execute() {
		return doDialog();
	}

	/**
	 * Hashtable rejects null keys and values, and put throws before setTable is called. On failure
	 * the key is removed unless it is one of the reserved keys listed.
	 */
	public final void setAttribute(String key, Object value) {
		try{
			attributeTable.put(key, value);
		}catch(Exception e){
			if(!key.equals("frame") && !key.equals("applet")
				&& !key.equals("bean") && !key.equals("bean") 
				&& !key.equals("langbase") && !key.equals("windowsetting")
				&& !key.equals("edit-on JavaBean SDK"))
				attributeTable.remove(key);	// Doesn't set if failed to set the key
		}
	}

	/**
	 * helper method that allows a class to center itself on one component.
	 * can be used to center a component on another like a modal dialog on the main screen
	 */
	public static void centerOnComponent(Component src, Component dst){
		// If src is not showing, getLocationOnScreen throws, the trace is printed and dst is not
		// moved. Example: src at (100,100) sized 800x600 and dst 400x300 gives (300,250).
		try{

			Point centerPoint = src.getLocationOnScreen();
			Dimension centerDimension = src.getSize();

			Point newLocation = new Point();
			Dimension dstDimension = dst.getSize();

			newLocation.x = centerPoint.x + (centerDimension.width - dstDimension.width)/2;
			newLocation.y = centerPoint.y + (centerDimension.height - dstDimension.height)/2;

			newLocation = preventOffScreen(newLocation, dst);
			
			dst.setLocation(newLocation.x, newLocation.y);

		}catch (Exception e){
			e.printStackTrace();
		}
		



	}



	/**
	 * Clamps p in place and returns the same object. The right edge is checked after the left, so
	 * a component wider than the screen gets a negative x. For y the top check runs last, so y is
	 * never negative.
	 */
	public static Point preventOffScreen(Point p, Component c) {


		try{


		Dimension dim = c.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		if(p.x < 0){
			p.x = 0;
		}

		if(p.x > screenSize.width - dim.width){
			p.x = screenSize.width - dim.width;
		}

		if(p.y > screenSize.height - dim.height){
			p.y = screenSize.height - dim.height;
		}
		
		if(p.y < 0){
			p.y = 0;
		}

		return p;


		}catch(Exception e){

			e.printStackTrace();
			return p;

		}
	}




	

	
	public final Object getAttribute(String key) {
		return  attributeTable.get(key);
	}

	public final Enumeration getAttributes() {
		return attributeTable.keys();
	}

	/**
	 * Call this before any attribute access. The table is stored as given, not copied.
	 */
	public final void setTable(Hashtable table) {
		this.attributeTable = table;
	}

	public final Hashtable getTable() {
		return this.attributeTable;
	}

	public final Object getProperty(String key) {
		return getAttribute(key);
	}

	public final void setProperty(String key, Object value) {
		setAttribute(key, value);
	}

	public final Object getParameter(String key) {
		return getAttribute(key);
	}

	public final void setParameter(String key, Object value) {
		setAttribute(key, value);
	}

	public final Object getValue(String key) {
		return getAttribute(key);
	}

	public final void setValue(String key, Object value) {
		setAttribute(key, value);
	}

	public final Object getParam(String key) {
		return getAttribute(key);
	}

	public final void putParam(String key, Object value) {
		setAttribute(key, value);
	}

}
