package pt.rocket.view.utils;

public class Operator {
	/**
	 * Unknown operators return false, as does any mismatch, e.g. ">=" with 3 and 3 is true.
	 */
	public static boolean executeOperation(String operator, int siblingCount, int configParameter){
		boolean execute=false;
		if (operator.equals("<")){
			execute=siblingCount<configParameter;
		}else if (operator.equals(">")){
			execute=siblingCount>configParameter;
		}else if (operator.equals(">=")){
			execute=siblingCount>=configParameter;
		}else if (operator.equals("<=")){
			execute=siblingCount<=configParameter;
		}else if (operator.equals("=")){
			execute=siblingCount==configParameter;
		}
		return execute;
	}
}
