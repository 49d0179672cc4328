package VelroRia;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Certificates opened from a store. Store type 9 is the certificates themselves: PEM text (one
 * or more) or one certificate as base64 DER. The first certificate is the one used.
 */
public class Certificate {

    private final String password;
    final List<X509Certificate> chain = new ArrayList<>();

    public Certificate(int storeType, String store, String password, String subject) {
        this.password = password;
        // Only type 9 is read; any other type fails before the store is looked at.
        if (storeType != 9) {
            throw new JoseException(0, "Certificate store type " + storeType + " is not supported.");
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // PEM text is read as it is; anything else is decoded as base64, and the MIME decoder
            // skips line breaks.
            byte[] data = store.contains("-----BEGIN") ? store.getBytes(StandardCharsets.US_ASCII)
                    : Base64.getMimeDecoder().decode(store);
            for (java.security.cert.Certificate c : factory.generateCertificates(new ByteArrayInputStream(data))) {
                chain.add((X509Certificate) c);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new JoseException(0, "Invalid certificate data: " + e.getMessage());
        }
        // A store with no certificate in it is refused, so chain.get(0) always has one.
        if (chain.isEmpty()) {
            throw new JoseException(0, "No certificate found in the store.");
        }
    }

    public String getPassword() {
        return password;
    }

    /**
     * The DER encoding of the certificate.
     */
    public byte[] getEncoded() {
        try {
            return chain.get(0).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new JoseException(e);
        }
    }
}
