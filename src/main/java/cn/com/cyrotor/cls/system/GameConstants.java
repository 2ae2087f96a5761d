/*
 * Shared game settings and script parsing. Static fields hold resource folders, starting map
 * files, movement numbers, shop and SMS tables, save slots and a set of activated fee ids.
 * loadEntry resolves one file of an image pack through the pack's .str name list. The parsing
 * methods split script text into statements and read a statement's command name, its parenthesised
 * arguments and its bracketed conditions, respecting nested brackets. Region, direction and column
 * helpers turn table text into numbers and columns.
 */
package cn.com.cyrotor.cls.system;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import unnamed.FileUtil;
import unnamed.SaveSlot;
import unnamed.Util;

/**
 * 游戏常量：资源目录、初始场景、各类表格，以及脚本语句的解析。
 */
public final class GameConstants {

    // 资源目录
    public static final String imageDir = "/res/";
    /**
     * Each folder name starts and ends with a slash, so callers append a file name directly.
     */
    public static final String animationDir = "/ant/";
    public static final String scriptDir = "/str/";
    public static final String musicDir = "/mid/";
    public static final String mapDir = "/map/";

    // 对话框样式
    public static final int dialogStyle = 0;

    // ---- ENGINE ----
    // 存档摘要，启动时从 RMS 读入
    public static SaveSlot[] saveSlots = new SaveSlot[3];
    // ---- ENGINE END ----

    // ---- MAP ----
    public static final String initialMap = "home.map";
    public static final String initialAnt = "home.ant";
    public static final String initialElements = "home_element.bin";
    public static final String initialTiles = "home_tile.bin";
    public static final String actorImageBin = "actor.bin";
    public static final String portraitImageBin = "portrait.bin";
    public static final String[] playerAnimations = { "player_0.ant", "player_1.ant", "player_2.ant" };
    public static final String monsterAnimation = "monster.ant";
    public static final String[] memberConfigs = { "member_0.str", "member_1.str", "member_2.str" };
    public static final boolean cacheMapBackground = true;
    public static final int cameraSpeed = 8;
    public static final int walkStep = 8;
    public static final int marginSpeed = 4;
    public static final int marginColor = 0;
    /**
     * These bounds have the same values as the wander fields in GameConfig.
     */
    public static final int WALK_DELAY_MIN = 1000;
    public static final int WALK_DELAY_MAX = 3000;
    public static final int WANDER_MIN_STEPS = 1;
    public static final int WANDER_MAX_STEPS = 4;
    // ---- MAP END ----

    // ---- BATTLE ----
    // 商店物品：名字、类别、价格、两列文字
    public static final String[][] SHOP_ITEMS = {
            { "金创药", "恢复", "10", "恢复100点生命", "null" },
            { "木棍", "武器", "20", "结实的木棍", "null" },
            { "飞刀", "武器", "30", "远距离投掷", "null" },
            { "霹雳弹", "特殊", "40", "炸伤敌人", "null" } };
    // ---- BATTLE END ----

    // ---- SMS ----
    // 计费提示：[0] 名字，[1] 计费项，[4] 价格，[5] 提示文字（行 2 战斗中金钱不足，行 9 全队阵亡）
    public static final String[][] SMS_TEXTS = {
        { "飞行", "0", "", "", "4", "激活飞行，在地图上按*键骑乘飞行。" },
        { "双倍", "1", "", "", "4", "激活双倍，战斗所得经验和金钱加倍。" },
        { "金钱", "2", "", "", "2", "获得10000金钱。" },
        { "回复", "3", "", "", "2", "主角生命回满。" },
        { "神兵", "4", "", "", "4", "激活神兵，战斗中武器不再消耗。" },
        { "怒气", "5", "", "", "2", "全队怒气回满。" },
        { "升级", "6", "", "", "2", "全队提升一级。" },
        { "连击", "7", "", "", "4", "激活连击，每次出招必定连击。" },
        { "绝技", "8", "", "", "4", "激活绝技，必杀不再消耗怒气。" },
        { "复活", "9", "", "", "2", "全队复活并回满生命，继续战斗。" },
    };
    // 计费结果脚本，按计费项：[0] 成功，[1] 取消
    public static final String[][] SMS_SCRIPTS = {
        { "system.markFee(0)", "" },
        { "system.markFee(1)", "" },
        { "player.addGold(10000)", "" },
        { "player.healing", "" },
        { "system.markFee(4)", "" },
        { "player.angry", "" },
        { "player.levelup(1)", "" },
        { "system.markFee(7)", "" },
        { "system.markFee(8)", "" },
        { "game.backToLife", "" },
    };
    // 已激活的计费项
    private static final Hashtable feeMarks = new Hashtable();

