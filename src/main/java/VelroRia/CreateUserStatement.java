/*
 * Parses the tail of a CREATE USER statement: USER, an optional IF NOT EXISTS, a user name with an
 * optional authentication plugin read by UserNameParser, then IDENTIFIED BY and a password token.
 */
package VelroRia;

/**
 * Represent CREATE USER statement.
 */

final class CreateUserStatement extends QueryObject {
	private String userName;
	
	private String password;
	
	private boolean ifNotExists = false;

	private String authPlugin;
	
	public CreateUserStatement(SqlParser p) throws Exception{
		super(null);
		p.expect("USER");
		Token t =p.peek();
		if(t.is("IF")){
			p.next();
			p.expect("NOT");
			p.expect("EXISTS");
			t =p.next();
			ifNotExists = true;
		}
		
		// An invalid token where the user name belongs stops parsing with an error giving its text
		// and the parser position.
		if(t.isInvalid()){
			throw p.error(MessageFormatter.format("Unknown token {0} encountered during parsing at position {1}",t.text,p.position()));
		}
		
		UserNameParser uh =new UserNameParser(p);
		uh.parse();
		this.userName = uh.getUserName();
		this.authPlugin = uh.getAuthPlugin();
		
		p.expect("IDENTIFIED");
		p.expect("BY");
		// The password is the raw text of the next token.
		password = p.next().text;
  }
	
	public CreateUserStatement(){
		super(null);
	}
	
	public String getUserName(){
		return this.userName;
	}
	
	public boolean isIfNotExists(){
		return ifNotExists;
	}

	@Override
	public void accept(Visitor v) throws Exception {
	}
	
	@Override
	public Object clone(){
		// Copies the user name, password and IF NOT EXISTS flag onto an instance made with the
		// constructor that does no parsing.
		CreateUserStatement cus =new CreateUserStatement();
		cus.userName = this.userName;
		cus.password = this.password;
		cus.ifNotExists = this.ifNotExists;
		return cus;
	}
}
