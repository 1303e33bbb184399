/*
 * Stand-in for the browser's JavaScript window object that a Java plug-in hands an applet (LiveConnect).
 * It prints each call it gets and keeps the calls so a host or a test can read them back.
 */
package browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

public class PageWindow extends JSObject {

    public final List<String> calls = new ArrayList<>();
    private final Map<String, Object> members = new HashMap<>();

    private synchronized Object log(String call) {
        calls.add(call);
        System.out.println("window." + call);
        return null;
    }

    public Object call(String methodName, Object... args) {
        return log(methodName + Arrays.deepToString(args == null ? new Object[0] : args));
    }

    public Object eval(String s) {
        return log("eval(" + s + ")");
    }

    public Object getMember(String name) {
        log("getMember(" + name + ")");
        return members.get(name);
    }

    public void setMember(String name, Object value) {
        log("setMember(" + name + ", " + value + ")");
        members.put(name, value);
    }

    public void removeMember(String name) {
        log("removeMember(" + name + ")");
        members.remove(name);
    }

    public Object getSlot(int index) {
        return getMember(Integer.toString(index));
    }

    public void setSlot(int index, Object value) {
        setMember(Integer.toString(index), value);
    }
}
