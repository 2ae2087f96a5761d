/*
 * Checks Storage's expression evaluator: assignments, variables, precedence and left-to-right
 * operators, with evaluate truncating results (17.5 gives 17).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest {

    @Test
    public void assignsAndEvaluates() {
        Storage s = new Storage();
        assertEquals(0, s.evaluate("event7"));
        assertEquals(1, s.evaluate("event7=1"));
        s.record("lv=5");
        assertEquals(-12, s.evaluate("player.x=-12"));
        assertEquals(17.5, s.getValue("lv*1.5+10"), 1e-9);
        assertEquals(17, s.evaluate("lv*1.5+10"));
        assertEquals(11, s.evaluate("2+3*(4-1)"));
        assertEquals(5, s.evaluate("10-2-3"));
        assertEquals(3.5, s.getValue("7/2"), 1e-9);
        // With player.x at -12 and lv at 5, -12/6 is -2 and -(5-5) is 0, so the result is -2.
        assertEquals(-2, s.evaluate("player.x/6+ -(lv-5)"));
        assertEquals(3, s.getNames().length);
    }
}
