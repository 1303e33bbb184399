package com.lorsatia.codec;

/**
 * A licence was found but is not valid for this product.
 */
public class ConfigFailure extends Exception {

    public ConfigFailure(String message) {
        super(message);
    }
}
