/*
 * Declares no members of its own; all behaviour comes from Handle.
 */
package VelroRia;

public class ConnectionHandle extends Handle {
}
