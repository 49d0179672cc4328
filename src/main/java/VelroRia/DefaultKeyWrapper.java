package VelroRia;

/**
 *Key wrapper whose default constructor uses no alias.
 *
 */
public class DefaultKeyWrapper
    extends KeyWrapper
{
    public DefaultKeyWrapper()
    {
        this(null);
    }

    /**
     * Passes a null alias, so the wrapper starts without one.
     */
    public DefaultKeyWrapper(KeyAlias primeAlias)
    {
        super(primeAlias);
    }

} // eoc DefaultKeyWrapper
