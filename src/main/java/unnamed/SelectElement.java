package unnamed;

import java.util.Vector;

public final class SelectElement extends BaseMessage
{

  /** 缓存项的信息类型。*/
  public byte selectedIndex;

  /** 缓存项的位置。*/
  public int offset = 0;

  /** 缓存项的长度。*/
  public int length = 0;

  public String name;

  public int priority = 0;

  public Vector children = new Vector ();
  
  /** 本条缓存记录对应的显示区坐标及长宽。*/
  public Rect bounds = new Rect();

  /** 这条缓存记录可展开标志。*/
  public byte defaultIndex;

  /** 是否已经展开。*/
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
