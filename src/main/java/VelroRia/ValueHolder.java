/*
 * Reads one DER value. A 0xA0 tag (160) is read as a constructed value; any other tag is read as a
 * list of plain elements, so only one field gets filled.
 */
package VelroRia;

import java.util.Vector;

class ValueHolder
{
	public Vector<DerElement>                items        = null;
	public ConstructedValue complexValue  = null;
	
	public void read( DerReader is )
	{
		// Store contents of complex value if found.

		if ( is.peekTag() == 0xA0 )
		{
			this.complexValue = new ConstructedValue();

			this.complexValue.read ( is, 160 );
		}
		else
		{
			this.items = new Vector<DerElement>();

			DerElement.readAll ( is, this.items );
		}
	}

} // eoc ValueHolder
