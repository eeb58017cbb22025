/*
 * Parses a tag-based binary page format into the document packet and session passed to the
 * constructor. parse first runs parseHeader, which checks a fixed tag at offset 6, stores the page
 * geometry and header fields in the packet, and then loops over top-level elements. Each element's
 * attributes are read by parseAttributes, which recurses into nested children and registers
 * control nodes and option lists on the packet. Elements are then sorted by kind and the subtype
 * from attribute 12 into select, input or plain entries in the packet header, with select and
 * input attributes decoded by a second pass over the same bytes. Tag ids, length encodings and the
 * operand kinds from operandKind decide how many bytes each value occupies, and headerParsed and
 * parsePosition carry progress between parse calls.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One instance holds progress for a single document: parse may be called repeatedly, and the
 * fields below remember where the last complete element ended and which title candidate won.
 */
public final class BinaryDocumentParser {
   /**
    * When set, plain elements with subtype 2 are checked as title candidates during parse.
    */
   private boolean extractTitle = false;
   /**
    * Set only after parseHeader succeeds; later parse calls skip the header and resume at
    * parsePosition.
    */
   public boolean headerParsed = false;
   /**
    * Offset just past the last element that was fully read; a truncated trailing element leaves it
    * at that element's start.
    */
   public int parsePosition = 0;
   private PageSession session;
   private DataPacket document;
   public String title = null;
   /**
    * Level of the current title; 0 means none yet, and a candidate replaces it only when its level
    * is non-zero and not higher than this one.
    */
   private int detectedLevel = 0;

   public BinaryDocumentParser(PageSession session, DataPacket document, boolean extractTitle) {
      this.session = session;
      this.document = document;
      this.extractTitle = extractTitle;
   }

   /**
    * Returns how many bytes the value after a tag occupies, chosen by operandKind. For
    * length-prefixed payloads it is the payload length plus the prefix: a byte 0x03 gives 3 + 1 =
    * 4, while 0xFF followed by a four-byte length of 300 gives 300 + 5 = 305.
    */
   public static int valueSize(byte[] data, short tag, int offset) {
      int size = 0;
      if (operandKind(tag) == 0) {
         size = readLength(data, offset) + (data[offset] == -1 ? 5 : 1);
      } else {
         switch(operandKind(tag)) {
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            // Operand kind 3 stores its value in the length encoding itself, so only the 1 or 5
            // encoding bytes are counted.
            if (data[offset] == -1) {
               return 5;
            }

            return 1;
         case 4:
            return 4;
         default:
            break;
         }
      }

      return size;
   }

   // A leading newline is turned into a space.
   public static void normalizeLeadingSpace(byte[] data) {
      // Indexes the first byte, so an empty array throws.
      data[0] = data[0] == 10 ? 32 : data[0];
   }

   /**
    * Two bytes, high byte first; the cast makes values from 0x8000 up negative, e.g. 0xFF 0xFE
    * gives -2.
    */
   public static short readShort(byte[] data, int offset) {
      return (short)((data[offset++] & 255) << 8 | data[offset] & 255);
   }