    /**
     * Integer keys compare by value, so a fresh Integer finds the entry that markFee stored.
     */
    public static boolean isFeeMarked(int id) {
        return feeMarks.containsKey(new Integer(id));
    }

    public static void markFee(int id) {
        feeMarks.put(new Integer(id), Boolean.TRUE);
    }

    public static void unmarkFee(int id) {
        feeMarks.remove(new Integer(id));
    }
    // ---- SMS END ----

    public static AnimationRenderer getRenderer() {
        // Each call returns a new renderer with its own fade, aside and face state; nothing is
        // shared between instances.
        return new AnimationRenderer();
    }

    /**
     * Entry index of the pack bin under dir: the pack is the folder named like bin without
     * ".bin", and line index of its .str list names the entry's file.
     */
    public static ResourceEntry loadEntry(String dir, String bin, int index) throws IOException {
        // For dir "/res/" and bin "face.bin" the pack is "face", the folder is "/res/face/", and
        // line index of "/res/face/face.str" names the file.
        String pack = Util.replace(bin, ".bin", "");
        String folder = new StringBuffer(dir).append(pack).append("/").toString();
        String name = FileUtil.readLine(new StringBuffer(folder).append(pack).append(".str").toString(), index);
        InputStream in = GameConstants.class.getResourceAsStream(folder + name);
        // A name that resolves to no resource is reported as an IOException carrying the path.
        if (in == null) {
            throw new IOException(folder + name);
        }
        return new ResourceEntry(name, Util.readAll(in));
    }

    /**
     * The level is ignored; every message goes to standard output.
     */
    public static void log(int level, String text) {
        System.out.println(text);
    }

    public static void trace(String statement) {
        System.out.println(statement);
    }

    // ---------------------------- 脚本解析 ----------------------------

