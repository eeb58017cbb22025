/*
 * A growable array that holds either raw bytes (type 1) or object references (type 8), chosen once
 * at construction. Each add, get and remove checks that type and throws IllegalArgumentException
 * on a mismatch. Elements always sit packed in slots 0 to size-1, so removals shift the tail left
 * and inserts shift it right. Storage grows through ensureCapacity and shrinks through trim.
 * drainBytes takes bytes off the front, so the byte form can act as a first-in, first-out queue.
 */
package unnamed;

public final class DataBuffer {
   /**
    * Initial capacity used by the constructors that take no size, and in place of a negative size.
    */
   private static int DEFAULT_SIZE = 16;
   /**
    * Length of the active backing array; size counts the used slots at its front and never exceeds
    * it.
    */
   private int capacity;
   private int size;
   /**
    * Fixed growth step; while it is 0, ensureCapacity grows by half plus one instead.
    */
   private int increment;
   /**
    * 1 selects the bytes array and 8 the objects array; only the matching array is ever allocated.
    */
   private byte type = 8;
   private Object[] objects;
   private byte[] bytes;

   public DataBuffer() {
      this((byte)8, DEFAULT_SIZE);
   }

   public DataBuffer(byte type) {
      this(type, DEFAULT_SIZE);
   }

   /**
    * A size of 0 is accepted and gives an empty array, which ensureCapacity enlarges on the first
    * add.
    */
   public DataBuffer(byte type, int size) {
      if(size < 0) {
         size = DEFAULT_SIZE;
      }

      this.type = type;
      this.size = 0;
      this.increment = 0;
      this.capacity = size;
      // type 1 stores bytes, every other type falls back to objects (8)
      switch(type) {
      case 1:
         this.bytes = new byte[this.capacity];
         break;
      default:
         this.type = 8;
         this.objects = new Object[this.capacity];
      }

   }

   public final void add(Object obj) {
      if(this.type != 8) {
         throw new IllegalArgumentException("Illegal data type!");
      } else {
         // Growing first keeps the post-increment write below inside the array.
         this.ensureCapacity(this.size + 1);
         this.objects[this.size++] = obj;
      }
   }

   public final void addByte(byte b) {
      if(this.type != 1) {
         throw new IllegalArgumentException("Illegal data type!");
      } else {
         this.ensureCapacity(this.size + 1);
         this.bytes[this.size++] = b;
      }
   }

   public final void addBytes(byte[] data, int offset, int len) {
      if(this.type != 1) {
         throw new IllegalArgumentException("Illegal data type!");
      } else if(data != null && offset >= 0 && offset < data.length && len > 0 && len <= data.length - offset) {
         // Null or out-of-range input is ignored without an error: the range must start inside
         // data, len must be positive and it must fit. For example, data of length 10 accepts
         // offset 8 with len 2 but drops offset 8 with len 3.
         this.ensureCapacity(this.size + len);
         System.arraycopy(data, offset, this.bytes, this.size, len);
         this.size += len;
      }
   }

   /**
    * checkType with index 0 makes this throw IndexOutOfBoundsException when the buffer is empty. A
    * request larger than size is cut to size, so size 5 with numBytes 8 returns all 5 bytes and
    * leaves the buffer empty.
    */
   public final byte[] drainBytes(int offset, int numBytes) {
      this.checkType(0, (byte)1);
      if(0 + numBytes > this.size) {
         numBytes = this.size;
      }

      byte[] out = new byte[numBytes];
      if(numBytes > 0) {
         System.arraycopy(this.bytes, 0, out, 0, numBytes);
      }

      // Moving the leftover bytes to index 0 keeps the packed layout: size 10 with numBytes 4
      // moves bytes 4..9 to 0..5, and size becomes 6.
      int remaining = this.size - numBytes;
      if(remaining > 0) {
         System.arraycopy(this.bytes, 0 + numBytes, this.bytes, 0, remaining);
         this.size = remaining;
      } else {
         this.size = 0;
      }

      return out;
   }

   /**
    * An index outside 0 to size-1 appends at the end instead of throwing, so index equal to size
    * also appends.
    */
   public final void insert(int index, Object obj) {
      if(this.type != 8) {
         throw new IllegalArgumentException("Illegal data type!");
      } else {
         this.ensureCapacity(this.size + 1);
         if(index < this.size && index >= 0) {
            int remaining = this.size - index;
            if(remaining > 0) {
               System.arraycopy(this.objects, index, this.objects, index + 1, remaining);
            }

            this.objects[index] = obj;
            ++this.size;
         } else {
            this.objects[this.size++] = obj;
         }

      }
   }

