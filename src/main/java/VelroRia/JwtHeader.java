package VelroRia;

import java.util.Vector;

/**
 * The JOSE header of a JWT signed with RS256 (RSA PKCS #1 v1.5 with SHA-256).
 */
class JwtHeader extends JoseHeader {

    @Override
    protected void addHeaderEntries(Vector entries) {
        // Only the alg entry is added, and it is always RS256.
        addEntry(entries, "alg", "RS256", 2);
    }
}
