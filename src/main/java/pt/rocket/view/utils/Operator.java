/*
 * Compares value against configuredValue using an operator given as text: <, >, >=, <= or =.
 */
package pt.rocket.view.utils;

public class Operator {
	public static boolean executeOperation(String operator, int value, int configuredValue){
		boolean execute=false;
		if (operator.equals("<")){
			execute=value<configuredValue;
		}else if (operator.equals(">")){
			execute=value>configuredValue;
		}else if (operator.equals(">=")){
			execute=value>=configuredValue;
		}else if (operator.equals("<=")){
			execute=value<=configuredValue;
		}else if (operator.equals("=")){
			execute=value==configuredValue;
		}
		return execute;
	}
}
