/*
 * Runs paid SMS purchases in the game host: each JUnit method passes the name of a public static
 * scenario to Host.run. The scenarios share the static canvas and sender, and showFee reuses the
 * running game while it is still the displayed screen, so one game can carry over between
 * scenarios. Key presses move the sender on, and the test reads its private fields, the pager text
 * and the sent count stored in the record store. Purchases swap in an Outbox through
 * SmsFeeSender.setConnection so that a chosen number of sends succeed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

import cn.com.cyrotor.cls.system.GameConstants;

/**
 * Paid SMS purchases from a map script, the mall and a lost battle: paging, cancel, an unpaid send
 * in the host, and purchases through the test's own connection.
 */
public class SmsTest {

    @Test
    public void showFeeAndMallPagesAndCancel() throws Throwable {
        Host.run(SmsTest.class, "pagesAndCancel");
    }

    @Test
    public void confirmPausesThenOwnConnectionCompletes() throws Throwable {
        Host.run(SmsTest.class, "purchase");
    }

    private static RolePlayingCanvas rpc;
    private static SmsFeeSender fee;

    /** A new game on its first map, with the fee prompt of item 0 (price 4: 4 messages) open. */
    private static void showFee() {
        // A new game is built only when there is none yet or another screen has replaced it.
        if (rpc == null || Host.get(Display.getInstance(), "screen") != rpc) {
            rpc = BattleTest.newGame();
        }
        fee = SmsFeeSender.getInstance();
        StringBuffer text = new StringBuffer();
        // The sentence is repeated ten times so the prompt text needs more than one page, which
        // pagesAndCancel checks.
        for (int i = 0; i < 10; i++) {
            text.append("激活飞行，在地图上按*键骑乘飞行。");
        }
        // The script passes item 0 and price 4 to game.showFee, along with the long text.
        rpc.accept("game.showFee(0,0,0,4," + text + ")", rpc);
        assertTrue(fee.isActive());
    }

