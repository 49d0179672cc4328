package VelroRia;

/**
 * An expression that is true or false: a comparison or a logical combination.
 */
public abstract class BooleanExpression extends SelectItem {
}
