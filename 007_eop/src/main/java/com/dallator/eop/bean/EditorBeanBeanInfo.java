/*
 * Describes an editor bean class to JavaBeans introspection. It supplies a display name, a fixed
 * list of properties, two listener event sets, a list of public methods and two colour icons. Each
 * public getter calls its matching create method, which looks up the target members by name
 * through reflection at that moment, builds descriptor objects and stores the array in a static
 * field before returning it. Class objects are loaded lazily through loadClass and kept in shared
 * static cache fields, so once any create method has found a class, the others reuse it. Property
 * and method lookup errors print a stack trace and fall back to the previously stored array, while
 * an event-set error becomes an Error.
 */
package com.dallator.eop.bean;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * Extends SimpleBeanInfo, which already answers every BeanInfo query with null or -1, so only the
 * members overridden below change what introspection sees.
 */
public class EditorBeanBeanInfo extends SimpleBeanInfo implements BeanInfo {
	// Bean descriptor

	private static Class editorBeanClass = (EditorBeanBeanInfo.editorBeanClassCache == null ? EditorBeanBeanInfo.editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : EditorBeanBeanInfo.editorBeanClassCache);
	/**
	 * Written on every call to createBeanDescriptor and read only to return it from that same
	 * call, so each getBeanDescriptor call hands out a new object.
	 */
	private static BeanDescriptor beanDescriptor = null;
	private static BeanDescriptor createBeanDescriptor() {
		// editorBeanClass was resolved during static initialisation; if that load had failed, this
		// class would not have initialised at all, so it is non-null here.
		beanDescriptor = new BeanDescriptor(editorBeanClass);
		beanDescriptor.setDisplayName("edit-on\u00ae JavaBean SDK by Sample Vendor");
		return beanDescriptor;
	}

    private static PropertyDescriptor[] propertyDescriptors = null;

