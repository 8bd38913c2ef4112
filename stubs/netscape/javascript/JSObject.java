package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

// Stands in for the browser's netscape.javascript.JSObject, as JsBridge uses it: getWindow gives the
// window object of the page that holds the applet (one per applet), and call runs the named method
// of that window with the arguments. There is no browser: the page's methods are those registered
// on its window with register.
public class JSObject {
    private static final Map<Applet, JSObject> windows = new HashMap<Applet, JSObject>();
    private final Map<String, Function<Object[], Object>> methods = new HashMap<String, Function<Object[], Object>>();

    public static JSObject getWindow(Applet applet) {
        return windows.computeIfAbsent(applet, a -> new JSObject());
    }

    public Object call(String method, Object[] args) {
        // Unknown methods throw NullPointerException here, not the browser's JSException.
        return methods.get(method).apply(args);
    }

    public void register(String name, Function<Object[], Object> method) {
        methods.put(name, method);
    }
}
