/*
 * Holds three public strings, key, alias and text, with no behaviour.
 */
package unnamed;

public final class NameValueHolder {
    public String key;
    public String alias;
    public String text;
}