   /**
    * Four bytes, high byte first, e.g. 0x00 0x00 0x01 0x2C gives 300.
    */
   public static int readInt(byte[] data, int offset) {
      return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset] & 255;
   }

   // A single byte, or 0xFF followed by a 4-byte big-endian value.
   static int readLength(byte[] data, int offset) {
      if (data[offset] == -1) {
         ++offset;
         // Same big-endian assembly as readInt, starting after the 0xFF marker.
         return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset] & 255;
      } else {
         // Masked so that single-byte values from 128 to 254 come back positive.
         return data[offset] & 255;
      }
   }

   // 7 bits per byte, most significant first; a set high bit means more bytes follow.
   private static int readVarInt(byte[] data, int offset) {
      int value;
      // Example: 0x81 0x00 gives (1 << 7) | 0 = 128; the terminating byte has its high bit clear,
      // so it is added without masking.
      for(value = 0; (data[offset] & 128) != 0; ++offset) {
         value = value << 7 | data[offset] & 127;
      }

      return value << 7 | data[offset];
   }

   /**
    * Counts the bytes readVarInt consumes from the same offset, including the final byte with a
    * clear high bit; 0x81 0x00 gives 2.
    */
   private static int varIntSize(byte[] data, int offset) {
      int start = offset;

      while((data[offset] & 128) != 0) {
         ++offset;
      }

      return offset - start + 1;
   }

   /**
    * Byte count of the length encoding read by readLength: 5 after an 0xFF marker, else 1.
    */
   static int lengthSize(byte[] data, int offset) {
      return data[offset] == -1 ? 5 : 1;
   }

   // 0: length-prefixed payload, 1: one byte, 2: short, 3: value stored as a length, 4: int.
   static byte operandKind(short tag) {
      // Tags not listed fall to kind 0, so an unknown tag is treated as a length-prefixed payload
      // and can still be skipped by valueSize.
      switch(tag) {
      case 0:
      case 3:
      case 4:
      case 9:
      case 11:
         return 2;
      case 7:
      case 8:
      case 206:
      case 208:
      case 210:
      case 212:
      case 214:
         return 4;
      case 12:
      case 14:
      case 202:
      case 205:
      case 207:
      case 209:
      case 211:
      case 213:
         return 1;
      case 77:
      case 92:
      case 109:
      case 123:
      case 138:
      case 146:
      case 165:
      case 199:
      case 200:
      case 201:
      case 204:
         return 3;
      default:
         return 0;
      }
   }

   // Ids above 255 are written as 0xFF followed by the low byte.
   static short readTagId(byte[] data, int offset) {
      // Example: 0xFF 0x05 gives 5 | 256 = 261, while a lone 0x05 gives 5.
      return (short)(data[offset] == -1 ? (data[offset + 1] & 255) | 256 : data[offset] & 255);
   }

   /**
    * Matches readTagId: two bytes when the 0xFF marker is present, else one.
    */
   static short tagIdSize(byte[] data, int offset) {
      return data[offset] == -1 ? (short)2 : (short)1;
   }

   /**
    * Scans the tag/value list from start for length bytes and returns the first value tagged
    * attributeTag, decoded by its operand kind; Integer.MIN_VALUE comes back when the tag is
    * absent or a length-prefixed value is wider than four bytes. Elements of kind 49 asked for tag
    * 12 get 2 without a scan.
    */
   static int findIntAttribute(short elementKind, short attributeTag, int start, int length, byte[] data) {
      if (elementKind == 49 && attributeTag == 12) {
         return 2;
      } else {
         int position = start;

         while(position < start + length) {
            short tag = readTagId(data, position);
            position += tagIdSize(data, position);
            // Non-matching tags fall through to valueSize so the scan stays aligned on tag
            // boundaries.
            if (attributeTag == tag) {
               switch(operandKind(attributeTag)) {
               case 0:
                  int valueLength = readLength(data, position);
                  position += lengthSize(data, position);
                  if (valueLength > 4) {
                     return Integer.MIN_VALUE;
                  }

                  int value = 0;

                  for(int index = 0; index < valueLength; ++index) {
                     // Payload bytes are folded big-endian, e.g. a two-byte payload 0x01 0x2C
                     // yields 300; an empty payload yields 0.
                     value = value << 8 | data[position + index] & 255;
                  }

                  return value;
               case 1:
                  // The byte is returned signed, so values 128 to 255 come back negative.
                  return data[position];
               case 2:
                  return readShort(data, position);
               case 3:
                  // Kind 3 values are the length encoding itself.
                  return readLength(data, position);
               case 4:
                  return readInt(data, position);
               }
            }

            position += valueSize(data, tag, position);
         }

         return Integer.MIN_VALUE;
      }
   }

   /**
    * Returns the UTF-8 text of the first attributeTag entry in the range, or null if there is
    * none; since the kind check depends only on the tag, a tag whose operand kind is not 0 never
    * matches.
    */
   static String findStringAttribute(short attributeTag, int start, int length, byte[] data) {
      int position = start;

      while(position < start + length) {
         short tag = readTagId(data, position);
         position += tagIdSize(data, position);
         if (attributeTag == tag && operandKind(tag) == 0) {
            return decodeString(data, position + lengthSize(data, position), readLength(data, position));
         }

         position += valueSize(data, tag, position);
      }

      return null;
   }

   /**
    * Returns "" rather than null when the range falls outside the array or decoding throws. A zero
    * length also yields "": normalizeLeadingSpace indexes the first byte of the empty copy and the
    * exception is caught below.
    */
   public static String decodeString(byte[] data, int offset, int length) {
      String result = "";

      try {
         if (offset < 0 || length < 0 || length > data.length - offset) {
            return result;
         }

         byte[] bytes;
         System.arraycopy(data, offset, bytes = new byte[length], 0, length);
         // A newline in the first byte becomes a space before decoding.
         normalizeLeadingSpace(bytes);
         result = new String(bytes, "UTF-8");
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Reads the header and returns the offset just past it, or -1 when the array is shorter than 6
    * bytes, the tag at offset 6 is not 33, the header runs past the array, a tag-155 string is out
    * of range, or anything throws. The bytes before offset 6 are not read here. On success it
    * fills the packet's geometry, body range and header fields and sets headerParsed.
    */
   private int parseHeader(byte[] data) {
      try {
         if (data != null && data.length >= 6) {
            short tag = readTagId(data, 6);
            int lengthOffset = 6 + tagIdSize(data, 6);
            if (tag != 33) {
               return -1;
            } else {
               int headerLength = readLength(data, lengthOffset);
               int position = lengthOffset + lengthSize(data, lengthOffset);
               // The end is the header length added to the first geometry offset, minus one; e.g.
               // a length of 10 read at offset 7 gives position 8 and end 17.
               int end = headerLength + (position - 1);
               if (data.length < end) {
                  return -1;
               } else {
                  // Four varints in the order x, y, width, height; bodyStart and bodyLength then
                  // cover the header bytes that remain.
                  this.document.x = readVarInt(data, position);
                  position += varIntSize(data, position);
                  this.document.y = readVarInt(data, position);
                  position += varIntSize(data, position);
                  this.document.width = readVarInt(data, position);
                  position += varIntSize(data, position);
                  this.document.height = readVarInt(data, position);
                  position += varIntSize(data, position);
                  this.document.bodyStart = position;
                  this.document.bodyLength = end - position;

                  // Fields are read until end; unknown tags are skipped by valueSize.
                  while(position < end) {
                     short fieldTag = readTagId(data, position);
                     position += tagIdSize(data, position);
                     switch(fieldTag) {
                     case 8:
                        // Only the low 24 bits of the four-byte value are kept.
                        this.document.colorMask = readInt(data, position) & 16777215;
                        position += 4;
                        break;
                     case 12:
                        this.document.code = data[position];
                        ++position;
                        if (this.document.code == 58) {
                           // parseOptions stops before the tag that ends its list, so this loop
                           // reads that tag next.
                           position += parseOptions(this.document.items, data, position, end);
                        }
                        break;
                     case 14:
                        this.document.encoding = data[position];
                        ++position;
                        break;
                     case 155:
                        // A bad range fails the whole header, so parse returns without setting
                        // parsePosition or headerParsed.
                        int titleLength = readLength(data, position);
                        int titleStart = position + lengthSize(data, position);
                        if (titleLength < 0 || titleLength > data.length - titleStart) {
                           return -1;
                        }

                        byte[] titleBytes;
                        System.arraycopy(data, titleStart, titleBytes = new byte[titleLength], 0, titleLength);
                        position = titleStart + titleLength;

                        try {
                           String titleText = new String(titleBytes, "UTF-8");
                           this.session.setTitle(titleText);
                        } catch (UnsupportedEncodingException e) {
                        }
                        break;
                     default:
                        position += valueSize(data, fieldTag, position);
                     }
                  }

                  this.headerParsed = true;
                  return position;
               }
            }
         } else {
            return -1;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Does nothing when the packet is null, data is empty, or the header cannot be parsed. Each
    * top-level element is a tag id, a length and that many body bytes; an element whose body runs
    * past the end of data stops the loop with parsePosition at its start, so a later call resumes
    * there and expects an array whose earlier bytes are unchanged. An index error also ends the
    * loop, keeping parsePosition at the last complete element.
    */
   public final void parse(byte[] data) {
      if (this.document != null) {
         if (data != null && data.length != 0) {
            int position;
            if (!this.headerParsed) {
               if ((position = this.parseHeader(data)) < 0) {
                  return;
               }

               this.parsePosition = position;
            } else {
               position = this.parsePosition;
            }

            int length = data.length;

            try {
               while(position < length) {
                  // A new element is made per pass and dropped if the loop breaks before it is
                  // added.
                  PageElement message = new PageElement(this.document);
                  short kind = readTagId(data, position);
                  int lengthOffset = position + tagIdSize(data, position);
                  // The length encoding itself is missing, so parsing stops at this element.
                  if (length <= lengthOffset) {
                     break;
                  }

                  message.kind = kind;
                  int bodyLength = readLength(data, lengthOffset);
                  int bodyStart = lengthOffset + lengthSize(data, lengthOffset);
                  if (length < bodyStart + bodyLength) {
                     break;
                  }

                  // Fills geometry, bodyStart/bodyLength and nested children, and may register
                  // controls and option entries on the packet as side effects.
                  this.parseAttributes(message, data, bodyStart, bodyLength);
                  // 127 marks a plain element; the switch below replaces it for recognized kind
                  // and subtype pairs, e.g. kind 21 with subtype 48 becomes type 5.
                  int elementType = 127;
                  // Subtype from attribute 12, narrowed to a short.
                  short subtype = (short)message.intAttribute((short)12);
                  switch(kind) {
                  case 3:
                     if (subtype == 48) {
                        elementType = 0;
                     }
                     break;
                  case 8:
                     // Kind 8 with subtype 99 or 92 is attached to controls whose id equals its
                     // attribute 201; it stays a plain element and is also added to the header
                     // below.
                     if (subtype != 99 && subtype != 92) {
                        break;
                     }

                     int controlId = message.intAttribute((short)201);
                     if (this.document.body != null && controlId != Integer.MIN_VALUE) {
                        // The loop does not stop at the first match, so every control with that id
                        // receives the element.
                        for(int index = 0; index < this.document.body.size(); ++index) {
                           ControlNode control;
                           if ((control = (ControlNode)this.document.body.get(index)).id == controlId) {
                              control.items.addElement(message);
                           }
                        }
                     }
                     break;
                  case 15:
                     if (subtype == 48) {
                        elementType = 0;
                     }
                     break;
                  case 19:
                     elementType = 2;
                     break;
                  case 21:
                     if (subtype == 48) {
                        elementType = 5;
                     } else if (subtype == 16 && message.intAttribute((short)201) != Integer.MIN_VALUE) {
                        elementType = 5;
                     }
                     break;
                  case 22:
                     if (subtype == 72) {
                        elementType = 4;
                     }
                     break;
                  case 23:
                     elementType = 4;
                     break;
                  case 30:
                     if (subtype == 48) {
                        elementType = 0;
                     } else if (subtype == 83) {
                        elementType = 12;
                     }
                     break;
                  case 36:
                     if (subtype == 48) {
                        elementType = 6;
                     }
                  }

                  if (elementType != 127) {
                     // Type 4 arises only from kinds 22 and 23 above, so this branch takes all of
                     // them as selects; every other recognized type becomes an input element.
                     if (elementType == 4 && (message.kind == 22 || message.kind == 23)) {
                        SelectElement select;
                        (select = new SelectElement(message.packet)).load(message);
                        // The select's own attributes are read in a second pass over the element
                        // body, which starts after the geometry read by parseAttributes.
                        int cursor = message.bodyStart;
                        int selectLength = message.bodyLength;
                        // An empty or truncated body skips this walk, but the select is still
                        // added to the header.
                        if (selectLength > 0 && data.length >= selectLength + cursor) {
                           int selectEnd = selectLength + cursor;

                           while(cursor < selectEnd) {
                              short tag = readTagId(data, cursor);
                              cursor += tagIdSize(data, cursor);
                              switch(tag) {
                              case 12:
                                 // The byte after tag 12 chooses the child: 64 starts an option,
                                 // 63 a hidden value, and anything else is passed over as a single
                                 // byte.
                                 short childType = data[cursor];
                                 ++cursor;
                                 if (childType == 64) {
                                    OptionElement option = new OptionElement();
                                    short optionTag = readTagId(data, cursor);
                                    cursor += tagIdSize(data, cursor);

                                    // Option attributes run until the next tag 12, which starts
                                    // the following child, or the end of the select body.
                                    while(optionTag != 12 && cursor < selectEnd) {
                                       int optionLength = readLength(data, cursor);
                                       cursor += lengthSize(data, cursor);
                                       switch(optionTag) {
                                       case 144:
                                          String optionText;
                                          if ((optionText = decodeString(data, cursor, optionLength)) != null && (optionText.toLowerCase().endsWith("selected") || optionText.toLowerCase().endsWith("true"))) {
                                             option.selected = true;
                                             if (select.children != null) {
                                                // The index is the number of children already added,
                                                // which is the position this option is about to
                                                // take; it is cast to a byte.
                                                select.selectedIndex = (byte)select.children.size();
                                             } else {
                                                select.selectedIndex = 0;
                                             }
                                          } else {
                                             option.selected = false;
                                          }

                                          cursor += optionLength;
                                          break;
                                       case 155:
                                          option.value = decodeString(data, cursor, optionLength);
                                          cursor += optionLength;
                                          break;
                                       case 160:
                                          option.text = decodeString(data, cursor, optionLength);
                                          cursor += optionLength;
                                          break;
                                       case 182:
                                          option.label = decodeString(data, cursor, optionLength);
                                          cursor += optionLength;
                                          break;
                                       // These tags have operand kind 3, so the length encoding
                                       // just read is the whole value and the cursor is not moved
                                       // further.
                                       case 199:
                                       case 201:
                                          break;
                                       case 200:
                                          // For this kind-3 tag the length encoding is the value
                                          // itself.
                                          option.valueLength = optionLength;
                                          break;
                                       default:
                                          cursor += optionLength;
                                       }

                                       if (cursor < selectEnd) {
                                          optionTag = readTagId(data, cursor);
                                          cursor += tagIdSize(data, cursor);
                                       }
                                    }

                                    if (optionTag == 12) {
                                       // The tag 12 just read took one byte, so stepping back one
                                       // lets the outer loop read it again and start the next
                                       // child.
                                       --cursor;
                                    }

                                    select.children.addElement(option);
                                    break;
                                 }

                                 if (childType != 63) {
                                    break;
                                 }

                                 // Hidden values start with type 0 and a null value until tags 116
                                 // and 146 fill them.
                                 TypedString hidden = new TypedString((byte)0, null);
                                 short hiddenTag = readTagId(data, cursor);
                                 cursor += tagIdSize(data, cursor);

                                 while(hiddenTag != 12 && cursor < selectEnd) {
                                    int hiddenLength = readLength(data, cursor);
                                    int valueStart = cursor + lengthSize(data, cursor);
                                    switch(hiddenTag) {
                                    case 116:
                                       hidden.value = decodeString(data, valueStart, hiddenLength);
                                       break;
                                    case 146:
                                       if (hiddenLength == 1) {
                                          hidden.type = data[valueStart];
                                       } else {
                                          hidden.type = 0;
                                       }
                                    }

                                    cursor = valueStart + hiddenLength;
                                    if (cursor < selectEnd) {
                                       hiddenTag = readTagId(data, cursor);
                                       cursor += tagIdSize(data, cursor);
                                    }
                                 }

                                 if (hiddenTag == 12) {
                                    // Same one-byte step back as for options.
                                    --cursor;
                                 }

                                 select.children.addElement(hidden);
                                 break;
                              case 102:
                                 int disabledLength = readLength(data, cursor);
                                 cursor += lengthSize(data, cursor);
                                 String disabledText;
                                 // Matched by suffix, ignoring case.
                                 if ((disabledText = decodeString(data, cursor, disabledLength)) != null && disabledText.toLowerCase().endsWith("disabled")) {
                                    select.disabled = true;
                                 } else {
                                    select.disabled = false;
                                 }

                                 cursor += disabledLength;
                                 break;
                              case 126:
                                 int multipleLength = readLength(data, cursor);
                                 cursor += lengthSize(data, cursor);
                                 String multipleText;
                                 // Only an exact "true" or "multiple", ignoring case, turns
                                 // multiple on.
                                 if (!"true".equalsIgnoreCase(multipleText = decodeString(data, cursor, multipleLength)) && !"multiple".equalsIgnoreCase(multipleText)) {
                                    select.multiple = false;
                                 } else {
                                    select.multiple = true;
                                 }

                                 cursor += multipleLength;
                                 break;
                              case 127:
                                 int nameLength = readLength(data, cursor);
                                 cursor += lengthSize(data, cursor);
                                 select.name = decodeString(data, cursor, nameLength);
                                 cursor += nameLength;
                                 break;
                              case 146:
                                 // Kind-3 tag: only its length encoding is skipped.
                                 cursor += lengthSize(data, cursor);
                                 break;
                              case 201:
                                 // The control id is the length encoding's value; the first
                                 // control in the packet body with that id receives the select.
                                 int selectControlId = readLength(data, cursor);
                                 ControlNode control = null;
                                 if (selectControlId != Integer.MIN_VALUE && select.packet.body != null) {
                                    // control is reset to null on each mismatch, so it is non-null
                                    // after the loop only when an id matched.
                                    for(int index = 0; index < select.packet.body.size() && (control = (ControlNode)select.packet.body.get(index)).id != selectControlId; ++index) {
                                       control = null;
                                    }

                                    if (control != null && control.items != null) {
                                       control.items.addElement(select);
                                    }
                                 }

                                 cursor += lengthSize(data, cursor);
                                 break;
                              default:
                                 cursor += valueSize(data, tag, cursor);
                              }
                           }

                           // With no option marked selected, the first OptionElement child becomes
                           // the selection; an option explicitly selected at index 0 gives the
                           // same result.
                           if (select.selectedIndex == 0) {
                              for(byte index = 0; index < select.children.size(); ++index) {
                                 Object item;
                                 if ((item = select.children.elementAt(index)) instanceof OptionElement) {
                                    select.selectedIndex = index;
                                    break;
                                 }
                              }
                           }

                           // defaultIndex records the selection as parsed.
                           select.defaultIndex = select.selectedIndex;
                        }

                        this.document.header.add(select);
                     } else {
                        InputElement input;
                        (input = new InputElement(this.document)).load(message);
                        // The classified type is set before parseInputAttributes, so an attribute
                        // 157 in the body can override it.
                        input.type = (byte)elementType;
                        parseInputAttributes(input, data, message.bodyStart, message.bodyLength);
                        this.document.header.add(input);
                     }
                  } else {
                     // Attribute 217 equal to 1 forces level 5, otherwise the level is the keyword
                     // index of attribute 155. A candidate is kept when its level is positive and
                     // no higher than the current one, so lower levels win and a later equal level
                     // replaces an earlier one; e.g. levels 3, 5, 3 keep the third element's
                     // attribute 110.
                     if (this.extractTitle && subtype == 2) {
                        String keywords = message.getAttr((short)155);
                        int level;
                        if (message.intAttribute((short)217) == 1) {
                           level = 5;
                        } else {
                           level = MiscUtils.findKeywordIndex(keywords);
                        }

                        if (level > 0 && (this.detectedLevel == 0 || level <= this.detectedLevel)) {
                           this.detectedLevel = level;
                           this.title = message.getAttr((short)110);
                        }
                     }

                     this.document.header.add(message);
                  }

                  // Updated only after an element is fully handled, so a break above leaves it at
                  // the start of the unfinished element.
                  this.parsePosition = position = bodyStart + bodyLength;
               }

            } catch (ArrayIndexOutOfBoundsException e) {
            }
         }
      }
   }

   /**
    * Reads one element body of length bytes at position. Elements other than kind 8 start with
    * four varints for x, y, width and height; the rest is a tag/value list recorded in bodyStart
    * and bodyLength and scanned for tags 12, 13 and 156, with all others skipped by valueSize.
    * Controls and option entries are added to the packet as it goes, and nested children are
    * parsed recursively.
    */
   private void parseAttributes(PageElement message, byte[] data, int position, int length) {
      // Set by a tag 12 value of 95 and consulted by later tag 156 entries in the same element.
      boolean markerFound = false;
      int end = position + length;
      if (message.kind != 8) {
         message.x = readVarInt(data, position);
         position += varIntSize(data, position);
         message.y = readVarInt(data, position);
         position += varIntSize(data, position);
         message.width = readVarInt(data, position);
         position += varIntSize(data, position);
         message.height = readVarInt(data, position);
         position += varIntSize(data, position);
      }

      message.bodyStart = position;
      message.bodyLength = end - position;

      while(position < end && position <= data.length) {
         short tagSize = tagIdSize(data, position);
         short tag = readTagId(data, position);
         position += tagSize;
         switch(tag) {
         case 12:
            // Four type bytes create a control node, 58 starts an option list, and any other byte
            // is skipped as a one-byte value; 95 also sets markerFound.
            if (data[position] != 33 && data[position] != 97 && data[position] != 101 && data[position] != 115) {
               if (data[position] == 58) {
                  ++position;
                  // The 58 byte is consumed first; parseOptions returns how many bytes it read and
                  // stops before the tag that ended its list.
                  position += parseOptions(this.document.items, data, position, end);
               } else {
                  if (data[position] == 95) {
                     markerFound = true;
                  }

                  position += valueSize(data, tag, position);
               }
               break;
            }

            ControlNode control = new ControlNode();
            // The four type bytes map to control types 0, 1, 3 and 2 in the order listed.
            switch(data[position]) {
            case 33:
               control.type = 0;
               break;
            case 97:
               control.type = 1;
               break;
            case 101:
               control.type = 3;
               break;
            case 115:
               control.type = 2;
            }

            ++position;
            int remaining = end - position;
            int cursor = position;
            // The control's attributes are read ahead; the outer position stays just past the type byte.
            if (remaining != 0 && data.length >= cursor + remaining) {
               int controlEnd = remaining + cursor;

               // Control attributes run to the element end; tags 69 and 110 both set action, so
               // whichever comes later in the body wins.
               while(cursor < controlEnd) {
                  short attributeTag = readTagId(data, cursor);
                  int valueStart = cursor + tagIdSize(data, cursor);
                  int attributeLength;
                  int payloadStart;
                  String text;
                  switch(attributeTag) {
                  case 69:
                     attributeLength = readLength(data, valueStart);
                     payloadStart = valueStart + lengthSize(data, valueStart);
                     control.action = decodeString(data, payloadStart, attributeLength);
                     cursor = payloadStart + attributeLength;
                     break;
                  case 103:
                     attributeLength = readLength(data, valueStart);
                     payloadStart = valueStart + lengthSize(data, valueStart);
                     control.target = decodeString(data, payloadStart, attributeLength);
                     cursor = payloadStart + attributeLength;
                     break;
                  case 110:
                     attributeLength = readLength(data, valueStart);
                     payloadStart = valueStart + lengthSize(data, valueStart);
                     control.action = decodeString(data, payloadStart, attributeLength);
                     cursor = payloadStart + attributeLength;
                     break;
                  case 125:
                     attributeLength = readLength(data, valueStart);
                     payloadStart = valueStart + lengthSize(data, valueStart);
                     // A method value ending in "get", ignoring case, sets method 1; any other
                     // value sets 0.
                     if ((text = decodeString(data, payloadStart, attributeLength)).toLowerCase().endsWith("get")) {
                        control.method = 1;
                     } else {
                        control.method = 0;
                     }

                     cursor = payloadStart + attributeLength;
                     break;
                  case 173:
                     attributeLength = readLength(data, valueStart);
                     payloadStart = valueStart + lengthSize(data, valueStart);
                     // Only "true" after trimming, ignoring case, sets selected; other values
                     // leave it unchanged.
                     if ((text = decodeString(data, payloadStart, attributeLength)) != null && text.trim().equalsIgnoreCase("true")) {
                        control.selected = true;
                     }

                     cursor = payloadStart + attributeLength;
                     break;
                  case 200:
                     // Kind-3 tag whose value is in the length encoding, so only that encoding is
                     // skipped.
                     cursor = valueStart + lengthSize(data, valueStart);
                     break;
                  case 201:
                     // The id is the length encoding's value, the number other elements' attribute
                     // 201 is matched against.
                     control.id = readLength(data, valueStart);
                     cursor = valueStart + lengthSize(data, valueStart);
                     break;
                  default:
                     cursor = valueStart + valueSize(data, attributeTag, valueStart);
                  }
               }
            }

            // Each control created here is appended, with or without attributes.
            this.document.body.add(control);
            break;
         case 13:
            // Tag 13 holds a length-prefixed run of child elements, each a tag id, a length and a
            // body parsed recursively with parseAttributes.
            int childrenLength = readLength(data, position);
            DataBuffer children = new DataBuffer();
            position += lengthSize(data, position);
            int childrenEnd = childrenLength + position;

            while(position < childrenEnd && position <= data.length) {
               PageElement child = new PageElement(message.packet);
               short childKind = readTagId(data, position);
               int childLengthOffset = position + tagIdSize(data, position);
               child.kind = childKind;
               int childLength = readLength(data, childLengthOffset);
               int childStart = childLengthOffset + lengthSize(data, childLengthOffset);
               this.parseAttributes(child, data, childStart, childLength);
               // The next child starts right after this one's declared body, whatever the
               // recursive call consumed.
               position = childStart + childLength;
               children.add(child);
            }

            int count;
            // subItems is assigned only when at least one child was read.
            if ((count = children.size()) > 0) {
               message.subItems = new PageElement[count];

               for(int index = 0; index < count; ++index) {
                  message.subItems[index] = (PageElement)children.get(index);
               }
            }
            break;
         case 156:
            // Tag 156 becomes the session title only in a kind 8 element that already had the 95
            // marker from an earlier tag 12 and whose packet has no name; otherwise it is skipped.
            if (markerFound && 8 == message.kind && message.packet.name == null) {
               int titleLength = readLength(data, position);
               int titleStart = position + lengthSize(data, position);
               String titleText = decodeString(data, titleStart, titleLength);
               this.session.setTitle(titleText);
               position = titleStart + titleLength;
            } else {
               position += valueSize(data, tag, position);
            }
            break;
         default:
            position += valueSize(data, tag, position);
         }
      }

   }

   /**
    * Collects entries from position until end, a tag 12 or any other unrecognized tag, and returns
    * the number of bytes consumed; the stopping tag is not consumed. Tags 95, 113 and 127 fill
    * key, alias and text, and a repeated field flushes the current entry and starts a new one.
    * Example: 95 "a", 127 "x", 95 "b", 12 adds {a, x} when the second 95 arrives and {b} at the
    * 12.
    */
   private static int parseOptions(Vector items, byte[] data, int position, int end) {
      int start = position;
      NameValueHolder current = new NameValueHolder();

      while(position < end) {
         short tag;
         if ((tag = readTagId(data, position)) == 12) {
            // On stopping, the pending entry is added only if it has a key; entries flushed
            // earlier by a repeated alias or text are added regardless.
            if (current.key != null) {
               items.addElement(current);
            }

            return position - start;
         }

         int valueStart;
         int valueLength;
         switch(tag) {
         case 95:
            valueStart = position + tagIdSize(data, position);
            valueLength = readLength(data, valueStart);
            valueStart += lengthSize(data, valueStart);
            if (current.key != null) {
               items.addElement(current);
               current = new NameValueHolder();
            }

            current.key = decodeString(data, valueStart, valueLength);
            position = valueStart + valueLength;
            break;
         case 113:
            valueStart = position + tagIdSize(data, position);
            valueLength = readLength(data, valueStart);
            valueStart += lengthSize(data, valueStart);
            if (current.alias != null) {
               items.addElement(current);
               current = new NameValueHolder();
            }

            current.alias = decodeString(data, valueStart, valueLength);
            position = valueStart + valueLength;
            break;
         case 127:
            valueStart = position + tagIdSize(data, position);
            valueLength = readLength(data, valueStart);
            valueStart += lengthSize(data, valueStart);
            if (current.text != null) {
               items.addElement(current);
               current = new NameValueHolder();
            }

            current.text = decodeString(data, valueStart, valueLength);
            position = valueStart + valueLength;
            break;
         default:
            if (current.key != null) {
               items.addElement(current);
            }

            return position - start;
         }
      }

      // Same key rule when the range runs out.
      if (current.key != null) {
         items.addElement(current);
      }

      return position - start;
   }

   /**
    * Reads an input element's tag/value list into its fields; nothing happens if the range is
    * empty or extends past the array. content is set to "" first, so it is non-null even without a
    * tag 160.
    */
   private static void parseInputAttributes(InputElement input, byte[] data, int position, int length) {
      if (length > 0 && data.length >= length + position) {
         int end = length + position;
         input.content = "";

         while(position < end) {
            short tag = readTagId(data, position);
            int valueStart = position + tagIdSize(data, position);
            int valueLength;
            int payloadStart;
            String text;
            switch(tag) {
            case 83:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               text = decodeString(data, payloadStart, valueLength);
               input.checked = false;
               // Only the exact word "checked", ignoring case, sets checked; any tag 83 first
               // clears it.
               if (text.toLowerCase().equals("checked")) {
                  input.checked = true;
               }

               position = payloadStart + valueLength;
               break;
            case 102:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               if ((text = decodeString(data, payloadStart, valueLength)) != null && text.toLowerCase().endsWith("disabled")) {
                  input.disabled = true;
               } else {
                  input.disabled = false;
               }

               position = payloadStart + valueLength;
               break;
            case 127:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               input.name = decodeString(data, payloadStart, valueLength);
               position = payloadStart + valueLength;
               break;
            case 135:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               if ((text = decodeString(data, payloadStart, valueLength)) != null && text.toLowerCase().endsWith("readonly")) {
                  input.readOnly = true;
               } else {
                  input.readOnly = false;
               }

               position = payloadStart + valueLength;
               break;
            case 148:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               input.src = decodeString(data, payloadStart, valueLength);
               position = payloadStart + valueLength;
               break;
            case 157:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               // Takes the first payload byte; a multi-byte payload or a value of 13 or more
               // resets the type to 0.
               input.type = data[payloadStart];
               if (valueLength > 1 || input.type >= 13 && input.type != 12) {
                  input.type = 0;
               }

               position = payloadStart + valueLength;
               break;
            case 160:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               input.content = decodeString(data, payloadStart, valueLength);
               position = payloadStart + valueLength;
               break;
            case 176:
               valueLength = readLength(data, valueStart);
               payloadStart = valueStart + lengthSize(data, valueStart);
               input.format = decodeString(data, payloadStart, valueLength);
               position = payloadStart + valueLength;
               break;
            case 201:
               // As for selects, the first matching control in the packet body gets this input in
               // its items and becomes its form; with no match both are left alone.
               int controlId = readLength(data, valueStart);
               ControlNode control = null;
               if (input.packet.body != null && controlId != Integer.MIN_VALUE) {
                  for(int index = 0; index < input.packet.body.size() && (control = (ControlNode)input.packet.body.get(index)).id != controlId; ++index) {
                     control = null;
                  }

                  if (control != null && control.items != null) {
                     control.items.addElement(input);
                     input.form = control;
                  }
               }

               // Kind-3 tag: only the length encoding is skipped.
               position = valueStart + lengthSize(data, valueStart);
               break;
            default:
               // Unknown tags are skipped by valueSize so parsing stays aligned.
               position = valueStart + valueSize(data, tag, valueStart);
            }
         }

      }
   }
}
