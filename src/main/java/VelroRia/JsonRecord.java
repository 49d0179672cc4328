package VelroRia;

/**
 * A row of the JSON answer to an exporter's request.
 */
public class JsonRecord extends Row {
}
