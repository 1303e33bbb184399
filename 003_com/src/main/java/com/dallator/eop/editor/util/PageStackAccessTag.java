/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dallator.eop.editor.util;

class PageStackAccessTag
{
}
