/*
 * Turns a code from ChainVerifier.verify into a message: 0 gives an empty string, and any code
 * other than 2 or 3 gives the general message.
 */
package VelroRia;

/**
 * The messages of {@link ChainVerifier}'s answers.
 */
public class ChainErrors {

    public static String getMessage(int code) {
        switch (code) {
        case 0:
            return "";
        case 2:
            return "a certificate has expired or is not yet valid.";
        case 3:
            return "the chain does not end at a trusted certificate.";
        default:
            return "the chain is not valid.";
        }
    }
}
