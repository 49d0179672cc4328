/*
 * Implements SPLIT(string, delimiter, position): it splits on the first character of the delimiter
 * and returns the token at a 1-based or end-relative position, or null.
 */
package VelroRia;

/**
 * Implement SPLIT function.
 */

public class SplitFunction extends AbstractFunction {

	public SplitFunction() {
		super("SPLIT",12, 3, 3);
	}

	@Override
	public Object evaluate(EvalContext ec, Object[] values) throws Exception {
		checkArguments(values);
		if(!isNull(values[0]) && !isNull(values[1]) && !isNull(values[2])){
			String stringToSplit = ValueConverter.asString(values[0],(String)null);
			String delim = ValueConverter.asString(values[1], (String)null);
			// An empty delimiter yields null, as does any null argument.
			if(StringUtil.isEmpty(delim)){
				return null;
			}
			int tokenNum = ValueConverter.asInt(values[2], 1);
			String[] tokens = StringUtil.split(stringToSplit, delim.charAt(0));
			// negative positions count from the end, positive ones are 1-based
			if(tokenNum < 0){
				tokenNum = tokenNum + tokens.length;
			}else{
				tokenNum = tokenNum - 1;
			}
			// Example with 'a,b,c' and ',': position 2 becomes index 1 ('b'), -1 becomes 2 ('c'),
			// and 0 becomes -1, which is out of range and gives null.
			if(tokenNum >=0 &&  tokenNum < tokens.length ){
				return tokens[tokenNum];
			}
		}
		return null;
		
	}
	
}