    private static String page() {
        // The page's lines are joined into one string so pages can be compared and progress text
        // searched.
        String[] lines = (String[]) Host.get(fee, "pageLines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    private static void waitState(final int state) {
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                // This polls the private state field for up to 5000 ms, and fails if that state is
                // not reached in time.
                return ((Integer) Host.get(fee, "state")).intValue() == state;
            }
        }, 5000);
    }

    public static void pagesAndCancel() {
        // Item 0's second script is set to mark event 99, so the assertion after the cancel shows
        // that this script ran.
        GameConstants.SMS_SCRIPTS[0][1] = "game.markEvent(99)";
        showFee();
        int pages = ((TextPager) Host.get(fee, "pager")).getPageCount();
        assertTrue(pages > 1);
        String first = page();
        Host.press(-6);
        // One -6 press moves to the next page, after which pageIndex reads 2.
        assertEquals(2, ((Integer) Host.get(fee, "pageIndex")).intValue());
        assertFalse(first.equals(page()));
        // -7 cancels the prompt and runs item 0's script set above.
        Host.press(-7);
        assertFalse(fee.isActive());
        assertTrue(rpc.isEventMarked("99"));

        // The mall page (right soft key on the map): its second item opens the prompt, and a
        // cancel brings the mall back on that item.
        MenuController menu = (MenuController) Host.get(rpc, "menu");
        Host.press(-7);
        assertTrue(menu.isMenuShowing());
        Host.press(-2);
        Host.press(-5);
        assertTrue(fee.isActive());
        assertEquals(1, ((Integer) Host.get(fee, "itemIndex")).intValue());
        Host.press(-7);
        assertFalse(fee.isActive());
        assertTrue(menu.isMenuShowing());
        // The cancel brings the mall back with item 1 still selected.
        assertEquals(1, menu.selectedIndex);
        Host.press(-7);
        assertFalse(menu.isMenuShowing());
    }

    public static void purchase() throws Exception {
        showFee();
        int pages = ((TextPager) Host.get(fee, "pager")).getPageCount();
        // One -6 press per page reaches past the last page, and that press starts the send.
        for (int i = 0; i < pages; i++) {
            Host.press(-6);
        }
        // The host has no sms: connection, so the send fails and the sender pauses.
        waitState(2);
        // The progress line shows 0 sent and all 4 still to send.
        assertTrue(page(), page().indexOf("已发送0条，还需发送4条") >= 0);

        // Outbox(2) accepts two of the four messages and then throws, so the sender pauses again
        // after closing this connection.
        final Outbox two = new Outbox(2);
        SmsFeeSender.setConnection(fee, two);
        Host.press(-6);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return two.closed;
            }
        }, 5000);
        waitState(2);
        assertEquals(2, two.sent);
        assertTrue(page(), page().indexOf("已发送2条，还需发送2条") >= 0);
        // The two sent messages are counted in the record store, but item 0 stays unmarked until
        // all four are sent.
        assertEquals(2, storedCount());
        assertFalse(GameConstants.isFeeMarked(0));

        // With a limit of 99, only the 2 remaining messages are sent; the stored count drops back
        // to 0 and item 0 becomes marked.
        Outbox rest = new Outbox(99);
        SmsFeeSender.setConnection(fee, rest);
        Host.press(-6);
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return !fee.isActive();
            }
        }, 5000);
        assertEquals(2, rest.sent);
        assertEquals("sms://10000000", rest.address);
        assertEquals(0, storedCount());
        assertTrue(GameConstants.isFeeMarked(0));
    }

    @Test
    public void battleReviveWithOwnConnection() throws Throwable {
        Host.run(SmsTest.class, "revive");
    }

    /** The party falls; the paid revive, sent through the test's connection, restores it. */
    public static void revive() {
        BattleCanvas bc = BattleTest.fight(BattleTest.newGame());
        BattleTest.sturdy(BattleTest.enemy(bc, 1));
        BattleTest.heroTurn(bc);
        HeroUnit hero = BattleTest.hero(bc);
        // With hp set to 1 and accuracy at 100, the party falls after this turn, and the revive
        // prompt opens as item 9.
        Host.set(hero, "hp", new Integer(1));
        BattleCanvas.defaultAccuracy = 100;
        Host.press(Canvas.KEY_NUM1);
        Host.press(-5);
        BattleTest.waitState(bc, 4);
        fee = SmsFeeSender.getInstance();
        assertEquals(9, ((Integer) Host.get(fee, "itemIndex")).intValue());
        SmsFeeSender.setConnection(fee, new Outbox(99));
        int pages = ((TextPager) Host.get(fee, "pager")).getPageCount();
        for (int i = 0; i < pages; i++) {
            Host.press(-6);
        }
        Host.waitUntil(new Host.Check() {
            public boolean ok() {
                return !fee.isActive();
            }
        }, 5000);
        // The short sleep lets the revive take effect before the test checks full hp and that the
        // battle is displayed again.
        Host.sleep(500);
        assertEquals(hero.getMaxHp(), hero.getHp());
        assertTrue(Host.get(Display.getInstance(), "screen") == bc);
    }

    private static int storedCount() throws Exception {
        // The store is opened without creating it, so this throws if no purchase has stored a
        // count yet; the count is the int at the start of record 1.
        RecordStore rs = RecordStore.openRecordStore("WLWZ_FEE_SENT", false);
        int n = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
        return n;
    }

    /** The test's own connection: accepts limit messages, then refuses. */
    static final class Outbox implements MessageConnection, TextMessage {
        final int limit;
        int sent;
        String address;
        boolean closed;

        Outbox(int limit) {
            this.limit = limit;
        }

        public Message newMessage(String type, String address) {
            this.address = address;
            return this;
        }

        public void setPayloadText(String text) {
        }

        public void send(Message message) throws IOException {
            // Once sent equals limit, every later send throws, so Outbox(2) accepts exactly two
            // messages.
            if (sent == limit) {
                throw new IOException("refused");
            }
            sent++;
        }

        public void close() {
            closed = true;
        }
    }
}
