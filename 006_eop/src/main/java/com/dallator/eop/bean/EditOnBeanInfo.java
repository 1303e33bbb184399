/*
 * Supplies the introspection data that JavaBeans design tools read for class d, the class bound in
 * the static block: a display name, property descriptors, two event sets, a list of public
 * methods, and icons. Each public getter hands off to a private static create method, which builds
 * fresh descriptors on every call and stores them in a matching static field before returning
 * them. Property descriptors are resolved by name against the class literal. Event and method
 * lookups load classes by name through classForName and keep them in the static cache fields at
 * the end of the class. Icons are loaded on first request and kept in static fields.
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
 * The EditOnBeanInfo class provides the custom BeanInfo
 * for the edit-on JavaBean
 */

public class EditOnBeanInfo extends SimpleBeanInfo implements BeanInfo
{
    /**
     * Class that every PropertyDescriptor and the BeanDescriptor describe; it is assigned once in
     * the static block. It names the same class that the event and method builders load by name
     * into editOnBeanClassCache.
     */
    private static Class beanClass;
    /**
     * Every call to createBeanDescriptor overwrites this field, and it is read only as that
     * method's return value.
     */
    private static BeanDescriptor beanDescriptor = null;
    /**
     * Holds the last array built by createPropertyDescriptors. If a later build throws, that
     * method returns whatever this field held before, which is null until one build has succeeded.
     */
    private static PropertyDescriptor[] propertyDescriptors = null;
    /**
     * Holds the last array built by createEventSetDescriptors. Because that method rethrows
     * failures as Error, whatever it returns was assigned here during the same call.
     */
    private static EventSetDescriptor[] eventSetDescriptors = null;
    /**
     * Holds the last array built by createMethodDescriptors. As with propertyDescriptors, a failed
     * build leaves the previous value, or null, as the result.
     */
    private static MethodDescriptor[] methodDescriptors = null;
    /**
     * Getter loads these icon images lazily, one per icon kind. Null means not loaded yet, so a
     * load that yields null is tried again on the next request.
     */
    private static Image icon16Image = null;
    private static Image icon32Image = null;
    private static Image monoIcon16Image = null;
    private static Image monoIcon32Image = null;
    /**
     * Resource paths for the colour icons, resolved by loadImage relative to this class. A null
     * path makes getIcon return null for that kind without trying to load anything.
     */
    private static String icon16Path = "icons/edit-on-c16.gif";
    private static String icon32Path = "icons/edit-on-c32.gif";
    /**
     * Both monochrome paths are null, so getIcon answers null for both mono kinds and the mono
     * image fields stay null.
     */
    private static String monoIcon16Path = null;
    private static String monoIcon32Path = null;
    /**
     * In the BeanInfo contract, -1 tells the introspector there is no default property, and the
     * next constant does the same for events.
     */
    private final static int defaultPropertyIndex = -1; // this depends on the ordering of properties!!
    private final static int defaultEventIndex = -1;    // same for events!!

    /**
     * Runs at class initialisation, before any getter can be called, so beanClass is set before
     * the create methods use it. The class literal means d must be present at compile time, unlike
     * the classes loaded by name further down.
     */
    static
    {
        beanClass = com.dallator.eop.bean.d.class;
    }

    /**
     * Builds a new BeanDescriptor on every call; the static field is written but not consulted
     * first.
     */
    public BeanDescriptor getBeanDescriptor()
    {
        return createBeanDescriptor();
    }

    /**
     * Returns the result of createPropertyDescriptors, which may be null if no build has
     * succeeded. Under the BeanInfo contract, a null answer makes the introspector fall back to
     * its own analysis of the class.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        return createPropertyDescriptors();
    }

    /**
     * createEventSetDescriptors either returns both event sets or throws an Error, so callers get
     * no null from here.
     */
    public EventSetDescriptor[] getEventSetDescriptors()
    {
        return createEventSetDescriptors();
    }

    /**
     * When a method is missing, the build prints a stack trace and returns the previous array or
     * null. When a class is missing, NoClassDefFoundError propagates to the caller.
     */
    public MethodDescriptor[] getMethodDescriptors()
    {
        return createMethodDescriptors();
    }

    /**
     * Returns the fixed -1, whatever order the property descriptors are in.
     */
    public int getDefaultPropertyIndex()
    {
        return defaultPropertyIndex;
    }