    /**
     * Splits s at each sep that lies outside parentheses and brackets; the parts are trimmed and
     * empty ones dropped.
     */
    private static String[] splitOutside(String s, char sep) {
        Vector parts = new Vector();
        int depth = 0, start = 0;
        // Running to length inclusive feeds a virtual separator at the end, which flushes the last
        // part.
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : sep;
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (c == sep && depth <= 0) {
                String part = s.substring(start, i).trim();
                if (part.length() > 0) {
                    parts.addElement(part);
                }
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Index just past the bracket that closes the one at open, or the length of s.
     */
    private static int closing(String s, int open) {
        // The character at open is expected to be a bracket; if it never closes, the result is the
        // string length.
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[') {
                depth++;
            } else if ((c == ')' || c == ']') && --depth == 0) {
                return i + 1;
            }
        }
        return s.length();
    }

    public static String[] splitStatements(String script) {
        return splitOutside(script, ';');
    }

    /**
     * "npc.setDirection(up)[eventMarked(1)]" gives "setDirection".
     */
    public static String getCommand(String statement) {
        int end = statement.length();
        int paren = statement.indexOf('(');
        int bracket = statement.indexOf('[');
        if (paren >= 0) {
            end = paren;
        }
        if (bracket >= 0 && bracket < end) {
            end = bracket;
        }
        // For "npc.setDirection(up)[eventMarked(1)]" end is 16 and the last dot before it is at 3,
        // giving "setDirection"; with no dot, lastIndexOf gives -1 and the name starts at 0.
        return statement.substring(statement.lastIndexOf('.', end - 1) + 1, end).trim();
    }

    /**
     * The comma separated arguments inside the statement's parentheses; none gives an empty array.
     */
    public static String[] parseArguments(String statement) {
        int open = statement.indexOf('(');
        int bracket = statement.indexOf('[');
        // A bracket before the first parenthesis means that parenthesis belongs to a condition, so
        // the statement has no arguments.
        if (open < 0 || (bracket >= 0 && bracket < open)) {
            return new String[0];
        }
        // The text between the parenthesis and its matching closer is split on top-level commas,
        // so nested calls stay whole.
        return splitOutside(statement.substring(open + 1, closing(statement, open) - 1), ',');
    }

    /**
     * The conditions in brackets after the arguments, "a(1)[c1,c2]" gives {"c1","c2"}.
     */
    public static String[] parseConditions(String statement) {
        int open = statement.indexOf('(');
        int bracket = statement.indexOf('[');
        // The search restarts after the argument list so that brackets inside arguments are
        // skipped: in "a(x[1])[c]" the first '[' is at 3, but the search from 7 finds the
        // conditions.
        if (open >= 0 && (bracket < 0 || open < bracket)) {
            bracket = statement.indexOf('[', closing(statement, open));
        }
        if (bracket < 0) {
            return new String[0];
        }
        return splitOutside(statement.substring(bracket + 1, closing(statement, bracket) - 1), ',');
    }

    /**
     * "eventMarked(12)" gives {"12"}.
     */
    public static String[] parseConditionArguments(String condition) {
        return parseArguments(condition);
    }

    /**
     * Uses the same 1/2/4/8 codes that fade and move take; any other word gives -1.
     */
    public static int parseDirection(String direction) {
        direction = direction.trim();
        if (direction.equals("up")) {
            return 1;
        } else if (direction.equals("down")) {
            return 2;
        } else if (direction.equals("left")) {
            return 4;
        } else if (direction.equals("right")) {
            return 8;
        }
        return -1;
    }

    /**
     * "dx,dy,w,h,dir|..." gives one row {dx, dy, w, h, direction code} per box.
     */
    public static int[][] parseRegion(String text) {
        // The literal text "null" is treated like a missing value.
        if (text == null || text.equals("null")) {
            return null;
        }
        String[] boxes = Util.split(text, "|");
        int[][] region = new int[boxes.length][5];
        for (int i = 0; i < boxes.length; i++) {
            String[] v = Util.split(boxes[i], ",");
            // Each box needs five comma-separated values: four integers, then a direction word;
            // fewer values or a non-number throws.
            for (int j = 0; j < 4; j++) {
                region[i][j] = Integer.parseInt(v[j].trim());
            }
            region[i][4] = parseDirection(v[4]);
        }
        return region;
    }

    /**
     * Cuts text into vertical columns that fit maxHeight with gap pixels between characters;
     * a line break also ends a column.
     */
    public static String[] wrapColumns(String text, int maxHeight, int gap, Font font) {
        // With maxHeight 100, gap 2 and font height 16, (100 + 2) / (16 + 2) = 5 characters fit
        // per column; the minimum of 1 guarantees progress.
        int perColumn = Math.max(1, (maxHeight + gap) / (font.getHeight() + gap));
        Vector columns = new Vector();
        StringBuffer column = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\n') {
                column.append(c);
            }
            // A line break ends the column even when it is empty, so two breaks in a row produce
            // an empty column.
            if (c == '\n' || column.length() == perColumn) {
                columns.addElement(column.toString());
                column.setLength(0);
            }
        }
        // The last, partly filled column is kept.
        if (column.length() > 0) {
            columns.addElement(column.toString());
        }
        String[] result = new String[columns.size()];
        columns.copyInto(result);
        return result;
    }
}
