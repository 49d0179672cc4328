/*
 * Keeps one shared, synchronized map from each expression or field object to the text its toString
 * gave the first time it was formatted.
 */
package VelroRia;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The SQL text of query elements, formatted once each.
 */
public class ElementCache {

    private static final ElementCache INSTANCE = new ElementCache();

    /**
     * Keys are compared by identity, so equal but distinct objects get separate entries. An
     * object's later changes never alter its cached text.
     */
    private final Map<Object, String> texts = new IdentityHashMap<>();

    public static ElementCache getInstance() {
        return INSTANCE;
    }

    public synchronized String formatExpression(Expression expression) {
        return texts.computeIfAbsent(expression, Object::toString);
    }

    public synchronized String formatField(FieldDescriptor field) {
        return texts.computeIfAbsent(field, Object::toString);
    }
}
