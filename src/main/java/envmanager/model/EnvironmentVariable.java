package envmanager.model;

/**
 * One environment variable for the launched terminal. A prepend variable is put in front of the
 * variable's current value (as for PATH) instead of replacing it.
 */
public class EnvironmentVariable {
    private final String name;
    private final String value;
    private boolean enabled;
    private boolean prepend;

    public EnvironmentVariable(String name, String value, boolean enabled, boolean prepend) {
        this.name = name;
        this.value = value;
        this.enabled = enabled;
        this.prepend = prepend;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPrepend() {
        return prepend;
    }

    public void setPrepend(boolean prepend) {
        this.prepend = prepend;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
