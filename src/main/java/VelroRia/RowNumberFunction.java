/*
 * Registers _ROW_NUMBER_ as a function whose evaluate always returns -1 and which reports itself
 * as non-deterministic.
 */
package VelroRia;

/**
 * Define _ROW_NUMBER_ function.
 */
public class RowNumberFunction extends AbstractFunction{

	public RowNumberFunction() {
		super("_ROW_NUMBER_", 4, 0, 1);
	}

	@Override
	public Object evaluate(EvalContext c, Object[] as) throws Exception {
		return -1;
	}

	
	@Override
	public boolean isDeterministic(){
		return false;
	}

}
