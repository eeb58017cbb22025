package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Width tables for Devanagari text measured with a given font.
 *
 * <p>For every consonant (0x0915–0x0939) followed by every consonant,
 * this class stores the pixel width of the sequence
 * {@code <consonant> + virama (0x094D) + <next consonant>}.  It also stores
 * the widths of single characters and, for the signs in 0x0901–0x0903 and
 * 0x093C–0x094D, the extra width each one adds after KA (0x0915).
 *
 * <p>All values come from {@link Font#charsWidth(char[], int, int)} and are
 * cached as decimal strings in {@link Hashtable}s keyed by the character.
 */
public final class CharPairTable {
  private final char[] combiningMarks = {
      '\u0901', '\u0902', '\u093c', '\u093d', '\u0941', '\u0942', '\u0943', '\u0944', '\u0945', '\u0946', '\u0947', '\u0948', '\u094d'
  };
  private Font font;
  private Hashtable widths;

  /**
   * Outer key: the first consonant as a string.
   * Inner key: the second consonant as a string.
   * Inner value: width of the sequence first consonant + virama + second
   * consonant, as a decimal string.
   */
  Hashtable conjunctWidths;

  /**
   * Builds all width tables for the supplied font.
   *
   * @param font the font to use for width measurements
   */
  public CharPairTable(Font font) {
    widths = new Hashtable();
    conjunctWidths = new Hashtable();
    this.font = font;
    loadBaseWidths();
    loadMarkWidths();
    loadConjunctWidths();
  }

  /**
   * Pre-populates the width table with the width of each character
   * 0x0904–0x0939, measured in isolation.
   */
  private void loadBaseWidths() {
    for (int i = 2308; i <= 2361; ++i) {
      char ch = (char)i;
      int width = this.font.charsWidth(new char[] {ch}, 0, 1);
      this.widths.put(String.valueOf(ch), String.valueOf(width));
    }
  }

  /**
   * Pre-populates the width table for the characters U+0901–U+0903 and
   * U+093C–U+094D.  Each is stored as the width of KA followed by the
   * character minus the width of KA alone.  Characters listed in
   * {@code combiningMarks} are stored as zero.
   */
  private void loadMarkWidths() {
    for (int i = 2305; i <= 2307; ++i) {
      char ci = (char)i;
      int offset = 0;
      if (!this.isCombiningMark(ci)) {
        char[] indicChars = {'\u0915', ci};
        offset = this.font.charsWidth(indicChars, 0, indicChars.length) - this.charWidth(indicChars[0]);
      }
      this.widths.put(String.valueOf(ci), String.valueOf(offset));
    }
    for (int i = 2364; i <= 2381; ++i) {
      char ci = (char)i;
      int offset = 0;
      if (!this.isCombiningMark(ci)) {
        char[] indicChars = {'\u0915', ci};
        offset = this.font.charsWidth(indicChars, 0, indicChars.length) - this.charWidth(indicChars[0]);
      }
      this.widths.put(String.valueOf(ci), String.valueOf(offset));
    }
  }

  /**
   * Returns {@code true} if {@code ch} is one of the listed combining marks.
   *
   * @param ch character to test
   * @return {@code true} if {@code ch} is a combining mark
   */
  private boolean isCombiningMark(char ch) {
    boolean flag = false;
    for (int i = 0; i < this.combiningMarks.length; ++i) {
      if (this.combiningMarks[i] != ch)
        continue;
      flag = true;
      break;
    }
    return flag;
  }

  /**
   * Measures and caches the width of every sequence
   * {@code (consonant i) + virama (0x094D) + (consonant j)} for all consonant
   * pairs in the range 0x0915–0x0939.
   */
  private void loadConjunctWidths() {
    for (char i = '\u0915'; i <= '\u0939'; i = (char)(i + '\u0001')) {
      Hashtable hashtable = new Hashtable();
      for (char j = '\u0915'; j <= '\u0939'; j = (char)(j + '\u0001')) {
        char[] conjunctChars = {i, '\u094d', j};
        int width = this.font.charsWidth(conjunctChars, 0, conjunctChars.length);
        hashtable.put(String.valueOf(j), String.valueOf(width));
      }
      this.conjunctWidths.put(String.valueOf(i), hashtable);
    }
  }

  /**
   * Returns the cached width for {@code ch} as measured in the constructor.
   *
   * @param ch character to look up
   * @return the cached width, or {@code -1} for characters not in the table
   */
  public final int charWidth(char ch) {
    int result = -1;
    if (this.widths.containsKey(String.valueOf(ch)))
      result = Integer.parseInt((String)this.widths.get(String.valueOf(ch)));
    return result;
  }
}
