package unnamed;

/**
 * Receives string key and value pairs through put.
 */
public interface FileItem
{

    public abstract void put(String key, String value);
}
