/*
 * ResultBase subclass that adds no members and overrides nothing.
 */
package VelroRia;

class EmptyResultBase extends ResultBase{

}
