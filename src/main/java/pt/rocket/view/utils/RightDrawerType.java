package pt.rocket.view.utils;

/**
 * Object containing the possible right drawer type. Currently we have categories,
 * filters and messages. Each of this has a specific behaviour, thus it becomes necessary
 * to identify them.
 */
public enum RightDrawerType {
    /**
     * Each value picks the behaviour of the right drawer.
     */
    CATEGORIES, FILTERS, MESSAGES
}
