/*
 * A final IOException subtype, built with an optional message or none.
 */
package unnamed;

import java.io.IOException;

public final class CommunicatorException extends IOException
{

    public CommunicatorException()
    {
    }

    public CommunicatorException(String message)
    {
        super(message);
    }
}
