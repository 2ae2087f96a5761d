/*
 * Runs a confirm-then-send flow for paid SMS messages on a J2ME screen. start() looks up the fee
 * details, works out how many messages the price needs and shows a paged prompt; handleKey() pages
 * through it and confirms or cancels. setState() is the state machine: confirming starts an
 * SmsTask thread, and finishing or cancelling hides the screen and calls the listener. The count
 * of sent messages is kept in a record store, so it survives restarts and is shared with the
 * package-level static accessors that expose connection, address, port, counts and state changes
 * to other package code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

import cn.com.cyrotor.cls.system.AnimationRenderer;

public final class SmsFeeSender
{
    /**
     * States of the flow; ST_SENDING and ST_PAUSED are package-visible so other package code can
     * pass them to advance().
     */
    private static final byte ST_PROMPT    = 0;
    static final byte ST_SENDING   = 1;
    static final byte ST_PAUSED    = 2;
    private static final byte ST_DONE      = 3;
    private static final byte ST_CANCELLED = 4;

    private int state;

    /**
     * When false, paint() draws nothing and isActive() reports the screen as hidden.
     */
    private boolean active;

    private String   prompt;
    private int      itemIndex;
    private String   recipientAddress;
    private String   messagePort;
    private FeeInfo  feeInfo;
    private String   priceText;
    /**
     * Messages sent so far, loaded from and saved to the record store, so it carries over between
     * purchases.
     */
    private int      sentCount;
    private int      totalCount;
    private TextPager pager;
    private int      pageIndex;
    /**
     * Lines of the 1-based page pageIndex of pager, rebuilt by every showMessage() call.
     */
    private String[] pageLines;
    private int      screenWidth;
    private int      screenHeight;
    private MessageConnection connection;
    private SendListener      listener;
    /**
     * Starts true and is set back to true when a send completes.
     */
    boolean idle = true;
    /**
     * Set by the most recent constructor call; null until one has run.
     */
    private static SmsFeeSender instance;

    private static final String RECORD_STORE = "WLWZ_FEE_SENT";

    /**
     * Each construction replaces the shared instance and restores sentCount from storage.
     */
    public SmsFeeSender()
    {
        instance = this;
        screenWidth  = Display.getInstance().screenWidth;
        screenHeight = Display.getInstance().screenHeight;

        this.sentCount = loadSentCount();
    }

    public static SmsFeeSender getInstance()
    {
        return instance;
    }

    public final void paint(Graphics g, AnimationRenderer bg)
    {
        if (!active) return;

        bg.draw(g, 0, 0, screenWidth, screenHeight, false);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.setFont(Display.textFont);

        int lineH = Display.textFont.getHeight() + 5;
        int lineCount = pageLines.length;

        // Only the first three lines set the width used for horizontal centring, and all lines
        // share that left edge; for example screenWidth 240 and maxW 200 give startX 20.
        int maxW = Display.textFont.stringWidth(pageLines[0]);
        int n = Math.min(3, lineCount);
        for (int i = 0; i < n; i++)
        {
            int w = Display.textFont.stringWidth(pageLines[i]);
            maxW = Math.max(maxW, w);
        }

        int startX = (screenWidth - maxW) >> 1;
        // Centres the whole page vertically, using the text font's height plus 5 pixels as the
        // line step.
        int startY = (screenHeight - lineCount * lineH) >> 1;

        for (int i = 0; i < lineCount; i++)
        {
            Display.drawString(g, 0xFFFFFF, pageLines[i], startX, startY + i * lineH, Graphics.TOP | Graphics.LEFT);
        }

        switch (state)
        {
            case ST_PROMPT:
            case ST_PAUSED:
                // The left soft key confirms on the last page and shows a next-page label on
                // earlier pages, matching handleKey().
                String yesBtn = (pageIndex == pager.getPageCount()) ? "确定" : "下一页";
                Display.drawString(g, 0xFFFFFF, yesBtn, 8, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                Display.drawString(g, 0xFFFFFF, "取消", screenWidth - 8, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case ST_DONE:
            case ST_CANCELLED:
                break;
            case ST_SENDING:
            default:
                break;
        }
    }

    // 131072 turns the page or confirms, 262144 cancels
    public final void handleKey(int keyCode)
    {
        // The confirm key first turns pages; only once pageIndex equals the page count does it
        // reach the state switch below.
        if (keyCode == 131072 && pager != null && pageIndex < pager.getPageCount())
        {
            pageIndex++;
            pageLines = pager.getPage(pageIndex);
        }
        else
        {
            // Keys are ignored while sending or done; the cancel key acts even before the last
            // page, because it never matches the paging test.
            switch (state)
            {
                case ST_PROMPT:
                case ST_PAUSED:
                case ST_CANCELLED:
                    if (keyCode == 131072)
                    {
                        setState(ST_SENDING);
                    }
                    else if (keyCode == 262144)
                    {
                        setState(ST_CANCELLED);
                    }
                    break;
            }
        }
    }


    /**
     * Runs on the caller's thread, so listener callbacks reached through advance() run on that
     * thread too.
     */
    private void setState(byte newState)
    {
        state = newState;

        switch (state)
        {
            case ST_PROMPT:
                showMessage(this.prompt == null ? "是否激活？" : this.prompt);
                break;

            case ST_SENDING:
                showMessage("发送中...");

                // When sentCount already covers totalCount no thread starts and the flow completes
                // at once.
                if (sentCount < totalCount)
                {
                    new Thread(new SmsTask(this)).start();
                }
                else
                {
                    // The surplus carries over to the next purchase: with sentCount 5 and
                    // totalCount 4, 1 is saved and later start() calls begin from it.
                    sentCount -= totalCount;
                    saveSentCount(sentCount);
                    setState(ST_DONE);
                }
                break;

            case ST_PAUSED:
                // The placeholders are filled by showMessage() from the current counts.
                showMessage("已发送&sent条，还需发送&surplus条\n" + feeInfo.getInfoText());
                break;

            case ST_DONE:
                active = false;
                idle = true;
                listener.onSent(itemIndex);
                break;

            case ST_CANCELLED:
                active = false;
                listener.onCancelled(itemIndex);
                break;
        }
    }

    /**
     * Stores the count as a single 4-byte int record; synchronized with loadSentCount() so the
     * sending thread and the UI thread never use the store at once.
     */
    private static synchronized void saveSentCount(int sentCount)
    {
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        try
        {
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(sentCount);
            byte[] data = baos.toByteArray();
            // The first save adds the record and later saves overwrite record id 1, the id the
            // first record receives in a new store.
            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                rs.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // Failures are only printed, so the in-memory count can then differ from the stored
            // one.
            e.printStackTrace();
        }
        finally
        {
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private static synchronized int loadSentCount()
    {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        try
        {
            rs = RecordStore.openRecordStore(RECORD_STORE, true);
            // An empty store, or any failure while reading, falls through to the default of 0.
            if (rs.getNumRecords() > 0)
            {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                return dis.readInt();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bais != null)
            {
                try
                {
                    bais.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public final boolean isActive()
    {
        return this.active;
    }

    // Substitutes the &surplus, &sent, &count and &price placeholders; "&&name" keeps a literal "&name".
    private void showMessage(String message)
    {
        // Backspace characters are first stripped from the text, because backspace is then used as
        // a temporary marker that hides each escaped placeholder from its own substitution.
        // Example with totalCount 3 and sentCount 1: "&surplus" becomes "2", and Math.max keeps it
        // at 0 once sentCount passes totalCount. priceText is still null before the first start(),
        // so "&price" would then become "null".
        pager = new TextPager(
                Util.replace(
                        Util.replace(
                                Util.replace(
                                        Util.replace(
                                                Util.replace(
                                                        Util.replace(
                                                                Util.replace(
                                                                        Util.replace(
                                                                                Util.replace(
                                                                                        Util.replace(
                                                                                                Util.replace(
                                                                                                        Util.replace(
                                                                                                                Util.replace(message, "\b", ""),
                                                                                                                "&&surplus",
                                                                                                                "\b"),
                                                                                                        "&surplus",
                                                                                                        String.valueOf(Math.max(totalCount - sentCount, 0))),
                                                                                                "\b",
                                                                                                "&surplus"),
                                                                                        "&&sent",
                                                                                        "\b"),
                                                                                "&sent",
                                                                                String.valueOf(sentCount)),
                                                                        "\b",
                                                                        "&sent"),
                                                                "&&count",
                                                                "\b"),
                                                        "&count",
                                                        String.valueOf(totalCount)),
                                                "\b",
                                                "&count"),
                                        "&&price",
                                        "\b"),
                                "&price",
                                String.valueOf(priceText)),
                                "\b",
                                "&price"),
                screenWidth - 20,
                screenHeight - 50,
                10,
                Display.textFont);
        // Pages are numbered from 1, and each new message returns to its first page.
        pageIndex = 1;
        pageLines = pager.getPage(pageIndex);
    }

    /**
     * Builds the prompt and shows it; sentCount is not reset, so earlier sends count toward this
     * purchase.
     */
    public final void start(int itemIndex, int price, String message, SendListener listener)
    {
        this.active = true;
        this.itemIndex = itemIndex;
        this.listener = listener;

        this.priceText = String.valueOf(price);

        feeInfo = FeeLookup.lookup("434", "034", "00", "000", this.priceText);
        int p1 = price;
        // The message count is the price divided by the unit price, using 2 for any unit price
        // other than 1: price 4 gives 4 messages at unit price 1 and 2 messages otherwise, and
        // price 5 at unit price 2 gives 2 because of integer division.
        int p2 = p1 / (feeInfo.getUnitPrice() == 1 ? 1 : 2);
        // A free message, when feeInfo provides one, adds one extra message to the total, so price
        // 4 at unit price 2 gives totalCount 3.
        totalCount = p2 + (feeInfo.getFreeMessage() != null ? 1 : 0);

        // &price, &sent and &surplus are left in the text for showMessage() to fill.
        this.prompt = message + "\n信息费" + (feeInfo.getUnitPrice() == 1 ? "1" : "2") +
                "元/条，共" + p2 + "条，合计&price元，不含通信费。客服电话：010-00000000\n" +
                feeInfo.getInfoText() + "\n" +
                "已发送&sent条，还需发送&surplus条" + (feeInfo.getFreeMessage() != null ? "，第一条免费短信是用来接收免费游戏信息。" : "。");

        setState(ST_PROMPT);
    }

    public final void detach()
    {
        listener = null;
    }

    /**
     * Hides the prompt and detaches the listener.
     */
    public final void close()
    {
        // Only visibility and the listener are cleared; state, counts and any open connection stay
        // as they are.
        active = false;
        detach();
    }

    /**
     * The static accessors below give other package code access to this instance's fields without
     * making them public.
     */
    static FeeInfo getFeeInfo(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.feeInfo;
    }

    static void setAddress(SmsFeeSender smsFeeSender, String string)
    {
        smsFeeSender.recipientAddress = string;
    }

    static void setPort(SmsFeeSender smsFeeSender, String string)
    {
        smsFeeSender.messagePort = string;
    }

    static String getAddress(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.recipientAddress;
    }

    static void setConnection(SmsFeeSender smsFeeSender, MessageConnection messageConnection)
    {
        smsFeeSender.connection = messageConnection;
    }

    static MessageConnection getConnection(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.connection;
    }

    static String getPort(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.messagePort;
    }

    static void closeConnection(SmsFeeSender smsFeeSender)
    {
        // The field is cleared even if close() throws, so later calls do nothing.
        if (smsFeeSender.connection != null)
        {
            try
            {
                smsFeeSender.connection.close();
            }
            catch (IOException e)
            {
            }
            smsFeeSender.connection = null;
        }
    }

    /**
     * Lets package code drive the state machine, for example to ST_PAUSED or ST_SENDING.
     */
    static void advance(SmsFeeSender smsFeeSender, byte newState)
    {
        smsFeeSender.setState(newState);
    }

    static int getSentCount(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.sentCount;
    }

    /**
     * Changes only the in-memory count; storeSentCount() must be called to persist it.
     */
    static void setSentCount(SmsFeeSender smsFeeSender, int i)
    {
        smsFeeSender.sentCount = i;
    }

    static int getTotalCount(SmsFeeSender smsFeeSender)
    {
        return smsFeeSender.totalCount;
    }

    static void storeSentCount(int i)
    {
        saveSentCount(i);
    }
}
