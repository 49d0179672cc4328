/*
 * Scalar SIN function: a null argument gives null; otherwise the value is converted to double
 * (fallback 0.0), and its sine, treated as radians, is returned.
 */
package VelroRia;

public class SinFunction
  extends ScalarFunction
{
	public SinFunction()
	{
		super ( "SIN", 8, 1, 1 );
	}

	@Override
	public Object evaluate(
		EvalContext evalContext, Object[] args)
		throws Exception
	{
		checkArgs( args );

		if ( isNull ( args[0] ) )
			return null;

		double x = Converter.toDouble(
			args[0],
			0.0 );

		return Math.sin ( x );
	}

}
