package com.belvidex.poseidon.integration.ant;

import com.belvidex.poseidon.integration.HeadlessStartParameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;

/**
 * Ant task that loads the headless code generator from its own classpath and hands itself to it as
 * the HeadlessStartParameter, so the generator reads all settings through the getters below.
 */
public class PoseidonAnt extends Task implements HeadlessStartParameter
{
      private String _projectFilename;
      
      private String _zumldocFilename;
      
      private String _configDir;
      
      private String _language;
      
      private String _sublanguage;
      
      private String _destFolder;
      
      private int    _automaticCancelDelay;
      
      private boolean _clearFolder;
      
      private boolean _createZumldoc;
      
      private Path   _classpath;
      
      private Map _argMap;

      public void execute() throws BuildException
      {
            // The classpath must be set before execute runs, since list() is called on it
            // directly.
            String[] cpElements = _classpath.list();
            URL[] urls = new URL[cpElements.length];
            try
            {
                  for (int i=0;i<urls.length;i++)
                  {
                        // Each element is addressed as the root of a JAR archive, so every
                        // classpath entry is expected to be a JAR file.
                        urls[i] = new URL("jar:"+new java.io.File(cpElements[i]).toURI()+"!/");
                        System.out.println("cp element "+i+" = "+urls[i]);
                        
                  }
                  // The task's own loader is the parent, so the generator sees the same
                  // HeadlessStartParameter and PoseidonAnt types as this task, which the
                  // constructor lookup below depends on.
                  URLClassLoader loader = new URLClassLoader(urls, this.getClass().getClassLoader());
                 
                  System.out.println("class loader of PoseidonAnt : "+this.getClass().getClassLoader());
                  Class loaderGeneratorClass = loader.loadClass("com.belvidex.poseidon.integration.HeadlessCodeGenerator");
                  System.out.println("class loader of loaderGeneratorClass: "+loaderGeneratorClass.getClassLoader());
                  // getConstructor matches parameter types exactly, so the generator needs a
                  // public constructor declared with PoseidonAnt itself as its one parameter. The
                  // Class is cached in a static field after the first lookup.
                  Class[] ptypes = {poseidonAntClass == null ? (poseidonAntClass = loadClassByName("com.belvidex.poseidon.integration.ant.PoseidonAnt")) : poseidonAntClass};
                  Constructor con = loaderGeneratorClass.getConstructor(ptypes);
                  // The array is taken as the varargs argument list, so the constructor receives
                  // this task as its single argument. The new instance is not kept.
                  con.newInstance(new HeadlessStartParameter[]{this});
                  
            }
            catch(MalformedURLException e)
            {
                  throw new BuildException(e);
            }
            catch (ClassNotFoundException e)
            {
                  throw new BuildException(e);
            }
            catch (NoSuchMethodException e)
            {
                  throw new BuildException(e);
            }
            catch (InstantiationException e)
            {
                  throw new BuildException(e);
            }
            catch (IllegalAccessException e)
            {
                  throw new BuildException(e);
            }
            catch (InvocationTargetException e)
            {
                  // The cause is the exception thrown inside the generator's constructor.
                  throw new BuildException(e.getCause());
            }
            catch (Exception e)
            {
                  // Every failure here is reported as a BuildException, so the build fails.
                  throw new BuildException(e);
            }
      }
      
      /**
       * Fills each setting from _argMap (the project's properties), or from a default when the key
       * is missing. Ant calls init before applying attributes from the build file, so attributes
       * set there replace these values.
       */
      public void init()
      {
            super.init();
            _argMap = getProject().getProperties();
            // Values present in the map are cast to String, so any other type throws
            // ClassCastException.
            if (_argMap.get("Project") != null)
            {
                  setProjectFilename((String)_argMap.get("Project")); 
            }
            else
            {
                  setProjectFilename("test.zuml"); 
            }
            if (_argMap.get("Zumldoc") != null)
            {
                  setZumldocFilename((String)_argMap.get("Zumldoc")); 
            }
            else
            {
                  // This must follow the project filename, because the default is built from it:
                  // "test.zuml" becomes "test.zumldoc".
                  setZumldocFilename(getProjectFilename()+"doc"); 
            }
            if (_argMap.get("ConfigDir") != null)
            {
                  setConfigDir((String)_argMap.get("ConfigDir")); 
            }
            else
            {
                  setConfigDir(System.getProperty("user.home"));
            }
            if (_argMap.get("Language") != null)
            {
                  setLanguage((String)_argMap.get("Language")); 
            }
            else
            {
                  setLanguage("umldoc");
            }
            if (_argMap.get("Sublanguage") != null)
            {
                  setSublanguage((String)_argMap.get("Sublanguage")); 
            }
            else
            {
                  setSublanguage("");
            }
            if (_argMap.get("DestDir") != null)
            {
                  setDestDir((String)_argMap.get("DestDir")); 
            }
            else
            {
                  // For a home of /home/u this gives /home/u/srcgen.
                  setDestDir(System.getProperty("user.home")+System.getProperty("file.separator")+"srcgen");
            }
            if (_argMap.get("ClearDestDir") != null)
            {
                  // Only the exact string "true" enables clearing, so "TRUE" or "yes" leave it
                  // off.
                  setCleardestdir(_argMap.get("ClearDestDir").equals("true")); 
            }
            else
            {
                  setCleardestdir(false);
            }
            if (_argMap.get("CreateZumldoc") != null)
            {
                  // Any value other than the exact string "true" turns creation off, even though
                  // the default is on.
                  setCreateZumldoc(_argMap.get("CreateZumldoc").equals("true")); 
            }
            else
            {
                  setCreateZumldoc(true);
            }
            if (_argMap.get("AutomaticCancelDelay") != null)
            {
                  try
                  {
                        // Negative numbers and zero are accepted as they are.
                        Integer i = new Integer((String)_argMap.get("AutomaticCancelDelay"));
                        setAutomaticCancelDelay(i);
                  }
                  catch(NumberFormatException nfe)
                  {
                        System.out.println("wrong number format for parameter AutomaticCancelDelay, " +
                                      "setting default value!");
                        // 40 * 60 * 1000 = 2,400,000 ms, which is 40 minutes.
                        setAutomaticCancelDelay(40*60*1000);
                  }
            }
            else
            {
                  setAutomaticCancelDelay(40*60*1000);
            }
      }
      
