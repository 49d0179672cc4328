/*
 * Forwards to one DataTarget: addAll adds each column definition in array order, and execute adds
 * one row of values.
 */
package VelroRia;

import java.util.Vector;

public class TargetWrapper {
	DataTarget target;
	
	public TargetWrapper(DataTarget inTarget) {
		target = inTarget;
	}
	
	public void addAll(ColumnDef[] inDefs) {
		for (int i = 0; i < inDefs.length; i++) {
			target.addColumn(inDefs[i]);
		}
	}
	
	public void execute(Vector inValues)
	throws Exception {
		target.addRow(inValues);
	}
	
	public DataTarget getTarget() {
		return target;
	}
}
