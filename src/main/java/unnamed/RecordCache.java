/*
 * Caches J2ME RMS record stores behind one lazily built instance per store name, in two layouts.
 * Instances for db1, db2, db3, db4 and db8 are built by rebuildIndex, so index maps an int key to
 * the id of a record whose first 4 bytes repeat that key. Their typed writers go through putRecord
 * and storeRecord, and typed readers such as getInt go through readRecord, which looks up the id
 * and fetches the record. The db11 instance is built by loadIndex, so index maps keys straight to
 * byte arrays: putCached and getCachedBytes work in memory, and saveIndex writes the whole map
 * back as one blob in record 1. The static helpers open, read, copy, clear or delete stores by
 * name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordCache {
    /**
     * Name used by openStore on every reopen; loadIndex or rebuildIndex sets it before the first
     * open.
     */
    private String storeName;
    /**
     * Open handle, or null when closed. openStore reuses a non-null handle, and several methods
     * close it and set it back to null after a write or load.
     */
    private RecordStore store;
    /**
     * Holds Integer record ids in instances built by rebuildIndex and byte[] values in the one
     * built by loadIndex; methods that cast its values assume the matching layout.
     */
    public Hashtable index;
    /**
     * Set when storeRecord hits RecordStoreFullException and cleared after a successful write, so
     * saveVector can tell a full store (status 3) from other failures.
     */
    private boolean storeFull=false;
    private static RecordCache db3Instance;
    private static RecordCache db1Instance;
    private static RecordCache db2Instance;
    private static RecordCache db4Instance;
    private static RecordCache db8Instance;
    public static boolean debugEnabled;
    private static RecordCache db11Instance;

    public RecordCache() {
        // The store is not opened here; the instance has no name until loadIndex or rebuildIndex
        // sets one. resetStore later swaps in a fresh table of capacity 16.
        this.index=new Hashtable(1);
    }

    public static synchronized RecordCache getDb3Instance() {
        // Synchronized and lazy, so concurrent first calls build only one instance. The instance
        // is kept even if rebuildIndex could not open the store, and then it has an empty index.
        if (db3Instance==null) {
            (db3Instance=new RecordCache()).rebuildIndex("db3",true);
        }
        return db3Instance;
    }

    public static synchronized RecordCache getDb1Instance() {
        if (db1Instance==null) {
            (db1Instance=new RecordCache()).rebuildIndex("db1",true);
        }
        return db1Instance;
    }

    public static synchronized RecordCache getThemeInstance() {
        // Same lazy pattern, for the store named db8.
        if (db8Instance==null) {
            (db8Instance=new RecordCache()).rebuildIndex("db8",true);
        }
        return db8Instance;
    }

    public static synchronized RecordCache getDb2Instance() {
        if (db2Instance==null) {
            (db2Instance=new RecordCache()).rebuildIndex("db2",true);
        }
        return db2Instance;
    }

    public static synchronized RecordCache getDb4Instance() {
        if (db4Instance==null) {
            (db4Instance=new RecordCache()).rebuildIndex("db4",true);
        }
        return db4Instance;
    }

    public static synchronized RecordCache getDb11Instance() {
        // Unlike the other getters, db11 is built with loadIndex, so its index holds byte arrays
        // rather than record ids.
        if (db11Instance==null) {
            (db11Instance=new RecordCache()).loadIndex("db11",true);
        }
        return db11Instance;
    }

    // Loads the whole key -> bytes map from the store's first record.
    private boolean loadIndex(String name, boolean create) {
        // Clearing first drops any entries added by putCached that were never saved.
        this.index.clear();
        this.storeName=name;
        if (!this.openStore(true)) {
            return false;
        } else {
            try {
                byte[] data;
                // Parses the layout serializeIndex writes: an int count, then for each entry an
                // int key, an int length and that many bytes. With no record 1 the index stays
                // empty; a read error keeps the entries parsed so far and still returns true.
                if ((data=this.readRootRecord())!=null) {
                    DataInputStream in=new DataInputStream(new ByteArrayInputStream(data));
                    int count=in.readInt();
                    while (count-->0) {
                        int key=in.readInt();
                        byte[] value=new byte[in.readInt()];
                        in.read(value);
                        this.index.put(new Integer(key),value);
                    }
                }
                return true;
            } catch (Exception e) {
                return true;
            } finally {
                // readRootRecord has already closed the store and nulled the field, so this
                // normally has nothing left to close.
                closeQuietly(this.store);
            }
        }
    }

    // Maps each record's leading key to its record id.
    private boolean rebuildIndex(String name, boolean create) {
        // Clears the index, then maps each record's first int to its record id. With duplicate
        // keys the record enumerated last wins, and the enumeration order with a null comparator
        // is not defined.
        this.index.clear();
        this.storeName=name;
        RecordEnumeration records=null;
        if (!this.openStore(true)) {
            return false;
        } else {
            try {
                records=this.store.enumerateRecords(null,null,false);
                while (records.hasNextElement()) {
                    Integer recordId=new Integer(records.nextRecordId());
                    DataInputStream in=MiscUtils.newDataInput(this.store.getRecord(recordId));
                    this.index.put(new Integer(in.readInt()),recordId);
                }
            } catch (Exception e) {
                // Any read error, such as a record shorter than 4 bytes, deletes and recreates the
                // store empty, so all its data is lost while the method still returns true.
                this.resetStore();
                return true;
            } finally {
                if (records!=null) {
                    records.destroy();
                }
            }
            return true;
        }
    }

    private synchronized boolean openStore(boolean create) {
        // A failed open is swallowed and reported as false, leaving store null for the next
        // attempt.
        if (this.store!=null) {
            return true;
        } else {
            try {
                this.store=openRecordStore(this.storeName,create);
            } catch (Exception e) {
                ;
            }
            if (this.store!=null) {
                return true;
            }
            return false;
        }
    }

    public final synchronized void closeStore() {
        closeQuietly(this.store);
        this.store=null;
    }

    public final void reopenStore() {
        // storeRecord and removeRecord call this after each change; the result of the reopen is
        // not checked.
        this.closeStore();
        this.openStore(true);
    }

    public final synchronized boolean saveIndex() {
        // Only works for the byte[] layout: serializeIndex returns null when a value is an Integer
        // and an empty array for an empty index, and writeBlob rejects both, so the result is
        // false. The store is closed afterwards either way.
        boolean saved=writeBlob(serializeIndex());
        closeQuietly(this.store);
        this.store=null;
        return saved;
    }

    public final void resetStore() {
        // Drops every key and deletes the whole store, then recreates it empty under the same
        // name.
        this.index=new Hashtable(16);
        this.closeStore();
        deleteStore(this.storeName);
        this.openStore(true);
    }

    public final boolean hasRecord(int index) {
        // Consults the in-memory index only; the store is not opened.
        if (null!=this.index.get(new Integer(index))) {
            return true;
        }
        return false;
    }

    // Returns the raw record: a 4-byte key followed by the payload.
    private synchronized byte[] readRecord(int index) {
        // Returns null when the key is unknown, the store cannot be opened, or getRecord fails,
        // for example because the record was deleted while the index still names it.
        byte[] result=null;
        try {
            Integer recordId=(Integer) this.index.get(new Integer(index));
            if (recordId==null||!this.openStore(true)) {
                return null;
            }
            result=this.store.getRecord(recordId);
        } catch (Exception e) {
            ;
        }
        return result;
    }

    public final byte[] getRecordPayload(int index) {
        byte[] record;
        // A record of exactly 4 bytes, the key alone, counts as absent. Example: a 9-byte record
        // yields a 5-byte payload copied from offsets 4 to 8.
        if ((record=this.readRecord(index))!=null&&record.length>4) {
            byte[] payload=new byte[record.length-4];
            System.arraycopy(record,4,payload,0,record.length-4);
            return payload;
        } else {
            return null;
        }
    }

    public final byte[] getCachedBytes(int index) {
        // Valid only for the loadIndex layout; in a rebuildIndex instance the value is an Integer
        // and the cast throws ClassCastException. An unknown key gives null.
        return (byte[]) this.index.get(new Integer(index));
    }

    public final char[] getCharArray(int index) {
        byte[] record;
        // The total length must be even; since the key takes 4 bytes, an odd payload length is
        // rejected and null returned.
        if ((record=this.readRecord(index))!=null&&record.length>4&&(record.length&1
        )<=0) {
            char[] chars=new char[record.length-4>>1];
            for (int i=0;i<chars.length;i++) {
                // Big-endian, high byte first. Example: payload bytes 0,65,0,66 decode to the
                // chars 'A' and 'B'.
                chars[i]=(char) ((record[(i<<1)+4]&255)<<8|record[(i<<1)+5]&255);
            }
            return chars;
        } else {
            return null;
        }
    }

    public final boolean putCharArray(int index, char[] value) {
        byte[] bytes=null;
        if (value!=null) {
            // Encodes each char as two big-endian bytes, the layout getCharArray decodes. A null
            // or empty array leaves bytes null or empty, so putRecord returns false without
            // writing.
            bytes=new byte[value.length<<1];
            for (int i=0;i<value.length;i++) {
                bytes[i<<1]=(byte) (value[i]>>8&255);
                bytes[(i<<1)+1]=(byte) value[i];
            }
        }
        return this.putRecord(index,bytes,true);
    }

    public final boolean getFlag(int index) {
        byte[] record;
        if ((record=this.readRecord(index))!=null&&record.length>4) {
            // Bytes are signed, so only payload bytes 1 to 127 read as true; putBoolean writes 1
            // or 0.
            if (record[4]>0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public final boolean putBoolean(int index, boolean flag) {
        // The payload is one byte, so the stored record is 5 bytes long.
        byte[] trueBytes=new byte[] {
        1};
        byte[] falseBytes=new byte[] {
        0};
        return this.putRecord(index,flag?trueBytes:falseBytes,true);
    }

    public final int getInt(int index) {
        byte[] record;
        // Requires exactly 4 payload bytes (record length 8) as putInt writes them. Any other
        // length or a missing key yields 0, which cannot be told apart from a stored 0.
        if ((record=this.readRecord(index))!=null&&record.length==8) {
            return (record[4]&255)<<24|(record[5]&255)<<16|(record[6]&255)<<8
            |record[7]&255;
        } else {
            return 0;
        }
    }

    public final boolean putInt(int index, int value) {
        byte[] bytes;
        (bytes=new byte[4])[0]=(byte) (value>>24);
        bytes[1]=(byte) (value>>16&255);
        bytes[2]=(byte) (value>>8&255);
        bytes[3]=(byte) value;
        return this.putRecord(index,bytes,true);
    }

    public final long getLong(int index) {
        byte[] record;
        // Requires exactly 8 payload bytes (record length 12), read most significant first;
        // anything else yields 0.
        if ((record=this.readRecord(index))!=null&&record.length==12) {
            return (((long) record[4]&255)<<56)+(((long) record[5]&255)<<48)+(((long) record[6]&255)<<40
            )+(((long) record[7]&255)<<32)+(((long) record[8]&255)<<24)+(((long) record[9]&
            255)<<16)+(((long) record[10]&255)<<8)+((long) record[11]&255);
        } else {
            return 0L;
        }
    }

    public final boolean putLong(int index, long value) {
        byte[] bytes;
        (bytes=new byte[8])[0]=(byte) ((int) ((value&~72057594037927935L
        )>>56));
        bytes[1]=(byte) ((int) ((value&71776119061217280L)>>48));
        bytes[2]=(byte) ((int) ((value&280375465082880L)>>40));
        bytes[3]=(byte) ((int) ((value&1095216660480L)>>32));
        bytes[4]=(byte) ((int) ((value&4278190080L)>>24));
        bytes[5]=(byte) ((int) ((value&16711680L)>>16));
        bytes[6]=(byte) ((int) ((value&65280L)>>8));
        bytes[7]=(byte) ((int) (value&255L));
        return this.putRecord(index,bytes,true);
    }

    public final boolean putList(int index, Vector values) {
        // Null or empty lists are not stored and return false, leaving any earlier record for the
        // key in place.
        if (values==null||values.size()==0) {
            return false;
        } else {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            DataOutputStream data=new DataOutputStream(out);
            int n=values.size();
            try {
                // Layout: the element count, then each String as modified UTF-8 or each Integer as
                // 4 bytes. The element type is not recorded, so getList must be told which one to
                // expect.
                data.writeInt(n);
                Object v;
                for (int i=0; i<n; i++) {
                    if ((v=values.elementAt(i))instanceof String) {
                        data.writeUTF((String) v);
                    } else if (v instanceof Integer) {
                        data.writeInt(((Integer)
                        v).intValue());
                    }
                }
                data.close();
                data=null;
                byte[] bytes=out.toByteArray();
                out.close();
                out=null;
                if (bytes!=null&&bytes.length>0) {
                    return this.putRecord(index,bytes,true);
                }
                return false;
            } catch (Exception e) {
                try {
                    if (data!=null) {
                        data.close();
                    }
                    if (out!=null) {
                        out.close();
                    }
                } catch (Exception e2) {
                    return false;
                }
                return false;
            }
        }
    }

    public final Vector getList(int index, int type) {
        byte[] payload;
        if ((payload=this.getRecordPayload(index))!=null&&payload.length>0) {
            Vector out=null;
            DataInputStream in=MiscUtils.newDataInput(payload);
            try {
                // If even the count cannot be read, out stays null and null is returned; a later
                // read error returns the elements read so far. A type other than 1 or 2 gives an
                // empty Vector.
                int count=in.readInt();
                out=new Vector(count);
                for (int i=0;i<count;i++) {
                    if (type==1) {
                        out.addElement(in.readUTF());
                    } else if (type==2) {
                        out.addElement(new Integer(
                            in.readInt()));
                    }
                }
            } catch (Exception e) {
                ;
            }
            try {
                if (in!=null) {
                    in.close();
                }
            } catch (IOException e) {
                ;
            }
            return out;
        } else {
            return null;
        }
    }

    // Writes the blob as record 1, keeping 1024 bytes of store space free.
    private synchronized boolean writeBlob(byte[] blob) {
        // Null or empty blobs are refused, as is a store that cannot be opened.
        if (blob!=null&&blob.length>0&&this.openStore(true)) {
            if (blob!=null) {
                try {
                    int available=this.store.getSizeAvailable();
                    // Writes only when at least 1024 bytes would remain free. When space is short
                    // it skips the write and returns false.
                    if (blob.length+
                    1024<available) {
                        // A next id of 1 means no record was ever added, so record 1 must be
                        // created; otherwise record 1 is overwritten, which throws and returns
                        // false if it was deleted.
                        if (this.store.getNextRecordID()==1) {
                            this.store.addRecord(blob,0,
                                    blob.length);
                        } else {
                            this.store.setRecord(1,blob,0,blob.length);
                        }
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private synchronized boolean storeRecord(int index, byte[] value,
            boolean replace) {
        // With replace false an existing key is left untouched and false is returned; putRecord
        // always passes true.
        Integer recordId=(Integer) this.index.get(new Integer(index));
        if (value!=null&&value.length>0&&(replace||recordId==null)&&this.openStore(true)) {
            boolean stored=false;
            if (value!=null) {
                try {
                    if (recordId!=null) {
                        // The old record is replaced in place, so a failed write keeps it and its
                        // id.
                        this.store.setRecord(recordId.intValue(),value,0,value.length);
                    } else {
                        recordId=new Integer(this.store.addRecord(value,0,value.length));
                    }
                    // The index is updated only after the write succeeds, so a failure leaves the
                    // key mapping as it was.
                    this.index.put(new Integer(index),recordId);
                    // Each successful write closes and reopens the store; the write counts as
                    // stored whether or not the reopen succeeds.
                    this.reopenStore();
                    stored=true;
                    this.storeFull=false;
                } catch (RecordStoreFullException e) {
                    this.storeFull=true;
                } catch (Exception e) {
                    ;
                }
            }
            return stored;
        } else {
            return false;
        }
    }

    public final boolean putRecord(int index, byte[] value, boolean replace) {
        if (value!=null&&value.length>0) {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            DataOutputStream data=new DataOutputStream(out);
            try {
                // Record layout: the key as 4 big-endian bytes, then the value. Example: key 7
                // with value {1} gives the 5-byte record 0,0,0,7,1, whose byte 4 getFlag reads.
                data.writeInt(index);
                data.write(value);
                byte[] record=out.toByteArray();
                data.close();
                out.close();
                return this.storeRecord(index,record,true);
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public final synchronized void removeRecord(int index) {
        // Unknown keys are ignored. The index entry is removed only if deleteRecord succeeds, and
        // the store is reopened after the attempt.
        Integer recordId=(Integer) this.index.get(new Integer(index));
        if (recordId==null) {
            return;
        } else {
            if (this.openStore(true)) {
                try {
                    this.store.deleteRecord(recordId);
                    this.index.remove(new Integer(index));
                } catch (Exception e) {
                    ;
                }
                this.reopenStore();
            }
        }
    }

    private synchronized void removeRecords(Vector values) {
        // Expects a Vector of Integer keys. Each removal reopens the store, and it is reopened
        // once more at the end.
        if (values.size()>0&&this.openStore(true)) {
            Enumeration keys=values.elements();
            while (keys.hasMoreElements()) {
                this.removeRecord(((Integer) keys.nextElement()).intValue());
            }
            this.reopenStore();
            return;
        }
    }

    public final int getAvailableSize() {
        try {
            // -1 means no store is open, and this method does not open one.
            if (this.store==null) {
                return -1;
            }
            return this.store.getSizeAvailable();
        } catch (RecordStoreNotOpenException e) {
            return -1;
        }
    }

    public static boolean deleteStore(String name) {
        try {
            boolean exists=false;
            String[] names;
            // Names are matched ignoring case, but the deletion uses the given name. A missing
            // store is not an error and gives true; false comes only when listing or deleting
            // throws.
            if (name!=null&&(names=RecordStore.listRecordStores())!=null) {
                for (int i=0;i<names.length;i++) {
                    if (name.equalsIgnoreCase(names[i])) {
                        exists=true;
                        break;
                    }
                }
            }
            if (exists) {
                RecordStore.deleteRecordStore(name);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void closeQuietly(RecordStore store) {
        try {
            // Accepts null and swallows close errors, so it can run in finally blocks.
            if (store!=null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            ;
        }
    }

    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        // A null or empty name gives null rather than an exception. If the first open fails, the
        // store is deleted and opened once more, so a store that cannot be opened loses its data;
        // a second failure is thrown to the caller.
        if (name!=null&&name.length()>0) {
            RecordStore opened;
            try {
                opened=RecordStore.openRecordStore(name,create);
            } catch (RecordStoreException e) {
                closeQuietly((RecordStore) null);
                deleteStore(name);
                opened=RecordStore.openRecordStore(name,create);
            }
            return opened;
        } else {
            return null;
        }
    }

    public static synchronized byte[] readFirstRecord(String name, int raw) {
        RecordStore store=null;
        try {
            // Opening with create true means a missing store is created empty and null returned.
            // If record 1 was deleted, getRecord throws and null is returned.
            if ((store=openRecordStore(name,true))==null||store.getNumRecords()==0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }

    public static boolean writeRecordStore(byte[] value, String name, int recordId, boolean append) {
        RecordStore store=null;
        try {
            // A null value or a failed open throws inside the try and is reported as false; the
            // store is closed in every case.
            store=openRecordStore(name,true);
            if (append) {
                store.addRecord(value,0,value.length);
            } else {
                // With append false, the record recordId is overwritten.
                store.setRecord(recordId,value,0,value.length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(store);
        }
        return true;
    }

    // Replaces record 1, or adds a record; a store whose ids drifted too far is recreated.
    public static synchronized int addOrReplaceRecord(byte[] value, String name, int offset) {
        RecordStore store=null;
        try {
            store=openRecordStore(name,true);
            // gap compares the next id with the record count and grows as records are deleted.
            // Example: next id 15 with 2 records gives 13, so the store is recreated and the value
            // added as its first record, returning 1. With 3 records and next id 4 the gap is 1
            // and record 1 is overwritten.
            int gap=Math.abs(store.getNextRecordID()-store.getNumRecords());
            if (store.getNumRecords()<=0||gap>10) {
                if (gap>10) {
                    closeQuietly(store);
                    deleteStore(name);
                    store=openRecordStore(name,true);
                }
                return store.addRecord(value,0,value.length);
            }
            store.setRecord(1,value,0,value.length);
            return 1;
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(store);
        }
    }

    public static boolean clearAll(boolean clearAll) {
        String[] names=RecordStore.listRecordStores();
        if (names!=null) {
            for (int i=0;i<names.length;i++) {
                String name;
                // rmsver is always kept; with clearAll false the listed names are kept as well,
                // all matched ignoring case.
                if (!(name=names[i]).equalsIgnoreCase("rmsver")&&(clearAll||
                !name.equalsIgnoreCase("db1")&&!name.equalsIgnoreCase("db2")&&!name.equalsIgnoreCase(
                "guid_db")&&!name.equalsIgnoreCase("db3")&&!name.equalsIgnoreCase(
                "db0")&&!name.equalsIgnoreCase("db8")&&!name.equalsIgnoreCase(
                "db4")&&!name.equalsIgnoreCase("db6")&&!name.equalsIgnoreCase(
                "db7"))) {
                    deleteStore(name);
                }
            }
        }
        // getDb3Instance may build the db3 cache here, indexing whatever records remain after the
        // deletions above.
        RecordCache cache=getDb3Instance();
        // Removes every key of the db3 cache that has this bit set.
        int mask=524288;
        // Keys are collected first and removed afterwards, so the index is not changed while its
        // key enumeration is being read.
        Vector keys=new Vector(16);
        Enumeration keyEnum=cache.index.keys();
        while (keyEnum.hasMoreElements()) {
            Integer key;
            if (0!=((key=(Integer)
            keyEnum.nextElement()).intValue()&mask)) {
                keys.addElement(key);
            }
        }
        cache.removeRecords(keys);
        return true;
    }

    public static RecordStore copyStore(RecordStore store, String from, String to) {
        if (store!=null&&from!=null&&to!=null) {
            try {
                Vector records=new Vector();
                // Reads every record into memory first, since the source store is deleted before
                // anything is written.
                RecordEnumeration recordEnum=store.enumerateRecords(null,null,false);
                while (recordEnum.hasNextElement()) {
                    byte[] record;
                    if ((record=store.getRecord(recordEnum.nextRecordId()
                    ))!=null) {
                        records.addElement(record);
                    }
                }
                // With no records and equal names nothing is rewritten and the original handle is
                // returned. Otherwise the records are added to the target in enumeration order
                // under new ids, and the target is returned still open for the caller to close.
                if (records.size()>0||!from.equalsIgnoreCase(to)) {
                    closeQuietly(store);
                    deleteStore(from);
                    store=openRecordStore(to,true);
                    for (int i=0;i<records.size();i++) {
                        byte[] record=(byte[])
                        records.elementAt(i);
                        store.addRecord(record,0,record.length);
                    }
                }
            } catch (Exception e) {
                ;
            }
            return store;
        } else {
            return store;
        }
    }

    private Vector readList(int entryType) {
        // Record layout, as saveVector writes it: an int count, then for each item an int length
        // and that many bytes.
        Vector result=new Vector(0);
        try {
            Decryptor cipher=null;
            byte[] payload=this.getRecordPayload(entryType);
            // The store is closed right after the read, before any parsing.
            this.closeStore();
            if (payload!=null) {
                DataInputStream in=new DataInputStream(new ByteArrayInputStream(
                        payload));
                int count;
                if ((count=in.readInt())>0) {
                    for (int i=0;i<count;i++) {
                        byte[] item=new byte[in.readInt()];
                        in.read(item);
                        // Only type 5 items are passed through Decryptor with the key from
                        // AppConfig.getHashKey(); other types are returned as stored.
                        if (entryType==5) {
                            if (cipher==null) {
                                cipher=new Decryptor();
                            }
                            item=cipher.decrypt(item,AppConfig.getHashKey())
                            ;
                        }
                        result.addElement(item);
                    }
                }
            }
        } catch (Exception e) {
            // Any error returns the items read so far.
            ;
        }
        return result;
    }

    public final Vector getEntries(byte type) {
        Vector result=new Vector();
        Vector items;
        // The type is also the key for the record. Type 3 gives Strings, types 1 and 5 give
        // String[] of 2 and 3 fields, and type 2 gives BookMark. Any other type adds nothing to
        // the result.
        if ((items=this.readList(type)).size()>0) {
            try {
                for (int i=0;i<items.size();++i) {
                    byte[] item;
                    DataInputStream in=MiscUtils.newDataInput(item=(byte[])
                    items.elementAt(i));
                    if (type==3) {
                        result.addElement(in.readUTF());
                    } else {
                        if (type!=5&&type!=1) {
                            if (type==2) {
                                BookMark entry;
                                (entry=new BookMark()).name=in.readUTF();
                                entry.url=in.readUTF();
                                try {
                                    // Records without the trailing id, parentId and flags get
                                    // defaults from their position. Example: the third item (i =
                                    // 2) gets id 3, parentId 0 and flags 1.
                                    entry.id=in.readInt();
                                    entry.parentId=in.readInt();
                                    entry.flags=in.readByte();
                                } catch (Exception e) {
                                    entry.id=i+1;
                                    entry.parentId=0;
                                    entry.flags=1;
                                }
                                result.addElement(entry);
                            }
                        } else {
                            int fieldCount;
                            // Type 5 items hold 3 strings and type 1 items hold 2; extra strings
                            // in a stored item are ignored.
                            String[] fields=new String[fieldCount=type==5?
                                    3:2];
                            for (int j=0;j<fieldCount;j++) {
                                fields[j]=in.readUTF();
                            }
                            result.addElement(fields);
                        }
                    }
                    in.close();
                }
            } catch (Exception e) {
                // A malformed item stops decoding, and the entries decoded before it are returned.
                ;
            }
        }
        return result;
    }

    // Returns 0 on success, 3 when the store is full, 5 on any other failure.
    private short saveVector(int index, Vector values) {
        byte status=5;
        try {
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            DataOutputStream data=new DataOutputStream(out);
            // A null or empty vector still writes a record holding only a zero count, which
            // readList returns as an empty Vector.
            if (values!=null&&values.size()!=0) {
                data.writeInt(values.size());
                for (int i=0;i<values.size();i++) {
                    // Each element must be a byte[]; any other type fails the cast and gives
                    // status 5.
                    byte[] item=(byte[])
                    values.elementAt(i);
                    data.writeInt(item.length);
                    data.write(item);
                }
            } else {
                data.writeInt(0);
            }
            data.flush();
            byte[] bytes=out.toByteArray();
            if (this.putRecord(index,bytes,true)) {
                status=0;
            } else if (this.storeFull) {
                status=3;
            }
        } catch (Exception e) {
            status=5;
        }
        return (short) status;
    }

    public final short saveEntries(Vector values, byte type) {
        // values must be non-null, since its size is read outside the try.
        int n=values.size();
        try {
            Decryptor cipher=null;
            Vector items=new Vector();
            for (int i=0; i<n; i++) {
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                DataOutputStream data=new DataOutputStream(out);
                Object value;
                // Each element is encoded in the layout getEntries reads: a String as one UTF
                // string, a String[] as its fields with null written as an empty string, a
                // BookMark as name, url, id, parentId and flags. Elements of any other type encode
                // as zero bytes.
                if ((value=values.elementAt(i))instanceof String) {
                    data.writeUTF((String) value);
                } else if (value instanceof String[]) {
                    String[] fields=(String[]) value;
                    for (int j=0;j<fields.length;
                    j++) {
                        if (fields[j]==null) {
                            data.writeUTF("");
                        } else {
                            data.writeUTF(fields[j]);
                        }
                    }
                } else if (value instanceof BookMark) {
                    BookMark entry=(BookMark) value;
                    data.writeUTF(entry.name==null?"":entry.name);
                    data.writeUTF(entry.url==null?"":entry.url);
                    data.writeInt(entry.id);
                    data.writeInt(entry.parentId);
                    data.writeByte(entry.flags);
                }
                out.flush();
                data.close();
                out.close();
                byte[] bytes=out.toByteArray();
                // Type 5 items go through Decryptor.encrypt with the same key readList passes to
                // decrypt.
                if (type==5) {
                    if (cipher==null) {
                        cipher=new Decryptor();
                    }
                    bytes=cipher.encrypt(bytes,AppConfig.getHashKey())
                    ;
                }
                items.addElement(bytes);
            }
            // The type doubles as the record key, matching the key getEntries reads.
            return this.saveVector(type,items);
        } catch (Exception e) {
            return 5;
        }
    }

    private byte[] serializeIndex() {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        DataOutputStream data=new DataOutputStream(out);
        byte[] result;
        try {
            Enumeration keys=this.index.keys();
            int size;
            // The count is written only for a non-empty index, so an empty index yields an empty
            // array that writeBlob refuses.
            if ((size=this.index.size())>0) {
                data.writeInt(size);
            }
            while (keys.hasMoreElements()) {
                Integer key=(Integer)
                keys.nextElement();
                // Values must be byte[]; an Integer value as rebuildIndex stores throws
                // ClassCastException, and the result becomes null.
                byte[] value=(byte[])
                this.index.get(key);
                int length=value.length;
                data.writeInt(key);
                data.writeInt(length);
                data.write(value);
            }
            result=out.toByteArray();
        } catch (Exception e) {
            result=null;
        } catch (OutOfMemoryError e) {
            result=null;
        } finally {
            try {
                data.close();
                out.close();
            } catch (IOException e) {
                ;
            }
        }
        return result;
    }

    public static int findRecordId(int type) {
        RecordEnumeration records=null;
        RecordStore store=null;
        // 65535 means no record matched or db10 could not be opened; with create false a missing
        // store is not created. Only the first matching id is returned.
        int recordId=65535;
        try {
            store=openRecordStore("db10",false);
            if ((records=store.enumerateRecords(new ByteRecordFilter(
                    (byte) type),null,false)).hasNextElement()) {
                recordId=records.nextRecordId();
            } else {
                recordId=65535;
            }
        } catch (Exception e) {
            recordId=65535;
        } finally {
            try {
                records.destroy();
                store.closeRecordStore();
            } catch (Exception e) {
                ;
            }
        }
        return recordId;
    }

    // Returns the matching db10 record without its leading type byte.
    public static byte[] readDb10Record(int type) {
        RecordEnumeration records=null;
        RecordStore store=null;
        byte[] result=null;
        try {
            // Unlike findRecordId, this creates db10 when it is missing.
            store=openRecordStore("db10",true);
            if ((records=store.enumerateRecords(
                    new ByteRecordFilter((byte) type),
                    null,false)).hasNextElement()) {
                byte[] record=records.nextRecord();
                // A zero-length record makes the array size negative; the exception is caught and
                // null returned.
                byte[] body=new byte[record.length-1];
                System.arraycopy(record,1,body,0,body.length);
                result=body;
            } else {
                result=null;
            }
        } catch (Exception e) {
            result=null;
        } finally {
            try {
                records.destroy();
                store.closeRecordStore();
            } catch (Exception e) {
                ;
            }
        }
        return result;
    }

    public static int getNextDb10RecordId() {
        RecordStore store=null;
        try {
            // Gives the id the next added record would get, or 65535 if db10 cannot be opened.
            return (store=openRecordStore("db10",false)).getNextRecordID();
        } catch (Exception e) {
            return 65535;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                ;
            }
        }
    }

    public final boolean putCached(int key, byte[] payload) {
        // Only changes the in-memory index; saveIndex must run for the value to reach the store.
        // Null or empty payloads are refused.
        if (payload!=null&&payload.length>0) {
            this.index.put(new Integer(key),payload);
            return true;
        } else {
            return false;
        }
    }

    // Reads record 1 if present, then closes the store.
    private byte[] readRootRecord() {
        byte[] data=null;
        try {
            // Expects the store to be open, as loadIndex ensures. A next id of 1 means nothing was
            // ever added, so there is no record 1 to read.
            if (this.store.getNextRecordID()!=1) {
                data=this.store.getRecord(1);
            }
        } catch (Exception e) {
            ;
        } finally {
            // The store is closed and the field nulled whether or not the read worked, so later
            // calls must reopen it.
            if (this.store!=null) {
                try {
                    this.store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    ;
                } catch (RecordStoreException e) {
                    ;
                }
                this.store=null;
            }
        }
        return data;
    }

}
