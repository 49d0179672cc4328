/*
 * Concrete statement that only forwards to AbstractStatement's constructors, with or without
 * properties.
 */
package VelroRia;

public class BaseSqlStatement extends AbstractStatement{

	public BaseSqlStatement(){
		super();
	}

	public BaseSqlStatement(StatementProperties prop){
		super(prop);
	}

}
