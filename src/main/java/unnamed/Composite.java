/*
 * Describes one drawable frame built from parts, each placing a region of a source image at an
 * offset with a transform code, and caches the bounding box of all the parts. overlaps tests that
 * box against a clip rectangle. paintParts uses it to reject early, then clips each part and maps
 * the visible screen area back to a source region for Display.drawRegion. equals compares
 * contents, and usesImage reports whether any part draws from a given image index. The frames and
 * parts arrays are stored as passed in, not copied.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 由若干图片区域拼合而成的 Frame。
 */
public final class Composite {

    /**
     * This is the bounding box of all parts relative to the composite's origin; all four values
     * are 0 when there are no parts.
     */
    public final int                            minX, minY;
    public final int                            width, height;

    // 组成动画的 Frame 信息：图片索引、x、y、宽、高
    private final int[][]                       frames;

    // 该 Composite 静态图片的各 Part 信息：Frame 索引、x、y、变换
    private final int[][]                       parts;

    /**
     * Each part's frame index must be valid, since the box is computed here. Example: a part at
     * (10, 5) using a 20x8 region with transform 0 spans x 10 to 30 and y 5 to 13; with bit 4 or
     * 0x10 set it spans x 10 to 18 and y 5 to 25.
     */
    Composite(int[][] frames, int[][] parts) {
        this.frames = frames;
        this.parts = parts;
        if (parts.length > 0) {
            // The edges start at opposite extremes so that the first part sets all four of them.
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            int pw, ph, mx, my;
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                int[] frame = frames[part[0]];
                mx = part[1];
                my = part[2];
                if (mx < left) {
                    left = mx;
                }
                if (my < top) {
                    top = my;
                }
                // 带旋转的变换交换宽高
                if (((part[3] & 4) != 0)
                        || ((part[3] & 0x10) != 0)) {
                    pw = frame[4];
                    ph = frame[3];
                } else {
                    pw = frame[3];
                    ph = frame[4];
                }
                mx += pw;
                my += ph;
                if (mx > right) {
                    right = mx;
                }
                if (my > bottom) {
                    bottom = my;
                }
            }
            minX = left;
            minY = top;
            width = right - left;
            height = bottom - top;
        } else {
            minX = minY = width = height = 0;
        }
    }

    /**
     * Shifts the cached box by (x, y) and needs overlap on both axes; with no parts the answer is
     * false. Example: minX -4 and width 20 at x 100 give a range starting at 96 with width 20,
     * tested against cx and cw.
     */
    public final boolean overlaps(int x, int y, int cx, int cy, int cw, int ch) {
        if (parts.length > 0) {
            int left = x + minX;
            int top = y + minY;
            return Util.rangesOverlap(left, width, cx, cw)
                    && Util.rangesOverlap(top, height, cy, ch);
        }
        return false;
    }

    /**
     * 绘制合成动画Frame。
     * 
     */
    public final void paintParts(Graphics gfx, Image[] images, int x, int y,
            int cx, int cy, int cw, int ch, Object payload,
            ValueSupplier supplier) {
        // If the whole box misses the clip, no part is examined.
        if (overlaps(x, y, cx, cy, cw, ch)) {
            int clipRight = cx + cw;
            int clipBottom = cy + ch;
            int frameX, frameY, partX, partY, otherX, otherY, opw, oph, pw, ph, mx, my, mw, mh, transform;
            int cutLeft, cutTop, cutRight, cutBottom, destX, destY;
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                int[] frame = this.frames[part[0]];
                // pw and ph stay in source orientation, while opw and oph are the on-screen size
                // after the transform.
                pw = frame[3];
                ph = frame[4];
                transform = part[3];
                partX = x + part[1];
                partY = y + part[2];
                if (((transform & 4) != 0)
                        || ((transform & 0x10) != 0)) {
                    opw = ph;
                    oph = pw;
                } else {
                    opw = pw;
                    oph = ph;
                }
                // A part that lies entirely outside the clip is skipped.
                if (Util.rangesOverlap(partX, opw, cx, cw)
                        && Util.rangesOverlap(partY, oph, cy, ch)) {
                    frameX = frame[1];
                    frameY = frame[2];
                    otherX = partX + opw;
                    otherY = partY + oph;
                    // 计算超出显示区域的偏移值
                    cutLeft = (partX < cx ? cx - partX : 0);
                    cutTop = (partY < cy ? cy - partY : 0);
                    cutRight = (otherX > clipRight ? otherX - clipRight : 0);
                    cutBottom = (otherY > clipBottom ? otherY - clipBottom : 0);
                    // 待绘制的屏幕位置
                    destX = partX + cutLeft;
                    destY = partY + cutTop;
                    // 计算偏移值对应的源图片绘制区域
                    switch (transform) {
                        case 0:
                        // Any code not listed is clipped as code 0.
                        default:
                            mx = frameX + cutLeft;
                            my = frameY + cutTop;
                            mw = pw - cutLeft - cutRight;
                            mh = ph - cutTop - cutBottom;
                            break;
                        case 1:
                        case 10:
                            mx = frameX + cutRight;
                            my = frameY + cutTop;
                            mw = pw - cutLeft - cutRight;
                            mh = ph - cutTop - cutBottom;
                            break;
                        case 2:
                        case 9:
                            mx = frameX + cutLeft;
                            my = frameY + cutBottom;
                            mw = pw - cutLeft - cutRight;
                            mh = ph - cutTop - cutBottom;
                            break;
                        case 3:
                        case 8:
                            mx = frameX + cutRight;
                            my = frameY + cutBottom;
                            mw = pw - cutLeft - cutRight;
                            mh = ph - cutTop - cutBottom;
                            break;
                        case 4:
                            mx = frameX + cutTop;
                            my = frameY + cutRight;
                            mw = pw - cutTop - cutBottom;
                            mh = ph - cutLeft - cutRight;
                            break;
                        case 5:
                        case 18:
                            mx = frameX + cutTop;
                            my = frameY + cutLeft;
                            mw = pw - cutTop - cutBottom;
                            mh = ph - cutLeft - cutRight;
                            break;
                        case 6:
                        case 17:
                            mx = frameX + cutBottom;
                            my = frameY + cutRight;
                            mw = pw - cutTop - cutBottom;
                            mh = ph - cutLeft - cutRight;
                            break;
                        case 16:
                            mx = frameX + cutBottom;
                            my = frameY + cutLeft;
                            mw = pw - cutTop - cutBottom;
                            mh = ph - cutLeft - cutRight;
                            break;
                    }
                    // Drawing happens only when supplier is null; otherwise the parts are clipped and
                    // computed but not drawn.
                    if (supplier == null) {
                        // The clipped region is drawn top-left at destX and destY, and the
                        // transform code is passed unchanged to the drawing call.
                        Display.drawRegion(gfx, images[frame[0]], mx, my, mw,
                                mh, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * 根据内容判断两个合成 Frame 是否相等。
     * 
     */
    public final boolean equals(Object that) {
        // The four box values are compared first, then every frame row and every part row element
        // by element; each loop stops at the first mismatch.
        if (that instanceof Composite) {
            Composite another = (Composite) that;

            // 比较外尺长宽大小
            if ((minX != another.minX) || (minY != another.minY)
                    || (width != another.width) || (height != another.height)) {
                return false;
            }

            // 比较 Frame 数据
            boolean result = (this.frames.length == another.frames.length)
                    && (this.parts.length == another.parts.length);
            for (int i = 0; result && (i < this.frames.length); i++) {
                result &= (this.frames[i].length == another.frames[i].length);
                for (int j = 0; result && (j < this.frames[i].length); j++) {
                    result &= (this.frames[i][j] == another.frames[i][j]);
                }
            }

            // 比较各 Part 信息
            for (int i = 0; result && (i < this.parts.length); i++) {
                result &= (this.parts[i].length == another.parts[i].length);
                for (int j = 0; result && (j < this.parts[i].length); j++) {
                    result &= (this.parts[i][j] == another.parts[i][j]);
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Only frames reached through a part count; a frame entry that no part refers to is ignored.
     */
    final boolean usesImage(int id) {
        for (int i = 0; i < parts.length; i++) {
            if (frames[parts[i][0]][0] == id) {
                return true;
            }
        }
        return false;
    }

}
