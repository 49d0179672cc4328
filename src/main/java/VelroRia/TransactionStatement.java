/*
 * Represents a transaction or locking statement whose current token must be LOCK, COMMIT,
 * ROLLBACK, UNLOCK, BEGIN, END or TRANSACTION; any other keyword raises a parse error. clone
 * copies the fields through copyFrom.
 */
package VelroRia;

final class TransactionStatement extends QueryObject {

	private String keyword;
	private String[] options;

	public TransactionStatement(SqlParser p, DatabaseSet dbs) throws Exception {
		
		super(dbs);
		Token t =p.current();
  	if(t.is("LOCK") 
  			|| t.is("COMMIT")
  			|| t.is("ROLLBACK")
  			|| t.is("UNLOCK")
	    	|| t.is("BEGIN")
        || t.is("END")
        || t.is("TRANSACTION")){
  		  return;
  	}
  	throw ExceptionUtil.wrap(ErrorBuilder.message(MessageFormatter.format("Unrecognized keyword: '{0}'.", t.text)).code(393220).build());
	}
	private TransactionStatement() {
	  super(null);
	}
	
	@Override
	public Object clone(){
		TransactionStatement ts =new TransactionStatement();
		ts.copyFrom(this);
 	  return ts;
	}
	
	@Override
	protected void copyFrom(QueryObject obj){
		super.copyFrom(obj);
		// options is assigned by reference, so a clone shares the same array.
		TransactionStatement ts =(TransactionStatement) obj;
		this.keyword = ts.keyword;
		this.options = ts.options;
	}

	/**
	 * accept does nothing, so visitors never reach this statement's contents.
	 */
	@Override
	public void accept(Visitor v) throws Exception{
		
	}

}
