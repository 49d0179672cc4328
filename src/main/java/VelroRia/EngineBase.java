package VelroRia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the protocol engines share: their settings by name, in any case, which their setters
 * write. A setting given as "Name=Value" goes through the engine's setter when it has one; a
 * name alone answers the setting's value. While the engine is initializing (or configuring),
 * its setters only record their values.
 */
abstract class EngineBase {

    public boolean initializing;
    public boolean configuring;
    /**
     * Case-insensitive: "Port" and "port" are one setting, and the last written wins.
     */
    private final Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    protected boolean starting() {
        return initializing || configuring;
    }

    protected void put(String name, Object value) {
        // A null value is stored as "null".
        settings.put(name, String.valueOf(value));
    }

    protected String text(String name) {
        // A missing setting reads as "", so number gives 0 and flag gives false.
        return settings.getOrDefault(name, "");
    }

    protected int number(String name) {
        String value = text(name).trim();
        // Text that isn't an int throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    protected boolean flag(String name) {
        // Only "true", in any case, is true.
        return Boolean.parseBoolean(text(name).trim());
    }

    protected Method setter(String name) {
        for (Method method : getClass().getMethods()) {
            // Takes the first public one-argument method, inherited ones included, whose name
            // matches in any case. getMethods has no fixed order, so with overloads either may be
            // found.
            if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Sets ("Name=Value") or answers ("Name") a setting; errors come back as their messages.
     */
    protected String configure(String setting) throws Exception {
        int eq = setting.indexOf('=');
        if (eq < 0) {
            // No '=' means a read; an unknown name answers "".
            return text(setting.trim());
        }
        String name = setting.substring(0, eq).trim();
        // Split at the first '=', so "Key=a=b" sets Key to "a=b".
        String value = setting.substring(eq + 1).trim();
        Method method = setter(name);
        if (method == null) {
            // With no setter, the text is stored as given.
            put(name, value);
            return "";
        }
        Class<?> type = method.getParameterTypes()[0];
        // A bad int or long throws NumberFormatException. byte[] uses the platform's default
        // charset. Any other type gets the String as it is.
        Object argument = type == int.class ? Integer.valueOf(value) : type == long.class ? Long.valueOf(value)
                : type == boolean.class ? Boolean.valueOf(value) : type == byte[].class ? value.getBytes() : value;
        try {
            method.invoke(this, argument);
        } catch (InvocationTargetException e) {
            // Unwrapped, so the caller sees the setter's own exception.
            throw (Exception) e.getCause();
        }
        return "";
    }
}
