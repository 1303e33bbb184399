/*
 * Describes EditorBean to JavaBeans introspection: the properties, event sets and public methods
 * that builder tools see, plus its display name and icons. Property descriptors are built once
 * while the class initializes and are kept in a static array. The bean, event set and method
 * descriptors are rebuilt on every getter call, and each build also overwrites the matching static
 * field. Every descriptor is found by reflection on EditorBean and its listener interfaces, so
 * renaming or removing one of those methods breaks the build step that names it. Icons are loaded
 * on first request from paths relative to this class and are then cached in static fields.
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
 * Introspector pairs this class with EditorBean because its name is the bean's name plus BeanInfo
 * in the same package. SimpleBeanInfo supplies loadImage and the defaults for anything not
 * overridden here.
 */
public class EditorBeanInfo extends SimpleBeanInfo implements BeanInfo {

  /**
   * Every descriptor below is resolved against this class. Its position before propertyDescriptors
   * ensures it is set before that array is built during class initialization.
   */
  private static Class beanClass = EditorBean.class;

  /**
   * Holds the descriptor from the most recent getBeanDescriptor call; each call replaces it rather
   * than reusing it.
   */
  private static BeanDescriptor beanDescriptor = null;
  /**
   * One field per exposed property, each filled inside buildPropertyDescriptors so single
   * descriptors stay reachable by name. These null initializers run before the array initializer
   * below because static initializers execute in textual order. Declaring any of these fields
   * after propertyDescriptors would reset it to null after it had been filled.
   */
  static PropertyDescriptor codeBaseProperty = null;
  static PropertyDescriptor readOnlyProperty = null;
  static PropertyDescriptor encodingProperty = null;
  static PropertyDescriptor bodyOnlyProperty = null;
  static PropertyDescriptor exportAsNumericalProperty = null;
  static PropertyDescriptor tableNbspFillProperty = null;
  static PropertyDescriptor imageBaseProperty = null;
  static PropertyDescriptor baseProperty = null;
  static PropertyDescriptor DTDBaseProperty = null;
  static PropertyDescriptor nbspFillProperty = null;
  static PropertyDescriptor customColorsOnlyProperty = null;
  static PropertyDescriptor maxUndoRedoStepsProperty = null;
  static PropertyDescriptor oldFontStyleModeProperty = null;
  static PropertyDescriptor smartIndentProperty = null;
  static PropertyDescriptor windowFaceColorProperty = null;
  static PropertyDescriptor tabPaneInactiveColorProperty = null;
  static PropertyDescriptor tabPaneActiveColorProperty = null;
  static PropertyDescriptor innerTextColorProperty = null;
  static PropertyDescriptor startUpScreenTextColorProperty = null;
  static PropertyDescriptor startUpScreenBackGroundColorProperty = null;
  static PropertyDescriptor darkEdgeColorProperty = null;
  static PropertyDescriptor lightEdgeColorProperty = null;
  static PropertyDescriptor localeCodeProperty = null;
  static PropertyDescriptor localeURLProperty = null;
  static PropertyDescriptor numRowsProperty = null;
  static PropertyDescriptor numColsProperty = null;
  static PropertyDescriptor tableWidthProperty = null;
  static PropertyDescriptor rowHeightProperty = null;
  static PropertyDescriptor colWidthProperty = null;
  static PropertyDescriptor sourceViewProperty = null;
  static PropertyDescriptor sourceViewWordWrapProperty = null;
  static PropertyDescriptor licenseKeyProperty = null;
  static PropertyDescriptor configProperty = null;
  static PropertyDescriptor styleSheetProperty = null;
  static PropertyDescriptor HTMLDataProperty = null;
  static PropertyDescriptor styleSheetURLProperty = null;
  static PropertyDescriptor internalAcceleratorsEnabledProperty = null;
  static PropertyDescriptor tabPlacementOnBottomProperty = null;
  static PropertyDescriptor activeSpellCheckerProperty = null;

  /**
   * Built once during class initialization. If any property lacks its accessors on EditorBean, the
   * build returns null, and getPropertyDescriptors then hands null to the Introspector, which
   * falls back to analysing the bean's accessors automatically instead of using this list.
   */
  private static PropertyDescriptor[] propertyDescriptors =
      buildPropertyDescriptors();

  /**
   * Set by each call to buildEventSetDescriptors; it stays null until the first call.
   */
  private static EventSetDescriptor[] eventSetDescriptors = null;

