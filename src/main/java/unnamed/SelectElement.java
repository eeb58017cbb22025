package unnamed;

import java.util.Vector;

public final class SelectElement extends PageElement
{

  /** Index in children of the chosen option of a single choice. */
  public byte selectedIndex;

  public int offset = 0;

  public int length = 0;

  public String name;

  public int priority = 0;

  /**
   * Options of the select. selectedIndex and defaultIndex are bytes, so they reach at most index
   * 127.
   */
  public Vector children = new Vector ();
  
  public Rect bounds = new Rect();

  /** The option chosen when the page came; ControlNode.refreshItems goes back to it. */
  public byte defaultIndex;

  /** A multiple choice: each option keeps its own selected flag. */
  public boolean multiple;

  /** 层次级别数。*/
  public byte level = 0;

  /** 状态。*/
  public byte state = 5;

  /** 是否隐藏。*/
  public boolean hidden;

  /** A disabled select: shown, but its options do not open. */
  public boolean disabled;

  /** 是否可见。*/
  public boolean isVisible ()
  {
    // Visibility depends on hidden alone; no other field, such as level or state, is checked.
    if (hidden)
      return false;
    return true;
  }
  
  SelectElement (DataPacket data)
  {
    super (data);
  }
}