   /**
    * The type is checked before the bounds, so a wrong-type call throws IllegalArgumentException
    * even for a valid index.
    */
   private void checkType(int index, byte requiredType) {
      if(this.type != requiredType) {
         throw new IllegalArgumentException("Illegal data type!");
      } else if(index >= this.size) {
         throw new IndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
      } else if(index < 0) {
         throw new IndexOutOfBoundsException(new StringBuffer().append(index).append("< 0").toString());
      }
   }

   public final Object get(int index) {
      this.checkType(index, (byte)8);
      return this.objects[index];
   }

   public final byte getByte(int index) {
      this.checkType(index, (byte)1);
      return this.bytes[index];
   }

   public final Object removeAt(int index) {
      this.checkType(index, (byte)8);
      Object obj = this.objects[index];
      // Counts the elements after index that shift one slot left; this is 0 when the last element
      // is removed.
      int remaining = this.size - index - 1;
      if(remaining > 0) {
         System.arraycopy(this.objects, index + 1, this.objects, index, remaining);
      }

      --this.size;
      // Clearing the vacated slot stops the buffer from referencing the removed object.
      this.objects[this.size] = null;
      return obj;
   }

   public final byte removeByteAt(int index) {
      this.checkType(index, (byte)1);
      byte result = this.bytes[index];
      int remaining = this.size - index - 1;
      if(remaining > 0) {
         System.arraycopy(this.bytes, index + 1, this.bytes, index, remaining);
      }

      --this.size;
      this.bytes[this.size] = 0;
      return result;
   }

   public final int size() {
      return this.size;
   }

   /**
    * Wipes the whole backing array, not just the used part, whereas reset only sets size to 0.
    */
   public final void clear() {
      if(this.objects != null) {
         int length = this.objects.length;

         for(int i = 0; i < length; ++i) {
            this.objects[i] = null;
         }
      }

      if(this.bytes != null) {
         int length = this.bytes.length;

         for(int i = 0; i < length; ++i) {
            this.bytes[i] = 0;
         }
      }

      this.size = 0;
   }

   /**
    * With no increment, capacity grows to capacity*3/2+1, so 16 becomes 25. If that still falls
    * short, capacity jumps straight to needed: adding 40 bytes to a full 16-byte buffer makes it
    * 56.
    */
   private void ensureCapacity(int needed) {
      if(needed > this.capacity) {
         int newSize;
         if(this.increment > 0) {
            newSize = this.capacity + this.increment;
         } else {
            newSize = this.capacity * 3 / 2 + 1;
         }

         if(newSize < needed) {
            this.capacity = needed;
         } else {
            this.capacity = newSize;
         }

         switch(this.type) {
         case 1:
            byte[] oldBytes = this.bytes;
            this.bytes = null;
            this.bytes = new byte[this.capacity];
            // Only the first size elements are copied; the rest of the new array stays empty.
            System.arraycopy(oldBytes, 0, this.bytes, 0, this.size);
            break;
         case 8:
            Object[] oldObjects = this.objects;
            this.objects = null;
            this.objects = new Object[this.capacity];
            System.arraycopy(oldObjects, 0, this.objects, 0, this.size);
         }

      }
   }

   /**
    * Returns a new array of exactly size elements, or null when the buffer holds bytes.
    */
   public final Object[] toObjectArray() {
      if(this.type != 8) {
         return null;
      } else {
         Object[] result = new Object[this.size];
         System.arraycopy(this.objects, 0, result, 0, this.size);
         return result;
      }
   }

   public final byte[] toByteArray() {
      if(this.type != 1) {
         return null;
      } else {
         byte[] result = new byte[this.size];
         System.arraycopy(this.bytes, 0, result, 0, this.size);
         return result;
      }
   }

   /**
    * Cuts capacity down to size; an empty buffer is left unchanged, so capacity never drops to 0
    * here.
    */
   public final void trim() {
      if(this.size > 0 && this.capacity > this.size) {
         this.capacity = this.size;
         switch(this.type) {
         case 1:
            byte[] newBytes = new byte[this.size];
            System.arraycopy(this.bytes, 0, newBytes, 0, this.size);
            this.bytes = newBytes;
            break;
         default:
            Object[] newObjects = new Object[this.size];
            System.arraycopy(this.objects, 0, newObjects, 0, this.size);
            this.objects = newObjects;
         }

      }
   }

   /**
    * Old contents stay in the array until later adds overwrite them.
    */
   public final void reset() {
      this.size = 0;
   }

   public final void setGrowthIncrement(int increment) {
      this.increment = 512;
   }

   /**
    * Matches by identity and scans only the first size slots, so slots left behind by reset are
    * not found.
    */
   public final int indexOf(Object obj) {
      int index = -1;
      if(this.objects != null && obj != null) {
         for(int i = 0; i < this.size; ++i) {
            if(this.objects[i] == obj) {
               return i;
            }
         }
      }

      return index;
   }
}
