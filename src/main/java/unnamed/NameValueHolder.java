package unnamed;

/**
 * Plain field holder; all three fields are null until assigned.
 */
public final class NameValueHolder {
    public String name;
    public String value;
    public String hint;
}
