/*
 * Reads a binary scene description into an array of layers and offers operations that reach every
 * layer or layer 0 only. loadScene checks a fixed header, reads the cell size and grid size shared
 * by all layers, then for each layer reads an optional cell grid, its sprites, its items and its
 * blocks in that order. When an animation set is given, sprites become animated copies, otherwise
 * static elements, and a Modifier may replace or drop each one. Background caching and the image
 * calls act on layer 0 only.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景，由若干图层组成，从场景数据文件中加载。
 */
public final class Scene {

	// 场景数据文件头
	private static final int    MAPA = 0x88,
	                            MAPB = 0x4D,   // M
	                            MAPC = 0x41,   // A
	                            MAPD = 0x50,   // P
	                            MAPE = 0x05;

	// 场景Layer
	public final Layer[]       layers;

	// 整个场景的大小
	public final int            width;
	public final int            height;

	// 用户数据
	public Object               tag;

	/**
	 * The size in pixels is the grid size times the cell size, so 40 columns of 16 px give a width
	 * of 640.
	 */
	private Scene(Object tag, short colCount, short rowCount, short cellWidth,
	        short cellHeight, int pixelFormat, Layer[] layers) {
		this.tag = tag;
		this.layers = layers;
		width = colCount * cellWidth;
		height = rowCount * cellHeight;
	}

	public static final Scene load(String url, ResourceLoader animationSet,
	        Modifier modifier) throws IOException {
		return loadScene(url.getClass().getResourceAsStream(url), animationSet,
		        modifier, null);
	}

	/**
	 * 从数据流中读取场景。texts 不为空时，文件中的文本被跳过，改由 texts 提供。
	 */
	private static Scene loadScene(InputStream stream,
	        ResourceLoader animationSet, Modifier modifier, ValueSupplier texts)
	        throws IOException {
		// The finally block closes the stream whether the read succeeds or fails.
		DataInputStream ins = new DataInputStream(new ReadBuffer(stream));
		try {
			// The header is read byte by byte and reading stops at the first mismatch; the first
			// and fifth bytes are masked to unsigned before they are compared.
			if (((ins.readByte() & 0xFF) != MAPA)
			        || (ins.readByte() != MAPB) || (ins.readByte() != MAPC)
			        || (ins.readByte() != MAPD)
			        || ((ins.readByte() & 0xFF) != MAPE)) {
				throw new IllegalArgumentException("\u573a\u666f\u6570\u636e\u4e0d\u6b63\u786e\u3002");
			}
			// This flag is read and discarded so the position stays aligned.
			ins.readBoolean();
			int pixelFormat = ins.readInt();
			short cellWidth = ins.readShort();
			short cellHeight = ins.readShort();
			Object bindTag;
			// The file's string is always read, even when texts supplies the value, so later
			// fields stay aligned; each string field below follows the same rule.
			if (texts == null) {
				bindTag = ins.readUTF();
			} else {
				ins.readUTF();
				bindTag = texts.get();
			}
			// The layer count is an unsigned byte, from 0 to 255.
			Layer[] sceneLayers = new Layer[(ins.readByte() & 0xFF)];
			short cols = ins.readShort();
			short rows = ins.readShort();
			for (int a = 0; a < sceneLayers.length; a++) {
				String layerName = ins.readUTF();
				Layer layer = null;
				// A true flag means the layer stores rows times cols shorts, row by row; otherwise
				// the layer is built without cell data. Only layer 0 gets true as the last
				// argument.
				if (ins.readBoolean()) {
					layer =
					        new Layer(
					                new short[rows][cols],
					                cols, rows, cellWidth,
					                cellHeight, layerName, pixelFormat,
					                (a == 0));
					for (int row = 0; row < rows; row++) {
						for (int col = 0; col < cols; col++) {
							layer.setCell(col, row, ins.readShort());
						}
					}
				} else {
					layer =
					        new Layer(cols, rows, cellWidth,
					                cellHeight, layerName, pixelFormat,
					                (a == 0));
				}
				short sprCount = ins.readShort();
				for (int c = 0; c < sprCount; c++) {
					Sprite spr = null;
					// Each sprite record is a short index followed by x and y as ints, and then an
					// optional tag.
					if (animationSet == null) {
						spr = new StaticElement(ins.readShort(),
						        ins.readInt(), ins.readInt());
					} else {
						Animation animation =
						        Animation.copyOf(animationSet.animations[ins
						                .readShort()]);
						spr = new AnimatedElement(animation, ins.readInt(), ins
						        .readInt());
					}
					Object sprTag = null;
					if (ins.readBoolean()) {
						if (texts == null) {
							sprTag = ins.readUTF();
						} else {
							ins.readUTF();
							sprTag = texts.get();
						}
					}
					spr.tag = sprTag;
					// A Modifier that returns null drops the sprite; otherwise its result is added
					// in place of the original.
					if ((modifier == null) || (null != (spr = modifier.apply(spr, layer)))) {
					    layer.add(spr);
					}
				}
				// Items always carry a tag, while blocks read a flag first and may carry none.
				int itemCount = ins.readShort();
				for (int b = 0; b < itemCount; b++) {
					int itemX = ins.readInt();
					int itemY = ins.readInt();
					int itemW = ins.readInt();
					int itemH = ins.readInt();
					Object itemTag;
					if (texts == null) {
						itemTag = ins.readUTF();
					} else {
						ins.readUTF();
						itemTag = texts.get();
					}
					layer.addItem(new Item(itemX, itemY, itemW, itemH,
					        itemTag));
				}
				short blockCount = ins.readShort();
				for (int b = 0; b < blockCount; b++) {
					int blockX = ins.readInt();
					int blockY = ins.readInt();
					int blockW = ins.readInt();
					int blockH = ins.readInt();
					Object blockTag = null;
					if (ins.readBoolean()) {
						if (texts == null) {
							blockTag = ins.readUTF();
						} else {
							ins.readUTF();
							blockTag = texts.get();
						}
					}
					layer.addBlock(new Item(blockX, blockY, blockW,
					        blockH, blockTag));
				}
				sceneLayers[a] = layer;
			}
			return new Scene(bindTag, cols, rows, cellWidth,
			        cellHeight, pixelFormat, sceneLayers);

		} finally {
			try {
				ins.close();
			} catch (IOException ignore) {
			}
		}
	}

