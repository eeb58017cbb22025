package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** On-screen typing in the address field: multi-tap digits and the # input-mode key. */
public class TextInputFieldTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    @Test(timeout = 20000)
    public void multiTapTypesTextAndHashCyclesTheMode() {
        TextInputField field = new TextInputField("", 512, 1);
        field.setActive(true);
        assertEquals(1, field.getCaseMode()); // abc
        field.handleKey('2');
        field.handleKey('2');
        // A different key fixes the pending letter without a pause.
        field.handleKey('3'); // another key fixes "b" and starts "d"
        field.handleKey('6');
        field.handleKey('6');
        field.handleKey('6');
        field.handleKey('6');
        field.handleKey('6'); // m n o 6 and round again to m
        assertEquals("bdm", field.getText());

        field.handleKey('#');
        assertEquals(2, field.getCaseMode()); // ABC
        // Two presses of 4 in ABC give "H". In 123 each press of 5 is its own digit, "55". Key 1
        // in abc gives "."
        field.handleKey('4');
        field.handleKey('4');
        // # runs abc (1), ABC (2), 123 (0), then abc again.
        field.handleKey('#');
        assertEquals(0, field.getCaseMode()); // 123
        field.handleKey('5');
        field.handleKey('5');
        field.handleKey('#');
        assertEquals(1, field.getCaseMode()); // back to abc
        field.handleKey('1'); // punctuation key
        assertEquals("bdmH55.", field.getText());
    }

    @Test(timeout = 20000)
    public void eachFieldTypesAtItsOwnCaret() {
        TextInputField empty = new TextInputField("", 512, 1);
        TextInputField word = new TextInputField("word", 512, 1);
        empty.setActive(true);
        empty.handleKey('2');
        empty.handleKey('3');
        assertEquals("ad", empty.getText());
        word.setActive(true);
        // The caret of "word" starts at its end, so the letters go after the text the field
        // already holds.
        word.handleKey('2');
        word.handleKey('3');
        assertEquals("wordad", word.getText());
    }
}
