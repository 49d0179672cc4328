/*
 * Declares no members; every behaviour is inherited from Statement.
 */
package VelroRia;

class DefaultStatement extends Statement {
}
