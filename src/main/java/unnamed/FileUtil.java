package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil {
   /**
    * Maps String.valueOf(id) to its handle. openFileWithMode caps the table at 4 entries, and
    * entries leave only through closeHandle or closeAndDelete.
    */
   private static Hashtable openHandles = new Hashtable(4);
   /**
    * Last id handed out; ids start at 1 and are not reused, so -1 never names a handle.
    */
   private static int handleCounter = 0;

   /**
    * Splits at the last dot; no dot, or a dot only at index 0, gives an empty extension.
    * "Report.PDF" gives Report and pdf, "a." gives a and an empty string, and ".cfg" stays whole.
    * Only the extension is lowercased.
    */
   public static String[] splitNameExtension(String filename) {
      String[] parts = new String[2];
      int dotIndex;
      if((dotIndex = filename.lastIndexOf('.')) > 0) {
         parts[0] = filename.substring(0, dotIndex);
         if(dotIndex + 1 < filename.length()) {
            parts[1] = filename.substring(dotIndex + 1);
         } else {
            parts[1] = "";
         }
      } else {
         parts[0] = filename;
         parts[1] = "";
      }

      parts[1] = parts[1].toLowerCase();
      return parts;
   }

   private static FileHandle getHandle(int fd) {
      // -1 is the failure value of openFileWithMode, so it maps straight to no handle.
      if(fd == -1) {
         return null;
      } else {
         return (FileHandle)openHandles.get(String.valueOf(fd));
      }
   }

   public static long getAvailableSize(int fd) {
      FileHandle handle;
      if((handle = getHandle(fd)) != null) {
         return handle.connection.availableSize();
      }

      return -1L;
   }

   /**
    * If delete or close throws, this returns false and the handle stays in the table, so the
    * caller can still pass it to closeHandle.
    */
   public static boolean closeAndDelete(int fd) {
      FileHandle handle;
      if((handle = getHandle(fd)) != null) {
         try {
            handle.connection.delete();
            handle.close();
            openHandles.remove(String.valueOf(fd));
            return true;
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   public static int openFile(String name, String dir) {
      // Mode 3 is Connector.READ_WRITE.
      return openFileWithMode(name, dir, 3);
   }

   /**
    * The name and dir arguments are joined by buildUri. When the connection does not exist, a
    * non-empty name is created as a file, otherwise as a directory.
    */
   public static int openFileWithMode(String name, String dir, int mode) {
      String fullUri = buildUri(name, dir);
      // When name and dir are both empty, the call returns -1 without touching the file system.
      if(name.length() != 0 || dir.length() != 0) {
         // at most 4 handles may be open, and a file may not be opened twice
         boolean slotAvailable = false;
         if(openHandles.size() < 4) {
            Enumeration elements = openHandles.elements();

            FileHandle handle;
            // The loop ends either by running out of handles, which marks a free slot, or by
            // finding a handle with the same URI, which leaves slotAvailable false.
            do {
               if(!elements.hasMoreElements()) {
                  slotAvailable = true;
                  break;
               }

               handle = (FileHandle)elements.nextElement();
            } while(!handle.uri.equals(fullUri));
         }

         if(slotAvailable) {
            String uri = buildUri(name, dir);
            FileConnection connection = null;

            FileHandle handle;
            try {
               connection = (FileConnection)Connector.open(uri, mode);
               // A missing target is created on open, so a file that does not exist yet is not a
               // failure. If opening or creating throws, any half-open connection is closed and -1
               // is returned.
               if(!connection.exists()) {
                  if(name != null && !name.equals("")) {
                     connection.create();
                  } else {
                     connection.mkdir();
                  }
               }
            } catch (Exception e) {
               try {
                  if(connection != null) {
                     connection.close();
                  }
               } catch (Exception closeError) {
               }

               connection = null;
            }

            if(connection != null) {
               // The counter advances only after the connection succeeds, so failed opens use up
               // no ids.
               ++handleCounter;
               handle = new FileHandle(handleCounter, uri, connection);
               openHandles.put(String.valueOf(handle.id), handle);
               return handle.id;
            }
         }
      }

      return -1;
   }

   public static DataInputStream openInputStream(int fd) {
      FileHandle handle;
      if((handle = getHandle(fd)) != null) {
         return handle.openInputStream();
      }

      return null;
   }

   public static DataOutputStream openOutputStream(int fd) {
      FileHandle handle;
      if((handle = getHandle(fd)) != null) {
         return handle.openOutputStream(0L);
      }

      return null;
   }

   /**
    * Returns -1 both for an unknown fd and when fileSize throws IOException.
    */
   public static long getFileSize(int fd) {
      FileHandle handle;
      if((handle = getHandle(fd)) != null) {
         try {
            return handle.connection.fileSize();
         } catch (IOException e) {
            return -1L;
         }
      }

      return -1L;
   }

   public static void closeHandle(int fd) {
      try {
         FileHandle handle;
         if((handle = getHandle(fd)) != null) {
            handle.close();
            openHandles.remove(String.valueOf(fd));
         }
      } catch (Exception e) {
      }

   }

   /**
    * An empty path lists the file system roots. Otherwise it lists every entry of the directory
    * that matches *, hidden entries included. Any exception gives null, so null covers both an
    * error and denied access.
    */
   public static Enumeration listFiles(String path, boolean isRoot) {
      if(path.equals("")) {
         try {
            return FileSystemRegistry.listRoots();
         } catch (SecurityException e) {
         } catch (Exception e) {
         }

         return null;
      } else {
         String uri = buildUri("", path);
         FileConnection connection = null;

         try {
            connection = (FileConnection)Connector.open(uri, 1);
            boolean showHiddenFiles = true;
            Enumeration entries = connection.list("*", showHiddenFiles);
            // Closing here and setting the variable to null lets the finally block skip a second
            // close on success.
            connection.close();
            connection = null;
            return entries;
         } catch (SecurityException e) {
         } catch (Exception e) {
         } finally {
            try {
               if(connection != null) {
                  connection.close();
               }
            } catch (IOException e) {
            }

         }

         return null;
      }
   }

   /**
    * Returns true when the target already exists, without checking whether it is a file or a
    * directory.
    */
   public static boolean createFile(String name, String dir) {
      String uri = buildUri(name, dir);
      FileConnection connection = null;

      try {
         connection = (FileConnection)Connector.open(uri);
         if(connection.exists()) {
            return true;
         }

         // an empty name means the directory itself is created
         if(name.equals("")) {
            connection.mkdir();
         } else {
            connection.create();
         }

         connection.close();
         connection = null;
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }

      }
   }

   public static String buildUri(String fileName, String path) {
      String result;
      if(!(result = new StringBuffer().append(path).append(fileName).toString()).startsWith("file:///")) {
         result = new StringBuffer().append("file:///").append(result).toString();
      }

      return result;
   }

   public static boolean deleteFile(String name, String dir) {
      String uri = buildUri(name, dir);
      FileConnection connection = null;

      try {
         connection = (FileConnection)Connector.open(uri);
         connection.delete();
         connection.close();
         connection = null;
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Returns false when the target does not exist or when open or rename throws.
    */
   public static boolean renameFile(String name, String dir, String newName) {
      String uri = buildUri(name, dir);
      FileConnection connection = null;

      try {
         connection = (FileConnection)Connector.open(uri);
         if(connection.exists()) {
            connection.rename(newName);
            connection.close();
            return true;
         }

         return false;
      } catch (Exception e) {
         return false;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (IOException e) {
         }

      }
   }

   /**
    * Returns base, or base with (n) put before the extension, so that it matches no entry listed
    * in dir, ignoring case. On platform type 1, jar and jad names have their dots replaced by
    * underscores and are joined to the extension with an underscore. With basePart a, extension
    * txt and a listing that holds a.txt and a(1).txt, the result is a(2).txt.
    */
   public static String uniqueName(String base, String dir) {
      String[] parts = MiscUtils.splitExtension(base);
      String basePart = parts[0];
      String extension = parts[1];
      boolean isJadFile = false;
      if(AppConfig.getPlatformType() == 1 && ("jar".equalsIgnoreCase(extension) || "jad".equalsIgnoreCase(extension))) {
         isJadFile = true;
         basePart = basePart.replace('.', '_');
         base = new StringBuffer().append(basePart).append("_").append(extension).toString();
      }

      Enumeration files;
      // If the directory cannot be listed, base is returned without any clash check.
      if((files = listFiles(dir, true)) != null) {
         Vector fileNames = new Vector();

         while(files.hasMoreElements()) {
            fileNames.addElement((String)files.nextElement());
         }

         int counter = 1;
         StringBuffer sb = new StringBuffer(100);

         int i = 0;
         while(i < fileNames.size()) {
            if(base.equalsIgnoreCase((String)fileNames.elementAt(i))) {
               sb.setLength(0);
               sb.append(basePart).append('(').append(counter).append(')');
               if(extension != null && extension.length() != 0) {
                  if(isJadFile) {
                     sb.append('_');
                  } else {
                     sb.append('.');
                  }

                  sb.append(extension);
               }

               base = sb.toString();
               // restart the scan with the new candidate name
               i = -1;
               // The counter keeps rising across restarts, so each clash tries the next number.
               ++counter;
            }

            ++i;
         }
      }

      return base;
   }

   /**
    * Returns 5 when the FileConnection version property is absent, 4 when the directory is missing
    * or an open fails, 3 when space is short, and 6 on a SecurityException. It returns 2 when
    * setFileConnection to name succeeds, and 0 when a probe file could be created and deleted.
    */
   public static int checkCapacity(String name, String dir, long size) {
      boolean jsr75Supported = System.getProperty("microedition.io.file.FileConnection.version") != null;
      if(!jsr75Supported) {
         return 5;
      } else {
         int result = 0;
         String uri = buildUri("", dir);
         FileConnection connection = null;

         try {
            connection = (FileConnection)Connector.open(uri, 1);
            if(connection.exists()) {
               // keep 512 KB free beyond the requested size
               if(524288L + size <= connection.availableSize()) {
                  try {
                     // setFileConnection throws when name is not an existing entry of the
                     // directory; that leaves result at 0 and leads to the probe below.
                     connection.setFileConnection(name);
                     result = 2;
                  } catch (SecurityException e) {
                  } catch (Exception e) {
                  }
               } else {
                  result = 3;
               }
            } else {
               result = 4;
            }
         } catch (SecurityException e) {
            result = 6;
            // Returning from a catch still runs the finally block, so the connection is closed on
            // every path.
            return result;
         } catch (Exception e) {
            result = 4;
            return result;
         } finally {
            try {
               if(connection != null) {
                  connection.close();
               }
            } catch (IOException e) {
            }

         }

         if(result == 0) {
            uri = buildUri(name, dir);

            try {
               // The probe creates the file when it is absent and then deletes it, so a 0 result
               // means the location accepted both steps.
               connection = (FileConnection)Connector.open(uri);
               if(!connection.exists()) {
                  connection.create();
               }

               connection.delete();
            } catch (SecurityException e) {
               result = 6;
               return result;
            } catch (Exception e) {
               result = 4;
               return result;
            } finally {
               try {
                  if(connection != null) {
                     connection.close();
                  }
               } catch (IOException e) {
               }

            }
         }

         return result;
      }
   }

   /**
    * Rejects null, blank names and any name holding one of < > \ / : * ? | or a double quote;
    * a:b.txt gives false and my file.txt gives true.
    */
   public static boolean isValidName(String name) {
      if(name != null && !name.trim().equals("")) {
         char[] invalidCharsArray = "<>\\/:*?|\"".toCharArray();

         for(int k = 0; k < name.length(); ++k) {
            char ch = name.charAt(k);

            for(int j = 0; j < invalidCharsArray.length; ++j) {
               if(ch == invalidCharsArray[j]) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
