package VelroRia;

/**
 * State kept between statements, by key.
 */
public class StateStore extends java.util.HashMap<String, Object> {
}
