package VelroRia;

/**
 * An OCTET STRING element, as {@link BlockElement}.
 */
class StyleBlockElement extends BlockElement {
}
