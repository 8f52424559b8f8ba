/*
 * Gender values; Gender marks the unresolved state that Customer.getGender resolves.
 */
package pt.rocket.view.objects;

public enum CustomerGender {
    Gender, Male, Female, Other, UNKNOWN;
}
