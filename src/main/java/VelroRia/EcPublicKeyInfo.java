/*
 * Encodes an EC public key as a DER sequence that holds the algorithm identifier sequence and the
 * key bytes written with tag 3, DER's BIT STRING; tag 48 is the SEQUENCE tag.
 */
package VelroRia;

class EcPublicKeyInfo extends Statement
{
  String curveOid;
  byte[] publicKey;

  public EcPublicKeyInfo()
  {
    this.tag = 48;
  }

  @Override
  public void writeTo(DerWriter stream)
    throws EncodingException
  {
    // algorithm identifier: id-ecPublicKey followed by the curve OID
    DerWriter header = new DerWriter();
    header.startSequence();
    header.writeOid("1.2.840.10045.2.1");
    header.writeOid(this.curveOid);

    DerWriter key = new DerWriter();
    key.startSequence();
    key.writeRaw(header.toByteArray());
    key.writeBytes(this.publicKey, 3);

    stream.writeRaw(key.toByteArray());
  }
}
