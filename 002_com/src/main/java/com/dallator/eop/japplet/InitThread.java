/*
 * Runs the applet's startup on a background thread. A guarded setup block reads applet parameters
 * into the editor and the owner, optionally applies a combined configuration and builds menus and
 * toolbar from it, prepares the editor, names the event handlers and starts helper threads. Then
 * the UI configuration is read, the editor panel is built, and showing the editor and ready
 * handling are queued on the Swing event thread. Progress and failure are reported through owner
 * fields such as loadStep, initialized, uiReady, loadFailed, loadFinished, readyToLoad,
 * configError, errorTitle and errorMessage, some of which other threads poll.
 */
package com.dallator.eop.japplet;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.japplet.actions.ActionLoader;
import com.dallator.eop.japplet.actions.MenuFactory;
import com.dallator.eop.japplet.actions.Toolbar;
import com.dallator.eop.japplet.config.CombinedConfigParser;
import com.dallator.eop.japplet.config.UiBuilder;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.SwingUtilities;

class InitThread extends Thread {
    /**
     * Package-visible because HtmlDataLoader reaches the applet through this field; the heartbeat,
     * auto-start, show-editor and editor-ready helpers also receive this thread.
     */
    final SwingEditorApplet owner;

    InitThread(SwingEditorApplet applet) {
        owner = applet;
    }

