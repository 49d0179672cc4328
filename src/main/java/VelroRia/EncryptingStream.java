/*
 * Feeds queued input bytes into a BlockEncoder and passes the encoder's output to an optional
 * DataSink. encode works as a state machine. State 0 creates the encoder and moves to 3. State 1
 * finishes the encoder and moves to 2. Only in state 3 with no buffering pending does it drain the
 * queue into the encoder. The encoder calls write back on this object, which forwards to the sink
 * and counts the output bytes.
 */
package VelroRia;

class EncryptingStream
   extends ByteTransform
   implements OutputCallback
{
	//
	// Member variables
	//

	private int blockSize = 16;

	private BlockEncoder encoder = null;


	//
	// Constructor(s)
	//

	public EncryptingStream( int blockSize )
	{
		this.blockSize = blockSize;

		// Starting in state 0 makes the first encode call build the encoder.
		this.state = 0;
		this.queue  = new ByteQueue();

		initialize();
	}

	//
	// Public methods
	//

	@Override
	public int encode ( byte[] data, int offset, int length)
		throws ComponentException
	{
		try
		{
			switch ( this.state ) 
			{
				case 0:
				{
					this.state = 3;

					// A non-positive length falls back to 4096, so a first call with length 0
					// still gets a usable encoder size.
					this.encoder = new BlockEncoder (null, this.blockSize,this, (length > 0) ? length : 4096);

					break;
				}

				case 1:
				{
					// The encoder is created here if finishing is requested before any data has
					// been encoded.
					if (this.encoder == null)
						this.encoder = new BlockEncoder (null, this.blockSize,this, length);

					this.encoder.finish();

					this.state = 2;

					break;
				}
			}

			// After setting the corrrect value for this.state, we check if we have
			// data to encode.
			
			if ( (this.state != 3) || isBuffering() )
				return 0;

			// Moves bytes one at a time until nextByte returns -1, which marks an empty queue.
			while (true)
			{
				int i = nextByte();

				if (i == -1)
					break;

				this.encoder.put( i );
			}			
		}

		catch ( Exception e ) 
		{
			// Any failure, checked or not, is reported as a ComponentException with code 104 and a
			// fixed message.
			throw new ComponentException( 104, "Error encoding data." );
		}

		return 0;
	}


	public void setSink( DataSink sink )
	{
		this.sink = sink;
	}

	@Override
	public void write( byte[] bytes, int offset, int length )
	{
		if ( this.sink != null ) 
		{
			try 
			{
				this.sink.write( bytes, offset, length );
			}

			catch ( Exception e ) 
			{
				throw new ComponentRuntimeException( new ComponentException( 104, e.getMessage() ) );
			}
		}

		// Output is counted even when no sink is set, so bytesOut reflects everything the encoder
		// produced.
		this.bytesOut += length;
	}

	//
	// Private data
	//

	private DataSink sink = null;
}
