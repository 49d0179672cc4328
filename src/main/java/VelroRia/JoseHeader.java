/*
 * Holds the header fields of a JOSE object plus extra parameters and certificate data, and turns
 * them into JSON header text and an encoded form. Setters fill TextBuffer fields; toString
 * collects the non-empty ones, after the entries the subclass adds through addHeaderEntries, into
 * HeaderEntry records and writes them with a JsonWriter, unless a pre-encoded payload was set, in
 * which case that payload is decoded and returned. writeTo yields the encoded text, and static
 * helpers build entries, write an x5c array and verify a certificate chain. reset returns every
 * field to empty.
 */
package VelroRia;

import java.util.Vector;

abstract class JoseHeader extends HeaderBase
{
   private TextBuffer contentType = new TextBuffer();
   private TextBuffer critical = new TextBuffer();
   private TextBuffer jwk = new TextBuffer();
   private TextBuffer jku = new TextBuffer();
   private TextBuffer kid = new TextBuffer();
   private TextBuffer type = new TextBuffer();
   private TextBuffer x5c = new TextBuffer();
   private TextBuffer x5t = new TextBuffer();
   private TextBuffer x5tS256 = new TextBuffer();
   private TextBuffer x5u = new TextBuffer();
   private TextBuffer iv = new TextBuffer();
   private TextBuffer tag = new TextBuffer();
   /**
    * Already-encoded header text; when set it takes precedence over every other field in toString
    * and writeTo.
    */
   private TextBuffer payload = new TextBuffer();
   /**
    * HeaderEntry objects, written after the standard fields in toString.
    */
   private Vector extraParams = new Vector();
   private StringList certificates = new StringList();
   private StringList requiredItems = new StringList();
   private StringList availableItems = new StringList();
   private Vector certificateHeaders = new Vector();
   /**
    * Protected so subclasses can read the certificate set through setCertificate.
    */
   protected Certificate certificate = null;

   public JoseHeader() {
      this.resetState();
   }

   public void setContentType(String value) {
      this.contentType.setText(value);
   }

   public void setCritical(String value) {
      this.critical.setText(value);
   }

   public void setJwk(String value) {
      this.jwk.setText(value);
   }

   public void setJku(String value) {
      this.jku.setText(value);
   }

   public void setKeyId(String value) {
      this.kid.setText(value);
   }

   public String getKeyId() {
      return this.kid.getText();
   }

   public void setType(String value) {
      this.type.setText(value);
   }

   public void setX5c(String value) {
      this.x5c.setText(value);
   }

   public void setX5t(String value) {
      this.x5t.setText(value);
   }

   /**
    * Unlike setX5t, the value is decoded and encoded again, so x5t holds it in Base64Util's output
    * form.
    */
   public void setX5tEncoded(String value) {
      encodeThumbprint(value, this.x5t);
   }

   public void setX5tS256(String value) {
      this.x5tS256.setText(value);
   }

   public void setX5tS256Encoded(String value) {
      encodeThumbprint(value, this.x5tS256);
   }

   public void setX5u(String value) {
      this.x5u.setText(value);
   }

   public void setIv(byte[] value) {
      this.iv.setBytes(value);
   }

   public byte[] getIv() {
      return this.iv.getBytes();
   }

   public void setTag(byte[] value) {
      this.tag.setBytes(value);
   }

   public byte[] getTag() {
      return this.tag.getBytes();
   }

   public void setPayload(String value) {
      this.payload.setText(value);
   }

   public StringList getCertificates() {
      return this.certificates;
   }

   public void addCertificate(String value) {
      this.certificates.add(value);
   }

   public void clearCertificates() {
      this.certificates.clear();
   }

   public Vector getCertificateHeaders() {
      return this.certificateHeaders;
   }

   public void addCertificateHeader(String value) {
      // Each value becomes a Certificate; verifyChain uses these as the trusted certificates.
      Certificate certificate = new Certificate(9, value, "", "*");
      this.certificateHeaders.add(certificate);
   }

   public void setCertificate(Certificate certificate) {
      this.certificate = certificate;
   }

   public void reset() {
      this.resetState();
   }

   public void addParam(String name, String value, int typeId) {
      addEntry(this.extraParams, name, value, typeId);
   }

   /**
    * Replaces current parameters with the elements of the given vector; later changes to that
    * vector do not reach this header. Elements must be HeaderEntry, since toString casts them.
    */
   public void setParams(Vector vector) {
      this.extraParams.clear();

      for(int i = 0; i < vector.size(); ++i) {
         this.extraParams.add(vector.get(i));
      }

   }

