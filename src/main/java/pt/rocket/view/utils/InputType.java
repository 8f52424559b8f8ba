/*
 * Enumerates input kinds by lowercase constant names, ending with unknown.
 */
package pt.rocket.view.utils;

public enum InputType {
	text,
	number,
	password,
	radioGroup,
	checkBox,
	email,
	date,
	meta,
	metadate,
	semiRequired,
	list,
	hide,
	checkBoxList,
	textarea,
	unknown,
}
