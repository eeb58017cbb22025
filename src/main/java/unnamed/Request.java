package unnamed;

import java.util.Vector;

/** 需要网络访问的请求。*/
public final class Request {
  
  /** 请求类型。*/
  public byte type = 1;

  public int code;

  /** 请求的标题。*/
  public String key;

  /** 请求的详细内容。*/
  public String name;

  /** 事务编号。*/
  public String referer;
  
  /** 作为参数传递数据的Vector。*/
  public Vector params;


  /** 以特定参数建立一个请求。
    * @para type 请求类型。
    * @para message 请求的主题。
    * @para detail 请求的详细内容。*/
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
    
  /** 允许在创建请求后逐个加入数据。
    * @para item 数据对象。*/
  public final void addItem (Object item)
  {
    // items may be null after construction; it is created on the first add with capacity 1 and
    // growth step 1.
    if (params == null)
      params = new Vector (1, 1);
    params.addElement (item);
  }
}
