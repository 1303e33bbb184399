package com.lorsatia.codec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Class for verifying licences
 */
public class LicenceManager {

    /**
     * ProductInfo instance determining verification method.
     */
    private ProductInfo licenceInfo;
    private boolean fromCodeSource = false;
    private boolean fromClasspath = false;

    // Error messages
    private static final String productMismatchMessage =
        new KeyMaterial(new long[]{}).toString();

    private static final String missingProductCodeMessage =
        new KeyMaterial(new long[]{}).toString();

    private static final String missingCustomerMessage =
        new KeyMaterial(new long[]{}).toString();

    private static final String missingExpiryMessage =
        new KeyMaterial(new long[]{}).toString();

    private static final String missingEditionMessage =
        new KeyMaterial(new long[]{}).toString();

    private static final String standardEditionType =
        new KeyMaterial(new long[]{2551105885398955841L, -4039793909395932898L, -5818570006355729344L}).toString();

    private static final String trialEditionType =
        new KeyMaterial(new long[]{-6242285263278214240L, 2664245870371258693L}).toString();

    /**
     * Construct a Licence Manager.
     */
    public LicenceManager() {
    }

    /**
     * Construct a Licence Manager.
     * @param info the ProductInfo instance
     */
    public LicenceManager(ProductInfo info) {
        setLicenceInfo(info);
    }

    /**
     * Get the ProductInfo associated with this licence manager.
     * @return The ProductInfo instance.
     */
    public ProductInfo getLicenceInfo() {
        return licenceInfo;
    }

    /**
     * Set the ProductInfo for a licence manager.
     * @param productInfo The ProductInfo instance.
     * @exception NullPointerException If productInfo or its product name is null.
     */
    public synchronized void setLicenceInfo(ProductInfo productInfo) throws NullPointerException {
        if (productInfo == null) {
            throw new NullPointerException(strings[12]);
        }
        if (productInfo.getProductName() == null) {
            throw new NullPointerException(strings[11]);
        }
        licenceInfo = productInfo;
    }

    /**
     * Verify the licence for a product.
     */
    public void verifyLicence() throws SecurityException,
    ComparisonFailure,
    ConfigFailure {

        final Comparator2 factory = loadLicence();

        factory.load();
    }

    public Comparator2 loadLicence() throws ComparisonFailure, ConfigFailure {

        final Properties p = new Properties();
        InputStream in = null;

        // The search order is:
        // 1 - a resource on the classpath.
        // 2 - a binary entry in the system preferences.
        // 3 - a file in the directory of the code source.
        // 4 - a binary entry in the user preferences.
        // 5 - a file in the directory named by a system property.

        // 1 - Look for the licence as a resource.
        in = this.getClass().getResourceAsStream(strings[5]);
        if (in == null)
        {
            try
            {
                in = Thread.currentThread().getContextClassLoader().getResourceAsStream(strings[8]);
            }
            catch (java.lang.SecurityException se) { in = null; }
        }
        if (in != null) { fromClasspath = true; }

        // 2 - If there's no resource, try the system preference tree.
        if (in == null)
        {
            try {
                // The preference node is located through the package of a class loaded by name.
                final byte[] licence;
                if (Preferences.systemRoot().nodeExists(strings[3]))
                {
                    licence = Preferences.systemNodeForPackage(
                        (cachedClass == null ? cachedClass = loadClass(strings[7]) : cachedClass)).getByteArray(strings[2], new byte[0]);
                    in = licence.length == 0 ? null : new ByteArrayInputStream(licence);
                }
            }
            catch (BackingStoreException bse) { in = null; }
            catch (java.lang.SecurityException se) { in = null; }
        }

        // 3 - If we've not found one, try the directory of the code source.
        if (in == null)
        {
            final URL loc = this.getClass().getProtectionDomain().getCodeSource().getLocation();
            if (loc != null)
            {
                String path = null;
                try
                {
                    path = URLDecoder.decode(loc.getPath(), strings[4]);
                }
                catch (UnsupportedEncodingException uee) { }

                final File f = new File(path);

                final File path_file = new File(f.getParentFile(), strings[10]);
                try { in = new FileInputStream(path_file); }
                catch (FileNotFoundException e) { in = null; }
            }
        }
        if (in != null) { fromCodeSource = true; }

        // 4 - If we've not found one, try the user preference tree.
        if (in == null)
        {
            try {
                // Try the user-level Pref for a key
                final byte[] licence;
                if (Preferences.userRoot().nodeExists(strings[3]))
                {
                    licence = Preferences.userNodeForPackage(
                        (cachedClass == null ? cachedClass = loadClass(strings[7]) : cachedClass)).getByteArray(strings[2], new byte[0]);
                    in = licence.length == 0 ? null : new ByteArrayInputStream(licence);
                }
            }
            catch (BackingStoreException bse) { in = null; }
            catch (java.lang.SecurityException se) { in = null; }
        }

        // 5 - If we've still not found one, try the directory named by the system property.
        if (in == null)
        {
            final java.io.File dir = new java.io.File(System.getProperty(strings[9]));
            final java.io.File file = new java.io.File(dir, strings[10]);
            try { in = new FileInputStream(file); }
            catch (FileNotFoundException e) { in = null; }
        }

        // There isn't a key, nowhere left to look.
        if (in == null)
        {
            throw new ComparisonFailure();
        }

        // We've found a licence, so load it.
        try
        {
            p.load(in);
        }
        catch (final IOException e)
        {
            throw new ConfigFailure(strings[6]);
        }

        final Comparator2 f = new Comparator2();
        f.load(p);
        return f;
    }

