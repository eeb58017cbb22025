/*
 * Pairs a byte type code with a string value; both fields are public and mutable.
 */
package unnamed;

public final class TypedString {
    public byte type;
    
    public String value;
    
    public TypedString(byte type, String value) {
        this.type = type;
        this.value = value;
    }
}