   /**
    * True when every required item occurs in availableItems; an empty requirement list is always
    * satisfied.
    */
   public boolean hasAllRequired() {
      if (this.requiredItems.size() > 0) {
         for(int i = 0; i < this.requiredItems.size(); ++i) {
            if (this.availableItems.indexOf(this.requiredItems.get(i)) < 0) {
               return false;
            }
         }
      }

      return true;
   }

   protected abstract void addHeaderEntries(Vector entries);

   @Override
   public String toString() {
      TextBuffer grid = new TextBuffer();
      if (this.payload.length() > 0) {
         Base64Util.decodeText(this.payload.getText(), grid);
         return grid.getText();
      } else {
         // Field order is fixed: subclass entries first, then typ, cty, crit, kid, jku, jwk, x5u,
         // x5t, x5t#S256, x5c, iv, tag and finally the extra parameters. Entries are not
         // de-duplicated, so an extra parameter reusing a standard name is written as a second
         // field.
         Vector entries = new Vector();
         this.addHeaderEntries(entries);
         if (this.type.length() > 0) {
            addEntry(entries, "typ", this.type.getText(), 2);
         }

         if (this.contentType.length() > 0) {
            addEntry(entries, "cty", this.contentType.getText(), 2);
         }

         if (this.critical.length() > 0) {
            // crit and x5c are added with type 1 and the other standard fields with type 2; the
            // type is passed unchanged to writeField.
            addEntry(entries, "crit", this.critical.getText(), 1);
         }

         if (this.kid.length() > 0) {
            addEntry(entries, "kid", this.kid.getText(), 2);
         }

         if (this.jku.length() > 0) {
            addEntry(entries, "jku", this.jku.getText(), 2);
         }

         if (this.jwk.length() > 0) {
            addEntry(entries, "jwk", this.jwk.getText(), 2);
         }

         if (this.x5u.length() > 0) {
            addEntry(entries, "x5u", this.x5u.getText(), 2);
         }

         if (this.x5t.length() > 0) {
            addEntry(entries, "x5t", this.x5t.getText(), 2);
         }

         if (this.x5tS256.length() > 0) {
            addEntry(entries, "x5t#S256", this.x5tS256.getText(), 2);
         }

         if (this.x5c.length() > 0) {
            addEntry(entries, "x5c", this.x5c.getText(), 1);
         }


         // iv and tag are held as raw bytes and only Base64-encoded here at output time.
         if (this.iv.length() > 0) {
            TextBuffer encoded = new TextBuffer();
            Base64Util.encode(this.iv.getBytes(), 0, this.iv.length(), encoded);
            addEntry(entries, "iv", encoded.getText(), 2);
         }

         if (this.tag.length() > 0) {
            TextBuffer encoded = new TextBuffer();
            Base64Util.encode(this.tag.getBytes(), 0, this.tag.length(), encoded);
            addEntry(entries, "tag", encoded.getText(), 2);
         }

         for(int i = 0; i < this.extraParams.size(); ++i) {
            HeaderEntry entry = (HeaderEntry)this.extraParams.get(i);
            addEntry(entries, entry.getName(), entry.getValue(), entry.getType());
         }

         JsonWriter writer = new JsonWriter(this, this);
         writer.beginObject();

         for(int i = 0; i < entries.size(); ++i) {
            HeaderEntry entry = (HeaderEntry)entries.get(i);
            writer.writeField(entry.getName(), entry.getValue(), entry.getType());
         }

         writer.endObject();
         grid.setText(writer.getOutput());
         return grid.getText();
      }
   }

   /**
    * A stored payload is copied as is; otherwise the JSON from toString is encoded.
    */
   public void writeTo(TextBuffer buffer) {
      if (this.payload.length() > 0) {
         buffer.assign(this.payload.getText(), this.payload.length());
      } else {
         Base64Util.encodeText(this.toString(), buffer);
      }
   }

