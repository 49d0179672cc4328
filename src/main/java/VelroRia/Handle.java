package VelroRia;

/**
 * A handle to an open resource of the driver.
 */
public class Handle {
}
