/*
 * Keeps a table from names to values for one comparison, handing out generated numeric strings
 * when a name arrives with a blank value or with a value that another name already holds. init
 * seeds the table from a fixed string table and adds two more entries when the options ask for
 * strict order. The first value-less name seen becomes the default key, which lookupValue and
 * lookupKey treat as bound to the empty string in prefix mode 2. lookupValue is a plain map get,
 * while lookupKey is the reverse lookup and scans the entries linearly.
 */
package com.lorsatia.compare;

import com.lorsatia.api.CategorizedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrefixMap
    extends HashMap
{
    /**
     * Source of generated values: nextKey post-increments it, so generated values run "0", "1",
     * "2" in order of use and never repeat within one map.
     */
    private int            counter    = 0;
    
    private static final String EMPTY = "";
    
    // if a name is bound to null(i.e. mapped to "" by this class) then
    // the name (key)is set here so that if the name is referenced the empty string can
    // be returned instead of null.
    private String         defaultKey;
    
    private ComparisonContext          context;
    
    /**
     * Fixed string table, indexed by position in init; each entry is built once at class load by
     * the two helpers at the bottom.
     */
    private static final String[] strings = { unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars(""))
    };
    
    private String nextKey(){
      return EMPTY+counter++;
    }

    public PrefixMap(ComparisonContext comparisonContext)
    {
        this.context  = comparisonContext;
    }
    
    public void init()
    {
      
        // Order matters: the first call whose value is blank claims the default key, so the
        // entries added here take precedence over any later addMapping calls.
        addMapping(strings[3], strings[2],true);
        addMapping(strings[1], strings[0],true);

        if (context.getOptions().isStrictOrder())
        {
            addMapping(strings[5], strings[4],true);
            addMapping(strings[7], strings[6],true);
        }
    }
    
    /**
     * The first binding of a name wins and repeats are ignored. Example with defaultKey unset:
     * addMapping("a", "", true) only records a as the default key; a later addMapping("b", "",
     * false) skips that step and stores b -> "0" from the counter.
     */
    public synchronized void addMapping(String ln, String ns, boolean genPrefixIfFree)
    {
    	boolean aItr = CategorizedException.traceEnabled;
        if ((ns == null || ns.trim().equals(EMPTY)) && defaultKey == null && genPrefixIfFree)
        {
            defaultKey = ln;
            if(!aItr){
              return;
            }
        }
        if (containsKey(ln))
        {
            return;
        }
        // A blank value, or one already bound to some name, cannot be stored as given, so the name
        // gets a generated value instead; values put into the map are therefore never null.
        if (ns == null || ns.trim().equals(EMPTY)|| containsValue(ns))
        {
            // A blank name while a default key is pending turns that key into a real entry with a
            // generated value, then sets defaultKey to the empty string, so this happens at most
            // once per map.
            if((ln == null || ln.trim().equals(EMPTY)) && defaultKey != null && !defaultKey.equals(EMPTY)){
              put(defaultKey, nextKey());
              defaultKey = EMPTY;
              if(!aItr){
                return;
              }
            }
            // Blank names and the default key itself are not given a generated value on this path.
            if(ln == null || ln.trim().equals(EMPTY)
               ||ln.equals(defaultKey)){
              return;
            }
            put(ln, nextKey());
            if(!aItr){
              return;
            }
        }
        // Only reached with a non-blank value that no name holds yet.
        put(ln, ns);
    }
    
    public String getDefaultKey()
    {
        return defaultKey;
    }
    
    // in prefix mode 2 the default key maps to the empty string
    public String lookupValue(String ln, int prefixMode)
    {
        // ln must be non-null, since ln.equals is called on it.
        if (prefixMode == 2 && ln.equals(defaultKey))
        {
            return EMPTY;
        }
        return (String)get(ln);
    }
    
    // the empty string gives the default key in prefix mode 2, else null
    public String lookupKey(String ns, int prefixMode)
    {
      boolean aItr = CategorizedException.traceEnabled;
        // ns must be non-null. The empty value is answered from defaultKey instead of by scanning,
        // because the empty string is never stored as a value.
        if (ns.equals(EMPTY))
        {
            if (defaultKey != null && prefixMode == 2) return defaultKey;
            return null;
        }
        Set entries = entrySet();
        // Returns the key of the first entry found whose value equals ns; HashMap iteration order
        // is unspecified, so if two names held the same value the result would not be fixed.
        for (Iterator i = entries.iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            
            if (entry.getValue().equals(ns))
            {
              return (String)entry.getKey();
            }
            if(aItr){
              break;
            }
        }
        return null;
    }
    
    /**
     * Flips the bits of a single-character input with a fixed constant; inputs of any other length
     * come back unchanged. toCharArray yields a new array, so the argument string is not altered.
     */
    private static char[] toMaskedChars(String str){char[] asChars = str.toCharArray();if(asChars.length == 1){asChars[0] = (char)(asChars[0]^126);}return asChars;}
    /**
     * XORs each character in place with one of five constants chosen by its position modulo 5,
     * then interns the result so that equal table entries share one String instance.
     */
    private static String unmask(char[] chars){
       char[] workingChars = chars;
       int i = 0;
       for( int l = workingChars.length;i < l;i++){
            workingChars[i] = (char)(workingChars[i]^(0==(i%5)?57:(1==(i%5)?40:(2==(i%5)?49:(3==(i%5)?4:126)))));
       }
       return (new String(workingChars)).intern();}
}
