/*
 * Loads a gzipped table of localized strings for one language from the application resources into
 * a shared Hashtable, and serves them by key. init and setLanguage pick a language id.
 * loadLanguageFile registers a feedback engine URL for that id, decompresses the file and hands
 * the stream to readLines, which decodes the text and splits it into lines for parseLine. The
 * table is static and never cleared, so keys from an earlier language remain until the new file
 * overwrites them. get returns "Error!!!" for any missing key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Strings
{
  
  private static Strings instance = null;
  private static Hashtable strings = null;
  /** Language id: 1 English (also any unknown id), 6 Hindi, 11 Indonesian. */
  public static short currentLanguage = 1;
  
  private Strings()
  {
    if (strings == null)
      strings = new Hashtable();
  }
  
  public static Strings getInstance()
  {
    if (instance == null)
      instance = new Strings();
    return instance;
  }

  /** Loads the saved language (db3 key 65553, default 1). */
  public void init()
  {
    // A stored value of 0 is treated as English.
    short id = (short) RecordCache.getDb3Instance().getInt(65553);
    if (id == 0)
      id = 1;
    loadLanguageFile(id);
    currentLanguage = id;
  }

  public static void setLanguage(short id)
  {
    getInstance().loadLanguageFile(id);
    currentLanguage = id;
    RecordCache.getDb3Instance().putInt(65553, id);
  }
  
  /**
   * Each case sets the resource path and a feedback URL, which is registered as engine "4". Ids
   * other than 6 and 11 load English; the default case uses a different feedback host from id 1.
   * The method returns true whether or not reading succeeds.
   */
  public final boolean loadLanguageFile(short langId)
  {
    String file = "/javamini_en-US.kmini.gz", feedurl = "";
    switch (langId)
    {
      case 1:
        file = "/javamini_en-US.kmini.gz";
        feedurl = "http://feedback.example/g/feedback.jsp?lc=" +
              AppConfig.getLanguageCode() + "&lang=en";
        // set feedback url
        AppConfig.addEngine("4", new String[] {""}, 
            new String[] {feedurl}, true);
        break;
      case 6:
        file = "/javamini_hi-IN.kmini.gz";
        feedurl = "http://feedback.example/g/feedback.jsp?lc=" +
              AppConfig.getLanguageCode() + "&lang=hi";
        // set feedback url
        AppConfig.addEngine("4", new String[] {""}, 
            new String[] {feedurl}, true);
        break;
      case 11:
        file = "/javamini_id-ID.kmini.gz"; 
        feedurl = "http://feedback.example/g/feedback.jsp?lc=" +
              AppConfig.getLanguageCode() + "&lang=id";
        // set feedback url
        AppConfig.addEngine("4", new String[] {""}, 
            new String[] {feedurl}, true);
        break;
      default:
        file = "/javamini_en-US.kmini.gz";
        feedurl = "http://feedback2.example/g/feedback.jsp?lc=" +
              AppConfig.getLanguageCode() + "&lang=en";
        // set feedback url
        AppConfig.addEngine("4", new String[] {""}, 
            new String[] {feedurl}, true);
        break;
    }
    InputStream fis = getClass().getResourceAsStream(file);
    try {
      fis = new GzipInput(fis, 1024, 1, false);
      readLines(fis);
      return true;
    } catch (IOException e) {
    } finally {
      try {
        if (fis != null)
          fis.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
    return true;
  }
  
  /**
   * Reads the whole stream into memory, decodes it as UTF-8 and passes each newline-separated line
   * to parseLine, including a final line that has no newline.
   */
  private void readLines(InputStream fis)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    try {
      String data = "";
      int len = 0;
      
      while ((len = fis.read(buf, 0, 1024)) != -1) {
        if (len < 1024) // partial buffer
            baos.write(buf, 0, len);
        else
          baos.write(buf, 0, 1024);
      }
      data = new String(baos.toByteArray(), "utf-8");
      
      int idx = data.indexOf("\n");
      String line = "";
      // The text must contain a newline, and its first line must contain a double quote. That line
      // is cut to start at its first quote, which drops anything before the first key.
      line = data.substring(0, idx);
      line = line.substring(line.indexOf("\""));
      parseLine(line);
      data = data.substring(idx + 1);
      idx = data.indexOf("\n");
      while (idx >= 0) {
        line = data.substring(0, idx);
        parseLine(line);
        data = data.substring(idx + 1);
        idx = data.indexOf("\n");
      }
      
      if (data != null && data.length() > 0)
        parseLine(data);
    } catch (IOException e) {
    } finally {
      try {
        baos.close();
      } catch (IOException e) {
      }
    }
  }
  
  /**
   * Assumes exactly one space on each side of '='. The key is the text from the second character
   * up to two before '='. The value runs from three past '=' up to one before the first ';'. For
   * example, "ok" = "Yes"; gives key ok and value Yes. Lines starting with two backslashes, or
   * with no '=', are skipped.
   */
  private void parseLine(String line)
  {
    // line format: "KEY" = "value";
    if (line.startsWith("\\\\"))
      return;
    int idx = line.indexOf("=");
    if (idx == -1)
      return;
    String id = line.substring(1, idx - 2);
    String val = line.substring(idx + 3, line.length());
    val = val.substring(0, val.indexOf(";") - 1);
    // Escapes are undone in this order: quote, then newline, then carriage return.
    val = replaceAll(val, "\\\"", "\"");
    val = replaceAll(val, "\\n", "\n");
    val = replaceAll(val, "\\r", "\r");
    
    strings.put(id, val);
  }
  
  /**
   * Builds the result piece by piece between matches. With no match the result stays empty, so the
   * input is returned unchanged; any exception also returns the input.
   */
  private static String replaceAll(String string, String pattern, String replacement)
  {
    String result = "";
    int pos = 0;
    int matchPos = 0;
    try {
      matchPos = string.indexOf(pattern);
      while (matchPos != -1) {
        result = result + string.substring(pos, matchPos);
        result = result + replacement;
        pos = matchPos + pattern.length();
        
        matchPos = string.indexOf(pattern, pos);
        if (matchPos == -1) {
          result = result + string.substring(pos);
        }
      }
      if (result.length() == 0)
        result = string;
      return result;
    } catch (Exception ex) {
    }
    return string;
  }
  
  public static String get(String id)
  {
    if ((strings != null) && (strings.containsKey(id)))
      return (String) strings.get(id);
    return "Error!!!";
  }
}
