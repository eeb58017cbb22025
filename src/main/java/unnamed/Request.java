package unnamed;

import java.util.Vector;

/** A message that the EventDispatcher hands to its targets. */
public final class Request {
  
  /** Message type: 1 a request matched on key, 2 an event of a network request. */
  public byte type = 1;

  public int code;

  /** The key that targets are matched on; for events, the owner of the network request. */
  public String key;

  /** The detail of the message; for events, the id of the network request. */
  public String name;

  /** A transaction number, new for each message; sendRequestWithReferer puts its referer here. */
  public String referer;
  
  /** The data passed as parameters. */
  public Vector params;


  /** Builds a message with the given parameters.
    * @para type the message type.
    * @para message the key.
    * @para detail the detail of the message.*/
  public Request (byte type, int code, String message, String detail
   , Vector items)
  {
    this.type = type;
    this.code = code;
    this.key = message;
    this.name = detail;
    this.referer = MiscUtils.nextIdString();
    this.params = items;
  }
    
  /** Adds data one item at a time after the message is built.
    * @para item the data object.*/
  public final void addItem (Object item)
  {
    // items may be null after construction; it is created on the first add with capacity 1 and
    // growth step 1.
    if (params == null)
      params = new Vector (1, 1);
    params.addElement (item);
  }
}
