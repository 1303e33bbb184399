// Stand-in for the Netscape browser's privilege call (netscape.security.PrivilegeManager), which no JDK or
// registry has any more: outside that browser there is no privilege to ask for.
package netscape.security;

public final class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }
}