    /**
     * Returns -1; the order it would index is the array built at the end of the event set builder.
     */
    public int getDefaultEventIndex()
    {
        return defaultEventIndex;
    }

    /**
     * Maps the four BeanInfo icon kinds to their path and cache fields. Each branch returns null
     * when its path is null; otherwise it loads the image once through SimpleBeanInfo.loadImage
     * and reuses it. For example, the first ICON_COLOR_16x16 request loads the 16-pixel colour
     * path and later requests get the same Image, while ICON_MONO_16x16 returns null because its
     * path is null.
     */
    public Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            case BeanInfo.ICON_COLOR_16x16:
                if (icon16Path == null)
                {
                    return null;
                }
                else
                {
                    // Loads only when nothing is cached. loadImage returns null if the resource
                    // cannot be read, which leaves the field null so the next request tries again.
                    if (icon16Image == null)
                    {
                        icon16Image = loadImage(icon16Path);
                    }
                    return icon16Image;
                }
            case BeanInfo.ICON_COLOR_32x32:
                if (icon32Path == null)
                {
                    return null;
                }
                else
                {
                    if (icon32Image == null)
                    {
                        icon32Image = loadImage(icon32Path);
                    }
                    return icon32Image;
                }
            // Both monochrome branches follow the same pattern, but their paths are null, so they
            // return before any load is attempted.
            case BeanInfo.ICON_MONO_16x16:
                if (monoIcon16Path == null)
                {
                    return null;
                }
                else
                {
                    if (monoIcon16Image == null)
                    {
                        monoIcon16Image = loadImage(monoIcon16Path);
                    }
                    return monoIcon16Image;
                }
            case BeanInfo.ICON_MONO_32x32:
                if (monoIcon32Path == null)
                {
                    return null;
                }
                else
                {
                    if (monoIcon32Image == null)
                    {
                        monoIcon32Image = loadImage(monoIcon32Path);
                    }
                    return monoIcon32Image;
                }
            // Any value other than the four BeanInfo icon constants yields null.
            default:
                return null;
        }
    }

    /**
     * create the BeanDescriptor for the JavaBean
     */
    private static BeanDescriptor createBeanDescriptor()
    {
        // The one-argument constructor registers beanClass with no customizer class. The display
        // name set next replaces the default name, which is taken from the class.
        beanDescriptor = new BeanDescriptor(beanClass);
        beanDescriptor.setDisplayName("edit-on\u00AE JavaBean SDK by Sample Vendor");
        return beanDescriptor;
    }

    /**
     * create the PropertyDescriptors for the JavaBean
     */
    private static PropertyDescriptor[] createPropertyDescriptors()
    {
        // for simple properties there may be missing get[PropName] or set[PropName]() methods,
        // always supply the get and set methods for each property or the design tools
        // will throw an IntrospectionException!
        try
        {
            // Each constructor resolves the property by name against beanClass, looking for is or
            // get plus the capitalised name as the reader, and set plus that name as the writer.
            // If either is missing it throws IntrospectionException; the catch below then prints
            // the stack trace, and none of the descriptors built so far are kept.
            PropertyDescriptor codeBase = new PropertyDescriptor("codeBase", beanClass);

            PropertyDescriptor readOnly = new PropertyDescriptor("readOnly", beanClass);
            PropertyDescriptor encoding = new PropertyDescriptor("encoding", beanClass);
            PropertyDescriptor bodyOnly = new PropertyDescriptor("bodyOnly", beanClass);
            PropertyDescriptor exportAsNumerical = new PropertyDescriptor("exportAsNumerical", beanClass);
            PropertyDescriptor tableNbspFill = new PropertyDescriptor("tableNbspFill", beanClass);
            PropertyDescriptor imageBase = new PropertyDescriptor("imageBase", beanClass);

            PropertyDescriptor base = new PropertyDescriptor("base", beanClass);

            // Names that already begin with capitals, such as DTDBase and HTMLData, map unchanged
            // to getDTDBase and setDTDBase. The string must match the accessor spelling exactly,
            // apart from the case of the first letter.
            PropertyDescriptor DTDBase = new PropertyDescriptor("DTDBase", beanClass);

            PropertyDescriptor nbspFill = new PropertyDescriptor("nbspFill", beanClass);

            PropertyDescriptor customColorsOnly = new PropertyDescriptor("customColorsOnly", beanClass);
            PropertyDescriptor maxUndoRedoSteps = new PropertyDescriptor("maxUndoRedoSteps", beanClass);
            PropertyDescriptor oldFontStyleMode = new PropertyDescriptor("oldFontStyleMode", beanClass);
            PropertyDescriptor smartIndent = new PropertyDescriptor("smartIndent", beanClass);

            PropertyDescriptor windowFaceColor = new PropertyDescriptor("windowFaceColor", beanClass);

            PropertyDescriptor tabPaneInactiveColor = new PropertyDescriptor("tabPaneInactiveColor", beanClass);

            PropertyDescriptor tabPaneActiveColor = new PropertyDescriptor("tabPaneActiveColor", beanClass);

            PropertyDescriptor innerTextColor = new PropertyDescriptor("innerTextColor", beanClass);

            PropertyDescriptor startUpScreenTextColor = new PropertyDescriptor("startUpScreenTextColor", beanClass);

            PropertyDescriptor startUpScreenBackGroundColor = new PropertyDescriptor("startUpScreenBackGroundColor", beanClass);

            PropertyDescriptor darkEdgeColor = new PropertyDescriptor("darkEdgeColor", beanClass);

            PropertyDescriptor lightEdgeColor = new PropertyDescriptor("lightEdgeColor", beanClass);

            PropertyDescriptor localeCode = new PropertyDescriptor("localeCode", beanClass);

            PropertyDescriptor localeURL = new PropertyDescriptor("localeURL", beanClass);

            PropertyDescriptor numRows = new PropertyDescriptor("numRows", beanClass);
            PropertyDescriptor numCols = new PropertyDescriptor("numCols", beanClass);
            PropertyDescriptor tableWidth = new PropertyDescriptor("tableWidth", beanClass);
            PropertyDescriptor rowHeight = new PropertyDescriptor("rowHeight", beanClass);
            PropertyDescriptor colWidth = new PropertyDescriptor("colWidth", beanClass);
            PropertyDescriptor sourceView = new PropertyDescriptor("sourceView", beanClass);

            PropertyDescriptor sourceViewWordWrap = new PropertyDescriptor("sourceViewWordWrap", beanClass);

            PropertyDescriptor licenseKey = new PropertyDescriptor("licenseKey", beanClass);

            PropertyDescriptor config = new PropertyDescriptor("config", beanClass);

            PropertyDescriptor openHTMLDlg = new PropertyDescriptor("openHTMLDlg", beanClass);
            PropertyDescriptor insertHTMLDlg = new PropertyDescriptor("insertHTMLDlg", beanClass);
            PropertyDescriptor insertImageDlg = new PropertyDescriptor("insertImageDlg", beanClass);
            PropertyDescriptor editImagePropertiesDlg = new PropertyDescriptor("editImagePropertiesDlg", beanClass);
            PropertyDescriptor insertHrefDlg = new PropertyDescriptor("insertHrefDlg", beanClass);
            PropertyDescriptor insertBookmarkDlg = new PropertyDescriptor("insertBookmarkDlg", beanClass);
            PropertyDescriptor insertTableDlg = new PropertyDescriptor("insertTableDlg", beanClass);
            PropertyDescriptor colorDlg = new PropertyDescriptor("colorDlg", beanClass);
            PropertyDescriptor insertSpanDlg = new PropertyDescriptor("insertSpanDlg", beanClass);
            PropertyDescriptor insertCustomTagDlg = new PropertyDescriptor("insertCustomTagDlg", beanClass);
            PropertyDescriptor cellPropertiesDlg = new PropertyDescriptor("cellPropertiesDlg", beanClass);
            PropertyDescriptor rowPropertiesDlg = new PropertyDescriptor("rowPropertiesDlg", beanClass);

            PropertyDescriptor columnPropertiesDlg = new PropertyDescriptor("columnPropertiesDlg", beanClass);
            PropertyDescriptor editBookmarkPropertiesDlg = new PropertyDescriptor("editBookmarkPropertiesDlg", beanClass);
            PropertyDescriptor editHrefPropertiesDlg = new PropertyDescriptor("editHrefPropertiesDlg", beanClass);
            PropertyDescriptor editCommentTagPropertiesDlg = new PropertyDescriptor("editCommentTagPropertiesDlg", beanClass);
            PropertyDescriptor editTagPropertiesDlg = new PropertyDescriptor("editTagPropertiesDlg", beanClass);
            PropertyDescriptor tablePropertiesDlg = new PropertyDescriptor("tablePropertiesDlg", beanClass);

            PropertyDescriptor styleSheet = new PropertyDescriptor("styleSheet", beanClass);

            PropertyDescriptor HTMLData = new PropertyDescriptor("HTMLData", beanClass);

            PropertyDescriptor styleSheetURL = new PropertyDescriptor("styleSheetURL", beanClass);
            PropertyDescriptor internalAcceleratorsEnabled = new PropertyDescriptor("internalAcceleratorsEnabled", beanClass);
            PropertyDescriptor tabPlacementOnBottom = new PropertyDescriptor("tabPlacementOnBottom", beanClass);

            PropertyDescriptor activeSpellChecker = new PropertyDescriptor("activeSpellChecker", beanClass);

            // getPropertyDescriptors returns the order of this array, not the order the
            // descriptors were created in above; that is why DTDBase sits third here. The trailing
            // comma is legal Java and adds no element.
            propertyDescriptors =
            new PropertyDescriptor[]
            {
                codeBase,
                readOnly,
                DTDBase,
                encoding,
                bodyOnly,
                exportAsNumerical,
                tableNbspFill,
                imageBase,
                base, nbspFill, customColorsOnly,
                maxUndoRedoSteps, oldFontStyleMode, smartIndent, windowFaceColor, tabPaneInactiveColor, tabPaneActiveColor, innerTextColor, startUpScreenTextColor,
                startUpScreenBackGroundColor, darkEdgeColor, lightEdgeColor, localeCode, localeURL, numRows, numCols, tableWidth, rowHeight, colWidth,
                sourceView, sourceViewWordWrap, licenseKey, config, openHTMLDlg, insertHTMLDlg, insertImageDlg, editImagePropertiesDlg, insertHrefDlg, insertBookmarkDlg,
                insertTableDlg, colorDlg, insertSpanDlg, insertCustomTagDlg, cellPropertiesDlg, rowPropertiesDlg, columnPropertiesDlg, editBookmarkPropertiesDlg,
                editHrefPropertiesDlg, editCommentTagPropertiesDlg, editTagPropertiesDlg, tablePropertiesDlg, styleSheet, HTMLData, styleSheetURL,
                internalAcceleratorsEnabled, tabPlacementOnBottom, activeSpellChecker,
            };
        }
        catch (Exception ex)
        {
            // On failure the field is not assigned, so the return below gives the previous
            // successful array, or null if none was ever built.
            ex.printStackTrace();
        }
        return propertyDescriptors;
    }

    /**
     * create the EventSetDescriptors for the JavaBean
     */
    private static EventSetDescriptor[] createEventSetDescriptors()
    {
        // Builds two event sets from reflected listener and registration methods. Each conditional
        // expression loads its class through classForName only while the cache field is null, then
        // stores it so later lookups reuse it.
        try
        {
            // The listener method must be public on class b and take exactly one parameter of
            // class i. Otherwise getMethod throws NoSuchMethodException, which the catch turns
            // into an Error.
            Method uiStateChangedMethod = (uiProxyStateListenerClassCache == null ? (uiProxyStateListenerClassCache = classForName("com.dallator.eop.bean.b")) : uiProxyStateListenerClassCache)
            .getMethod("uiStateChanged", new Class[] { stateEventClassCache == null ? (stateEventClassCache = classForName("com.dallator.eop.bean.i")) : stateEventClassCache });

            // The add and remove methods are looked up on class d with one parameter of type b,
            // the same listener class passed to the EventSetDescriptor below.
            Method addUIProxyStateListenerMethod = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache)
            .getMethod("addUIProxyStateListener", new Class[] { uiProxyStateListenerClassCache == null ? (uiProxyStateListenerClassCache = classForName("com.dallator.eop.bean.b")) : uiProxyStateListenerClassCache });

            Method removeUIProxyStateListenerMethod = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache)
            .getMethod("removeUIProxyStateListener", new Class[] { uiProxyStateListenerClassCache == null ? (uiProxyStateListenerClassCache = classForName("com.dallator.eop.bean.b")) : uiProxyStateListenerClassCache });

            // This event set exposes only uiStateChanged as its listener method, wrapped in a
            // one-element MethodDescriptor array.
            MethodDescriptor md = new MethodDescriptor(uiStateChangedMethod);
            MethodDescriptor[] mds =
            { md,
            };

            // This constructor takes the listener methods and the add and remove methods directly
            // instead of deriving them from naming patterns. It can throw IntrospectionException,
            // which the catch handles like the lookup failures.
            EventSetDescriptor uiProxyStateListener =
            new EventSetDescriptor("uiProxyStateListener",
            uiProxyStateListenerClassCache == null ? (uiProxyStateListenerClassCache = classForName("com.dallator.eop.bean.b")) : uiProxyStateListenerClassCache,
            mds, addUIProxyStateListenerMethod, removeUIProxyStateListenerMethod);

            // The second event set repeats the same steps for listener class c. Its beanInitiated
            // method takes one parameter of class f, and d must offer public addInitListener and
            // removeInitListener taking c; editTagElementMethod holds the beanInitiated method.
            Method editTagElementMethod = (initListenerClassCache == null ? (initListenerClassCache = classForName("com.dallator.eop.bean.c")) : initListenerClassCache)
            .getMethod("beanInitiated", new Class[] { initEventClassCache == null ? (initEventClassCache = classForName("com.dallator.eop.bean.f")) : initEventClassCache });

            Method addEditTagListenerMethod = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache)
            .getMethod("addInitListener", new Class[] { initListenerClassCache == null ? (initListenerClassCache = classForName("com.dallator.eop.bean.c")) : initListenerClassCache });

            Method removeEditTagListenerMethod = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache)
            .getMethod("removeInitListener", new Class[] { initListenerClassCache == null ? (initListenerClassCache = classForName("com.dallator.eop.bean.c")) : initListenerClassCache });

            // md is reused for the second listener method. The array mds still holds the first
            // descriptor, so the first event set is unaffected.
            md = new MethodDescriptor(editTagElementMethod);
            MethodDescriptor[] mds2 =
            { md,
            };

            // Registered under the name initListener with the same explicit-method constructor as
            // the first set.
            EventSetDescriptor initListener =
            new EventSetDescriptor("initListener", initListenerClassCache == null ? (initListenerClassCache = classForName("com.dallator.eop.bean.c")) : initListenerClassCache, mds2, addEditTagListenerMethod, removeEditTagListenerMethod);

            // This order, with uiProxyStateListener first, is the index order an event index from
            // getDefaultEventIndex would refer to.
            eventSetDescriptors =
            new EventSetDescriptor[]
            { uiProxyStateListener, initListener, };
        }
        catch (Exception e)
        {
            // Any exception from the lookups or descriptor constructors is rethrown as an Error
            // that carries only the exception's toString text, not the exception itself. A
            // NoClassDefFoundError from classForName is not an Exception, so it passes through
            // unchanged.
            throw new Error(e.toString());
        }
        // Reached only after a full build, so the returned array holds both event sets.
        return eventSetDescriptors;
    }

    /**
     * create the MethodDescriptors for the JavaBean
     */
    private static MethodDescriptor[] createMethodDescriptors()
    {
        // Each method to expose is reflected from its exact parameter list, with all class lookups
        // going through the d and String cache fields.
        try
        {
            // Each lookup needs an exact public signature on com.dallator.eop.bean.d. String is
            // also loaded by name and cached, like the other classes.
            Method methAddStyleSheet = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("addStyleSheet", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            // An empty Class array selects the no-argument method named clear.
            Method methClear = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("clear", new Class[] {});
            Method methSetHTMLDataFromURL = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("setHTMLDataFromURL", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methInsertHTMLDataFromURL = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("insertHTMLDataFromURL", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            // Each entry in the parameter array is one argument position, so this finds
            // insertHTMLData taking two Strings.
            Method methInsertHTMLData = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("insertHTMLData", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache,
            stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methGetSelectedHTMLData = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getSelectedHTMLData", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methInsertImage = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("insertImage", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            // insertImage is looked up twice, once with one String and once with five, so each
            // overload gets its own descriptor. If either signature changes, the whole build
            // fails.
            Method methInsertImageEx = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("insertImage", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache,
            stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache, stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache, stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache, stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methInsertCustomTag = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("insertCustomTag", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache, stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache,
            stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methHasContentChanged = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("hasContentChanged", new Class[] {});
            Method methCleanStyleSheet = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("cleanStyleSheet", new Class[] {});
            Method methGetCurrentElement = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getCurrentElement", new Class[] {});
            Method methGetCurrentElementContent = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getCurrentElementContent", new Class[] {});
            Method methSetCurrentElementContent = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("setCurrentElementContent", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methGetHeadElementContent = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getHeadElementContent", new Class[] {});
            Method methSetHeadElementContent = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("setHeadElementContent", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methDecode = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("decode", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methEncode = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("encode", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methGetCurrentClass = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getCurrentClass", new Class[] {});
            Method methGetCurrentClasses = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getCurrentClasses", new Class[] {});
            Method methGetFileContents = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getFileContents", new Class[] { stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache, stringClassCache == null ? (stringClassCache = classForName("java.lang.String")) : stringClassCache });
            Method methSetCaretAtDocumentStart = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("setCaretAtDocumentStart", new Class[] {});
            Method methSetCaretAtDocumentEnd = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("setCaretAtDocumentEnd", new Class[] {});
            Method methGetVersion = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getVersion", new Class[] {});
            Method methGetUIProxy = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getUIProxy", new Class[] {});
            Method methGetStatistics = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getStatistics", new Class[] {});
            Method methGetPlainText = (editOnBeanClassCache == null ? (editOnBeanClassCache = classForName("com.dallator.eop.bean.d")) : editOnBeanClassCache).getMethod("getPlainText", new Class[] {});

            // Wraps each reflected method; the array order is the order design tools receive, and
            // the trailing comma adds no element.
            methodDescriptors = new MethodDescriptor[]
            {
                new MethodDescriptor(methAddStyleSheet),
                new MethodDescriptor(methClear),
                new MethodDescriptor(methSetHTMLDataFromURL),
                new MethodDescriptor(methInsertHTMLDataFromURL),
                new MethodDescriptor(methInsertHTMLData),
                new MethodDescriptor(methGetSelectedHTMLData),
                new MethodDescriptor(methInsertImage),
                new MethodDescriptor(methInsertImageEx),
                new MethodDescriptor(methInsertCustomTag),
                new MethodDescriptor(methHasContentChanged),
                new MethodDescriptor(methCleanStyleSheet),
                new MethodDescriptor(methGetCurrentElement),
                new MethodDescriptor(methGetCurrentElementContent),
                new MethodDescriptor(methSetCurrentElementContent),
                new MethodDescriptor(methGetHeadElementContent),
                new MethodDescriptor(methSetHeadElementContent),
                new MethodDescriptor(methDecode),
                new MethodDescriptor(methEncode),
                new MethodDescriptor(methGetCurrentClass),
                new MethodDescriptor(methGetCurrentClasses),
                new MethodDescriptor(methGetFileContents),
                new MethodDescriptor(methSetCaretAtDocumentStart),
                new MethodDescriptor(methSetCaretAtDocumentEnd),
                new MethodDescriptor(methGetVersion),
                new MethodDescriptor(methGetUIProxy),
                new MethodDescriptor(methGetStatistics),
                new MethodDescriptor(methGetPlainText),
            };
        }
        catch (NoSuchMethodException e)
        {
            // Only NoSuchMethodException is caught. The field keeps its previous value and is
            // returned below, while NoClassDefFoundError from classForName and SecurityException
            // from getMethod propagate.
            e.printStackTrace();
        }
        return methodDescriptors;
    }

    /**
     * load a class by name; a missing class is reported as NoClassDefFoundError
     */
    static Class classForName(String className)
    {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping
        // the original as its cause. Because of this, a missing class is not caught by the
        // Exception catch in the event builder or the NoSuchMethodException catch in the method
        // builder.
        try
        {
            // The one-argument Class.forName uses the loader of this class and initialises the
            // class it loads.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // initCause returns Throwable, which is why the result is cast back to
            // NoClassDefFoundError before it is thrown.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Class caches shared by the event and method builders. Each stays null until the first
     * conditional expression that needs it calls classForName; after that it is reused by every
     * later lookup, including later calls to the create methods.
     */
    static Class editOnBeanClassCache;
    static Class stateEventClassCache;
    static Class uiProxyStateListenerClassCache;
    static Class initEventClassCache;
    static Class initListenerClassCache;
    /**
     * Holds String loaded by name, the same class as String.class, cached like the other entries.
     */
    static Class stringClassCache;
}
