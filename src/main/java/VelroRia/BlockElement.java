package VelroRia;

/**
 * An OCTET STRING element.
 */
class BlockElement extends Statement {

    public BlockElement() {
        // 4 is the ASN.1 universal tag of OCTET STRING.
        tag = 4;
    }
}
