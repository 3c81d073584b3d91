package filter.rules;

/**
 * Actions a filter rule can apply, with their string values.
 */
public enum FilterAction {
    // Block the request
    BLOCK("block"),

    // Hide matching DOM elements
    CSS_DISPLAY_NONE("css-display-none"),

    // Force the request to change to HTTPS
    MAKE_HTTPS("make-https");

    private final String value;

    FilterAction(String value) {
        this.value = value;
    }

    /**
     * Matches the exact string, case-sensitive. An unknown value throws IllegalArgumentException,
     * and a null value throws NullPointerException.
     */
    static public FilterAction fromValue(String value) {
        for (FilterAction filterAction : values()) {
            if (value.equals(filterAction.value)) {
                return filterAction;
            }
        }
        throw new IllegalArgumentException("No enum constant: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
