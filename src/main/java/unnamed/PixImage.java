/*
 * Reads width and height as big-endian ints, then width times height ARGB ints in stream order
 * into rgb; a short stream makes readInt throw before the image is returned.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 原始像素图（.pix）：s32 宽、s32 高，然后是 宽*高 个 s32 ARGB 像素。
 */
public final class PixImage {
    public int[] rgb;
    public int width;
    public int height;

    public static PixImage read(DataInputStream in) throws IOException {
        PixImage image = new PixImage();
        image.width = in.readInt();
        image.height = in.readInt();
        image.rgb = new int[image.width * image.height];
        for (int i = 0; i < image.rgb.length; i++) {
            image.rgb[i] = in.readInt();
        }
        return image;
    }
}
