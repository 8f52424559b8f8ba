/*
 * Declares one no-argument callback named callTermsAndConditions for implementing classes.
 */
package pt.rocket.view.interfaces;

public interface ITermsCallback {
    void callTermsAndConditions();
}
