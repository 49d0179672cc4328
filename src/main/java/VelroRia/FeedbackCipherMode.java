package VelroRia;

/**
 * Chaining modes built on encryptBlock, which must encrypt currentBlock in place. Throughout,
 * targetBuf is the input and sourceBuf is the output.
 */
abstract class FeedbackCipherMode
    extends BlockCipherBase
{
	protected FeedbackCipherMode( byte[] key, int keyOffset, int keyByteLength, int alg, int mode, int padding )
	{
		super( key, keyOffset, keyByteLength, alg, mode, padding );
	}

	/**
	 * targetLength must be a multiple of blockSize, because each step copies a full block.
	 */
	@Override
	protected void encryptEcb(byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		while ( targetLength > 0 )
		{
			// Encrypt one block and place in currentBlock.

			System.arraycopy( targetBuf, targetOffset, this.currentBlock, 0, this.blockSize );

			targetOffset += this.blockSize;

			encryptBlock();

			// Now use result to chain into source.

			System.arraycopy( this.currentBlock, 0, sourceBuf, sourceOffset, this.blockSize );

			sourceOffset += this.blockSize;
			
			targetLength -= this.blockSize;
		}
	}


	@Override
	protected void encryptCbc( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// The chain starts from iv. The last ciphertext block is written back to iv at the end, so
		// the next call continues the chain.
		System.arraycopy( this.iv, 0, this.currentBlock, 0, this.blockSize );

		while ( targetLength > 0 )
		{
			// XOR the target with the current block

			for ( int i = 0; i < this.blockSize; i++ )
			{
				this.currentBlock[i] ^= targetBuf[targetOffset++];
			}

			// Encrypt one block and place in currentBlock.

			encryptBlock();

			// Now use result to chain into source.

			System.arraycopy( this.currentBlock, 0, sourceBuf, sourceOffset, this.blockSize );

			sourceOffset += this.blockSize;

			targetLength -= this.blockSize;
		}

		System.arraycopy( this.currentBlock, 0, this.iv, 0, this.blockSize );
	}

	/**
	 * The keystream repeatedly re-encrypts currentBlock. A short last block uses only its first
	 * min bytes. The register is saved to iv at the end.
	 */
	@Override
	protected void encryptOfb( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// Initialize the current block with the IV.

		System.arraycopy( this.iv, 0, currentBlock, 0, this.blockSize );

		// Loop till we processed all the input blocks.

		while ( targetLength > 0 )
		{
			// Encrypt one block and place in currentBlock.
			
			encryptBlock();

			// Determine if we are processing a full block or the rest of a block
			int min = Math.min( targetLength, this.blockSize );
		  
			// Go through the input bytes and XOR
			for ( int i = 0; i < min; i++, targetLength-- )
			{
				sourceBuf[sourceOffset++] = (byte)( this.currentBlock[i] ^ targetBuf[targetOffset++] );
			}
		}

		System.arraycopy( this.currentBlock, 0, this.iv, 0, this.blockSize );
	}


	/**
	 * One byte per step: encrypt, XOR with the register's first byte, then shift the register left
	 * by one byte. Example with blockSize 16: the new register is old bytes 1..15 followed by the
	 * keystream byte.
	 */
	@Override
	protected void encryptOfb8( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// Initialize the current block with the IV.

		System.arraycopy( this.iv, 0, this.currentBlock, 0, this.blockSize );

		byte[] oldSavePoint = new byte[this.blockSize];

		// Loop till we processed all the input blocks.

		while ( targetLength > 0 )
		{
			// Encrypt one block and place in currentBlock.

			System.arraycopy( this.currentBlock, 0, oldSavePoint, 0, this.blockSize );

			encryptBlock();

			// Go through the input bytes and XOR

			sourceBuf[sourceOffset++] = (byte)( this.currentBlock[0] ^ targetBuf[targetOffset++] );

			targetLength--;

			// First shift our currentblock using the old savepoint - but only one byte need be gotten.

			this.currentBlock[this.blockSize - 1] = this.currentBlock[0];
			// This must run after the last byte is set, because it overwrites currentBlock[0],
			// which holds the byte being fed back.
			System.arraycopy( oldSavePoint, 1, this.currentBlock, 0, this.blockSize - 1 );
		}

		System.arraycopy( this.currentBlock, 0, this.iv, 0, this.blockSize );
	}

	/**
	 * Same shift as OFB8, except that the ciphertext byte is fed back instead of the keystream
	 * byte.
	 */
	@Override
	protected void encryptCfb8( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// Initialize the current block with the IV.

		System.arraycopy( this.iv, 0, this.currentBlock, 0, this.blockSize );

		byte[] oldSavePoint = new byte[this.blockSize];

		byte b;

		// Loop till we processed all the input blocks.

		while ( targetLength > 0 )
		{
			// Encrypt one block and place in currentBlock.

			System.arraycopy( this.currentBlock, 0, oldSavePoint, 0, this.blockSize );

			encryptBlock();

			// Go through the input bytes and XOR

			b = (byte)( this.currentBlock[0] ^ targetBuf[targetOffset++] );

			this.currentBlock[this.blockSize - 1] = b;

			sourceBuf[sourceOffset++] = b;

			targetLength--;

			// First shift our current block using the old savepoint - but only one byte need be gotten.

			System.arraycopy( oldSavePoint, 1, this.currentBlock, 0, this.blockSize - 1 );
		}

		System.arraycopy( this.currentBlock, 0, this.iv, 0, this.blockSize );
	}


	@Override
	protected void encryptCfb( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// Initialize the current block with the IV.

		System.arraycopy( this.iv, 0, currentBlock, 0, this.blockSize );
  
		byte value;

		// Loop till we processed all the input blocks.

		while ( targetLength > 0 )
		{
			// Encrypt one block and place in currentBlock.
			
			encryptBlock();

			// Determine if we are processing a full block or the rest of a block

			int min = Math.min( targetLength, this.blockSize );
		  
			// Go through the input bytes and XOR
			for ( int i = 0; i < min; i++, targetLength-- )
			{
				value = (byte)( this.currentBlock[i] ^ targetBuf[targetOffset++] );

				// Ciphertext replaces the register byte, so the next encryptBlock encrypts the
				// ciphertext.
				this.currentBlock[i] = value;

				sourceBuf[sourceOffset++] = value;
			}
		}

		System.arraycopy( this.currentBlock, 0, this.iv, 0, this.blockSize );
	}

	/**
	 * currentBlock is resized to targetLength, so encryptBlock sees a block of exactly that
	 * length.
	 */
	@Override
	protected void encryptFinalBlock( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
		// Just do a single block transformation

		if ( currentBlock == null || this.currentBlock.length != targetLength )
			this.currentBlock = new byte [ targetLength ];

		System.arraycopy( targetBuf, targetOffset, this.currentBlock, 0, targetLength );

		encryptBlock();

		System.arraycopy( this.currentBlock, 0, sourceBuf, sourceOffset, targetLength );
	}

	
	/**
	 * Reads ctsBuffer and ctsLength after encryptCtsBody. Output is the body, then the encrypted
	 * second block, then the first ctsLength - blockSize bytes of the penultimate block. Example
	 * with blockSize 16 and ctsLength 20: 16 bytes, then 4 bytes.
	 */
	@Override
	protected byte[] encryptCts( byte[] targetBuf, int targetOffset, int targetLength )
		throws Exception
	{
		byte[] pbResult = new byte[targetLength + this.ctsLength];

		int lastBlockPaddedSize = encryptCtsBody ( targetBuf, targetOffset, targetLength, pbResult, 0 );

		if ( ctsLength <= this.blockSize )
			throw new Exception( "CTS require the plaintext to be longer than one block." );

		byte[] penultimateBlock = new byte[this.blockSize];

		encryptCbc ( ctsBuffer, 0, this.blockSize, penultimateBlock, 0 );

		// Clean up the part of the buffer that is not going to be touched when transferring.

		for ( int i = this.ctsLength; i < ctsBuffer.length; i++ )
			this.ctsBuffer[i] = 0;

		byte[] ultimateBlock = new byte[this.blockSize];

		// encryptCbc chains through iv, so this block chains on the penultimate one encrypted just
		// before it.
		encryptCbc ( this.ctsBuffer, this.blockSize, this.blockSize, ultimateBlock, 0 );

		byte[] dest = new byte[lastBlockPaddedSize + this.ctsLength];

		System.arraycopy( pbResult,          0,  dest, 0,                                 lastBlockPaddedSize );
		System.arraycopy( ultimateBlock,     0,  dest, lastBlockPaddedSize,               ultimateBlock.length );
		System.arraycopy( penultimateBlock,  0,  dest, lastBlockPaddedSize + ultimateBlock.length,  this.ctsLength - this.blockSize );

		return dest;
	}

	/**
	 * counterPosition persists across calls, so a call ending mid-block resumes at the same
	 * keystream byte. Example with blockSize 16, position 10, and 4 bytes: bytes 10..13 are used
	 * and the position becomes 14.
	 */
	@Override
	protected void encryptCtr( byte[] targetBuf, int targetOffset, int targetLength, byte[] sourceBuf, int sourceOffset )
		throws Exception
	{
        int limit; // How many bytes to encrypt for the ctr.

        while (targetLength > 0)
        {
			// Initialize the current block with the IV.

			if(this.counterPosition == 0)
			{
				System.arraycopy(this.iv, 0, this.currentBlock, 0, blockSize);

				// Encrypt one block and place in currentBlock.

				encryptBlock();
			}

			// Position inside the current keystream block.

			int start = this.counterPosition;

			// Find out how many bytes per block remain.

			limit = blockSize - start;

			// Figure out how many bytes to encrypt depending
			// on the remaining bytes in this block.

			if(limit > targetLength)
			{
				limit = targetLength;

				this.counterPosition += limit;
			}
			else
			{
				// The counter in iv advances only when a keystream block is used up, including an
				// exact fit.
				incrementCounter(this.iv);
				this.counterPosition = 0;
			}

			// Do a limited xor.
            for(int i = start; i < start + limit; i++)
			{
				// Go through the input bytes and XOR
				sourceBuf[sourceOffset++] = (byte)(this.currentBlock[i] ^ targetBuf[targetOffset++]);
			 }

            // Dec the target length.
			targetLength -= limit;
        }

		return;
	}


	protected abstract void encryptBlock()
		throws Exception;

	@Override
	public byte[] process( byte[] indata, int inOffset, int inLength )
		throws Exception
	{
		byte[] pbResult;

		if ( inOffset + inLength > indata.length )
		{
			throw new Exception( "Offset and length combination goes beyond bounds of array." );
		}

		if ( singleBlock )
		{
			pbResult = new byte[inLength];

			encryptFinalBlock ( indata, inOffset, inLength, pbResult, 0 );

			return pbResult;
		}
		else
		if ( this.mode == 5 )
		{
			return encryptCts ( indata, inOffset, inLength );
		}

		// Do we have padding to worry about and to add to the source buffer?

		int remainingBlockLength = inLength % this.blockSize;

		// Mode 3 skips padding entirely. With padding 1, a partial last block is an error except
		// in modes 4 and 6.
		if (  this.mode != 3 )
		{
			if ( remainingBlockLength > 0 && this.padding == 1 &&
				 this.mode != 4 && this.mode != 6 )
			{
				throw new Exception ( "Length is not a multiple of InputBlockSize and Padding is set to None." );
			}
				
			int numPaddingBytes;
			
			// A full last block still gets blockSize pad bytes. Example with blockSize 16:
			// inLength 20 gives 12 pad bytes and 32 bytes in total, while 32 gives 48.
			if ( this.padding != 1 && ( numPaddingBytes = this.blockSize - remainingBlockLength ) > 0 )
			{
				// Create a temporary variable for the input buffer - data plus pad bytes.

				byte[] pbData = new byte[inLength + numPaddingBytes];

				// Copy data into new buffer.

				System.arraycopy( indata, inOffset, pbData, 0, inLength );

				byte padByte = (byte)0;

				switch ( this.padding )
				{
				case 2:

				case 4:

				case 5:

					// Padding 2, 4 and 5 end with the pad count, such as 12 in the example above.
					// Padding 2 repeats the count, 4 puts zeros before it, 5 puts random bytes
					// before it, and 3 is all zeros.
					padByte = (byte)numPaddingBytes;

					break;

				case 3:

					padByte = (byte)0;

					break;
				}

				byte[] rgRandToPad = null;

				if ( this.padding == 5 )
				{
					if ( !RuntimeOptions.allowDeprecated )
					{
						// Padding 5 works only when RuntimeOptions.allowDeprecated is set;
						// otherwise error 702 is raised.
						throw new ComponentException( 702, "ISO10126 is deprecated." );
					}
					
					rgRandToPad = RandomBytes.generate( this.blockSize );
				}

				for ( int i = inLength; i < inLength + numPaddingBytes; i++ )
				{
					byte pb = padByte;

					if ( i < inLength + numPaddingBytes - 1 )
					{
						if ( this.padding == 4 )
						{
							pb = 0;
						}

						if ( this.padding == 5 )
						{
							pb = rgRandToPad[i % this.blockSize];
						}
					}
					
					pbData[i] = pb;
				}

				// Switch our pointer to our temp padded version.

				inOffset  = 0;
				inLength += numPaddingBytes;

				indata = pbData;
			}
		}

		// Do the real work. Call the function to do it.

		pbResult = new byte[inLength];

		transform( indata, inOffset, inLength, pbResult, 0 );

		return pbResult;
	}

} // eoc FeedbackCipherMode
