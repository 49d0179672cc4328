/*
 * Checks that JwtHeader writes its JSON in a fixed member order and in base64url form and parses
 * that form back unchanged, then that certificate chains carried in an x5c array are read,
 * rewritten as DER base64 and checked by JoseHeader.verifyChain. Certificates are built with
 * Bouncy Castle from RSA keys generated on each run.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class JoseHeaderTest {

    @Test
    void headerEncodesAndParsesBack() throws Exception {
        JwtHeader header = new JwtHeader();
        header.setType("JWT");
        header.setKeyId("k\"1");
        header.setCritical("[\"exp\"]");
        header.setX5tEncoded("q83vEjRWeJA=");
        // Bytes fb ff are the bits 111110 111111 1111, which base64url without padding maps to
        // "-", "_" and "8".
        header.setIv(new byte[] { (byte) 0xfb, (byte) 0xff });
        header.addParam("n", "5", 1);
        // Members follow a fixed order, not the order the setters ran; alg defaults to RS256, the
        // quote in the key id is escaped, x5t is re-encoded as base64url without padding, and type
        // 1 writes the value 5 unquoted.
        String json = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"crit\":[\"exp\"],\"kid\":\"k\\\"1\",\"x5t\":\"q83vEjRWeJA\",\"iv\":\"-_8\",\"n\":5}";
        assertEquals(json, header.toString());
        TextBuffer encoded = new TextBuffer();
        header.writeTo(encoded);
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes("UTF-8")), encoded.getText());

        JwtHeader parsed = new JwtHeader();
        parsed.setPayload(encoded.getText());
        assertEquals(json, parsed.toString());
        TextBuffer again = new TextBuffer();
        parsed.writeTo(again);
        // Parsing and writing again yields the same encoded text.
        assertEquals(encoded.getText(), again.getText());

        header.reset();
        // reset keeps only the default alg.
        assertEquals("{\"alg\":\"RS256\"}", header.toString());
        Vector params = new Vector();
        JoseHeader.addEntry(params, "b", "true", 1);
        header.setParams(params);
        assertEquals("{\"alg\":\"RS256\",\"b\":true}", header.toString());
        assertThrows(JoseException.class, () -> header.setX5tEncoded("%%%"));
    }

    /**
     * Issues a certificate valid from a minute ago to an hour ahead, with a critical basic
     * constraints extension stating whether it is a CA; the serial comes from the clock.
     */
    private static X509Certificate issue(String subject, KeyPair key, String issuer, PrivateKey signer, boolean ca) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60_000), new Date(System.currentTimeMillis() + 3_600_000), new X500Name(subject), key.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static String pem(X509Certificate c) throws Exception {
        // The MIME encoder breaks lines with CRLF, matching the armor lines around it.
        return "-----BEGIN CERTIFICATE-----\r\n" + Base64.getMimeEncoder().encodeToString(c.getEncoded()) + "\r\n-----END CERTIFICATE-----";
    }

    @Test
    void certificatesAreReadWrittenAndVerified() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKey = generator.generateKeyPair();
        KeyPair leafKey = generator.generateKeyPair();
        X509Certificate ca = issue("CN=Test CA", caKey, "CN=Test CA", caKey.getPrivate(), true);
        X509Certificate leaf = issue("CN=leaf", leafKey, "CN=Test CA", caKey.getPrivate(), false);
        String leafDer = Base64.getEncoder().encodeToString(leaf.getEncoded());
        String caDer = Base64.getEncoder().encodeToString(ca.getEncoded());

        JsonWriter reader = new JsonWriter(null, null);
        reader.setInput("{\"alg\":\"RS256\",\"x5c\":[\"" + leafDer + "\",\"" + caDer + "\"]}");
        JwtHeader header = new JwtHeader();
        // JsonWriter serves as the reader of the input text here; after the x5c array is read, its
        // path reads /json.
        header.readCertificates(reader);
        assertEquals(2, header.getCertificates().size());
        assertEquals("/json", reader.getPath());
        TextBuffer array = new TextBuffer();
        JoseHeader.writeCertificateArray(header.getCertificates(), array);
        assertEquals("[\"" + leafDer + "\",\"" + caDer + "\"]", array.getText());
        StringList unixPem = new StringList();
        unixPem.add(pem(leaf).replace("\r\n", "\n"));
        TextBuffer unixArray = new TextBuffer();
        JoseHeader.writeCertificateArray(unixPem, unixArray);
        // The LF-only PEM still yields the same single-line DER base64.
        assertEquals("[\"" + leafDer + "\"]", unixArray.getText());

        Certificate signer = new Certificate(9, pem(leaf), "", "*");
        assertArrayEquals(leaf.getEncoded(), signer.getEncoded());
        header.addCertificateHeader(caDer);
        // Verification succeeds with the leaf signed by the CA and the CA supplied as a
        // certificate header; after reset there are no certificates and it throws.
        JoseHeader.verifyChain(signer, header.getCertificates(), header.getCertificateHeaders(), 16);
        header.reset();
        assertThrows(JoseException.class, () -> JoseHeader.verifyChain(signer, header.getCertificates(), header.getCertificateHeaders(), 0));

        KeyPair otherKey = generator.generateKeyPair();
        X509Certificate other = issue("CN=Other", otherKey, "CN=Other", otherKey.getPrivate(), true);
        Vector<Certificate> wrongTrust = new Vector<>();
        wrongTrust.add(new Certificate(9, Base64.getEncoder().encodeToString(other.getEncoded()), "", "*"));
        JoseException e = assertThrows(JoseException.class,
                () -> JoseHeader.verifyChain(signer, new StringList(), wrongTrust, 0));
        // With only an unrelated self-signed certificate in the third argument the error code is
        // 401; an empty list also throws.
        assertEquals(401, e.getCode());
        assertThrows(JoseException.class, () -> JoseHeader.verifyChain(signer, new StringList(), new Vector(), 0));
    }
}