	/**
	 * Builds one descriptor per property name. The PropertyDescriptor(name, class) constructor
	 * derives accessor names by capitalising the first letter, so "codeBase" needs getCodeBase (or
	 * isCodeBase) and setCodeBase on the bean, and "HTMLData" needs getHTMLData and setHTMLData. A
	 * name without both accessors makes the constructor throw IntrospectionException.
	 */
	private static PropertyDescriptor[] createPropertyDescriptors() {
		try {
		    // Local names match the property names one for one, and the array below keeps this
		    // same order.
		    PropertyDescriptor codeBase = new PropertyDescriptor("codeBase", editorBeanClass);
		    PropertyDescriptor encoding = new PropertyDescriptor("encoding", editorBeanClass);
		    PropertyDescriptor bodyOnly = new PropertyDescriptor("bodyOnly", editorBeanClass);
		    PropertyDescriptor exportAsNumerical = new PropertyDescriptor("exportAsNumerical", editorBeanClass);
		    PropertyDescriptor tableNbspFill = new PropertyDescriptor("tableNbspFill", editorBeanClass);
		    PropertyDescriptor imageRoot = new PropertyDescriptor("imageRoot", editorBeanClass);
		    PropertyDescriptor nbspFill = new PropertyDescriptor("nbspFill", editorBeanClass);
		    PropertyDescriptor customColorsOnly = new PropertyDescriptor("customColorsOnly", editorBeanClass);
		    PropertyDescriptor maxUndoRedoSteps = new PropertyDescriptor("maxUndoRedoSteps", editorBeanClass);
		    PropertyDescriptor oldFontStyleMode = new PropertyDescriptor("oldFontStyleMode", editorBeanClass);
		    PropertyDescriptor smartIndent = new PropertyDescriptor("smartIndent", editorBeanClass);
		    PropertyDescriptor windowFaceColor = new PropertyDescriptor("windowFaceColor", editorBeanClass);
		    PropertyDescriptor tabPaneInactiveColor = new PropertyDescriptor("tabPaneInactiveColor", editorBeanClass);
		    PropertyDescriptor tabPaneActiveColor = new PropertyDescriptor("tabPaneActiveColor", editorBeanClass);
		    PropertyDescriptor innerTextColor = new PropertyDescriptor("innerTextColor", editorBeanClass);
		    PropertyDescriptor startUpScreenTextColor = new PropertyDescriptor("startUpScreenTextColor", editorBeanClass);
		    PropertyDescriptor startUpScreenBackGroundColor = new PropertyDescriptor("startUpScreenBackGroundColor", editorBeanClass);
		    PropertyDescriptor darkEdgeColor = new PropertyDescriptor("darkEdgeColor", editorBeanClass);
		    PropertyDescriptor lightEdgeColor = new PropertyDescriptor("lightEdgeColor", editorBeanClass);
		    PropertyDescriptor localeCode = new PropertyDescriptor("localeCode", editorBeanClass);
		    PropertyDescriptor localeURL = new PropertyDescriptor("localeURL", editorBeanClass);
		    PropertyDescriptor numRows = new PropertyDescriptor("numRows", editorBeanClass);
		    PropertyDescriptor numCols = new PropertyDescriptor("numCols", editorBeanClass);
		    PropertyDescriptor tableWidth = new PropertyDescriptor("tableWidth", editorBeanClass);
		    PropertyDescriptor rowHeight = new PropertyDescriptor("rowHeight", editorBeanClass);
		    PropertyDescriptor colWidth = new PropertyDescriptor("colWidth", editorBeanClass);
		    PropertyDescriptor sourceView = new PropertyDescriptor("sourceView", editorBeanClass);
		    PropertyDescriptor sourceViewWordWrap = new PropertyDescriptor("sourceViewWordWrap", editorBeanClass);
		    PropertyDescriptor licenseKey = new PropertyDescriptor("licenseKey", editorBeanClass);
		    PropertyDescriptor config = new PropertyDescriptor("config", editorBeanClass);
		    PropertyDescriptor openHTMLDlg = new PropertyDescriptor("openHTMLDlg", editorBeanClass);
		    PropertyDescriptor insertHTMLDlg = new PropertyDescriptor("insertHTMLDlg", editorBeanClass);
		    PropertyDescriptor insertImageDlg = new PropertyDescriptor("insertImageDlg", editorBeanClass);
		    PropertyDescriptor editImagePropertiesDlg = new PropertyDescriptor("editImagePropertiesDlg", editorBeanClass);
		    PropertyDescriptor insertHrefDlg = new PropertyDescriptor("insertHrefDlg", editorBeanClass);
		    PropertyDescriptor insertBookmarkDlg = new PropertyDescriptor("insertBookmarkDlg", editorBeanClass);
		    PropertyDescriptor insertTableDlg = new PropertyDescriptor("insertTableDlg", editorBeanClass);
		    PropertyDescriptor colorDlg = new PropertyDescriptor("colorDlg", editorBeanClass);
		    PropertyDescriptor insertSpanDlg = new PropertyDescriptor("insertSpanDlg", editorBeanClass);
		    PropertyDescriptor insertCustomTagDlg = new PropertyDescriptor("insertCustomTagDlg", editorBeanClass);
		    PropertyDescriptor cellPropertiesDlg = new PropertyDescriptor("cellPropertiesDlg", editorBeanClass);
		    PropertyDescriptor rowPropertiesDlg = new PropertyDescriptor("rowPropertiesDlg", editorBeanClass);
		    PropertyDescriptor columnPropertiesDlg = new PropertyDescriptor("columnPropertiesDlg", editorBeanClass);
		    PropertyDescriptor editBookmarkPropertiesDlg = new PropertyDescriptor("editBookmarkPropertiesDlg", editorBeanClass);
		    PropertyDescriptor editHrefPropertiesDlg = new PropertyDescriptor("editHrefPropertiesDlg", editorBeanClass);
		    PropertyDescriptor editCommentTagPropertiesDlg = new PropertyDescriptor("editCommentTagPropertiesDlg", editorBeanClass);
		    PropertyDescriptor editTagPropertiesDlg = new PropertyDescriptor("editTagPropertiesDlg", editorBeanClass);
		    PropertyDescriptor tablePropertiesDlg = new PropertyDescriptor("tablePropertiesDlg", editorBeanClass);
		    PropertyDescriptor styleSheet = new PropertyDescriptor("styleSheet", editorBeanClass);
		    PropertyDescriptor HTMLData = new PropertyDescriptor("HTMLData", editorBeanClass);
		    PropertyDescriptor styleSheetURL = new PropertyDescriptor("styleSheetURL", editorBeanClass);
		    PropertyDescriptor internalAcceleratorsEnabled = new PropertyDescriptor("internalAcceleratorsEnabled", editorBeanClass);

        // This order is what getPropertyDescriptors reports, and defaultPropertyIndex would index
        // into it, so reordering entries changes which property a non-negative default selects.
        propertyDescriptors =  new PropertyDescriptor[] {codeBase, encoding, bodyOnly, exportAsNumerical, tableNbspFill, imageRoot, nbspFill, customColorsOnly, maxUndoRedoSteps, oldFontStyleMode, smartIndent, windowFaceColor, tabPaneInactiveColor, tabPaneActiveColor, innerTextColor, startUpScreenTextColor, startUpScreenBackGroundColor, darkEdgeColor, lightEdgeColor, localeCode, localeURL, numRows, numCols, tableWidth, rowHeight, colWidth, sourceView, sourceViewWordWrap, licenseKey, config, openHTMLDlg, insertHTMLDlg, insertImageDlg, editImagePropertiesDlg, insertHrefDlg, insertBookmarkDlg, insertTableDlg, colorDlg, insertSpanDlg, insertCustomTagDlg, cellPropertiesDlg, rowPropertiesDlg, columnPropertiesDlg, editBookmarkPropertiesDlg, editHrefPropertiesDlg, editCommentTagPropertiesDlg, editTagPropertiesDlg, tablePropertiesDlg, styleSheet, HTMLData, styleSheetURL, internalAcceleratorsEnabled };
	    } catch(Exception e) {
			// A single bad name abandons the whole list, because the assignment above is skipped.
			// The method then returns the array from an earlier successful call, or null on the
			// first call. Under the BeanInfo contract, a null result makes the Introspector fall
			// back to plain reflection for properties.
			e.printStackTrace();
		}
        return propertyDescriptors;
	} 

// EventSet descriptors 
	private static EventSetDescriptor[] eventSetDescriptors = null;
	/**
	 * Describes two listener event sets. For each one it reflects the listener's handler method
	 * and the bean's add and remove registration methods, which must be public and take exactly
	 * that listener type. The three are then combined into an EventSetDescriptor named by its
	 * first argument.
	 */
	private static EventSetDescriptor[] createEventSetDescriptors() {
		try {
				// Resolves the listener interface and its event class through the caches, then
				// asks for toolbarStateChanged taking exactly that event class; getMethod finds
				// only public methods, inherited ones included.
				Method toolbarStateChangedMeth = (toolbarProxyStateListenerClass == null ? toolbarProxyStateListenerClass=loadClass("com.dallator.eop.bean.ToolbarProxyStateListener") : toolbarProxyStateListenerClass).getMethod("toolbarStateChanged", toolbarProxyStateEventClass == null ? toolbarProxyStateEventClass=loadClass("com.dallator.eop.bean.ToolbarProxyStateEvent") : toolbarProxyStateEventClass);
				Method addToolbarProxyStateListenerMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("addToolbarProxyStateListener", toolbarProxyStateListenerClass == null ? toolbarProxyStateListenerClass=loadClass("com.dallator.eop.bean.ToolbarProxyStateListener") : toolbarProxyStateListenerClass);
				Method removeToolbarProxyStateListenerMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("removeToolbarProxyStateListener", toolbarProxyStateListenerClass == null ? toolbarProxyStateListenerClass=loadClass("com.dallator.eop.bean.ToolbarProxyStateListener") : toolbarProxyStateListenerClass);

				// The handler list has one entry, so this event set reports a single callback
				// method.
				MethodDescriptor toolbarStateChangedMethodDesc = new MethodDescriptor(toolbarStateChangedMeth);
				MethodDescriptor[] toolbarStateChangedMethodDescList = new MethodDescriptor[] { toolbarStateChangedMethodDesc };
				// The add and remove Method objects are passed in explicitly, so the descriptor
				// uses them as given instead of finding registration methods by naming convention.
				EventSetDescriptor toolbarProxyStateListener = new EventSetDescriptor("toolbarProxyStateListener", toolbarProxyStateListenerClass == null ? toolbarProxyStateListenerClass=loadClass("com.dallator.eop.bean.ToolbarProxyStateListener") : toolbarProxyStateListenerClass, toolbarStateChangedMethodDescList, addToolbarProxyStateListenerMeth, removeToolbarProxyStateListenerMeth);
				// Same steps for the second set: beanInitiated must take the init event class, and
				// the bean must offer public addInitListener and removeInitListener taking the
				// init listener type.
				Method beanInitiatedMeth = (initListenerClass == null ? initListenerClass=loadClass("com.dallator.eop.bean.InitListener") : initListenerClass).getMethod("beanInitiated", initEventClass == null ? initEventClass=loadClass("com.dallator.eop.bean.InitEvent") : initEventClass);
				Method addInitListenerMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("addInitListener", initListenerClass == null ? initListenerClass=loadClass("com.dallator.eop.bean.InitListener") : initListenerClass);
				Method removeInitListenerMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("removeInitListener", initListenerClass == null ? initListenerClass=loadClass("com.dallator.eop.bean.InitListener") : initListenerClass);

				MethodDescriptor beanInitiatedMethodDesc = new MethodDescriptor(beanInitiatedMeth);
				MethodDescriptor[] beanInitiatedMethodDescList = new MethodDescriptor[] { beanInitiatedMethodDesc };
				EventSetDescriptor initListener = new EventSetDescriptor("initListener", initListenerClass == null ? initListenerClass=loadClass("com.dallator.eop.bean.InitListener") : initListenerClass, beanInitiatedMethodDescList, addInitListenerMeth, removeInitListenerMeth);
			// The two entries are reported in this order by getEventSetDescriptors, and
			// defaultEventIndex refers to a position in this array.
			eventSetDescriptors = new EventSetDescriptor[] { toolbarProxyStateListener, initListener };
		} catch (Exception e) {
			// Unlike the other create methods, any exception here, such as a missing method, ends
			// introspection with an Error. That Error carries only the text of the exception, not
			// the exception object itself.
			throw new Error(e.toString());
		}
		return eventSetDescriptors;
	}

// Method descriptors 
	private static MethodDescriptor[] methodDescriptors = null;
	/**
	 * Lists the public bean methods offered to builder tools. Each Method is found by exact name
	 * and parameter types on the bean class, with stringClass used for every String parameter, so
	 * overloads are told apart only by their parameter lists.
	 */
	private static MethodDescriptor[] createMethodDescriptors() {
		try {
		    // Pattern used throughout: when a cache is null, the assignment loads the class,
		    // stores it and yields it as the expression's value; otherwise the cached Class is
		    // used. Unsynchronised callers may both load, but both store the Class that
		    // Class.forName returns for that name.
		    Method addStyleSheetMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("addStyleSheet", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    // With no parameter types, getMethod matches only a zero-argument clear.
		    Method clearMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("clear");
		    Method setHTMLDataFromURLMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("setHTMLDataFromURL", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method insertHTMLDataFromURLMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("insertHTMLDataFromURL", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    // Looked up with two String parameters; an insertHTMLData with any other parameter
		    // list would not match this lookup.
		    Method insertHTMLDataMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("insertHTMLData", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method getSelectedHTMLDataMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getSelectedHTMLData", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    // insertImage is described twice: this lookup matches the one-String overload, and the
		    // next matches the five-String overload.
		    Method insertImageMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("insertImage", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method insertImageMeth1 = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("insertImage", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method insertCustomTagMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("insertCustomTag", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method hasContentChangedMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("hasContentChanged");
		    Method cleanStyleSheetMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("cleanStyleSheet");
		    Method getCurrentElementMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getCurrentElement");
		    Method getCurrentElementContentMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getCurrentElementContent");
		    Method setCurrentElementContentMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("setCurrentElementContent", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method getHeadElementContentMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getHeadElementContent");
		    Method setHeadElementContentMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("setHeadElementContent", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method decodeMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("decode", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method encodeMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("encode", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method getCurrentClassMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getCurrentClass");
		    Method getCurrentClassesMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getCurrentClasses");
		    Method getFileContentsMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getFileContents", stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass, stringClass == null ? stringClass=loadClass("java.lang.String") : stringClass);
		    Method setCaretAtDocumentStartMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("setCaretAtDocumentStart");
		    Method setCaretAtDocumentEndMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("setCaretAtDocumentEnd");
		    Method getVersionMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getVersion");
		    Method getToolbarProxyMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getToolbarProxy");
		    Method getStatisticsMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getStatistics");
		    Method getPlainTextMeth = (editorBeanClassCache == null ? editorBeanClassCache=loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClassCache).getMethod("getPlainText");

		    // Each MethodDescriptor wraps one Method and takes its name from it, so the two
		    // insertImage descriptors share a name and differ only in parameter types.
		    MethodDescriptor addStyleSheetMethdesc = new MethodDescriptor(addStyleSheetMeth);
		    MethodDescriptor clearMethdesc = new MethodDescriptor(clearMeth);
		    MethodDescriptor setHTMLDataFromURLMethdesc = new MethodDescriptor(setHTMLDataFromURLMeth);
		    MethodDescriptor insertHTMLDataFromURLMethdesc = new MethodDescriptor(insertHTMLDataFromURLMeth);
		    MethodDescriptor insertHTMLDataMethdesc = new MethodDescriptor(insertHTMLDataMeth);
		    MethodDescriptor getSelectedHTMLDataMethdesc = new MethodDescriptor(getSelectedHTMLDataMeth);
		    MethodDescriptor insertImageMethdesc = new MethodDescriptor(insertImageMeth);
		    MethodDescriptor insertImageMethdesc1 = new MethodDescriptor(insertImageMeth1);
		    MethodDescriptor insertCustomTagMethdesc = new MethodDescriptor(insertCustomTagMeth);
		    MethodDescriptor hasContentChangedMethdesc = new MethodDescriptor(hasContentChangedMeth);
		    MethodDescriptor cleanStyleSheetMethdesc = new MethodDescriptor(cleanStyleSheetMeth);
		    MethodDescriptor getCurrentElementMethdesc = new MethodDescriptor(getCurrentElementMeth);
		    MethodDescriptor getCurrentElementContentMethdesc = new MethodDescriptor(getCurrentElementContentMeth);
		    MethodDescriptor setCurrentElementContentMethdesc = new MethodDescriptor(setCurrentElementContentMeth);
		    MethodDescriptor getHeadElementContentMethdesc = new MethodDescriptor(getHeadElementContentMeth);
		    MethodDescriptor setHeadElementContentMethdesc = new MethodDescriptor(setHeadElementContentMeth);
		    MethodDescriptor decodeMethdesc = new MethodDescriptor(decodeMeth);
		    MethodDescriptor encodeMethdesc = new MethodDescriptor(encodeMeth);
		    MethodDescriptor getCurrentClassMethdesc = new MethodDescriptor(getCurrentClassMeth);
		    MethodDescriptor getCurrentClassesMethdesc = new MethodDescriptor(getCurrentClassesMeth);
		    MethodDescriptor getFileContentsMethdesc = new MethodDescriptor(getFileContentsMeth);
		    MethodDescriptor setCaretAtDocumentStartMethdesc = new MethodDescriptor(setCaretAtDocumentStartMeth);
		    MethodDescriptor setCaretAtDocumentEndMethdesc = new MethodDescriptor(setCaretAtDocumentEndMeth);
		    MethodDescriptor getVersionMethdesc = new MethodDescriptor(getVersionMeth);
		    MethodDescriptor getToolbarProxyMethdesc = new MethodDescriptor(getToolbarProxyMeth);
		    MethodDescriptor getStatisticsMethdesc = new MethodDescriptor(getStatisticsMeth);
		    MethodDescriptor getPlainTextMethdesc = new MethodDescriptor(getPlainTextMeth);

            // getMethodDescriptors reports the descriptors in this order.
            methodDescriptors =  new MethodDescriptor[] { addStyleSheetMethdesc, clearMethdesc, setHTMLDataFromURLMethdesc, insertHTMLDataFromURLMethdesc, insertHTMLDataMethdesc, getSelectedHTMLDataMethdesc, insertImageMethdesc, insertImageMethdesc1, insertCustomTagMethdesc, hasContentChangedMethdesc, cleanStyleSheetMethdesc, getCurrentElementMethdesc, getCurrentElementContentMethdesc, setCurrentElementContentMethdesc, getHeadElementContentMethdesc, setHeadElementContentMethdesc, decodeMethdesc, encodeMethdesc, getCurrentClassMethdesc, getCurrentClassesMethdesc, getFileContentsMethdesc, setCaretAtDocumentStartMethdesc, setCaretAtDocumentEndMethdesc, getVersionMethdesc, getToolbarProxyMethdesc, getStatisticsMethdesc, getPlainTextMethdesc };

        } catch(NoSuchMethodException e) {
			// Only NoSuchMethodException is caught, and the method then returns the previous array
			// or null. A missing class still escapes as the NoClassDefFoundError from loadClass,
			// and a SecurityException from getMethod also propagates.
			e.printStackTrace();
		}

        return methodDescriptors;
	}

	/**
	 * Builds a fresh descriptor on each call instead of returning the stored one.
	 */
	public BeanDescriptor getBeanDescriptor() {
		return createBeanDescriptor();
	}

	/**
	 * Rebuilds the whole property list by reflection on each call, so it may return null if the
	 * first attempt hits a bad property name.
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		return createPropertyDescriptors();
	}

	/**
	 * Also rebuilt on each call; when it returns normally the result is a two-element array,
	 * because failures throw instead of returning.
	 */
	public EventSetDescriptor[] getEventSetDescriptors() {
		return createEventSetDescriptors();
	}

	/**
	 * Rebuilt on each call; it returns null if the first build meets a method that cannot be
	 * found.
	 */
	public MethodDescriptor[] getMethodDescriptors() {
		return createMethodDescriptors();
	}

	// Property identifying the default property of the bean.
	private static final int defaultPropertyIndex = -1;	
	/**
	 * -1 tells introspection that no property is the default; a non-negative value would be a
	 * position in the createPropertyDescriptors array.
	 */
	public int getDefaultPropertyIndex( ){
		return defaultPropertyIndex;
	}

	// Event identifying the default event of the bean.
	private static final int defaultEventIndex = -1;
	/**
	 * Same rule for event sets: -1 means no default, while 0 would select
	 * toolbarProxyStateListener and 1 initListener.
	 */
	public int getDefaultEventIndex( ){
		return defaultEventIndex;
	}

	/**
 	* This method returns an image object that can be used to
 	* represent the bean in toolboxes, toolbars, etc. Icon images
 	* will typically be GIFs, but may in future include other formats.
     * <p>
 	* Beans aren't required to provide icons and may return null.
     * <p>
 	* Beans that do provide icons are required to support the 
 	* ICON_MONO_16x16 kind at a minimum.
 	*
 	* @param  iconType  The kind of icon requested.  This should be 
 	*    one of the constant values ICON_COLOR_16x16, ICON_COLOR_32x32, 
 	*    ICON_MONO_16x16, or ICON_MONO_32x32.
 	* @return An image object representing the requested icon.  May
 	*    return a null value if no icon is available.
     */
	public Image getIcon(int iconType) {

		// Every icon kind follows the same steps. A null path means no icon of that kind, and null
		// is returned at once; otherwise the image is loaded on first use and kept in its static
		// field. With the paths below, only the two colour kinds can yield an image, and both mono
		// kinds always return null.
		switch ( iconType ) {
			case ICON_COLOR_16x16:
				if ( color16IconPath == null )
					return null;
				// loadImage returns null when the resource cannot be found or read, so the field
				// stays null and the load is retried on the next request for that kind.
				if ( color16Icon == null )
					color16Icon = loadImage( color16IconPath );
				return color16Icon;
			case ICON_COLOR_32x32:
				if ( color32IconPath == null )
					return null;
				if ( color32Icon == null )
					color32Icon = loadImage( color32IconPath );
				return color32Icon;
			case ICON_MONO_16x16:
				if ( mono16IconPath == null )
					return null;
				if ( mono16Icon == null )
					mono16Icon = loadImage( mono16IconPath );
				return mono16Icon;
			case ICON_MONO_32x32:
				if ( mono32IconPath == null )
					return null;
				if ( mono32Icon == null )
					mono32Icon = loadImage( mono32IconPath );
				return mono32Icon;
			// Any value other than the four BeanInfo icon constants gets no icon.
			default: return null;
		}
	}

	
	/**
	 * Loaded icons, shared by all instances. getIcon writes these without synchronisation, so two
	 * threads may each load the same image once.
	 */
	private static Image color16Icon = null;
	private static Image color32Icon = null;
	private static Image mono16Icon = null;
	private static Image mono32Icon = null;
	/**
	 * loadImage resolves these against this class's package, so "icons/edit-on-c16.gif" is looked
	 * up as com/dallator/eop/bean/icons/edit-on-c16.gif on the class path.
	 */
	private static String color16IconPath = "icons/edit-on-c16.gif";
	/**
	 * Resolved the same way as the 16x16 path, relative to this class's package.
	 */
	private static String color32IconPath = "icons/edit-on-c32.gif";
	/**
	 * Both mono paths are null, so getIcon reports no mono icon of either size; giving one a path
	 * makes getIcon try to load it.
	 */
	private static String mono16IconPath = null;
	private static String mono32IconPath = null;
	/**
	 * Lazily filled Class caches shared by the create methods and by the editorBeanClass
	 * initialiser. They must keep no initialiser: static initialisers run in source order, so an
	 * explicit "= null" here would run after editorBeanClass's initialiser and clear the cache it
	 * filled, forcing another lookup later.
	 */
	static Class editorBeanClassCache;
	static Class toolbarProxyStateEventClass;
	static Class toolbarProxyStateListenerClass;
	static Class initEventClass;
	static Class initListenerClass;
	/**
	 * Holds java.lang.String once loaded, so every String parameter type in
	 * createMethodDescriptors comes from this one cached value.
	 */
	static Class stringClass;

	/**
	 * Loads a class by fully qualified name through Class.forName, which uses this class's
	 * defining loader and initialises the loaded class.
	 */
	static Class loadClass (String s) {
		try	{
			return Class.forName (s);
		} catch (ClassNotFoundException e) {
			// A missing class becomes NoClassDefFoundError, an unchecked Error that keeps only the
			// message. It passes through the catch (Exception) and catch (NoSuchMethodException)
			// blocks above to the getter's caller. If it is thrown while editorBeanClass
			// initialises, this class fails to initialise.
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}
}