   /**
    * Walks /json/x5c/[1], [2], ... using relative "../[n]" moves until one fails, wrapping each
    * value in PEM begin and end lines. With three elements, [1] to [3] are read and ../[4] ends
    * the loop. The writer's path is restored afterwards, and certificates is cleared even when no
    * element exists.
    */
   public void readCertificates(JsonWriter writer) {
      TextBuffer oldPath = new TextBuffer();
      TextBuffer newPath = new TextBuffer();
      TextBuffer buffer = new TextBuffer();
      String certStart = "-----BEGIN CERTIFICATE-----";
      String certEnd = "-----END CERTIFICATE-----";
      oldPath.setText(writer.getPath());
      writer.setPath("/json/x5c");
      int idx = 1;
      boolean find = writer.moveTo("/json/x5c/[1]");
      this.certificates.clear();

      while(find) {
         buffer.setText(certStart);
         buffer.appendChar('\n');
         buffer.append(writer.getValue());
         buffer.appendChar('\n');
         buffer.append(certEnd);
         this.certificates.add(buffer.getText());
         newPath.setText("../[");
         ++idx;
         newPath.appendInt(idx);
         newPath.appendChar(']');
         find = writer.moveTo(newPath.getText());
      }

      writer.setPath(oldPath.getText());
   }

   public static void addEntry(Vector headers, String name, String value, int typeId) {
      HeaderEntry entry = new HeaderEntry();
      entry.setName(name);
      entry.setValue(value);
      entry.setType(typeId);
      headers.add(entry);
   }

   /**
    * Strips PEM markers, line breaks and surrounding space from each certificate and writes them
    * as a quoted, comma-separated array; an empty list appends nothing, not even [].
    */
   public static void writeCertificateArray(StringList certificates, TextBuffer output) {
      if (certificates.size() != 0) {
         TextBuffer buffer = new TextBuffer();
         output.appendChar('[');

         for(int i = 0; i < certificates.size(); ++i) {
            if (i > 0) {
               output.appendChar(',');
            }

            output.appendChar('"');
            buffer.setText(certificates.get(i));
            buffer.replaceAll("-----BEGIN CERTIFICATE-----", "");
            buffer.replaceAll("-----END CERTIFICATE-----", "");
            buffer.replaceAll("\r\n", "");
            buffer.replaceAll("\n", "");
            buffer.trim();
            output.append(buffer.getText());
            output.appendChar('"');
         }

         output.appendChar(']');
      }
   }

   public static void verifyChain(Certificate certificate, StringList certificates
           , Vector certificateHeaders, int flags) {
      int localFlags = flags;
      if (certificateHeaders.size() > 0) {
         // AND with -17 clears only the bit worth 16, so flags 0x31 become 0x21 when certificate
         // headers exist.
         localFlags = flags & -17;
      }

      Certificate cert = certificate;
      // Several certificates are joined with CRLF into one Certificate carrying the original's
      // password; with one or none, the given certificate is verified as it is.
      if (certificates.size() > 1) {
         String text = "";

         for(int i = 0; i < certificates.size(); ++i) {
            text = text + certificates.get(i) + "\r\n";
         }

         cert = new Certificate(9, text, "", certificate.getPassword());
      }

      String trustedCerts = "";

      for(int i = 0; i < certificateHeaders.size(); ++i) {
         trustedCerts = trustedCerts + ByteArrays.encode(((Certificate)certificateHeaders.get(i)).getEncoded()) + "\r\n";
      }

      ChainVerifier verifier = new ChainVerifier();
      verifier.setTrustedCertificates(trustedCerts);
      verifier.setFlags(localFlags);
      verifier.setStrict(false);
      int rc = verifier.verify(cert, new String[1], new String[1]);
      // A non-zero result raises a 401 JoseException, adding the verifier's message when one
      // exists.
      if (rc != 0) {
         String message = ChainErrors.getMessage(rc);
         throw new JoseException(401, "Failed to verify the certificate chain" + (ByteArrays.isEmpty(message) ? "." : ": " + message));
      }
   }

   private void resetState() {
      this.contentType.clear();
      this.critical.clear();
      this.jwk.clear();
      this.jku.clear();
      this.kid.clear();
      this.type.clear();
      this.x5c.clear();
      this.x5t.clear();
      this.x5tS256.clear();
      this.x5u.clear();
      this.iv.clear();
      this.tag.clear();
      this.payload.clear();
      this.extraParams.clear();
      this.certificates.clear();
      this.certificateHeaders.clear();
      this.requiredItems.clear();
      this.availableItems.clear();
      this.certificate = null;
   }

   // Decodes the input and re-encodes it into the given buffer
   private void encodeThumbprint(String input, TextBuffer output) {
      TextBuffer buffer = new TextBuffer();
      output.clear();
      Base64Util.decode(input, buffer);
      Base64Util.encode(buffer.getBytes(), 0, buffer.length(), output);
   }
}
