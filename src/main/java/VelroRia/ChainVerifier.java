/*
 * Checks a certificate's chain with the JDK's PKIX validator. Trust anchors are built from the
 * configured base64 lines and, if flag 16 is set, from the JDK's default trust store. The
 * validator's exceptions become the small codes that ChainErrors turns into text. Setters hold the
 * configuration until verify reads it.
 */
package VelroRia;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Verifies a certificate chain (PKIX) up to the trusted certificates given (base64 DER, one a
 * line) and, with flag 16, the JDK's trusted authorities. Strict, it checks revocation too.
 * Answers 0 when the chain is valid, else a code that {@link ChainErrors} explains.
 */
public class ChainVerifier {

    private String trustedCertificates = "";
    private int flags;
    private boolean strict;

    public void setTrustedCertificates(String certificates) {
        this.trustedCertificates = certificates;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /**
     * @param subject Gets the subject of the certificate.
     * @param issuer Gets the issuer of the certificate.
     */
    public int verify(Certificate certificate, String[] subject, String[] issuer) {
        // Works on a copy so that removing anchors below doesn't change the Certificate's own
        // chain.
        List<X509Certificate> chain = new ArrayList<>(certificate.chain);
        // subject and issuer act as one-element out-parameters. They are filled before validation,
        // so the caller gets them even when the chain fails.
        subject[0] = chain.get(0).getSubjectX500Principal().getName();
        issuer[0] = chain.get(0).getIssuerX500Principal().getName();
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Splitting on whitespace allows lines, spaces or both between certificates. A leading
            // blank token is skipped by the empty check.
            for (String line : trustedCertificates.split("\\s+")) {
                if (!line.isEmpty()) {
                    X509Certificate trusted = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(Base64.getDecoder().decode(line)));
                    anchors.add(new TrustAnchor(trusted, null));
                    // A chain entry equal to an anchor is dropped, so the validated path stops
                    // below the anchor.
                    chain.remove(trusted);
                }
            }
            if ((flags & 16) != 0) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the JDK's default trust store.
                tmf.init((KeyStore) null);
                for (X509Certificate ca : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
                    anchors.add(new TrustAnchor(ca, null));
                }
            }
            // PKIXParameters throws on an empty anchor set, so this case is answered first as
            // untrusted.
            if (anchors.isEmpty()) {
                return 3;
            }
            PKIXParameters parameters = new PKIXParameters(anchors);
            // Revocation checking is on only in strict mode.
            parameters.setRevocationEnabled(strict);
            CertPathValidator.getInstance("PKIX").validate(factory.generateCertPath(chain), parameters);
            return 0;
        } catch (CertPathValidatorException e) {
            // Maps validator reasons to codes: no anchor gives 3, an expired or not-yet-valid
            // certificate gives 2, and anything else gives 1.
            if (e.getReason() == PKIXReason.NO_TRUST_ANCHOR) {
                return 3;
            }
            return e.getReason() == CertPathValidatorException.BasicReason.EXPIRED
                    || e.getReason() == CertPathValidatorException.BasicReason.NOT_YET_VALID ? 2 : 1;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Malformed base64 or certificate data, or a missing algorithm, gives the general code
            // 1.
            return 1;
        }
    }
}
