/*
 * Evaluates script text by recursive descent (sum over product over factor), so * and / bind
 * tighter than + and -, and each level runs left to right; for example, with lv at 4, lv*1.5+10
 * gives 16. The text and the position being parsed are held in shared fields, which is why the
 * public entry points are synchronized. Values are kept as Double in one table under their trimmed
 * names.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 变量表与公式解析器：脚本变量（event7、player.x、screen.width、lv）和属性公式（lv*1.5+10）。
 * "名字=表达式" 赋值并返回其值，其它文字按表达式求值。表达式由十进制数、变量名、+ - * /、括号
 * 和负号组成；未赋值的变量为 0。
 */
public final class Storage {

    private final Hashtable values = new Hashtable();

    // 正在解析的文字和位置
    private String text;
    private int pos;

    /**
     * Truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
     */
    public final long evaluate(String s) {
        return (long) getValue(s);
    }

    public final void record(String s) {
        getValue(s);
    }

    /**
     * Value with its fraction; an assignment stores the value and returns it.
     */
    public final synchronized double getValue(String s) {
        // Without '=', indexOf gives -1, so the whole text is parsed and nothing is stored; with
        // it, only the part after the first '=' is parsed.
        int eq = s.indexOf('=');
        text = s.substring(eq + 1);
        pos = 0;
        double value = sum();
        if (eq >= 0) {
            values.put(s.substring(0, eq).trim(), new Double(value));
        }
        return value;
    }

    public final synchronized String[] getNames() {
        String[] names = new String[values.size()];
        Enumeration e = values.keys();
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) e.nextElement();
        }
        return names;
    }

    private double sum() {
        double value = product();
        while (true) {
            // next() returns 0 at the end of the text, which matches no operator and ends the
            // loop.
            char c = next();
            if (c == '+') {
                pos++;
                value += product();
            } else if (c == '-') {
                pos++;
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() {
        double value = factor();
        while (true) {
            char c = next();
            if (c == '*') {
                pos++;
                value *= factor();
            } else if (c == '/') {
                pos++;
                value /= factor();
            } else {
                return value;
            }
        }
    }

    private double factor() {
        char c = next();
        // Unary minus recurses, so --3 reads as 3.
        if (c == '-') {
            pos++;
            return -factor();
        }
        if (c == '(') {
            pos++;
            double value = sum();
            // A missing ')' is passed over without error.
            if (next() == ')') {
                pos++;
            }
            return value;
        }
        int start = pos;
        // A number starts with a digit or '.' and runs over digits and dots, so a name must not
        // start with either.
        if (c >= '0' && c <= '9' || c == '.') {
            while (pos < text.length() && ("0123456789.".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            return Double.parseDouble(text.substring(start, pos));
        }
        // 变量名：到下一个运算符、括号或空白为止
        while (pos < text.length() && ("+-*/() \t".indexOf(text.charAt(pos)) < 0)) {
            pos++;
        }
        Double value = (Double) values.get(text.substring(start, pos));
        return value == null ? 0 : value.doubleValue();
    }

    /**
     * The next character after blanks, or 0 at the end.
     */
    private char next() {
        while (pos < text.length() && text.charAt(pos) <= ' ') {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }
}