  /**
   * Set by buildMethodDescriptors when every lookup succeeds. After a failed lookup it keeps the
   * value from an earlier successful call, or null if there was none.
   */
  private static MethodDescriptor[] methodDescriptors = null;

  /**
   * Icon cache with one entry per icon kind; null means the icon has not been loaded yet or could
   * not be loaded.
   */
  private static Image icon16Color = null;
  private static Image icon32Color = null;
  private static Image icon16Mono = null;
  private static Image icon32Mono = null;

  /**
   * Resource paths that SimpleBeanInfo.loadImage resolves relative to this class. The mono paths
   * are null, so requests for either mono kind return null.
   */
  private static String icon16ColorPath = "icons/edit-on-c16.gif";
  private static String icon32ColorPath = "icons/edit-on-c32.gif";
  private static String icon16MonoPath = null;
  private static String icon32MonoPath = null;

  /**
   * The value -1 tells builder tools that there is no default property and no default event.
   */
  private static final int noDefaultPropertyIndex = -1;
  private static final int noDefaultEventIndex = -1;

  /**
   * Creates a new descriptor on every call and also stores it in the static field. The display
   * name string is the label builder tools show for the bean.
   */
  private static BeanDescriptor buildBeanDescriptor() {
    beanDescriptor = new BeanDescriptor(beanClass);
    beanDescriptor.setDisplayName("edit-on\u00AE JavaBean SDK by Example Soft");
    return beanDescriptor;
  }

