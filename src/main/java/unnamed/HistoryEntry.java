package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Snapshot of one visited page: the request that loaded it plus the page state and form values
 * needed to show it again.
 */
public final class HistoryEntry {
   public String url = "";
   public String baseUrl = "";
   public String contentType = "";
   public byte[] body;
   public String method = "GET";
   public String token;
   private int scrollOffset;
   private int focusIndex = -1;
   private Hashtable stateMap = null;
   public Hashtable fieldValues = null;
   public byte fontSize;
   public boolean ready = false;
   private int markIndex = -1;
   public BrokerSecurityResponse securityNotice;
   public byte[] response;

   public HistoryEntry(String url, byte[] body, String contentType, String method) {
      this.url = url;
      // baseUrl starts equal to url; savePageState later replaces it with the page's base
      // address.
      this.baseUrl = url;
      this.body = body;
      this.contentType = contentType;
      this.method = method;
   }

   public final void savePageState(PageState state) {
      this.scrollOffset = state.scrollOffset;
      this.focusIndex = state.focusIndex;
      this.stateMap = state.stateMap;
      this.fontSize = state.fontSize;
      this.markIndex = state.markIndex;
      // restorePageState does not write url or baseUrl back into the page state.
      this.url = state.url;
      this.baseUrl = state.baseUrl;
      this.token = state.altText;
   }

   /**
    * Keys are indices into packet.header, so the values only fit a header with the same layout.
    */
   public final void saveFieldValues(DataPacket packet) {
      if (packet.header != null) {
         this.fieldValues = new Hashtable(1);

         for(int fieldId = 0; fieldId < packet.header.size(); ++fieldId) {
            PageElement element;
            if ((element = (PageElement)packet.header.get(fieldId)) instanceof InputElement) {
               InputElement input;
               if ((input = (InputElement)element).type == 3 || input.type == 4) {
                  this.fieldValues.put(new Integer(fieldId), new Boolean(input.checked));
               }

               // Types 0, 1, 2 and 12 keep their text, with null stored as "", while types 3 and 4
               // keep only the checked flag.
               if (input.type == 2 || input.type == 1 || input.type == 0 || input.type == 12) {
                  this.fieldValues.put(new Integer(fieldId), input.content == null ? "" : input.content);
               }
            } else if (element instanceof SelectElement) {
               this.fieldValues.put(new Integer(fieldId), new Integer(((SelectElement)element).selectedIndex));
            }
         }

         // An empty map becomes null so restorePageState skips the field pass.
         if (this.fieldValues.size() <= 0) {
            this.fieldValues = null;
         }

      }
   }

   public final void restorePageState(PageState state) {
      state.scrollOffset = this.scrollOffset;
      state.focusIndex = this.focusIndex;
      state.stateMap = this.stateMap;
      state.fontSize = this.fontSize;
      state.markIndex = this.markIndex;
      state.altText = this.token;
      // the marked element gets its type reset to 1
      if (this.markIndex >= 0) {
         ((InputElement)state.content.header.get(this.markIndex)).type = 1;
      }

      if (this.fieldValues != null) {
         Enumeration keys = this.fieldValues.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            PageElement element;
            // Each saved index must still exist, and its element must be of the same kind as when
            // saved, or get or the casts below throw.
            if ((element = (PageElement)state.content.header.get(key.intValue())) instanceof InputElement) {
               InputElement input;
               if ((input = (InputElement)element).type == 3 || input.type == 4) {
                  input.checked = ((Boolean)this.fieldValues.get(key)).booleanValue();
               }

               if (input.type == 2 || input.type == 1 || input.type == 0 || input.type == 12) {
                  input.content = (String)this.fieldValues.get(key);
               }
            } else if (element instanceof SelectElement) {
               ((SelectElement)element).selectedIndex = ((Integer)this.fieldValues.get(key)).byteValue();
            }
         }

         // Dropping the map means saved field values are applied only once.
         this.fieldValues = null;
      }

   }
}
