/*
 * Supplies the JavaBeans introspection metadata for EditorBean: a bean descriptor with a display
 * name, an explicit property list, two listener event sets, a list of exposed public methods, and
 * icons. Each public getter rebuilds its descriptors through reflection on every call and also
 * stores the result in a matching static field. Class objects are resolved by name through
 * loadClass and cached in shared static Class fields, which every builder method reuses. Icons are
 * the only lazily cached values; each one is loaded on its first request and kept afterwards.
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
 * The JavaBeans Introspector pairs this class with EditorBean because its name is the bean class
 * name plus "BeanInfo" in the same package. Any BeanInfo method not overridden here keeps the
 * default from SimpleBeanInfo, which reports nothing and leaves that part to automatic
 * introspection.
 */
public class EditorBeanBeanInfo
        extends SimpleBeanInfo
        implements java.beans.BeanInfo {

    /**
     * Static initializers run in source order, and editorBeanClass (declared further down, without
     * an initializer) is still null here, so this line always takes the loadClass branch. It
     * stores the result into both fields, so the later lookups find it cached. Because
     * editorBeanClass has no initializer of its own, the value stored here is not reset when its
     * declaration is reached.
     */
    private static Class beanClass = EditorBeanBeanInfo.editorBeanClass == null ? EditorBeanBeanInfo.editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : EditorBeanBeanInfo.editorBeanClass;
    /**
     * The four descriptor fields below hold the most recent successful build. If a later build
     * fails partway, the corresponding create method returns this field, which is still null if no
     * build has ever succeeded.
     */
    private static BeanDescriptor beanDescriptor = null;
    private static PropertyDescriptor[] propertyDescriptors = null;
    private static EventSetDescriptor[] eventSetDescriptors = null;
    private static MethodDescriptor[] methodDescriptors = null;
    /**
     * These image fields cache loaded icons so that loadImage runs at most once per kind after a
     * successful load. A load that returns null leaves the field null, so the next request tries
     * again.
     */
    private static Image icon16Image = null;
    private static Image icon32Image = null;
    private static Image thirdIconImage = null;
    private static Image fourthIconImage = null;
    /**
     * These are resource names resolved by SimpleBeanInfo.loadImage relative to this class's
     * package, not file-system paths. A null path here means that icon kind is not offered at all.
     */
    private static String icon16Path = "icons/edit-on-c16.gif";
    private static String icon32Path = "icons/edit-on-c32.gif";
    private static String thirdIconPath = null;
    private static String fourthIconPath = null;
    /**
     * A value of -1 follows the BeanInfo contract for "no default", so builder tools do not
     * preselect any entry of the property or event arrays.
     */
    private static final int defaultPropertyIndex = -1;
    private static final int defaultEventIndex = -1;

    /**
     * A new descriptor is created on every getBeanDescriptor call. Only the display name is
     * customized; all other settings keep the defaults that BeanDescriptor derives from the bean
     * class.
     */
    private static BeanDescriptor createBeanDescriptor() {
        BeanDescriptor beanDescriptor;
        beanDescriptor = new BeanDescriptor(beanClass);
        beanDescriptor.setDisplayName("edit-on® JavaBean SDK by Sample Vendor");
        EditorBeanBeanInfo.beanDescriptor = beanDescriptor;
        return beanDescriptor;
    }

    /**
     * Each PropertyDescriptor(name, class) call capitalizes the name and looks for a read method
     * (isX, then getX) and a setX write method on EditorBean. It throws IntrospectionException if
     * either accessor is missing. For example, "dtdBase" needs getDtdBase or isDtdBase plus
     * setDtdBase. Only the string argument is looked up; the local variable names have no effect.
     */
    private static PropertyDescriptor[] createPropertyDescriptors() {
        try {
            PropertyDescriptor codeBase = new PropertyDescriptor("codeBase", beanClass);
            PropertyDescriptor readOnly = new PropertyDescriptor("readOnly", beanClass);
            PropertyDescriptor encoding = new PropertyDescriptor("defaultEncoding", beanClass);
            PropertyDescriptor bodyOnly = new PropertyDescriptor("bodyOnly", beanClass);
            PropertyDescriptor exportAsNumerical = new PropertyDescriptor("exportAsNumerical", beanClass);
            PropertyDescriptor tableNbspFill = new PropertyDescriptor("tableNbspFill", beanClass);
            PropertyDescriptor imageBase = new PropertyDescriptor("imageBase", beanClass);
            PropertyDescriptor DTDBase = new PropertyDescriptor("dtdBase", beanClass);
            PropertyDescriptor nbspFill = new PropertyDescriptor("nbspFill", beanClass);
            PropertyDescriptor customColorsOnly = new PropertyDescriptor("customColorsOnly", beanClass);
            PropertyDescriptor maxUndoRedoSteps = new PropertyDescriptor("maxUndoRedoSteps", beanClass);
            PropertyDescriptor oldFontStyleMode = new PropertyDescriptor("oldFontStyleMode", beanClass);
            PropertyDescriptor smartIndent = new PropertyDescriptor("smartIndent", beanClass);
            // From here the string differs from the variable name: this descriptor is the
            // "panelColor" property, so a rename must change the string, not the variable.
            PropertyDescriptor windowFaceColor = new PropertyDescriptor("panelColor", beanClass);
            PropertyDescriptor tabPaneInactiveColor = new PropertyDescriptor("tabBackground", beanClass);
            PropertyDescriptor tabPaneActiveColor = new PropertyDescriptor("tabSelectedColor", beanClass);
            PropertyDescriptor innerTextColor = new PropertyDescriptor("textColor", beanClass);
            PropertyDescriptor startUpScreenTextColor = new PropertyDescriptor("startUpScreenTextColor", beanClass);
            PropertyDescriptor startUpScreenBackGroundColor = new PropertyDescriptor("startUpScreenBackGroundColor", beanClass);
            PropertyDescriptor darkEdgeColor = new PropertyDescriptor("tabShadowColor", beanClass);
            PropertyDescriptor lightEdgeColor = new PropertyDescriptor("tabHighlightColor", beanClass);
            PropertyDescriptor localeCode = new PropertyDescriptor("localeCode", beanClass);
            PropertyDescriptor localeURL = new PropertyDescriptor("localeUrl", beanClass);
            PropertyDescriptor numRows = new PropertyDescriptor("numRows", beanClass);
            PropertyDescriptor numCols = new PropertyDescriptor("numCols", beanClass);
            PropertyDescriptor tableWidth = new PropertyDescriptor("tableWidth", beanClass);
            PropertyDescriptor rowHeight = new PropertyDescriptor("rowHeight", beanClass);
            PropertyDescriptor colWidth = new PropertyDescriptor("colWidth", beanClass);
            PropertyDescriptor sourceView = new PropertyDescriptor("sourceViewEnabled", beanClass);
            PropertyDescriptor sourceViewWordWrap = new PropertyDescriptor("sourceLineWrap", beanClass);
            PropertyDescriptor licenseKey = new PropertyDescriptor("licenseKey", beanClass);
            PropertyDescriptor config = new PropertyDescriptor("configFile", beanClass);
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
            PropertyDescriptor htmlData = new PropertyDescriptor("documentContent", beanClass);
            PropertyDescriptor styleSheetURL = new PropertyDescriptor("styleSheetURL", beanClass);
            PropertyDescriptor internalAcceleratorsEnabled = new PropertyDescriptor("internalAcceleratorsEnabled", beanClass);
            PropertyDescriptor tabPlacementOnBottom = new PropertyDescriptor("tabsOnBottom", beanClass);
            PropertyDescriptor activeSpellChecker = new PropertyDescriptor("activeSpellChecker", beanClass);

            // The array holds all 56 descriptors created above, but not in creation order; for
            // example, DTDBase comes before encoding. Any index used as a default property would
            // refer to positions in this array, not to the order of the declarations.
            PropertyDescriptor[] propertyDescriptors = new PropertyDescriptor[] {
                    codeBase, readOnly, DTDBase, encoding, bodyOnly, exportAsNumerical,
                    tableNbspFill, imageBase, nbspFill, customColorsOnly, maxUndoRedoSteps, oldFontStyleMode,
                    smartIndent, windowFaceColor, tabPaneInactiveColor, tabPaneActiveColor, innerTextColor, startUpScreenTextColor,
                    startUpScreenBackGroundColor, darkEdgeColor, lightEdgeColor, localeCode, localeURL,
                    numRows, numCols, tableWidth, rowHeight, colWidth, sourceView,
                    sourceViewWordWrap, licenseKey, config, openHTMLDlg,
                    insertHTMLDlg, insertImageDlg, editImagePropertiesDlg, insertHrefDlg, insertBookmarkDlg, insertTableDlg,
                    colorDlg, insertSpanDlg, insertCustomTagDlg, cellPropertiesDlg, rowPropertiesDlg, columnPropertiesDlg,
                    editBookmarkPropertiesDlg, editHrefPropertiesDlg, editCommentTagPropertiesDlg, editTagPropertiesDlg,
                    tablePropertiesDlg, styleSheet, htmlData, styleSheetURL, internalAcceleratorsEnabled,
                    tabPlacementOnBottom, activeSpellChecker
            };

            // The static field is assigned only after every descriptor above has been created. A
            // failure on any single property skips this assignment, and none of the properties
            // from that build are kept.
            EditorBeanBeanInfo.propertyDescriptors = propertyDescriptors;
        } catch (Exception ex) {
            // The failure is printed but not rethrown, so the return below hands back the last
            // successful array, or null. A null result makes the Introspector fall back to
            // discovering EditorBean's properties by reflection.
            ex.printStackTrace();
        }
        return propertyDescriptors;
    }

    /**
     * These Class caches, like stringClass and editorBeanClass, are package-private and have no
     * initializer. They stay null until a ternary in one of the builders calls loadClass and
     * stores the result. A field is loaded again only if it is still null.
     */
    static Class uiProxyStateEventClass;
    static Class uiProxyStateListenerClass;
    static Class initEventClass;
    static Class initListenerClass;

    /**
     * Describes two event sets, each with exactly one listener method:
     * handleEvent(EditorEvent) and started(BeanEvent). getMethod only finds public
     * methods, including inherited ones, so the listener interfaces and the add/remove methods on
     * EditorBean must be public.
     */
    private static EventSetDescriptor[] createEventSetDescriptors() {
        try {
            // The lookup requires the listener interface to declare handleEvent with exactly one
            // EditorEvent parameter. Any change to that signature raises NoSuchMethodException,
            // which the catch below turns into an Error.
            Method uiStateChangedMethod = (uiProxyStateListenerClass == null ? uiProxyStateListenerClass = loadClass("com.dallator.eop.bean.BeanEventListener") : uiProxyStateListenerClass).getMethod("handleEvent", new Class[] {
                    uiProxyStateEventClass == null ? uiProxyStateEventClass = loadClass("com.dallator.eop.bean.EditorEvent") : uiProxyStateEventClass
            });
            // The add and remove methods are looked up with the listener interface as their only
            // parameter type. EventSetDescriptor relies on this pairing to register and unregister
            // listeners of that exact type.
            Method addUIProxyStateListenerMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("addBeanListener", new Class[] {
                    uiProxyStateListenerClass == null ? uiProxyStateListenerClass = loadClass("com.dallator.eop.bean.BeanEventListener") : uiProxyStateListenerClass
            });
            Method removeUIProxyStateListenerMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("removeBeanListener", new Class[] {
                    uiProxyStateListenerClass == null ? uiProxyStateListenerClass = loadClass("com.dallator.eop.bean.BeanEventListener") : uiProxyStateListenerClass
            });
            // Only handleEvent goes into this event set's listener-method array. Any other methods
            // the interface may declare are not reported as event methods for "beanListener".
            MethodDescriptor uiStateChangedDescriptor = new MethodDescriptor(uiStateChangedMethod);
            MethodDescriptor[] uiStateChangedDescriptors = new MethodDescriptor[] { uiStateChangedDescriptor };
            // By this point the lookups above have already stored BeanEventListener, so this ternary just
            // reuses the cached class.
            EventSetDescriptor uiProxyStateListenerDescriptor = new EventSetDescriptor("beanListener", uiProxyStateListenerClass == null ? uiProxyStateListenerClass = loadClass("com.dallator.eop.bean.BeanEventListener") : uiProxyStateListenerClass, uiStateChangedDescriptors, addUIProxyStateListenerMethod, removeUIProxyStateListenerMethod);

            // The second event set is built the same way: StartupListener.started(BeanEvent) is
            // its single listener method. addStartupListener and removeStartupListener, each
            // taking a StartupListener, are its registration methods.
            Method beanInitiatedMethod = (initListenerClass == null ? initListenerClass = loadClass("com.dallator.eop.bean.StartupListener") : initListenerClass).getMethod("started", new Class[] {
                    initEventClass == null ? initEventClass = loadClass("com.dallator.eop.bean.BeanEvent") : initEventClass
            });
            Method addInitListenerMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("addStartupListener", new Class[] {
                    initListenerClass == null ? initListenerClass = loadClass("com.dallator.eop.bean.StartupListener") : initListenerClass
            });
            Method removeInitListenerMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("removeStartupListener", new Class[] {
                    initListenerClass == null ? initListenerClass = loadClass("com.dallator.eop.bean.StartupListener") : initListenerClass
            });
            MethodDescriptor beanInitiatedDescriptor = new MethodDescriptor(beanInitiatedMethod);
            MethodDescriptor[] beanInitiatedDescriptors = new MethodDescriptor[] { beanInitiatedDescriptor };
            // "startupListener" is the event set name that builder tools show; it is passed
            // explicitly rather than derived from the listener class name.
            EventSetDescriptor initListenerDescriptor = new EventSetDescriptor("startupListener", initListenerClass == null ? initListenerClass = loadClass("com.dallator.eop.bean.StartupListener") : initListenerClass, beanInitiatedDescriptors, addInitListenerMethod, removeInitListenerMethod);

            // The order puts "beanListener" at index 0 and "startupListener" at index 1. Because
            // defaultEventIndex is -1, neither one is marked as the default.
            EventSetDescriptor[] descriptors = new EventSetDescriptor[] { uiProxyStateListenerDescriptor, initListenerDescriptor };

            EditorBeanBeanInfo.eventSetDescriptors = descriptors;
        } catch (Exception ex) {
            // Unlike the property and method builders, any failure here, including a missing
            // method, is rethrown as an Error with the exception's text. The caller therefore gets
            // an exception instead of a null result.
            throw new Error(ex.toString());
        }
        // This returns the field assigned just above, so on success it is the array built during
        // this call.
        return eventSetDescriptors;
    }

    /**
     * This caches java.lang.String for the getMethod parameter lists below. Each String slot in a
     * signature reuses the one loaded Class.
     */
    static Class stringClass;

    private static MethodDescriptor[] createMethodDescriptors() {
        try {
            // getMethod matches the name and the exact parameter type list, and it finds public
            // methods only. Here EditorBean must expose addStyleSheet(String) publicly, or the
            // catch below ends the whole build.
            Method addStyleSheetMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("addStyleSheet", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            // An empty Class array selects the no-argument overload of clearDocument. A version
            // that takes parameters would not match.
            Method clearMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("clearDocument", new Class[] {});
            Method setHTMLDataFromURLMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("loadDocument", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method insertHTMLDataFromURLMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("insertFromUrl", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method insertHTMLDataMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("insertContent", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method getSelectedHTMLDataMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getSelectedContent", new Class[] {});
            Method insertImageMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("insertImage", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            // This is the second insertImage overload. It is told apart from the one above
            // only by its five String parameters; both are exposed as separate descriptors.
            Method insertImageDetailedMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("insertImage", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            // insertElement is matched with exactly three String parameters. A version with a
            // different number or type of arguments would raise NoSuchMethodException.
            Method insertCustomTagMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("insertElement", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method hasContentChangedMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("isModified", new Class[] {});
            Method cleanStyleSheetMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("clearFormatting", new Class[] {});
            Method getCurrentElementMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getElementHtml", new Class[] {});
            Method getCurrentElementContentMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getInnerHtml", new Class[] {});
            Method setCurrentElementContentMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("setInnerHtml", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method getHeadElementContentMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getHeadContent", new Class[] {});
            Method setHeadElementContentMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("setHeadContent", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method decodeMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("escapeText", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method encodeMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("formatText", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method getCurrentClassMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getStyleAtCaret", new Class[] {});
            Method getCurrentClassesMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getStylesAtCaret", new Class[] {});
            // loadSource is looked up with two String parameters. It is the only two-argument
            // method in this list.
            Method getFileContentsMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("loadSource", new Class[] {
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass,
                    stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass
            });
            Method setCaretAtDocumentStartMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("moveCaretToStart", new Class[] {});
            Method setCaretAtDocumentEndMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("moveCaretToEnd", new Class[] {});
            Method getVersionMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getVersion", new Class[] {});
            Method getUIProxyMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getController", new Class[] {});
            Method getStatisticsMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getStatistics", new Class[] {});
            Method getPlainTextMethod = (editorBeanClass == null ? editorBeanClass = loadClass("com.dallator.eop.bean.EditorBean") : editorBeanClass).getMethod("getText", new Class[] {});

            // Each MethodDescriptor takes its name and signature from the Method it wraps, so both
            // insertImage overloads become separate entries with the same name.
            MethodDescriptor addStyleSheetDescriptor = new MethodDescriptor(addStyleSheetMethod);
            MethodDescriptor clearDescriptor = new MethodDescriptor(clearMethod);
            MethodDescriptor setHTMLDataFromURLDescriptor = new MethodDescriptor(setHTMLDataFromURLMethod);
            MethodDescriptor insertHTMLDataFromURLDescriptor = new MethodDescriptor(insertHTMLDataFromURLMethod);
            MethodDescriptor insertHTMLDataDescriptor = new MethodDescriptor(insertHTMLDataMethod);
            MethodDescriptor getSelectedHTMLDataDescriptor = new MethodDescriptor(getSelectedHTMLDataMethod);
            MethodDescriptor insertImageDescriptor = new MethodDescriptor(insertImageMethod);
            MethodDescriptor insertImageDetailedDescriptor = new MethodDescriptor(insertImageDetailedMethod);
            MethodDescriptor insertCustomTagDescriptor = new MethodDescriptor(insertCustomTagMethod);
            MethodDescriptor hasContentChangedDescriptor = new MethodDescriptor(hasContentChangedMethod);
            MethodDescriptor cleanStyleSheetDescriptor = new MethodDescriptor(cleanStyleSheetMethod);
            MethodDescriptor getCurrentElementDescriptor = new MethodDescriptor(getCurrentElementMethod);
            MethodDescriptor getCurrentElementContentDescriptor = new MethodDescriptor(getCurrentElementContentMethod);
            MethodDescriptor setCurrentElementContentDescriptor = new MethodDescriptor(setCurrentElementContentMethod);
            MethodDescriptor getHeadElementContentDescriptor = new MethodDescriptor(getHeadElementContentMethod);
            MethodDescriptor setHeadElementContentDescriptor = new MethodDescriptor(setHeadElementContentMethod);
            MethodDescriptor decodeDescriptor = new MethodDescriptor(decodeMethod);
            MethodDescriptor encodeDescriptor = new MethodDescriptor(encodeMethod);
            MethodDescriptor getCurrentClassDescriptor = new MethodDescriptor(getCurrentClassMethod);
            MethodDescriptor getCurrentClassesDescriptor = new MethodDescriptor(getCurrentClassesMethod);
            MethodDescriptor getFileContentsDescriptor = new MethodDescriptor(getFileContentsMethod);
            MethodDescriptor setCaretAtDocumentStartDescriptor = new MethodDescriptor(setCaretAtDocumentStartMethod);
            MethodDescriptor setCaretAtDocumentEndDescriptor = new MethodDescriptor(setCaretAtDocumentEndMethod);
            MethodDescriptor getVersionDescriptor = new MethodDescriptor(getVersionMethod);
            MethodDescriptor getUIProxyDescriptor = new MethodDescriptor(getUIProxyMethod);
            MethodDescriptor getStatisticsDescriptor = new MethodDescriptor(getStatisticsMethod);
            MethodDescriptor getPlainTextDescriptor = new MethodDescriptor(getPlainTextMethod);

            // All 27 method descriptors are listed in the order their lookups appear above.
            // Nothing in this class refers to them by index.
            MethodDescriptor[] descriptors = new MethodDescriptor[] {
                    addStyleSheetDescriptor, clearDescriptor, setHTMLDataFromURLDescriptor, insertHTMLDataFromURLDescriptor,
                    insertHTMLDataDescriptor, getSelectedHTMLDataDescriptor, insertImageDescriptor, insertImageDetailedDescriptor,
                    insertCustomTagDescriptor, hasContentChangedDescriptor, cleanStyleSheetDescriptor,
                    getCurrentElementDescriptor, getCurrentElementContentDescriptor, setCurrentElementContentDescriptor,
                    getHeadElementContentDescriptor, setHeadElementContentDescriptor, decodeDescriptor, encodeDescriptor,
                    getCurrentClassDescriptor, getCurrentClassesDescriptor, getFileContentsDescriptor, setCaretAtDocumentStartDescriptor,
                    setCaretAtDocumentEndDescriptor, getVersionDescriptor, getUIProxyDescriptor, getStatisticsDescriptor,
                    getPlainTextDescriptor
            };

            // As with properties, the static field is updated only after every lookup succeeds, so
            // a single missing method keeps any earlier array or null.
            EditorBeanBeanInfo.methodDescriptors = descriptors;
        } catch (java.lang.NoSuchMethodException exc) {
            // Only NoSuchMethodException is caught, and after it the method returns the previous
            // array or null. A NoClassDefFoundError from loadClass is not an Exception, so it
            // passes straight to the caller.
            exc.printStackTrace();
        }
        // A null return here lets the Introspector discover EditorBean's public methods by
        // reflection instead of using this list.
        return methodDescriptors;
    }

    /**
     * This field is shared by the static initializer of beanClass and every builder; see the
     * initializer for why it is already set by the time any builder runs.
     */
    static Class editorBeanClass;

    /**
     * Each of the four descriptor getters delegates to its builder with no check of the cached
     * static field, so every call repeats the reflection work and returns a fresh array.
     */
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor();
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        return createPropertyDescriptors();
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        return createEventSetDescriptors();
    }

    public MethodDescriptor[] getMethodDescriptors() {
        return createMethodDescriptors();
    }

    /**
     * This always returns -1, so no property is flagged as the default one to edit.
     */
    public int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    public int getDefaultEventIndex() {
        return defaultEventIndex;
    }

    /**
     * Only the two color kinds have paths, so the monochrome cases return null until thirdIconPath
     * or fourthIconPath is set. For example, a request for ICON_MONO_16x16 stops at the null-path
     * check and never calls loadImage. Any kind outside the four BeanInfo constants falls to the
     * default branch and also gets null.
     */
    public Image getIcon(int iconKind) {
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                if (icon16Path == null) {
                    return null;
                }
                // The image is loaded on first request and reused afterwards. If loadImage cannot
                // find the resource it returns null, which is stored, so each later call retries
                // the load.
                if (icon16Image == null) {
                    icon16Image = loadImage(icon16Path);
                }
                return icon16Image;
            case BeanInfo.ICON_COLOR_32x32:
                if (icon32Path == null) {
                    return null;
                }
                if (icon32Image == null) {
                    icon32Image = loadImage(icon32Path);
                }
                return icon32Image;
            case BeanInfo.ICON_MONO_16x16:
                if (thirdIconPath == null) {
                    return null;
                }
                if (thirdIconImage == null) {
                    thirdIconImage = loadImage(thirdIconPath);
                }
                return thirdIconImage;
            case BeanInfo.ICON_MONO_32x32:
                if (fourthIconPath == null) {
                    return null;
                }
                if (fourthIconImage == null) {
                    fourthIconImage = loadImage(fourthIconPath);
                }
                return fourthIconImage;
            default:
                return null;
        }
    }

    // Resolves a class by name; callers cache the result in the static Class fields.
    static Class loadClass(java.lang.String s) {
        try {
            // Class.forName here uses the class loader that loaded this BeanInfo, so EditorBean
            // and its listener and event types must be visible to that loader.
            return Class.forName(s);
        } catch (java.lang.ClassNotFoundException e) {
            // Turning the checked ClassNotFoundException into the unchecked NoClassDefFoundError
            // lets loadClass be called inside static field initializers and inline ternaries
            // without try blocks. It also keeps the original message.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
