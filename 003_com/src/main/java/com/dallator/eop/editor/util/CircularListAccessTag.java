/*
 * Package-private empty marker class with no fields or methods.
 */
package com.dallator.eop.editor.util;

class CircularListAccessTag {}
