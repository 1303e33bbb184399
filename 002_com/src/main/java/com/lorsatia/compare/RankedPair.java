/*
 * Pairs two ElementNode values with an integer rank so pairs can be sorted best-first and matched
 * without regard to which side each node sits on. Equality and hashing ignore rank, while ordering
 * uses rank first and then falls back to the nodes' own ordering.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;

class RankedPair implements Comparable {

    private ElementNode first, second;

    private int rank;

    RankedPair(final ElementNode first, final ElementNode second) {
        this.first = first;
        this.second = second;
        this.rank = 0;
    }

    public ElementNode getFirst() {
        return this.first;
    }

    public ElementNode getSecond() {
        return this.second;
    }

    public void setRank(int newRank) {
        this.rank = newRank;
    }

    /**
     * When both first nodes share an owner (compared by reference), the nodes are matched position
     * by position; otherwise they are matched crosswise, so (a,b) equals (b,a) when a and b have
     * different owners.
     */
    public boolean equals(Object other) {
        if (other instanceof RankedPair) {
            final RankedPair otherRankedPair = (RankedPair) other;
            boolean thisOrder = first.getOwner() == otherRankedPair.first.getOwner();
            if (thisOrder) {
                return first.equals(otherRankedPair.first) && second.equals(otherRankedPair.second);
            } else {
                return first.equals(otherRankedPair.second) && second.equals(otherRankedPair.first);
            }           
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Multiplying the two hashes gives the same result in either order, which matches the
        // swapped-pair equality; the int product may wrap.
        int hc = first.hashCode();
        hc = hc * second.hashCode();
        return hc;
    }

    public String toString() {        
        return first + "" + second + "" + rank;
    }

    // sort into descending order via rank
    public int compareTo(Object other) {
        if (other instanceof RankedPair) {
            final RankedPair otherRankedPair = (RankedPair) other;
            // A lower rank returns 1, so with ranks 5 and 3 the rank-5 pair sorts first; equal
            // ranks fall back to first, then second.
            if (rank < otherRankedPair.rank) {
                return 1;
            } else if (rank == otherRankedPair.rank) {
                if (first.compareTo(otherRankedPair.first) == 0) {
                    return second.compareTo(otherRankedPair.second);
                }
                return first.compareTo(otherRankedPair.first);
            } else {
                return -1;
            }
        } else {
            // A null argument fails the instanceof test and then throws NullPointerException at
            // getClass.
            throw new ClassCastException(encodedStrings[1] + other.getClass().getName() +encodedStrings[0]);
        }
    }

    private static final String[] encodedStrings =
    {
        decodeString(stringToChars("")),
        decodeString(stringToChars(""))
    };
    // single-character strings get an extra XOR before decoding
    private static char[] stringToChars(String inString) {
        char[] result = inString.toCharArray();
        if (result.length == 1) {
            result[0] ^= 0x47;
        }
        return result;
    }
    // XOR each character with a key cycling over five values
    private static String decodeString(char[] inString) {
        char[] result = inString;
        int len = result.length;
        for (int i = 0; i < len; i++) {
            // Index 7 gives 7%5 = 2, so the key is 0x13; a single character gets 0x47 in
            // stringToChars and then 0x3b here.
            result[i] ^= i%5==3 ? 0x79 : i%5==0 ? 0x3b : i%5==1 ? 0x13 : i%5==2 ? 0x13 : 0x47;
        }
        return new String(result).intern();
    }
}
