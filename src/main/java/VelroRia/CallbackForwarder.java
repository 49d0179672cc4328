/*
 * Bridges a ProtocolEngine to a CallbackListener. It owns one engine and registers itself as that
 * engine's callback target, and commands, entries and config queries go out through that engine.
 * Inbound engine events arrive through the EngineCallbacks methods and are relayed unchanged to
 * the listener, or dropped when no listener was given. Checked ComponentExceptions from outbound
 * calls are rethrown wrapped in ComponentRuntimeException, so callers need no throws clause.
 */
package VelroRia;

/**
 *The class links library engine callbacks to the interface implementation.
 *
 */
public class CallbackForwarder
    implements EngineCallbacks
{
	//
	// Member variables
	//

	private ProtocolEngine  engine   = null;
	/**
	 * Receiver of every relayed event; it may be null, in which case each on* method silently does
	 * nothing.
	 */
	private CallbackListener listener = null;

    public CallbackForwarder()
    {
        // Chains to the one-argument form with no listener, so engine events are discarded.
        this ( null);
    }

    public CallbackForwarder(
        CallbackListener listener)
    {
		// Chains with a null origin, which the full constructor replaces with this forwarder.
		this ( listener, null );
    }

    public CallbackForwarder(
        CallbackListener listener,
		Object origin)
    {
        super();

		this.listener = listener;

		// Construct an instance of the engine.

		try {
			// The forwarder is passed as the callback target; when no origin is given it is also
			// passed as the origin, so the engine never gets a null second argument.
			this.engine = new ProtocolEngine( this, origin == null ? this : origin );

			// The initializing flag is raised only while the defaults below are applied, and
			// lowered again after the try block.
			this.engine.initializing = true;

			// Defaults are auto-connect off, empty local and remote hosts, port 0, not secure and
			// a timeout of 60.
			this.engine.setAutoConnect ( false );
			this.engine.setLocalHost   ( ""    );
			this.engine.setLocalPort   ( 0     );
			this.engine.setRemoteHost  ( ""    );
			this.engine.setSecure      ( false );
			this.engine.setRemotePort  ( 0     );
			this.engine.setTimeout     ( 60    );
		}
        catch (ComponentException e) { }

		this.engine.initializing = false;

		return;
    }

    public void writeCommand(
        String command)
    {
		try
		{
			// Wraps the raw command text in a single-field EngineRecord before sending it.
			this.engine.send(new EngineRecord(command));
		}
        catch (ComponentException e) { throw new ComponentRuntimeException(e); }
	}

    public void writeEntry(
        int id,
        String name,
        String data,
        String professionalName)
    {
		try
		{
			// Sends the four values together as one EngineRecord, in the order id, name, data,
			// professionalName.
			this.engine.send(new EngineRecord(id, name, data, professionalName));
		}
        catch (ComponentException e) { throw new ComponentRuntimeException(e); }
	}

    public String query(
        String command)
    {
        String reply = "";

		try {
			// The reply is whatever config returns for the command; on failure the method throws
			// instead of returning the empty initial value.
			reply = this.engine.config(command);
		}
        catch (ComponentException e) { throw new ComponentRuntimeException(e); }

        return reply;
	}

    @Override
    public void onCode(
        int fid)
    {
		// The same null-listener guard is used by every relayed callback below.
		if (this.listener != null)
		{
			this.listener.onCode(fid);
		}
	}

    @Override
    public void onText(
        int fid,
        String primarySignalBuffer)
    {
		if (this.listener != null)
		{
			this.listener.onText(fid, primarySignalBuffer);
		}
	}

    @Override
    public void onFlags(
        int fid,
        int variable,
        boolean[] fingerprints)
    {
		if (this.listener != null)
		{
			this.listener.onFlags(fid, variable, fingerprints);
		}
	}

    @Override
    public void onPair(
        String word,
        String minute)
    {
		if (this.listener != null)
		{
			this.listener.onPair(word, minute);
		}
	}

    @Override
    public void onTriple(
        int fid,
        String nonTransit,
        String moderatorProfessionalName)
    {
		if (this.listener != null)
		{
			this.listener.onTriple(fid, nonTransit, moderatorProfessionalName);
		}
	}

    @Override
    public void onRange(
        int fid,
        long total,
        long delay,
        int original)
    {
		if (this.listener != null)
		{
			this.listener.onRange(fid, total, delay, original);
		}
	}

    @Override
    public void onBlob(
        byte[] blob,
        String user,
        String gid,
        String secondary,
        boolean[] flags)
    {
		if (this.listener != null)
		{
			this.listener.onBlob(blob, user, gid, secondary, flags);
		}
	}

    @Override
    public void onName(
        String remoteProfessionalName)
    {
		if (this.listener != null)
		{
			this.listener.onName(remoteProfessionalName);
		}
	}

    @Override
    public void onLimit(
        int receiverCount)
    {
		if (this.listener != null)
		{
			this.listener.onLimit(receiverCount);
		}
	}

    @Override
    public void onBinary(
        int senderCount,
        long partOfTotal,
        int partOfOriginal,
        byte[] primaryBlob)
    {
		if (this.listener != null)
		{
			this.listener.onBinary(senderCount, partOfTotal, partOfOriginal, primaryBlob);
		}
	}

} // eoc CallbackForwarder
