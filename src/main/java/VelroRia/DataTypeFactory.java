package VelroRia;

/**
 * The JSON kind ({@link JsonLevel}) a value of a type name is written as.
 */
public class DataTypeFactory {

    public static int create(String typeName, RequestContext context) {
        // Names match in any case; any other name, dates included, is written as a string. A null
        // name throws.
        switch (typeName.toUpperCase()) {
        case "INT":
        case "INTEGER":
        case "LONG":
        case "DOUBLE":
        case "DECIMAL":
            return JsonLevel.NUMBER;
        case "BOOLEAN":
            return JsonLevel.BOOLEAN;
        default:
            return JsonLevel.STRING;
        }
    }
}
