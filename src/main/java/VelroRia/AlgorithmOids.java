/*
 * Maps algorithm names to dotted OID strings and back through one fixed table, searched linearly
 * in declaration order. Several names share an OID, so the reverse lookup returns whichever name
 * comes first, and both lookups hand back unmatched input unchanged.
 */
package VelroRia;

class AlgorithmOids
{
  public String name = "";
  public String oid = "";
  /**
   * Order matters for nameFromOid: the RC2 variants share 1.2.840.113549.3.2, DES and DESCBC share
   * 1.3.14.3.2.7, and the SHA digests appear with and without a hyphen, so the earliest entry of
   * each group is the name reported.
   */
  private static final AlgorithmOids[] ALGORITHMS = { new AlgorithmOids("RC2", "1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC40", "1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC64", "1.2.840.113549.3.2"), new AlgorithmOids("RC2CBC128", "1.2.840.113549.3.2"), new AlgorithmOids("SHA1", "1.3.14.3.2.26"), new AlgorithmOids("MD2", "1.2.840.113549.2.2"), new AlgorithmOids("MD5", "1.2.840.113549.2.5"), new AlgorithmOids("MD2RSA", "1.2.840.113549.1.1.2"), new AlgorithmOids("MD4RSA", "1.2.840.113549.1.1.3"), new AlgorithmOids("MD5RSA", "1.2.840.113549.1.1.4"), new AlgorithmOids("SHA1RSA", "1.2.840.113549.1.1.5"), new AlgorithmOids("RC2CBC", "1.2.840.113549.3.2"), new AlgorithmOids("RC4", "1.2.840.113549.3.4"), new AlgorithmOids("DES", "1.3.14.3.2.7"), new AlgorithmOids("3DES", "1.2.840.113549.3.7"), new AlgorithmOids("DESCBC", "1.3.14.3.2.7"), new AlgorithmOids("3DESCBC", "1.2.840.113549.3.7"), new AlgorithmOids("DES_EDE3_CBC", "1.2.840.113549.3.7"), new AlgorithmOids("AES", "2.16.840.1.101.3.4.1.2"), new AlgorithmOids("AESCBC128", "2.16.840.1.101.3.4.1.2"), new AlgorithmOids("AESCBC192", "2.16.840.1.101.3.4.1.22"), new AlgorithmOids("AESCBC256", "2.16.840.1.101.3.4.1.42"), new AlgorithmOids("AESGCM", "2.16.840.1.101.3.4.1.6"), new AlgorithmOids("AESGCM128", "2.16.840.1.101.3.4.1.6"), new AlgorithmOids("AESGCM192", "2.16.840.1.101.3.4.1.26"), new AlgorithmOids("AESGCM256", "2.16.840.1.101.3.4.1.46"), new AlgorithmOids("SHA256", "2.16.840.1.101.3.4.2.1"), new AlgorithmOids("SHA-256", "2.16.840.1.101.3.4.2.1"), new AlgorithmOids("SHA384", "2.16.840.1.101.3.4.2.2"), new AlgorithmOids("SHA-384", "2.16.840.1.101.3.4.2.2"), new AlgorithmOids("SHA512", "2.16.840.1.101.3.4.2.3"), new AlgorithmOids("SHA-512", "2.16.840.1.101.3.4.2.3"), new AlgorithmOids("SHA224", "2.16.840.1.101.3.4.2.4"), new AlgorithmOids("SHA-224", "2.16.840.1.101.3.4.2.4") };

  public AlgorithmOids(String name, String oid)
  {
    this.name = name;
    this.oid = oid;
  }

  /**
   * Matching is exact and case-sensitive, so "sha1" finds nothing and comes back as "sha1"; null
   * or empty input is returned as is.
   */
  static String oidFromName(String algorithmName)
  {
    if ((algorithmName == null) || (algorithmName.length() <= 0)) {
      return algorithmName;
    }
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (algorithmName.equals(ALGORITHMS[i].name)) {
        return ALGORITHMS[i].oid;
      }
    }
    return algorithmName;
  }

  /**
   * Returns the first name in table order, e.g. "2.16.840.1.101.3.4.1.2" yields "AES" rather than
   * "AESCBC128"; an unknown OID is returned unchanged.
   */
  static String nameFromOid(String oid)
  {
    if ((oid == null) || (oid.length() <= 0)) {
      return oid;
    }
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (oid.equals(ALGORITHMS[i].oid)) {
        return ALGORITHMS[i].name;
      }
    }
    return oid;
  }
}
