package unnamed;

/**
 * Receives what the FileBrowser hands back: a name and its folder.
 */
public interface FileItem
{

    public abstract void put(String name, String folder);
}
