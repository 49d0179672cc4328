package VelroRia;

/*
 * Holds a name together with its column names.
 */
public class NamedColumns {
	private String name;
	private String[] columns;
	
	/**
	 * The array is stored and returned as given, so later changes by the caller show through.
	 */
	public NamedColumns(String name, String[] columns){
		this.name = name;
		this.columns = columns;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String[] getColumns(){
		return this.columns;
	}
}
