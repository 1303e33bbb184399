/*
 * Command-line tool that installs, removes or reports a licence kept in Java Preferences. The
 * public constructor prints a header, lets parseArgs turn the arguments into a mode, then
 * dispatches. Help prints product text and asks LicenceManager to verify the installed licence.
 * Check prints JVM and XML factory details. Install loads a properties file, validates it through
 * LicenceManager and Comparator2, and requires the licence type to equal one of two scope texts.
 * After confirmation it stores the properties in the user or system Preferences node, or in a file
 * if that fails. Uninstall clears both nodes and both files. Both static blocks must run first,
 * since every message and scope text comes from them.
 */
package com.lorsatia.api;

import com.lorsatia.codec.LicenceTypeException;
import com.lorsatia.codec.ConfigFailure;
import com.lorsatia.codec.ProcessorLimitException;
import com.lorsatia.codec.LicenceExpiredException;
import com.lorsatia.codec.LicenceNotYetValidException;
import com.lorsatia.codec.TaggedKey;
import com.lorsatia.codec.ComparisonFailure;
import com.lorsatia.codec.LicenceManager;
import com.lorsatia.codec.ProductInfo;
import com.lorsatia.codec.Comparator2;
import com.lorsatia.codec.KeyMaterial;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

public class ConfigInstaller{
  /**
   * Assigned in the first static block; being final, that block must assign it exactly once.
   */
  public static final String banner; 
  public static final int modeCount = 5, modeOther = 2;
  public static final String emptyString = "";
  /**
   * Final instance ints with constant initialisers count as constant expressions, which is why the
   * constructor's switch can use them as case labels.
   */
  private final int modeDefault = 0, modeHelp = 1, modeCheck = 2, modeInstall = 3, modeUninstall = 4;
  /**
   * Only the public constructor sets this to true; code built through the protected constructor
   * returns exit codes from installFromFile and uninstall without printing anything.
   */
  private boolean verbose = false;
  /**
   * Keeps modeDefault (0) when the first argument matches no command, so the constructor's switch
   * falls into its default branch.
   */
  private int mode = 0;
  /**
   * Set by parseArgs only when a third install argument equals strings[27] exactly.
   */
  private boolean force = false;
  private String targetFile = emptyString;
  /**
   * Compared with the licence type read from the file; equality picks the user Preferences node
   * and user-directory file.
   */
  private static final String userScope;
  /**
   * Equality with the licence type picks the system Preferences node and the file beside the code
   * source.
   */
  private static final String systemScope;
  /**
   * Filled from strings[10] by findClass the first time a Preferences node is needed; each use
   * site checks for null and assigns within the same expression, so later uses reuse the cached
   * Class.
   */
  static Class ownerClass;
  /**
   * Message, key and property-name texts, looked up by index throughout the class.
   */
  private static final String[] strings;
  static{
    // Each entry is built in two steps: toXorChars first, then decodeString.
    banner = decodeString(toXorChars(""));
    // The size 103 covers indices 0 to 102; confirm reads index 102, so a smaller array would fail
    // with ArrayIndexOutOfBoundsException.
    String[] tempStrings = new String[103];
    tempStrings[0] = decodeString(toXorChars(""));
    tempStrings[1] = decodeString(toXorChars(""));
    tempStrings[2] = decodeString(toXorChars(""));
    tempStrings[3] = decodeString(toXorChars(""));
    tempStrings[4] = decodeString(toXorChars(""));
    tempStrings[5] = decodeString(toXorChars(""));
    tempStrings[6] = decodeString(toXorChars(""));
    tempStrings[7] = decodeString(toXorChars(""));
    tempStrings[8] = decodeString(toXorChars(""));
    tempStrings[9] = decodeString(toXorChars(""));
    tempStrings[10] = decodeString(toXorChars(""));
    tempStrings[11] = decodeString(toXorChars(""));
    tempStrings[12] = decodeString(toXorChars(""));
    tempStrings[13] = decodeString(toXorChars(""));
    tempStrings[14] = decodeString(toXorChars(""));
    tempStrings[15] = decodeString(toXorChars(""));
    tempStrings[16] = decodeString(toXorChars(""));
    tempStrings[17] = decodeString(toXorChars(""));
    tempStrings[18] = decodeString(toXorChars(""));
    tempStrings[19] = decodeString(toXorChars(""));
    tempStrings[20] = decodeString(toXorChars(""));
    tempStrings[21] = decodeString(toXorChars(""));
    tempStrings[22] = decodeString(toXorChars(""));
    tempStrings[23] = decodeString(toXorChars(""));
    tempStrings[24] = decodeString(toXorChars(""));
    tempStrings[25] = decodeString(toXorChars(""));
    tempStrings[26] = decodeString(toXorChars(""));
    tempStrings[27] = decodeString(toXorChars(""));
    tempStrings[28] = decodeString(toXorChars(""));
    tempStrings[29] = decodeString(toXorChars(""));
    tempStrings[30] = decodeString(toXorChars(""));
    tempStrings[31] = decodeString(toXorChars(""));
    tempStrings[32] = decodeString(toXorChars(""));
    tempStrings[33] = decodeString(toXorChars(""));
    tempStrings[34] = decodeString(toXorChars(""));
    tempStrings[35] = decodeString(toXorChars(""));
    tempStrings[36] = decodeString(toXorChars(""));
    tempStrings[37] = decodeString(toXorChars(""));
    tempStrings[38] = decodeString(toXorChars(""));
    tempStrings[39] = decodeString(toXorChars(""));
    tempStrings[40] = decodeString(toXorChars(""));
    tempStrings[41] = decodeString(toXorChars(""));
    tempStrings[42] = decodeString(toXorChars(""));
    tempStrings[43] = decodeString(toXorChars(""));
    tempStrings[44] = decodeString(toXorChars(""));
    tempStrings[45] = decodeString(toXorChars(""));
    tempStrings[46] = decodeString(toXorChars(""));
    tempStrings[47] = decodeString(toXorChars(""));
    tempStrings[48] = decodeString(toXorChars(""));
    tempStrings[49] = decodeString(toXorChars(""));
    tempStrings[50] = decodeString(toXorChars(""));
    tempStrings[51] = decodeString(toXorChars(""));
    tempStrings[52] = decodeString(toXorChars(""));
    tempStrings[53] = decodeString(toXorChars(""));
    tempStrings[54] = decodeString(toXorChars(""));
    tempStrings[55] = decodeString(toXorChars(""));
    tempStrings[56] = decodeString(toXorChars(""));
    tempStrings[57] = decodeString(toXorChars(""));
    tempStrings[58] = decodeString(toXorChars(""));
    tempStrings[59] = decodeString(toXorChars(""));
    tempStrings[60] = decodeString(toXorChars(""));
    tempStrings[61] = decodeString(toXorChars(""));
    tempStrings[62] = decodeString(toXorChars(""));
    tempStrings[63] = decodeString(toXorChars(""));
    tempStrings[64] = decodeString(toXorChars(""));
    tempStrings[65] = decodeString(toXorChars(""));
    tempStrings[66] = decodeString(toXorChars(""));
    tempStrings[67] = decodeString(toXorChars(""));
    tempStrings[68] = decodeString(toXorChars(""));
    tempStrings[69] = decodeString(toXorChars(""));
    tempStrings[70] = decodeString(toXorChars(""));
    tempStrings[71] = decodeString(toXorChars(""));
    tempStrings[72] = decodeString(toXorChars(""));
    tempStrings[73] = decodeString(toXorChars(""));
    tempStrings[74] = decodeString(toXorChars(""));
    tempStrings[75] = decodeString(toXorChars(""));
    tempStrings[76] = decodeString(toXorChars(""));
    tempStrings[77] = decodeString(toXorChars(""));
    tempStrings[78] = decodeString(toXorChars(""));
    tempStrings[79] = decodeString(toXorChars(""));
    tempStrings[80] = decodeString(toXorChars(""));
    tempStrings[81] = decodeString(toXorChars(""));
    tempStrings[82] = decodeString(toXorChars(""));
    tempStrings[83] = decodeString(toXorChars(""));
    tempStrings[84] = decodeString(toXorChars(""));
    tempStrings[85] = decodeString(toXorChars(""));
    tempStrings[86] = decodeString(toXorChars(""));
    tempStrings[87] = decodeString(toXorChars(""));
    tempStrings[88] = decodeString(toXorChars(""));
    tempStrings[89] = decodeString(toXorChars(""));
    tempStrings[90] = decodeString(toXorChars(""));
    tempStrings[91] = decodeString(toXorChars(""));
    tempStrings[92] = decodeString(toXorChars(""));
    tempStrings[93] = decodeString(toXorChars(""));
    tempStrings[94] = decodeString(toXorChars(""));
    tempStrings[95] = decodeString(toXorChars(""));
    tempStrings[96] = decodeString(toXorChars(""));
    tempStrings[97] = decodeString(toXorChars(""));
    tempStrings[98] = decodeString(toXorChars(""));
    tempStrings[99] = decodeString(toXorChars(""));
    tempStrings[100] = decodeString(toXorChars(""));
    tempStrings[101] = decodeString(toXorChars(""));
    tempStrings[102] = decodeString(toXorChars(""));
    // Filling a local array and assigning it once at the end satisfies the rule that a static
    // final field gets exactly one assignment.
    strings = tempStrings;
  }
  static{
    // The scope texts come from KeyMaterial.toString, three longs for userScope and two for
    // systemScope. Static blocks run in textual order, so strings already exists here.
    userScope = new KeyMaterial(new long[]{2551105885398955841L, -4039793909395932898L, -5818570006355729344L}).toString();
    systemScope = new KeyMaterial(new long[]{-6242285263278214240L, 2664245870371258693L}).toString();
  }
  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError that keeps the
   * original as its cause. This lets callers use the lookup inline, inside a conditional
   * expression.
   */
  static Class findClass(String cName){
				try {
				      return (Class.forName(cName));
				    } catch (ClassNotFoundException e) {
				      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
				    }
  }
  /**
   * For callers that run installFromFile or uninstall directly, with no argument parsing, no
   * dispatch and no console output.
   */
  protected ConfigInstaller(){
    verbose = false;
  }
  /**
   * All work happens during construction. Install and uninstall end the JVM with their return code
   * as the exit status; help and check return normally.
   */
  public ConfigInstaller(String[] args){
    verbose = true;
    System.out.println (strings[24]);
      System.out.println(strings[26]);;System.out.println (strings[23]);
    System.out.println();
    // Must run before the switch, because it sets mode and targetFile.
    parseArgs(args);
    switch( mode ){
      case modeHelp:  
        printVersion();
        break;
      case modeCheck:  printSystemInfo(); break;
      case modeInstall:  System.exit(installFromFile(targetFile)); break;
      case modeUninstall:  System.exit(uninstall()); break;
      // Reached for modeDefault, meaning an unrecognised first argument: prints an error and the
      // usage text, then exits with 1.
      default:  System.err.println(strings[25]);printUsage(); System.exit(1);
    }
  }
  /**
   * Lower-cases only the first argument and matches it against command texts. Surplus arguments
   * produce warnings but do not stop the command. Example: {strings[35], "a.lic", strings[27]}
   * gives l = 3, prints the warning, sets force, and leaves targetFile = "a.lic".
   */
  private void parseArgs(String[] args) {
    int l = args.length;
    
    // No arguments at all behaves like the help command.
    if (l == 0){
      mode = modeHelp;
      return;
    }
    String firstToken = args[0].toLowerCase();
    // Either of two texts selects help.
    if (firstToken.equals(strings[0])||firstToken.equals(strings[31])){
      if (l > 1) System.err.println(strings[29]);
      mode = modeHelp;
      return;
    }
    if (firstToken.equals(strings[35])){
      mode = modeInstall;
      if (l < 2){
        System.err.println(strings[32]);
        // Exits from inside parsing, so the install branch in the constructor never runs without a
        // path.
        printUsage(); System.exit(1);
      }
      if (l > 2){
        System.err.println(strings[33] + args[1] + strings[37]);
        // Compared case-sensitively, unlike the lower-cased first token.
        if(args[2].equals(strings[27]))
          force = true;
      }
      targetFile = args[1];
      return;
    } 
    if (firstToken.equals(strings[30])){
      mode = modeUninstall;
      if (l > 1) System.err.println(strings[28]);
      return;
    }
    // The token is already lower case; equalsIgnoreCase makes the match independent of how
    // strings[36] is cased.
    if (firstToken.equalsIgnoreCase(strings[36])){
      if (l > 1) System.err.println(strings[34]);
      mode = modeCheck;
      return;
    }
  }
  /**
   * Serialises the properties in store format into memory and saves the bytes as one byte-array
   * value under key strings[0]. putByteArray rejects arrays longer than three quarters of
   * Preferences.MAX_VALUE_LENGTH (6144 bytes) with IllegalArgumentException. installFromFile turns
   * that into its file fallback.
   */
  static void saveProperties(Properties props, Preferences preferences) throws IOException, BackingStoreException{
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // strings[1] becomes the header comment. Properties.equals ignores comments, so the later
    // round-trip check is unaffected by it.
    props.store(bos,strings[1]);
    // flush pushes the value to the backing store so it survives the JVM.
    preferences.putByteArray(strings[0], bos.toByteArray());
    preferences.flush();
  }
  static Properties loadProperties(Preferences preferences) throws IOException{ 
    // A missing key yields an empty array, so the result is an empty Properties, never null.
    byte[] propertyByteArray = preferences.getByteArray(strings[0],new byte[0]);
    Properties props = new Properties();
    ByteArrayInputStream bais = new ByteArrayInputStream(propertyByteArray);
    props.load(bais);
    return props;
  }
  /**
   * Returns 0 on success and 1 on any failure. Steps in order: read the file, validate, check the
   * scope, show details, confirm, write Preferences, read back, and fall back to a file. A
   * declined confirmation also returns 0.
   */
  protected int installFromFile(String licencePath){
    LicenceManager licenceManager = new LicenceManager(new ProductInfo());
    Comparator2 comparator = new Comparator2();
    File f = new File(licencePath);
    FileInputStream fis = null;
    try{
      fis = new FileInputStream(f);
    }
    catch(FileNotFoundException e){
      if (verbose){
        System.err.println(strings[90]);
        System.err.println(strings[73] + f + strings[83]);
        System.err.println(strings[72] + e.getMessage());
      }
      return 1;
    }
    if (verbose){
      {
        System.out.println (strings[58]);
        System.out.println (strings[61]);
      }
    }
    Properties licProperties;
    try{
      licProperties = new Properties();
      // A load error or a rejection by comparator.readProperties both end here with return 1,
      // before any validation.
      licProperties.load(fis);
      comparator.readProperties(licProperties);
      if (verbose) comparator.printSummary();
    } 
    catch (Exception e){
      if (verbose){
        System.err.println(strings[82] + licencePath + strings[37]);
        System.err.println(strings[7] + e.getLocalizedMessage());
      }
      return 1;
    }
    // Boolean.getBoolean is true only when the JVM system property named strings[85] equals
    // "true"; validation is then skipped, but the scope check below still applies.
    if (!Boolean.getBoolean(strings[85])) {
      try{
        // Every catch below returns 1; they differ only in the detail they print.
        licenceManager.validate(comparator);
      } 
      catch (LicenceTypeException e){
        if (verbose){
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(e.getMessage());
        }
        return 1;
      }
      catch (LicenceNotYetValidException e){
        if (verbose){
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(e.getMessage());
          System.err.println(strings[76] + e.getDetail());
        }
        return 1;
      }
      catch (LicenceExpiredException e){
        if (verbose){
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(e.getMessage());
          System.err.println(strings[92] + e.getDetail());
        }
        return 1;  
      }
      catch (TaggedKey e){
        if (verbose){
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(strings[51] + e.getQualifiedName() + strings[86] + e.getLabel());
        }
        return 1;
      } 
      catch (ProcessorLimitException e){
        if (verbose){
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(strings[79] + e.getLimit() + strings[50] + e.getCount());
        }
        return 1;
      } 
      catch (ConfigFailure e){
        if (verbose) {
          System.out.println (strings[57]);
        } 
        return 1;
      }
    }
    // Requires an exact match with one of the two scope texts. This guarantees that the
    // preferences variable below is assigned before saveProperties uses it.
    if (!comparator.getLicenceType().equals(systemScope) && !comparator.getLicenceType().equals(userScope)){
      if (verbose){
        System.err.println();
        System.err.println(strings[96]);
        System.err.println(strings[71]);
        System.err.println(strings[74]);
      }
      return 1;
    }
    if (verbose){
      {
        System.out.println (strings[52]);
        System.out.println (strings[69]);
        System.out.println (strings[67] + System.getProperty(strings[89]));
        String networkHostName;
        try{
          // The host name is only displayed; if the lookup fails, strings[64] is shown instead.
          InetAddress localHost = InetAddress.getLocalHost();
          networkHostName = localHost.getHostName();
        } 
        catch (UnknownHostException e){
          networkHostName = strings[64];
        }
        System.out.println(strings[65]+networkHostName);
        System.out.println(strings[77]);
        System.out.println(strings[66]);
      }
    }

    // Declining skips every write and reaches the final return 0.
    if (confirm()){
      Properties loadedProperties;
      Preferences preferences = null;
      try{
        if (comparator.getLicenceType().equals(systemScope)){
          // Writing the system node can fail for lack of permission; any exception in this try
          // moves to the file fallback in the catch.
          preferences = Preferences.systemNodeForPackage((ownerClass != null)?ownerClass:(ownerClass=findClass(strings[10])));
        }else if (comparator.getLicenceType().equals(userScope)){
          preferences = Preferences.userNodeForPackage((ownerClass != null)?ownerClass:(ownerClass=findClass(strings[10])));
        }
        saveProperties(licProperties, preferences);
        // sync then reload checks that the stored bytes round-trip. A mismatch is thrown so that
        // it takes the same fallback path as a failed write.
        preferences.sync();
        loadedProperties = loadProperties(preferences);

        if (!loadedProperties.equals(licProperties)){
          throw new Exception(strings[59]);
        }else{
          return 0;
        }
      }
      catch (Exception e){
        if (verbose) {
          System.out.println ();
          System.out.println (strings[87]);
          System.out.println (strings[88]);
          System.out.println (strings[93]);
          System.out.println (strings[94]);
          System.out.println (strings[56]);
          System.err.println(strings[7] + e.getMessage());
          System.out.println(strings[48]);
        }
        // The fallback writes the properties as a plain file named strings[17], placed by scope.
        if (comparator.getLicenceType().equals(systemScope)){
          // Takes the code source location and decodes URL escapes such as %20. Its parent is the
          // folder holding it: for example, a path /opt/app/lib/x.jar gives /opt/app/lib.
          URL url = this.getClass().getProtectionDomain().getCodeSource().getLocation();
          String folderPath = null;
          try{
            folderPath = URLDecoder.decode(url.getPath(),strings[9]);
          } 
          catch (UnsupportedEncodingException e1){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[63]);
            }
            return 1;
          }
          File directory = new File(folderPath).getParentFile();
          File propertyFile = new File(directory, strings[17]);

          try{
            // Checked first so the user gets a clear message instead of a FileNotFoundException
            // from the write.
            if (!directory.canWrite()){
              if (verbose){
                System.err.println();
                System.err.println(strings[96]);
                System.err.println(strings[81] + directory.getAbsolutePath());
                System.err.println(strings[54]);
              }
              return 1;
            }
          } 
          catch (SecurityException se){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[75]);
              System.err.println(strings[80]);
              se.printStackTrace();
            }
            return 1;
          }