    /**
     * Load and validate the licence for a product.
     * @return The loaded Comparator2 object
     * @throws ComparisonFailure if no licence could be found
     */
    public final synchronized Comparator2 loadAndValidate()
        throws ComparisonFailure,
            ConfigFailure,
            LicenceTypeException {
        final Comparator2 f = loadLicence();

        validate(f);
        return f;
    }

    /**
     * checks that the licence is valid for this product
     * @param f the comparator
     * @throws ConfigFailure
     * @throws LicenceTypeException if licence type is invalid for this usage
     * @throws ProcessorLimitException if machine has more processors than licence runs on
     */
    public synchronized void validate(final Comparator2 f)
        throws ConfigFailure,
            LicenceTypeException {

        final ProductInfo pi = getLicenceInfo();

        if (!pi.getProductName().equals(f.getProductName()))
        {
            // Product name does not match, fail the licence.
            throw new ConfigFailure(productMismatchMessage);
        }

        if (f.getProductCode() == null)
        {
            // No Product Code on file, fail the licence.
            throw new ConfigFailure(missingProductCodeMessage);
        }

        if (f.getCustomer() == null)
        {
            // No Customer on file, fail the licence.
            throw new ConfigFailure(missingCustomerMessage);
        }

        if (f.getExpiry() == null)
        {
            // No Expiry on file, fail the licence.
            throw new ConfigFailure(missingExpiryMessage);
        }

        if (f.getEdition() == null)
        {
            // No Edition on file, fail the licence.
            throw new ConfigFailure(missingEditionMessage);
        }

        // Reject use before the not-before date.
        final Date now = new Date();
        final Date notBefore = f.getNotBefore();
        if ((notBefore != null) && (now.before(notBefore))) {
            throw new com.lorsatia.codec.LicenceNotYetValidException(notBefore);
        }

        // Reject use after the not-after date.
        final Date notAfter  = f.getNotAfter();
        if ((notAfter  != null) && (now.after(notAfter))) {
            throw new com.lorsatia.codec.LicenceExpiredException(notAfter);
        }

        // A standard or trial edition licence must not come from the classpath.
        if ((f.getEdition().equals(standardEditionType) || f.getEdition().equals(trialEditionType)) && fromClasspath) {
            throw new com.lorsatia.codec.LicenceTypeException(strings[0], f.getEdition());
        }

        // A standard edition licence must not be found at or before the code source directory.
        if (f.getEdition().equals(standardEditionType) && fromCodeSource) {
            throw new com.lorsatia.codec.LicenceTypeException(strings[1], f.getEdition());
        }

        // We have a processor limit, so check it.
        if (f.getMaxProcessors() != -1)
        {
            final int count = Runtime.getRuntime().availableProcessors();

            // Got too many, as far as the limit goes.
            if (count > f.getMaxProcessors())
            {
                throw new ProcessorLimitException(f.getMaxProcessors());
            }
        }
        
        // Same major number with a larger minor number, or a larger major number, is not covered
        if ((pi.getMajorVersion() == f.getMajorVersion() && pi.getMinorVersion() > f.getMinorVersion()) ||
            (pi.getMajorVersion() > f.getMajorVersion()))
        {
            throw new VersionMismatchException(f.getMajorVersion() + "" + f.getMinorVersion(),
            			pi.getMajorVersion() + "" + pi.getMinorVersion() + (pi.getBuildTag().equals("") ? "" : "" + pi.getBuildTag()));
        }
    }

    // Class whose package locates the preferences node
    static Class cachedClass = null;

    static Class loadClass(String name) {
        try {
            try {
                return Class.forName(name);
            } catch (java.lang.ClassNotFoundException x) {
                throw (java.lang.NoClassDefFoundError)(new java.lang.NoClassDefFoundError().initCause(x));
            }
        }
        catch(final java.lang.Throwable t) { throw rethrow(t); }
    }

    static private final String[] strings = new String[] {
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")),
        unmask(toCharBuffer("")) };

    static private char[] toCharBuffer(String str) {
        final char[] carray = str.toCharArray();
        if (carray.length == 1) carray[0] ^= 'Q';
        return carray;
    }

    static private String unmask(final char[] carray) {
        char[] array = carray;
		for (int i = 0, len = array.length; i < len; ++i) {
            array[i] ^= ((i % 5) == 0 ? 29 :
		                    (i % 5) == 1 ? 48 :
                            (i % 5) == 2 ? 46 :
                            (i % 5) == 3 ? 49 :
                                           81);
        }
        return new String(array).intern();
    }

    static private <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
}
