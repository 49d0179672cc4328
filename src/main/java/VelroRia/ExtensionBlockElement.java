package VelroRia;

/**
 * An OCTET STRING element, as {@link BlockElement}.
 */
class ExtensionBlockElement extends BlockElement {
}