          try{
            licProperties.store(new FileOutputStream(propertyFile), 
              strings[62]);
            if (verbose){
              System.out.println();
              System.out.println(strings[87]);
              System.out.println(strings[78]);
              System.out.println(strings[53] + propertyFile.getAbsolutePath());
              System.out.println();
            }
            return 0;
          }
          catch (FileNotFoundException e2){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[91] + propertyFile.getAbsolutePath());
              System.err.println(strings[68] + e2.getMessage());
            }
            return 1;
          }
          catch (IOException e2){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[75]);
              System.err.println(strings[80]);
              e2.printStackTrace();
            }
            return 1;
          }
        }else if (comparator.getLicenceType().equals(userScope)){
          // The user-scope file goes in the directory named by the system property strings[11].
          File directory = new File(System.getProperty(strings[11]));
          File propertyFile = new File(directory, strings[17]);

          try{
            if (!directory.canWrite()){
              if (verbose){
                System.err.println();
                System.err.println(strings[96]);
                System.err.println(strings[49] + directory.getAbsolutePath());
                System.err.println(strings[60]);
              }
              return 1;
            }
          } 
          catch (SecurityException se){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[75]);
              System.err.println(strings[80]);
              se.printStackTrace();
            }
            return 1;
          }

          try{
            licProperties.store(new FileOutputStream(propertyFile), 
              strings[84]);
            if (verbose){
              System.out.println();
              System.out.println(strings[87]);
              System.out.println(strings[70]);
              System.out.println(strings[55] + propertyFile.getAbsolutePath());
            }
            return 0;
          }
          catch (FileNotFoundException e2){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[91] + propertyFile.getAbsolutePath());
              System.err.println(strings[68] + e2.getMessage());
            }
            return 1;
          }
          catch (IOException e2){
            if (verbose){
              System.err.println();
              System.err.println(strings[96]);
              System.err.println(strings[95]);
              System.err.println(strings[80]);
            }
            return 1;
          }
        }
      }
    }
    // Reached when confirm() declines, since every confirmed path returns inside the try or the
    // catch.
    return 0;
  }

  /**
   * Returns 1 only when a Preferences operation throws; declining or having nothing to remove
   * returns 0. Clears both Preferences nodes, then deletes both fallback files.
   */
  protected int uninstall(){
    if (verbose) {
      System.out.println (         strings[13]);
    } 

    if (confirm()) {
      try {
        // nodeExists is checked first because userNodeForPackage creates the node if it is absent;
        // this way nothing is created just to be emptied.
        if (Preferences.userRoot().nodeExists(strings[16])) {
          Preferences preferences = Preferences.userNodeForPackage((ownerClass != null)?ownerClass:(ownerClass=findClass(strings[10])));
          // Comparing key counts before and after remove shows whether the licence key was
          // present; the message prints only if one was removed.
          int before = preferences.keys().length;
          preferences.remove(strings[0]);
          preferences.flush();
          int after = preferences.keys().length;
          if (before != after) {
            if (verbose) System.out.println(strings[15]);
          }
        }
        if (Preferences.systemRoot().nodeExists(strings[16])) {
          Preferences preferences = Preferences.systemNodeForPackage((ownerClass != null)?ownerClass:(ownerClass=findClass(strings[10])));
          int before = preferences.keys().length;
          preferences.remove(strings[0]);
          preferences.flush();
          int after = preferences.keys().length;
          if (before != after) {
            if (verbose) {
              System.out.println (strings[8]);
            }
          }
        }
        try{
          File directory = new File(System.getProperty(strings[11]));
          File propertyFile = new File(directory, strings[17]);
          // delete returns false for a missing file; that result is ignored, so an absent file is
          // not an error.
          propertyFile.delete();

          URL url = this.getClass().getProtectionDomain().getCodeSource().getLocation();
          String folderPath = null;
          try{
            folderPath = URLDecoder.decode(url.getPath(),strings[9]);
          } 
          catch (UnsupportedEncodingException e){
          }
          // If decoding failed, folderPath is still null and new File(null) throws
          // NullPointerException, which the enclosing catch absorbs.
          directory = new File(folderPath).getParentFile();
          propertyFile = new File(directory, strings[17]);
          propertyFile.delete();
        }catch(Exception e){
          //fail silently
        }          
      } 
      catch (Exception e) {
        if (verbose) {
          System.err.println();
          System.err.println(strings[14]);
          System.err.println(strings[12]);
          System.err.println(strings[7] + e.getMessage());
        }
        return 1;
      }
    } 
    return 0;
  }
  /**
   * Returns true straight away when the system property strings[102] is "true". Otherwise it
   * prompts and reads lines until one matches strings[99] or strings[101], compared in lower case,
   * and returns true only for strings[99]. A read error returns false.
   */
  private boolean confirm() {
    if (Boolean.getBoolean(strings[102])) return true;
    System.out.print(strings[98]);

    BufferedReader con = new BufferedReader(new InputStreamReader(System.in));
    String userString = emptyString;
    do {
      try{
        userString = con.readLine();
      }
      catch(IOException ioe){
        System.err.println(strings[100]);
        return false;
      }
      if (userString.toLowerCase().equals(strings[99]) | userString.toLowerCase().equals(strings[101])) {
        return userString.toLowerCase().equals(strings[99]);
      }
      // Any other answer prints a hint and asks again, so the loop continues until a valid answer
      // arrives.
      System.out.println(strings[97]);
      System.out.print(strings[98]);

    } while (true);
  }
  private void printUsage(){
    System.out.println(strings[20]);
    System.out.println(strings[18]);
    System.out.println(strings[21]);
    System.out.println(strings[19]);
    System.out.println(strings[22]);
    System.out.println();
  }
  /**
   * Prints product text, then verifies the installed licence. ComparisonFailure prints its message
   * and exits with 0; ConfigFailure exits with 1; a normal return lets the constructor finish.
   */
  protected void printVersion(){
    System.out.println(strings[3]);
    System.out.println();
    System.out.println(strings[5]);
    System.out.println(strings[6] + ("".equals(emptyString)?emptyString:strings[2]));
    System.out.println();

    LicenceManager licenceManager = new LicenceManager(new ProductInfo());
    try{
      licenceManager.verifyLicence();
    } 
    catch (ComparisonFailure e){
      System.out.println();
      System.out.println(e.getMessage());
      System.exit(0);
    }
    catch (ConfigFailure e){
      System.err.println();
      System.err.println(strings[4]);
      System.err.println(e.getMessage());
      System.exit(1);
    }

  }
  /**
   * Prints selected system properties and the implementation class names of the JAXP transformer
   * and SAX factories.
   */
  private void printSystemInfo(){
    System.out.println(strings[5]);
    System.out.println(strings[6] + ("".equals(emptyString)?emptyString:strings[2]));
    System.out.println(strings[43] + System.getProperty(strings[46]));
    System.out.println(strings[38] + System.getProperty(strings[40]));
    System.out.println(strings[39] + System.getProperty(strings[41]));
    System.out.println(strings[45] + System.getProperty(strings[42]));
    try{
      // newInstance signals configuration problems with Error subclasses, which is why Throwable
      // is caught; a failure prints a trace and the method goes on.
      TransformerFactory tfactory = TransformerFactory.newInstance();
      System.out.println(strings[44] + tfactory.getClass().getName());
    }
    catch(Throwable e){
      e.printStackTrace();
    }
    try{
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      System.out.println(strings[47] + parserFactory.getClass().getName());
    }
    catch(Throwable e){
      e.printStackTrace();
    }
    
  }
  
  /**
   * All work runs inside the constructor; the instance itself is not used afterwards.
   */
  public final static void main(String[] args){
    ConfigInstaller licenceManagerAPI = new ConfigInstaller(args);
  }
  // First step of decoding an obfuscated string literal.
  private static char[] toXorChars(String s){
    // toCharArray gives a fresh array, so decodeString can change it in place. Only a
    // one-character input gets this extra XOR with ':'; longer inputs pass through unchanged.
    char[] result=s.toCharArray();
    if (result.length == 1){
      result[0]^=':';
    }
    return result;
  }
  // Second step: XORs each character with a repeating five-value key.
  private static String decodeString(char[] s) {
    // The key position is i % 5. For example, i = 7 gives 2, so that character is XORed with 'M'.
    // intern makes equal results share one String instance.
    final int l=s.length;
    for (int i=0;i<l;++i){
      s[i]^=(i%5==0)?'F':((i%5==1)?'A':((i%5==2)?'M':((i%5==3)?1:':')));
    }
    return new String(s).intern();
  }
}
