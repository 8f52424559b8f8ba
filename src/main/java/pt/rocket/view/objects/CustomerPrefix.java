/*
 * Prefix choices: the generic Prefix entry, followed by Ms and Mr.
 */
package pt.rocket.view.objects;

public enum CustomerPrefix {
    Prefix, Ms, Mr
}
