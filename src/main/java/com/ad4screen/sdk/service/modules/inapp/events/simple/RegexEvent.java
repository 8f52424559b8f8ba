/*
 * Coded event whose inherited value holds a regular expression.
 */
package com.ad4screen.sdk.service.modules.inapp.events.simple;

import java.util.regex.Pattern;

public class RegexEvent extends CodedEvent {
    private Pattern pattern;

    public RegexEvent() {
    }

    public RegexEvent(Long code, String regex) {
        super(code, regex);
    }

    @Override
    public String getClassKey() {
        return "com.ad4screen.sdk.service.modules.inapp.model.events.RegexEvent";
    }

    /**
     * Compiles the value case-insensitively on the first call and caches it, so later calls reuse
     * the same Pattern.
     */
    public Pattern getPattern() {
        if (this.pattern == null) {
            // flag 2 is Pattern.CASE_INSENSITIVE
            this.pattern = Pattern.compile(this.value, Pattern.CASE_INSENSITIVE);
        }
        return this.pattern;
    }
}
