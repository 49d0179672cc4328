package VelroRia;

/**
 * The parameters of a request, in order.
 */
public class ParameterList extends java.util.ArrayList<QueryParameter> {
}
