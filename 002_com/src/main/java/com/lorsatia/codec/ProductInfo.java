package com.lorsatia.codec;

/**
 * Class for construction of an object to pass "private knowledge" of a product to
 * a LicenceManager
 */
public class ProductInfo {

    protected String productName = new KeyMaterial(new long[]{-6919805417246261030L, -4536937263618890975L, -924324776275687020L}).toString();

    /**
     * product name
     * @return name
     */
    public String getProductName() {
        return productName;
    }

    /**
     * major version
     * @return version number
     */
    public int getMajorVersion() {
        return 5;
    }

    /**
     * minor version
     * @return version number
    */
    public int getMinorVersion() {
        return 2;
    }

    /**
     * build tag, may be empty.
     * @return tag
    */
    public String getBuildTag() {
        return "3";
    }
}