	public final void loadImages(Image[] frames) {
		for (int i = 0; i < layers.length; i++) {
			layers[i].loadImages(frames);
		}
	}

	public final boolean usesTile(int index) {
		boolean used = false;
		// The loop stops at the first layer that uses it.
		for (int i = 0; (!used) && (i < layers.length); i++) {
			used |= layers[i].usesTile(index);
		}
		return used;
	}

	/**
	 * Layers paint in array order from layer 0, and each layer makes both paint calls before the
	 * next layer starts.
	 */
	public final void paint(Graphics gfx, Image[] frames, int x, int y,
	        int clx, int cly, int clw, int clh, boolean useForDebug) {
		for (int thisLayer = 0; thisLayer < layers.length; thisLayer++) {
			layers[thisLayer].paint(gfx, frames, x, y, clx, cly, clw, clh,
							false);
			  layers[thisLayer].paint(gfx, x, y, clx, cly, clw, clh);
		}
	}

	/**
	 * Only layer 0 is affected; with no layers this does nothing.
	 */
	public final void setBackgroundEnabled(boolean enabled) {
		if (layers.length > 0) {
			layers[0].setCacheEnabled(enabled);
		}
	}

	public final boolean hasBackgroundCache() {
		if ((layers.length > 0) && (layers[0].hasCache())) {
			return true;
		}
		return false;
	}

	public final void createBackgroundCache(int viewWidth, int viewHeight) {
		if (layers.length > 0) {
			// Each pixel size is rounded up to a whole cell, then 1 is added. With a 16 px
			// cell, viewWidth=17 gives 2+1=3 and viewWidth=0 gives 1.
			layers[0].createCache(
			        ((viewWidth + layers[0].cellWidth - 1) / layers[0].cellWidth) + 1,
			        ((viewHeight + layers[0].cellHeight - 1) / layers[0].cellHeight)
			                + 1);
		}
	}

	/**
	 * Both image calls act on layer 0, and getImage returns null when there are no layers.
	 */
	public final void setImage(Image img) {
		if (layers.length > 0) {
			layers[0].setImage(img);
		}
	}

	public final Image getImage() {
		if (layers.length > 0) {
			return layers[0].getImage();
		}
		return null;
	}
}