    /**
     * Any exception in the first try block aborts the whole startup. After that block, a failure
     * while reading the UI config returns early with the error fields set, while a missing UI
     * config source only records an error and loading goes on.
     */
    public void run() {
        owner.logStatus( "init thread started" );

        try {
            String OEMServletPathKey = "OEMSERVLETPATH";
            // Each optional parameter below is applied only when present; when it is absent, the
            // matching setter is not called at all.
            if ( owner.hasParameter( OEMServletPathKey ) ) {
                owner.editor.setServletPath( owner.getParameter( OEMServletPathKey ) );
            }

            String contentCachingKey = "CONTENTCACHING";
            // contentCacheKey becomes non-null only when CONTENTCACHING is exactly "true"
            // (case-sensitive); a non-null key later keeps the HtmlDataLoader from being started.
            if ( owner.hasParameter( contentCachingKey )
                 && owner.getParameter( contentCachingKey ).equals( "true" ) ) {
                owner.contentCacheKey = "";
            }

            String combinedConfigKey = "COMBINEDCONFIGURL";

           // With COMBINEDCONFIGURL, one file resolved against the code base supplies both the
           // editor config and the UI config, and the menus and toolbar are built here; the
           // UICONFIG and UICONFIGURL handling further down is then skipped.
           if ( owner.hasParameter( combinedConfigKey ) ) {

                try {
                    // combinedConfigLoaded stays false if fetching or parsing throws; it becomes
                    // true only after both parts are handed to the editor.
                    owner.combinedConfig = true;
                    owner.combinedConfigLoaded = false;
                    String content = owner.editor.fetchContent( new URL( owner.getCodeBase(), owner.getParameter( combinedConfigKey ) ).toString(), null );
                    CombinedConfigParser parser = new CombinedConfigParser( content );
                    // parse() must yield at least two entries, editor config first and UI config
                    // second; a shorter array throws, and the catch below records and rethrows it.
                    String[] config = parser.parse();
                    String eop = config[ 0 ];
                    String ui = config[ 1 ];
                    owner.editor.setConfigFile( eop );
                    owner.editor.setUiConfigData( ui );
                    owner.combinedConfigLoaded = true;
                    // loadStep is bumped once per finished stage: here and after the UI is built
                    // in the combined path, and once more when setup completes.
                    owner.loadStep++;
                    // setupEditor runs here only for the combined path; the !combinedConfig check
                    // further down keeps it from running a second time.
                    owner.setupEditor();

                    // uiReady is false while menus and toolbar are built and turns true only after
                    // the editor has received the menu factory.
                    owner.uiReady = false;
                    owner.menuFactory = new MenuFactory( owner.editor, owner.config );
                    // The builder reads the UI part against the owner's config, using the menu
                    // factory and action loader set on it and the editor settings added to it.
                    UiBuilder helper = new UiBuilder( ui, owner.config );
                    helper.setMenuFactory( owner.menuFactory );
                    helper.setActionLoader( new ActionLoader( owner.editor, owner.config ) );
                    helper.addSettings( new EditorSettings( owner.editor.getResources(), owner.editor.getSettings() ) );
                    owner.toolbar = new Toolbar( owner.config, ui, owner.editor.getResources(), owner.editor );

                    helper.addListener( owner.toolbar.getListener() );
                    // The toolbar's listener is registered before build() so it can take part in
                    // the build; the toolbar's component count is checked only afterwards.
                    helper.build();

                    // A toolbar whose panel received no components is dropped, leaving
                    // owner.toolbar null.
                    if ( owner.toolbar.getPanel().getComponentCount() == 0 ) {
                        owner.toolbar = null;
                    }

                    owner.menuBar = owner.menuFactory.createMenuBar();
                    owner.setJMenuBar( owner.menuBar );
                    Object popupMenu = null;

                    // Internal accelerators are switched off first and switched on again only when
                    // the editor's accelerator mode equals "enabled", ignoring case; any other
                    // mode leaves them off.
                    owner.setInternalAcceleratorsEnabled( new Boolean( false ) );
                    if ( owner.editor.getAcceleratorsMode().equalsIgnoreCase( "enabled") ) {
                        owner.setInternalAcceleratorsEnabled( new Boolean( true ));
                    }

                    owner.editor.setMenuFactory( owner.menuFactory );
                    owner.uiReady = true;
                    owner.loadStep++;
                }
                catch ( FileNotFoundException fnfe ) {
                    // Both catches record an error title, a message and configError, then rethrow
                    // so the outer catch marks the whole load as failed.
                    owner.errorTitle = "Combined configuration file not found.";
                    owner.errorMessage = fnfe.getMessage();
                    owner.configError = true;

                    throw fnfe;
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    owner.errorTitle = "The Following Exception was thrown when parsing UI File";
                    owner.errorMessage = e.getMessage();
                    owner.configError = true;
                    throw e;
                }
            }

            // prepare and loadSettings run on both config paths, after the combined config, when
            // used, has been applied.
            owner.editor.prepare();
            owner.editor.loadSettings();

            String iconRepositoryKey = "ICONREPOSITORYURL";
            if ( owner.hasParameter( iconRepositoryKey ) ) {
                owner.editor.setIconRepositoryUrl( owner.getParameter( iconRepositoryKey ) );
            }

            owner.initCustomizations();

            String licenseKey = owner.editor.getLicenseKey();
            // If the key is missing or only whitespace, a key is fetched from licensekey.xml
            // beside the code base; if that fetch fails, null is passed on to setLicenseKey.
            if ( licenseKey == null || licenseKey.trim().length() == 0 ) {
                String keyString = null;
                try {
                    keyString = owner.editor.fetchLicenseKey( new URL( owner.getCodeBase(), "licensekey.xml" ).toString() );
                }
                catch ( Exception e ) {
                    // Ignore. If no key file can be read, keyString stays null.
                }
                owner.editor.setLicenseKey( keyString );
            }

            try {
                // Optional configuration is best effort: any exception from it is dropped and
                // startup continues.
                owner.loadOptionalConfig();
            }
            catch ( Exception e ) {
                // ignore
            }

            // Skipped in the combined path, where setupEditor already ran right after the config
            // was applied.
            if ( !owner.combinedConfig )
                owner.setupEditor();

            owner.initDefaults();

            String stylesheetUrlKey = "STYLESHEETURL";
            if ( owner.hasParameter( stylesheetUrlKey ) ) {
                // A bad STYLESHEETURL only prints a trace; it does not abort startup.
                try {
                    owner.editor.setStylesheetUrl( new URL( owner.getCodeBase(), owner.getParameter( stylesheetUrlKey ) ).toString() );
                }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }

            String customFieldKey = "CUSTOMFIELD";
            if ( owner.hasParameter( customFieldKey ) ) {
                owner.editor.setCustomField( owner.getParameter( customFieldKey ) );
            }

            String exportAsNumericalKey = "EXPORTASNUMERICAL";
            if ( owner.hasParameter( exportAsNumericalKey ) ) {
                // Boolean.valueOf gives true only for "true" in any case; any other text, such as
                // "yes" or "1", gives false.
                owner.editor.setExportAsNumerical( Boolean.valueOf( owner.getParameter( exportAsNumericalKey ) ).booleanValue() );
            }

            String encodingKey = "ENCODING";
            if ( owner.hasParameter( encodingKey ) ) {
                owner.editor.setEncoding( owner.getParameter( encodingKey ) );
            }

            String newDocumentDialogKey = "NEWDOCUMENTDIALOG";
            if ( owner.hasParameter( newDocumentDialogKey ) ) {
                try {
                    // The value is parsed the same way, and any exception from the setter is
                    // ignored.
                    owner.editor.setNewDocumentDialog( Boolean.valueOf( owner.getParameter( newDocumentDialogKey ) ) );
                }
                catch ( Exception ex ) {
                    // ignore
                }
            }

            // The owner is registered as the editor's listener before any of the event handler
            // names below are set.
            owner.editor.addEditorListener( owner );

            // onEditorLoaded event handler
            String onEditorLoadedKey = "ONEDITORLOADED";
            // Each event handler name comes from the applet parameter with the same key when
            // present, and otherwise from the editor's own handler for that event. The key doubles
            // as the event name, as the later callEOPEventHandler("ONEDITORLOADED") call shows.
            owner.setEventHandler( onEditorLoadedKey, owner.hasParameter( onEditorLoadedKey ) ? owner.getParameter( onEditorLoadedKey ) : owner.editor.getOnEditorLoadedHandler() );

            // onDataLoaded event handler
            String onDataLoadedKey = "ONDATALOADED";
            owner.setEventHandler( onDataLoadedKey, owner.hasParameter( onDataLoadedKey ) ? owner.getParameter( onDataLoadedKey ) : owner.editor.getOnDataLoadedHandler() );

            // onDataPosted event handler
            String onDataPostedKey = "ONDATAPOSTED";
            owner.setEventHandler( onDataPostedKey, owner.hasParameter( onDataPostedKey ) ? owner.getParameter( onDataPostedKey ) : owner.editor.getOnDataPostedHandler() );

            // onDataPostedError event handler
            String onDataPostedErrorKey = "ONDATAPOSTEDERROR";
            owner.setEventHandler( onDataPostedErrorKey, owner.hasParameter( onDataPostedErrorKey ) ? owner.getParameter( onDataPostedErrorKey ) : owner.editor.getOnDataPostedErrorHandler() );

            // onEditorFocused event handler
            String onEditorFocusedKey = "ONEDITORFOCUSED";
            owner.setEventHandler( onEditorFocusedKey, owner.hasParameter( onEditorFocusedKey ) ? owner.getParameter( onEditorFocusedKey ) : owner.editor.getOnEditorFocusedHandler() );

            // onAcceptInsertionFinished event handler
            String onAcceptInsertionFinishedKey = "ONACCEPTINSERTIONFINISHED";
            owner.setEventHandler( onAcceptInsertionFinishedKey, owner.hasParameter( onAcceptInsertionFinishedKey ) ? owner.getParameter( onAcceptInsertionFinishedKey ) : owner.editor.getOnAcceptInsertionFinishedHandler() );

            // onRejectInsertionFinished event handler
            String onRejectInsertionFinishedKey = "ONREJECTINSERTIONFINISHED";
            owner.setEventHandler( onRejectInsertionFinishedKey, owner.hasParameter( onRejectInsertionFinishedKey ) ? owner.getParameter( onRejectInsertionFinishedKey ) : owner.editor.getOnRejectInsertionFinishedHandler() );

            // onAcceptDeletionFinished event handler
            String onAcceptDeletionFinishedKey = "ONACCEPTDELETIONFINISHED";
            owner.setEventHandler( onAcceptDeletionFinishedKey, owner.hasParameter( onAcceptDeletionFinishedKey ) ? owner.getParameter( onAcceptDeletionFinishedKey ) : owner.editor.getOnAcceptDeletionFinishedHandler() );

            // onRejectDeletionFinished event handler
            String onRejectDeletionFinishedKey = "ONREJECTDELETIONFINISHED";
            owner.setEventHandler( onRejectDeletionFinishedKey, owner.hasParameter( onRejectDeletionFinishedKey ) ? owner.getParameter( onRejectDeletionFinishedKey ) : owner.editor.getOnRejectDeletionFinishedHandler() );

            // onAcceptFormatFinished event handler
            String onAcceptFormatFinishedKey = "ONACCEPTFORMATFINISHED";
            owner.setEventHandler( onAcceptFormatFinishedKey, owner.hasParameter( onAcceptFormatFinishedKey ) ? owner.getParameter( onAcceptFormatFinishedKey ) : owner.editor.getOnAcceptFormatFinishedHandler() );

            // onRejectFormatFinished event handler
            String onRejectFormatFinishedKey = "ONREJECTFORMATFINISHED";
            owner.setEventHandler( onRejectFormatFinishedKey, owner.hasParameter( onRejectFormatFinishedKey ) ? owner.getParameter( onRejectFormatFinishedKey ) : owner.editor.getOnRejectFormatFinishedHandler() );

            // onAcceptAllFinished event handler
            String onAcceptAllFinishedKey = "ONACCEPTALLFINISHED";
            owner.setEventHandler( onAcceptAllFinishedKey, owner.hasParameter( onAcceptAllFinishedKey ) ? owner.getParameter( onAcceptAllFinishedKey ) : owner.editor.getOnAcceptAllFinishedHandler() );

            // onRejectAllFinished event handler
            String onRejectAllFinishedKey = "ONREJECTALLFINISHED";
            owner.setEventHandler( onRejectAllFinishedKey, owner.hasParameter( onRejectAllFinishedKey ) ? owner.getParameter( onRejectAllFinishedKey ) : owner.editor.getOnRejectAllFinishedHandler() );

            // onDiffFinished event handler
            String onDiffFinishedKey = "ONDIFFFINISHED";
            owner.setEventHandler( onDiffFinishedKey, owner.hasParameter( onDiffFinishedKey ) ? owner.getParameter( onDiffFinishedKey ) : owner.editor.getOnDiffFinishedHandler() );

            // onTrackChanges event handler
            String onTrackChangesKey = "ONTRACKCHANGES";
            owner.setEventHandler( onTrackChangesKey, owner.hasParameter( onTrackChangesKey ) ? owner.getParameter( onTrackChangesKey ) : owner.editor.getOnTrackChangesHandler() );

            // onAcceptSelectedChangesFinished event handler
            String onAcceptSelectedChangesFinishedKey = "ONACCEPTSELECTEDCHANGESFINISHED";
            owner.setEventHandler( onAcceptSelectedChangesFinishedKey, owner.hasParameter( onAcceptSelectedChangesFinishedKey ) ? owner.getParameter( onAcceptSelectedChangesFinishedKey ) : owner.editor.getOnAcceptSelectedChangesFinishedHandler() );

            // onRejectSelectedChangesFinished event handler
            String onRejectSelectedChangesFinishedKey = "ONREJECTSELECTEDCHANGESFINISHED";
            owner.setEventHandler( onRejectSelectedChangesFinishedKey, owner.hasParameter( onRejectSelectedChangesFinishedKey ) ? owner.getParameter( onRejectSelectedChangesFinishedKey ) : owner.editor.getOnRejectSelectedChangesFinishedHandler() );

            // onChange event handler
            String onChangeKey = "ONCHANGE";
            owner.setEventHandler( onChangeKey, owner.hasParameter( onChangeKey ) ? owner.getParameter( onChangeKey ) : owner.editor.getOnChangeHandler() );

            // onSelectionChange event handler
            String onSelectionChangeKey = "ONSELECTIONCHANGE";
            owner.setEventHandler( onSelectionChangeKey, owner.hasParameter( onSelectionChangeKey ) ? owner.getParameter( onSelectionChangeKey ) : owner.editor.getOnSelectionChangeHandler() );

            // onHtmlDataInserted event handler
            String onHtmlDataInsertedKey = "ONHTMLDATAINSERTED";
            owner.setEventHandler( onHtmlDataInsertedKey, owner.hasParameter( onHtmlDataInsertedKey ) ? owner.getParameter( onHtmlDataInsertedKey ) : owner.editor.getOnHtmlDataInsertedHandler() );

            // onSetTemplate event handler
            String onSetTemplate = "ONSETTEMPLATE";
            owner.setEventHandler( onSetTemplate, owner.hasParameter( onSetTemplate ) ? owner.getParameter( onSetTemplate ) : owner.editor.getOnSetTemplateHandler() );

            // onCleanupError event handler
            String onCleanupError = "ONCLEANUPERROR";
            // ONCLEANUPERROR has no editor default and falls back to an empty string.
            owner.setEventHandler( onCleanupError, owner.hasParameter( onCleanupError ) ? owner.getParameter( onCleanupError ) : "" );

            String setHTMLDataURLkey = "SETHTMLDATAURL";
            if ( owner.hasParameter( setHTMLDataURLkey ) ) {
                // Stored in the editor's properties under setHTMLDataURL, the key that
                // HtmlDataLoader and the check below read it from.
                owner.editor.getProperties().put( "setHTMLDataURL", owner.getParameter( setHTMLDataURLkey ) );
            }

            String setOKurlKey = "SET_OK_URL";
            if ( owner.hasParameter( setOKurlKey ) ) {
                // The OK and error URLs and targets set here are what HtmlDataLoader passes to
                // showPage after loading succeeds or fails.
                owner.setSetOKURL( owner.getParameter( setOKurlKey ) );
            }

            String setOKtargetKey = "SET_OK_TARGET";
            if ( owner.hasParameter( setOKtargetKey ) ) {
                owner.setSetOKTarget( owner.getParameter( setOKtargetKey ) );
            }

            String setErrorURLkey = "SET_ERROR_URL";
            if ( owner.hasParameter( setErrorURLkey ) ) {
                owner.setSetErrorURL( owner.getParameter( setErrorURLkey ) );
            }

            String setErrorTargetKey = "SET_ERROR_TARGET";
            if ( owner.hasParameter( setErrorTargetKey ) ) {
                owner.setSetErrorTarget( owner.getParameter( setErrorTargetKey ) );
            }

            String contentUrl;
            // The HTML data loader starts only when contentCacheKey is null and the stored URL is
            // non-blank; the assignment to contentUrl runs only once the first check passes. For
            // example, CONTENTCACHING=true makes the key non-null, so no loader starts even if
            // SETHTMLDATAURL is set.
            if ( null == owner.contentCacheKey && null != ( contentUrl = (String) owner.editor.getProperties().get( "setHTMLDataURL" ) ) && 0 < contentUrl.trim().length() ) {
                try {
                    HtmlDataLoader htmlDataLoader = new HtmlDataLoader( this );
                    // The loader polls config.ready itself, so it can be started before the editor
                    // is ready.
                    htmlDataLoader.start();
                }
                catch ( Exception e1 ) {
                    // ignore
                }
            }

            // Only the presence of HEARTBEATURL is tested here; its value is not read in this
            // thread.
            if ( owner.hasParameter( "HEARTBEATURL" ) ) {
                try {
                    HeartbeatThread heartbeatThread = new HeartbeatThread( this );
                    heartbeatThread.start();
                }
                catch ( Exception e1 ) {
                    // ignore
                }
            }

            // Auto-start depends on the editor's own setting, not on an applet parameter.
            if ( owner.editor.isAutoStart() ) {
                try {
                    AutoStartThread autoStartThread = new AutoStartThread( this );
                    autoStartThread.start();
                }
                catch ( Exception e1 ) {
                    // ignore
                }

            }

            // The GET URLs and targets are only stored on the owner here; nothing in this thread
            // fetches them.
            String getHTMLDataURLkey = "GETHTMLDATAURL";
            if ( owner.hasParameter( getHTMLDataURLkey ) ) {
                owner.setGetHTMLDataURL( owner.getParameter( getHTMLDataURLkey ) );
            }

            String getOKurlKey = "GET_OK_URL";
            if ( owner.hasParameter( getOKurlKey ) ) {
                owner.setGetOKURL( owner.getParameter( getOKurlKey ) );
            }

            String getOKtargetKey = "GET_OK_TARGET";
            if ( owner.hasParameter( getOKtargetKey ) ) {
                owner.setGetOKTarget( owner.getParameter( getOKtargetKey ) );
            }

            String getErrorURLkey = "GET_ERROR_URL";
            if ( owner.hasParameter( getErrorURLkey ) ) {
                owner.setGetErrorURL( owner.getParameter( getErrorURLkey ) );
            }

            String getErrorTargetKey = "GET_ERROR_TARGET";
            if ( owner.hasParameter( getErrorTargetKey ) ) {
                owner.setGetErrorTarget( owner.getParameter( getErrorTargetKey ) );
            }

            String defaultSpellCheckLanguageKey = "DEFAULTSPELLCHECKLANG";
            if ( owner.hasParameter( defaultSpellCheckLanguageKey ) ) {
                String defaultSpellCheckLanguage = owner.getParameter( defaultSpellCheckLanguageKey );
                owner.editor.setSpellCheckLanguage( defaultSpellCheckLanguage );
            }

            String jsObjectNameKey = "JSOBJECT";
            if ( owner.hasParameter( jsObjectNameKey ) ) {
                owner.setJsObjectName( owner.getParameter( jsObjectNameKey ) );
            }

            String sAStandaloneWidthKey = "STANDALONEWIDTH";
            if ( owner.hasParameter( sAStandaloneWidthKey ) ) {
                String sAStandaloneWidth = owner.getParameter( sAStandaloneWidthKey );
                // A non-numeric STANDALONEWIDTH or STANDALONEHEIGHT makes Integer.parseInt throw
                // NumberFormatException, which the outer catch turns into a failed load.
                owner.standaloneWidth = Integer.parseInt( sAStandaloneWidth );
            }

            String sAStandaloneHeightKey = "STANDALONEHEIGHT";
            if ( owner.hasParameter( sAStandaloneHeightKey ) ) {
                String sAStandaloneHeight = owner.getParameter( sAStandaloneHeightKey );
                owner.standaloneHeight = Integer.parseInt( sAStandaloneHeight );
            }

            // initialized and this loadStep increment are reached only if no step above threw.
            owner.initialized = true;
            owner.loadStep++;

        }
        catch ( Exception ex ) {
            // Any uncaught exception in setup, including rethrown config errors, ends this thread
            // without building the UI. Before that, it sets loadFailed, loadFinished and
            // readyToLoad, so threads polling readyToLoad, such as UrlLoaderThread, stop waiting,
            // and it empties the content pane.
            ex.printStackTrace();
            owner.loadFailed = true;
            owner.loadFinished = true;
            owner.readyToLoad = true;
            owner.getContentPane().removeAll();
            return;
        }

        String UIConfigKey = "UICONFIG";
        owner.uiReady = false;
        // uiStatus also serves as the log prefix, giving "Reading UIConfig started".
        owner.uiStatus = "Reading UIConfig";
        // Inline UICONFIG wins over UICONFIGURL; both are ignored when the combined config was
        // used, and in that case none of the branches below does anything.
        if ( owner.hasParameter( UIConfigKey ) && !owner.combinedConfig ) {
            try {
                owner.logStatus( owner.uiStatus + " started" );
                // from data

                String uiData = URLDecoder.decode( owner.getParameter( UIConfigKey ), "utf-8" );
                // uiData was URL-decoded as UTF-8 just above, so the parameter must arrive
                // URL-encoded; the same text is stored on the editor and parsed by loadUiConfig.
                owner.editor.setUiConfigData( uiData );
                owner.loadUiConfig( uiData );

            }
            catch ( Exception e ) {
                e.printStackTrace();
                owner.errorTitle = "The Following Exception was thrown when parsing UI File";
                owner.errorMessage = e.getMessage();
                owner.loadFailed = true;
                owner.loadFinished = true;
                owner.readyToLoad = true;
                owner.configError = true;
                return;
            }
        } else {
            String UIConfigURLkey = "UICONFIGURL";
            if ( owner.hasParameter( UIConfigURLkey ) && !owner.combinedConfig ) {
                // from URL
                try {
                    owner.logStatus( owner.uiStatus + " started" );
                    String uiURL = owner.getParameter( UIConfigURLkey );
                    // The URL is resolved against the applet's code base, so a relative
                    // UICONFIGURL such as a bare file name is looked up beside the applet code.
                    String content = owner.editor.fetchContent( new URL( owner.getCodeBase(), uiURL ).toString(), null );
                    owner.editor.setUiConfigData( content );
                    owner.loadUiConfig( content );
                }
                catch ( FileNotFoundException fnfe ) {
                    // A failed read or parse ends the thread here, before the editor panel is
                    // created; a missing parameter does not.
                    owner.errorTitle = "UI configuration file not found.";
                    owner.errorMessage = fnfe.getMessage();
                    owner.loadFailed = true;
                    owner.loadFinished = true;
                    owner.readyToLoad = true;
                    owner.configError = true;
                    return;
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    owner.errorTitle = "The Following Exception was thrown when parsing UI File";
                    owner.errorMessage = e.getMessage();
                    owner.loadFailed = true;
                    owner.loadFinished = true;
                    owner.readyToLoad = true;
                    owner.configError = true;
                    return;
                }
            } else if ( !owner.combinedConfig ) {
                // With no UI config source, only the error fields are set: the panel is still
                // built and the show task still queued, but the SHOWWYSIWYGAREAONLY and STANDALONE
                // steps below are skipped.
                owner.errorTitle = "UICONFIGURL Applet parameter is not set";
                owner.errorMessage = "please set UI Applet Parameter";
                owner.configError = true;
            }
        }

        String defaultFontKey = "DEFAULTFONT";
        if ( owner.hasParameter( defaultFontKey ) ) {
            owner.editor.setDefaultFont( owner.getParameter( defaultFontKey ) );
        }

        // The panel is created and loadFinished is set before the editor is hidden and
        // finishLoading runs.
        owner.createEditorPanel();
        owner.loadFinished = true;
        owner.editor.setVisible( false );

        owner.finishLoading();
        owner.loadFailed = true;
        // These steps run only when no error title or message was recorded, so a missing UI config
        // source skips them.
        if ( owner.errorTitle == null && owner.errorMessage == null ) {
            String showWysiwygAreaOnlyKey = "SHOWWYSIWYGAREAONLY";
            if ( owner.hasParameter( showWysiwygAreaOnlyKey ) ) {
                String showWysiwygAreaOnly = owner.getParameter( showWysiwygAreaOnlyKey );
                // Only "true" or "false", trimmed and in any case, change the WYSIWYG-only mode;
                // any other value leaves it as it is.
                if ( showWysiwygAreaOnly.trim().equalsIgnoreCase( "true" ) ) {
                    owner.showWYSIWYGAreaOnly( new Boolean( true ) );
                } else if ( showWysiwygAreaOnly.trim().equalsIgnoreCase( "false" ) ) {

                    owner.showWYSIWYGAreaOnly( new Boolean( false ) );
                }

            }

            if ( owner.editor.isStandalone() ) {
                try {
                    // Failures of the STANDALONE command are ignored so they cannot block the
                    // steps below.
                    owner.editor.getCommands().execute( "STANDALONE", null );
                }
                catch ( Exception e ) {
                    // ignore
                }
            }
        }

        ShowEditorTask task = new ShowEditorTask( this );
        try {
            // The show task is queued on the Swing event thread instead of running on this
            // background thread.
            SwingUtilities.invokeLater( task );
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        owner.logStatus( "init thread ended" );

        // This event is raised from the init thread after the show task has only been queued, so
        // it may fire before that task has run.
        owner.callEOPEventHandler( "ONEDITORLOADED" );

        // editor ready handling
        EditorReadyTask editorReadyTask = new EditorReadyTask( this );
        // invokeLater runs tasks in the order they were queued, so the ready task executes after
        // the show task.
        SwingUtilities.invokeLater( editorReadyTask );
        if ( !owner.editor.getLicense().isValid() ) {
            // An invalid license only shows a dialog with the license message; startup is not
            // undone.
            owner.editor.showDialog( owner.editor.getResources().getString( "LICENSEERRORDLGTITLE" ), owner.editor.getLicense().getLicenseMessage(), 1 );
        }

    }
}