      /**
       * Set the project file which should be loaded into Poseidon 
       * 
       * @param projectFilename the project file which should be loaded into Poseidon 
       */
      public void setProjectFilename(String projectFilename)
      {
            _projectFilename = projectFilename;
      }

      /**
       * Returns the classpath to use, if any.
       *
       * @return the classpath used by the task, or null if none was set.
       */
      public Path getClasspath()
      {
            return this._classpath;
      }
      
      /**
       * Returns the flag determining if the output folder will be cleared
       * before the creation of the files.
       *
       * @return the clear folder : true or false 
       */
      public boolean isClearFolder()
      {
            return this._clearFolder;
      }
      
      /**
       * @return the folder which contains the config files
       */
      public String getConfigDir()
      {
            return this._configDir; 
      }
      
      /**
       * @return the directory where the files will be created
       */
      public String getDestDir()
      {
            return this._destFolder; 
      }
      
      /**
       * @return the language used for the files
       */
      public String getLanguage()
      {
            return this._language; 
      }
      
      /**
       * @return the name of the project file
       */
      public String getProjectFilename()
      {
            return this._projectFilename; 
      }
      
      /**
       * Set the name of the Zumldoc file. 
       * 
       * @param zumldocFilename the name of the Zumldoc file
       */
      public void setZumldocFilename(String zumldocFilename)
      {
            _zumldocFilename = zumldocFilename;
      }

      /**
       * @return Returns the zumldocFilename.
       */
      public String getZumldocFilename()
      {
            return _zumldocFilename;
      }

      /**
       * @return the sublanguage that should be used
       */
      public String getSublanguage()
      {
            return this._sublanguage;
      }
      
      /**
       * Set the folder which contains the config files for the code generation
       * 
       * @param folder the name of the folder which contains the config files for the code generation 
       */
      public void setConfigDir(String folder)
      {
            this._configDir = folder;
      }
      
      /**
       * Set the language that should be used.
       * The name is stored in lower case.
       * 
       * @param language the language that should be used
       */
      public void setLanguage(String language)
      {
            // Stored lower-cased with the default locale, so "UMLDoc" becomes "umldoc". A null
            // language throws NullPointerException.
            this._language = language.toLowerCase();
      }
      
      /**
       * Set the sublanguage that should be used for a language.
       * 
       * @param sublanguage the sublanguage that should be used
       */
      public void setSublanguage(String sublanguage)
      {
            this._sublanguage = sublanguage;
      }
      
      /**
       * Set the folder for the created files
       * 
       * @param folder the folder for the created files
       */
      public void setDestDir(String folder)
      {
            _destFolder = folder;
      }
      
      /**
       * Set the option, which decides, if the output folder will first be cleared,
       * before generating the files.
       * 
       * @param clearFolder true or false, if the output folder should be cleared
       */
      public void setCleardestdir(boolean clearFolder)
      {
            this._clearFolder = clearFolder;
      }
      
      /**
       * Set the classpath from which the headless code generator is loaded.
       *
       * @param classpath an Ant Path object containing the JARs to load from.
       */
      public void setClasspath(Path classpath)
      {
            this._classpath = classpath;
      }

      /**
       * Set if the zumldoc file should be created.
       * (true or false)
       * 
       * @param createZumldoc should the zumldoc file created?
       */
      public void setCreateZumldoc(boolean createZumldoc)
      {
            _createZumldoc = createZumldoc;
      }
      
      /**
       * @return should the zumldoc file be created?
       */
      public boolean isCreateZumldoc()
      {
            return _createZumldoc;
      }

      /**
       * @return the delay in milliseconds after which the GUI is closed. Default is 40 minutes
       */
      public int getAutomaticCancelDelay()
      {
            return _automaticCancelDelay;
      }

      /**
       * Set the delay in milliseconds after which the GUI is closed. Default is 40 minutes
       *  
       * @param automaticCancelDelay the delay in milliseconds
       */
      public void setAutomaticCancelDelay(int automaticCancelDelay)
      {
            _automaticCancelDelay = automaticCancelDelay;
      }

      
      /**
       * Filled on the first call to execute and reused afterwards.
       */
      static Class poseidonAntClass;
      /**
       * Loads the class by a given name.
       */
      static Class loadClassByName(String className)
      {
            try
            {
                  // Resolves through the loader that defined PoseidonAnt.
                  return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                  // rethrow as an unchecked error
                  throw new NoClassDefFoundError(e.getMessage());
            }
      }
      



}