  /**
   * Each PropertyDescriptor(name, beanClass) capitalizes the name and looks up is or get plus set
   * accessors on EditorBean. For example, readOnly needs isReadOnly or getReadOnly plus
   * setReadOnly, and HTMLData needs getHTMLData and setHTMLData; a missing accessor throws
   * IntrospectionException. Any failure prints the stack trace and returns null for the whole
   * array, so one bad name loses every property.
   */
  private static PropertyDescriptor[] buildPropertyDescriptors() {
    try {
      // This local array shadows the static field of the same name. The static field is set only
      // from this method's return value, while the assignments inside the initializer fill the
      // individual static fields in the same pass.
      PropertyDescriptor[] propertyDescriptors = {
          codeBaseProperty = new PropertyDescriptor("codeBase", beanClass),
          readOnlyProperty = new PropertyDescriptor("readOnly", beanClass),
          encodingProperty = new PropertyDescriptor("encoding", beanClass),
          bodyOnlyProperty = new PropertyDescriptor("bodyOnly", beanClass),
          exportAsNumericalProperty = new PropertyDescriptor(
              "exportAsNumerical", beanClass),
          tableNbspFillProperty = new PropertyDescriptor("tableNbspFill",
              beanClass),
          imageBaseProperty = new PropertyDescriptor("imageBase", beanClass),
          baseProperty = new PropertyDescriptor("base", beanClass),
          DTDBaseProperty = new PropertyDescriptor("DTDBase", beanClass),
          nbspFillProperty = new PropertyDescriptor("nbspFill", beanClass),
          customColorsOnlyProperty = new PropertyDescriptor(
              "customColorsOnly", beanClass),
          maxUndoRedoStepsProperty = new PropertyDescriptor(
              "maxUndoRedoSteps", beanClass),
          oldFontStyleModeProperty = new PropertyDescriptor(
              "oldFontStyleMode", beanClass),
          smartIndentProperty = new PropertyDescriptor(
              "smartIndent", beanClass),
          windowFaceColorProperty = new PropertyDescriptor(
              "windowFaceColor", beanClass),
          tabPaneInactiveColorProperty = new PropertyDescriptor(
              "tabPaneInactiveColor", beanClass),
          tabPaneActiveColorProperty = new PropertyDescriptor(
              "tabPaneActiveColor", beanClass),
          innerTextColorProperty = new PropertyDescriptor(
              "innerTextColor", beanClass),
          startUpScreenTextColorProperty = new PropertyDescriptor(
              "startUpScreenTextColor", beanClass),
          startUpScreenBackGroundColorProperty = new PropertyDescriptor(
              "startUpScreenBackGroundColor", beanClass),
          darkEdgeColorProperty = new PropertyDescriptor(
              "darkEdgeColor", beanClass),
          lightEdgeColorProperty = new PropertyDescriptor(
              "lightEdgeColor", beanClass),
          localeCodeProperty = new PropertyDescriptor(
              "localeCode", beanClass),
          localeURLProperty = new PropertyDescriptor("localeURL", beanClass),
          numRowsProperty = new PropertyDescriptor("numRows", beanClass),
          numColsProperty = new PropertyDescriptor("numCols", beanClass),
          tableWidthProperty = new PropertyDescriptor("tableWidth", beanClass),
          rowHeightProperty = new PropertyDescriptor("rowHeight", beanClass),
          colWidthProperty = new PropertyDescriptor("colWidth", beanClass),
          sourceViewProperty = new PropertyDescriptor("sourceView", beanClass),
          sourceViewWordWrapProperty = new PropertyDescriptor(
              "sourceViewWordWrap", beanClass),
          licenseKeyProperty = new PropertyDescriptor(
              "licenseKey", beanClass),
          configProperty = new PropertyDescriptor(
              "config", beanClass),
          styleSheetProperty = new PropertyDescriptor(
              "styleSheet", beanClass),
          HTMLDataProperty = new PropertyDescriptor(
              "HTMLData", beanClass),
          styleSheetURLProperty = new PropertyDescriptor(
              "styleSheetURL", beanClass),
          internalAcceleratorsEnabledProperty = new PropertyDescriptor(
              "internalAcceleratorsEnabled", beanClass),
          tabPlacementOnBottomProperty = new PropertyDescriptor(
              "tabPlacementOnBottom", beanClass),
          activeSpellCheckerProperty = new PropertyDescriptor(
              "activeSpellChecker", beanClass)

                                  };
      return propertyDescriptors;
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Runs on each getEventSetDescriptors call. Each event set joins a listener interface, the
   * listener method the bean calls, and the bean's add and remove registration methods. getMethod
   * finds only public methods and needs the exact parameter types.
   */
  private static EventSetDescriptor[] buildEventSetDescriptors() {
    try {
      // These three Method locals are reused for both event sets, so each EventSetDescriptor must
      // be created before the locals are reassigned for the next set.
      Method listener,
      addListener,
      removeListener;

      // uiProxyStateListener
      listener = BeanEventListener.class.getMethod("uiStateChanged",
          new Class[] { EditorEvent.class});
      addListener = EditorBean.class.getMethod(
          "addUIProxyStateListener", new Class[] { BeanEventListener.class});
      removeListener = EditorBean.class.getMethod(
          "removeUIProxyStateListener", new Class[] { BeanEventListener.class});
      MethodDescriptor uiProxyStateChanged = new MethodDescriptor(listener);
      MethodDescriptor[] m0 = { uiProxyStateChanged};
      // The single-element array reports uiStateChanged as the only listener method of
      // BeanEventListener in this set.
      EventSetDescriptor uiProxyStateListener = new EventSetDescriptor(
          "uiProxyStateListener", BeanEventListener.class, m0, addListener,
          removeListener);

      // initListener
      listener = BeanEventCallback.class.getMethod("beanInitiated",
          new Class[] { BeanEvent.class});
      addListener = EditorBean.class.getMethod(
          "addInitListener", new Class[] { BeanEventCallback.class});
      removeListener = EditorBean.class.getMethod(
          "removeInitListener", new Class[] { BeanEventCallback.class});
      MethodDescriptor beanInitiated = new MethodDescriptor(listener);
      MethodDescriptor[] m1 = { beanInitiated};
      EventSetDescriptor initListener = new EventSetDescriptor(
          "initListener", BeanEventCallback.class, m1, addListener,
          removeListener);

      // The array order is the index space that getDefaultEventIndex refers to; that method
      // returns -1, so neither set is the default.
      EventSetDescriptor[] eventDescriptors = {
          uiProxyStateListener, initListener
      };
      eventSetDescriptors = eventDescriptors;
    }
    catch (Exception e) {
      // A failed lookup is rethrown as an Error that carries only the exception text. The caller
      // of getEventSetDescriptors therefore fails instead of getting null back.
      throw new Error(e.toString());
    }
    return eventSetDescriptors;
  }

  /**
   * Runs on each getMethodDescriptors call. Each getMethod call names a public EditorBean method
   * by its exact parameter types, which is how the two insertImage overloads (one String and five
   * Strings) are told apart.
   */
  private static MethodDescriptor[] buildMethodDescriptors() {
    try {
      Method addStyleSheet = EditorBean.class.getMethod(
          "addStyleSheet", new Class[] { String.class});
      Method clear = EditorBean.class.getMethod("clear", new Class[] {});
      Method setHTMLDataFromURL = EditorBean.class.getMethod(
          "setHTMLDataFromURL", new Class[] { String.class});
      Method insertHTMLDataFromURL = EditorBean.class.getMethod(
          "insertHTMLDataFromURL", new Class[] { String.class});
      Method insertHTMLData = EditorBean.class.getMethod(
          "insertHTMLData", new Class[] { String.class});
      Method getSelectedHTMLData = EditorBean.class.getMethod(
          "getSelectedHTMLData", new Class[] {});
      Method insertImage = EditorBean.class.getMethod(
          "insertImage", new Class[] { String.class});
      Method insertImageFull = EditorBean.class.getMethod(
          "insertImage", new Class[] { String.class, String.class, String.class,
          String.class, String.class});
      Method insertCustomTag = EditorBean.class.getMethod(
          "insertCustomTag", new Class[] { String.class, String.class,
          String.class});
      Method hasContentChanged = EditorBean.class.getMethod(
          "hasContentChanged", new Class[] {});
      Method cleanStyleSheet = EditorBean.class.getMethod(
          "cleanStyleSheet", new Class[] {});
      Method getCurrentElement = EditorBean.class.getMethod(
          "getCurrentElement", new Class[] {});
      Method getCurrentElementContent = EditorBean.class.getMethod(
          "getCurrentElementContent", new Class[] {});
      Method setCurrentElementContent = EditorBean.class.getMethod(
          "setCurrentElementContent", new Class[] { String.class});
      Method getHeadElementContent = EditorBean.class.getMethod(
          "getHeadElementContent", new Class[] {});
      Method setHeadElementContent = EditorBean.class.getMethod(
          "setHeadElementContent", new Class[] { String.class});
      Method decode = EditorBean.class.getMethod(
          "decode", new Class[] { String.class});
      Method encode = EditorBean.class.getMethod(
          "encode", new Class[] { String.class});
      Method getCurrentClass = EditorBean.class.getMethod(
          "getCurrentClass", new Class[] {});
      Method getCurrentClasses = EditorBean.class.getMethod(
          "getCurrentClasses", new Class[] {});
      Method getFileContents = EditorBean.class.getMethod(
          "getFileContents", new Class[] { String.class, String.class});
      Method setCaretAtDocumentStart = EditorBean.class.getMethod(
          "setCaretAtDocumentStart", new Class[] {});
      Method setCaretAtDocumentEnd = EditorBean.class.getMethod(
          "setCaretAtDocumentEnd", new Class[] {});
      Method getVersion = EditorBean.class.getMethod(
          "getVersion", new Class[] {});
      Method getUIProxy = EditorBean.class.getMethod(
          "getUIProxy", new Class[] {});
      Method getStatistics = EditorBean.class.getMethod(
          "getStatistics", new Class[] {});
      Method getPlainText = EditorBean.class.getMethod(
          "getPlainText", new Class[] {});

      MethodDescriptor addStyleSheetMethod = new MethodDescriptor(
          addStyleSheet);
      MethodDescriptor clearMethod = new MethodDescriptor(clear);
      MethodDescriptor setHTMLDataFromURLMethod = new MethodDescriptor(
          setHTMLDataFromURL);
      MethodDescriptor insertHTMLDataFromURLMethod = new MethodDescriptor(
          insertHTMLDataFromURL);
      MethodDescriptor insertHTMLDataMethod = new MethodDescriptor(insertHTMLData);
      MethodDescriptor getSelectedHTMLDataMethod = new MethodDescriptor(
          getSelectedHTMLData);
      MethodDescriptor insertImageMethod = new MethodDescriptor(insertImage);
      MethodDescriptor insertImageFullMethod = new MethodDescriptor(
          insertImageFull);
      MethodDescriptor insertCustomTagMethod = new MethodDescriptor(
          insertCustomTag);
      MethodDescriptor hasContentChangedMethod = new MethodDescriptor(
          hasContentChanged);
      MethodDescriptor cleanStyleSheetMethod = new MethodDescriptor(
          cleanStyleSheet);
      MethodDescriptor getCurrentElementMethod = new MethodDescriptor(
          getCurrentElement);
      MethodDescriptor getCurrentElementContentMethod = new MethodDescriptor(
          getCurrentElementContent);
      MethodDescriptor setCurrentElementContentMethod = new MethodDescriptor(
          setCurrentElementContent);
      MethodDescriptor getHeadElementContentMethod = new MethodDescriptor(
          getHeadElementContent);
      MethodDescriptor setHeadElementContentMethod = new MethodDescriptor(
          setHeadElementContent);
      MethodDescriptor decodeMethod = new MethodDescriptor(decode);
      MethodDescriptor encodeMethod = new MethodDescriptor(encode);
      MethodDescriptor getCurrentClassMethod = new MethodDescriptor(
          getCurrentClass);
      MethodDescriptor getCurrentClassesMethod = new MethodDescriptor(
          getCurrentClasses);
      MethodDescriptor getFileContentsMethod = new MethodDescriptor(
          getFileContents);
      MethodDescriptor setCaretAtDocumentStartMethod = new MethodDescriptor(
          setCaretAtDocumentStart);
      MethodDescriptor setCaretAtDocumentEndMethod = new MethodDescriptor(
          setCaretAtDocumentEnd);
      MethodDescriptor getVersionMethod = new MethodDescriptor(
          getVersion);
      MethodDescriptor getUIProxyMethod = new MethodDescriptor(
          getUIProxy);
      MethodDescriptor getStatisticsMethod = new MethodDescriptor(
          getStatistics);
      MethodDescriptor getPlainTextMethod = new MethodDescriptor(
          getPlainText);

      MethodDescriptor methodDescriptors[] = new MethodDescriptor[] {
          addStyleSheetMethod, clearMethod, setHTMLDataFromURLMethod,
          insertHTMLDataFromURLMethod, insertHTMLDataMethod,
          getSelectedHTMLDataMethod, insertImageMethod, insertImageFullMethod,
          insertCustomTagMethod, hasContentChangedMethod, cleanStyleSheetMethod,
          getCurrentElementMethod, getCurrentElementContentMethod,
          setCurrentElementContentMethod, getHeadElementContentMethod,
          setHeadElementContentMethod, decodeMethod, encodeMethod,
          getCurrentClassMethod, getCurrentClassesMethod, getFileContentsMethod,
          setCaretAtDocumentStartMethod, setCaretAtDocumentEndMethod,
          getVersionMethod, getUIProxyMethod, getStatisticsMethod,
          getPlainTextMethod};

      // Qualified with the class name because the local array of the same name shadows the static
      // field.
      EditorBeanInfo.methodDescriptors = methodDescriptors;
    }
    catch (NoSuchMethodException nsme) {
      // After a missing method the stack trace is printed and execution falls through to return
      // the static field, which still holds the result of an earlier successful build, or null.
      nsme.printStackTrace();
    }

    return methodDescriptors;
  }

  /**
   * Returns a new BeanDescriptor on every call, not a cached one.
   */
  public BeanDescriptor getBeanDescriptor() {
    return buildBeanDescriptor();
  }

  /**
   * Returns the static array built at class load, or null if that build failed. The same array
   * object is returned on every call, so a change a caller makes to it is seen by later callers.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    return propertyDescriptors;
  }

  /**
   * Each call repeats all the reflective lookups and builds new descriptors.
   */
  public EventSetDescriptor[] getEventSetDescriptors() {
    return buildEventSetDescriptors();
  }

  /**
   * Each call repeats the reflective lookups; after a failed lookup it returns whatever an earlier
   * call stored.
   */
  public MethodDescriptor[] getMethodDescriptors() {
    return buildMethodDescriptors();
  }

  public int getDefaultPropertyIndex() {
    return noDefaultPropertyIndex;
  }

  public int getDefaultEventIndex() {
    return noDefaultEventIndex;
  }

  /**
   * For each kind, a null path returns null; otherwise the image is loaded on the first request
   * and cached. loadImage returns null when the resource cannot be found, so the cache stays null
   * and the next call tries the load again. Kinds other than the four constants return null.
   */
  public Image getIcon(int kind) {
    switch (kind) {
      case ICON_COLOR_16x16:
        if (icon16ColorPath == null) {
          return null;
        }
        if (icon16Color == null) {
          icon16Color = loadImage(icon16ColorPath);
        }
        return icon16Color;
      case ICON_COLOR_32x32:
        if (icon32ColorPath == null) {
          return null;
        }
        if (icon32Color == null) {
          icon32Color = loadImage(icon32ColorPath);
        }
        return icon32Color;
      case ICON_MONO_16x16:
        if (icon16MonoPath == null) {
          return null;
        }
        if (icon16Mono == null) {
          icon16Mono = loadImage(icon16MonoPath);
        }
        return icon16Mono;
      case ICON_MONO_32x32:
        if (icon32MonoPath == null) {
          return null;
        }
        if (icon32Mono == null) {
          icon32Mono = loadImage(icon32MonoPath);
        }
        return icon32Mono;
      default:
        return null;
    }
  }
}
