import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The renderer: a draw queue in world coordinates, the image cache, the resource readers and a few
 * small utilities. Everything is static.
 *
 * Game code pushes entries every frame; Clock.drawQueued sorts the queue by depth (lower first)
 * and calls drawEntry for each slot, which subtracts the camera (TileMap.cameraX/cameraY), then
 * empties the queue. drawImageRegion draws at once, in screen coordinates.
 *
 * Kinds: 1 rectangle, 2 arc, 3 line, 4 text, 5 outlined text, 6 whole image, 7 image region.
 * Transform codes (the game's, not MIDP's): 0 none, 1 mirror horizontally, 2 mirror vertically,
 * 3 rotate 180, 5 rotate 90, 6 rotate 270.
 *
 * Images: ids below 400 are the game's numbered images, read from /img/<id>.png. Named images
 * (findImage) get ids from 464 up and are read from /img/<name>.png. Tiles are
 * 400*(layer+1)+index, bound by bindTileImages to /img/tile/<label>.png. A missing image is a small
 * transparent image, so nothing is drawn and nothing throws.
 */
public class Draw {

    public static final byte KIND_RECT = 1;
    public static final byte KIND_ARC = 2;
    public static final byte KIND_LINE = 3;
    public static final byte KIND_TEXT = 4;
    public static final byte KIND_OUTLINED_TEXT = 5;
    public static final byte KIND_IMAGE = 6;
    public static final byte KIND_REGION = 7;

    /** Queue capacity; a full queue drops further entries until the next flush. */
    public static final int MAX_ENTRIES = 2048;

    /** Slot ids in draw order, sorted by Clock before drawing. */
    public static int[] queue = new int[MAX_ENTRIES];
    /** Depth of each slot; lower depth is drawn first. */
    public static int[] depth = new int[MAX_ENTRIES];
    public static int queueLength;

    // Entry data, indexed by slot.
    static byte[] kinds = new byte[MAX_ENTRIES];
    static int[] posX = new int[MAX_ENTRIES];
    static int[] posY = new int[MAX_ENTRIES];
    // Width/height, or the end point of a line.
    static int[] sizeW = new int[MAX_ENTRIES];
    static int[] sizeH = new int[MAX_ENTRIES];
    // Source x/y of an image region, or start/arc angles of an arc.
    static int[] srcX = new int[MAX_ENTRIES];
    static int[] srcY = new int[MAX_ENTRIES];
    static int[] anchors = new int[MAX_ENTRIES];
    // Colour; for outlined text the outline colour.
    static int[] colors = new int[MAX_ENTRIES];
    // Text colour of outlined text.
    static int[] textColors = new int[MAX_ENTRIES];
    static int[] imageIds = new int[MAX_ENTRIES];
    static byte[] transforms = new byte[MAX_ENTRIES];
    static boolean[] filled = new boolean[MAX_ENTRIES];
    static String[] texts = new String[MAX_ENTRIES];

    /** Game transform code -> MIDP Sprite.TRANS_* (1 and 2 swap, the others pass through). */
    static final int[] MIDP_TRANSFORM = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90
    };
    /** Game transform code -> the code of the same piece mirrored horizontally as a whole. */
    static final byte[] MIRRORED_TRANSFORM = {1, 0, 3, 2, 5, 4, 7, 6};

    /** First id given to a named image (464-799: between the layer-0 tiles 400-463 and the layer-1 tiles 800-863). */
    public static final int FIRST_NAMED_ID = 464;

    /** Image ids run from 0 to MAX_IMAGE_ID - 1; others draw as the blank image. */
    public static final int MAX_IMAGE_ID = 4096;

    // Image cache, indexed by id.
    static Image[] images = new Image[MAX_IMAGE_ID];
    // Resource path of named images and tiles, indexed by id.
    static String[] imagePaths = new String[MAX_IMAGE_ID];
    // Image name -> Integer id (-1 when no such image).
    static Hashtable imageNames = new Hashtable();
    static int nextNamedId = FIRST_NAMED_ID;
    static Image blankImage;

    static Random random = new Random();

    // ==================== QUEUE ====================

    /** Takes the next slot and puts it at the end of the queue; -1 when the queue is full. */
    static int newSlot(byte kind, int x, int y, int anchor, int layer) {
        if (queueLength >= MAX_ENTRIES) {
            return -1;
        }
        int slot = queueLength;
        queue[queueLength++] = slot;
        kinds[slot] = kind;
        posX[slot] = x;
        posY[slot] = y;
        anchors[slot] = anchor;
        depth[slot] = layer;
        texts[slot] = null;
        return slot;
    }

    /** Kind 1, rectangle: filled or outline; the anchor places the box like an image. */
    public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int rgb, int layer) {
        int slot = newSlot(KIND_RECT, x, y, anchor, layer);
        if (slot < 0) return;
        sizeW[slot] = w;
        sizeH[slot] = h;
        filled[slot] = fill;
        colors[slot] = rgb;
    }

    /** Kind 2, arc or ellipse inside the box w*h. */
    public static void drawArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int rgb, int layer) {
        int slot = newSlot(KIND_ARC, x, y, anchor, layer);
        if (slot < 0) return;
        sizeW[slot] = w;
        sizeH[slot] = h;
        srcX[slot] = startAngle;
        srcY[slot] = arcAngle;
        filled[slot] = fill;
        colors[slot] = rgb;
    }

    /** Kind 3, line from (x1,y1) to (x2,y2); the anchor is not used. */
    public static void drawLine(byte kind, int x1, int y1, int x2, int y2, int anchor, int rgb, int layer) {
        int slot = newSlot(KIND_LINE, x1, y1, anchor, layer);
        if (slot < 0) return;
        sizeW[slot] = x2;
        sizeH[slot] = y2;
        colors[slot] = rgb;
    }

    /** Kind 4, text in the current font of the Graphics. */
    public static void drawText(byte kind, String text, int x, int y, int anchor, int rgb, int layer) {
        int slot = newSlot(KIND_TEXT, x, y, anchor, layer);
        if (slot < 0) return;
        texts[slot] = text;
        colors[slot] = rgb;
    }

    /** Kind 5, text with an outline: outlineRgb around, textRgb on top. */
    public static void drawOutlinedText(byte kind, String text, int x, int y, int anchor, int outlineRgb, int textRgb, int layer) {
        int slot = newSlot(KIND_OUTLINED_TEXT, x, y, anchor, layer);
        if (slot < 0) return;
        texts[slot] = text;
        colors[slot] = outlineRgb;
        textColors[slot] = textRgb;
    }

    /** The whole image. */
    public static void drawImage(int imageId, int x, int y, int anchor, byte transform, int layer) {
        int slot = newSlot(KIND_IMAGE, x, y, anchor, layer);
        if (slot < 0) return;
        imageIds[slot] = imageId;
        transforms[slot] = transform;
    }

    /** The part {srcX, srcY, w, h} of the image. */
    public static void drawRegion(int imageId, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int layer) {
        int slot = newSlot(KIND_REGION, x, y, anchor, layer);
        if (slot < 0) return;
        imageIds[slot] = imageId;
        srcX[slot] = sx;
        srcY[slot] = sy;
        sizeW[slot] = w;
        sizeH[slot] = h;
        transforms[slot] = transform;
    }

    /** The part clip = {srcX, srcY, w, h} of the image. */
    public static void drawClip(int imageId, int x, int y, byte[] clip, int anchor, byte transform, int layer) {
        drawRegion(imageId, x, y, clip[0], clip[1], clip[2], clip[3], anchor, transform, layer);
    }

    /**
     * A number from a digit strip: digit d is the cell (d*digitW, srcY, digitW, digitH), '-' is
     * cell 10. Each digit is drawn with BOTTOM|LEFT at y. align 1: the last digit's left edge is
     * at x and the number grows to the left; any other align: the first digit starts at x.
     * gap adds pixels between digits.
     */
    public static void drawNumber(int value, int digitImageId, int sy, int x, int y, int digitW, int digitH, int gap, int align, int layer) {
        String digits = String.valueOf(value);
        int digitCount = digits.length();
        int step = digitW + gap;
        int left = align == 1 ? x - (digitCount - 1) * step : x;
        for (int i = 0; i < digitCount; i++) {
            char c = digits.charAt(i);
            int cell = c == '-' ? 10 : c - '0';
            drawRegion(digitImageId, left + i * step, y, cell * digitW, sy, digitW, digitH, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, layer);
        }
    }

    /**
     * A composite sprite: frame frameIndex of frames is a list of 5-value parts
     * {clipIndex, dx, dy, dxWhenMirrored, transform}; part clips[clipIndex] = {srcX, srcY, w, h}
     * is drawn with its top-left at (x+dx, y+dy). mirrored uses dxWhenMirrored and mirrors
     * each part horizontally. Parts keep their order at the same depth.
     */
    public static void drawSprite(int imageId, byte[][] frames, byte[][] clips, int x, int y, int frameIndex, boolean mirrored, int layer) {
        if (frames == null || clips == null || frameIndex < 0 || frameIndex >= frames.length || frames[frameIndex] == null) return;
        byte[] parts = frames[frameIndex];
        for (int i = 0; i + 4 < parts.length; i += 5) {
            drawPart(imageId, clips, parts[i], parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4], x, y, mirrored, layer);
        }
    }

    /** The same with a short frame table. */
    public static void drawSprite(int imageId, short[][] frames, byte[][] clips, int x, int y, int frameIndex, boolean mirrored, int layer) {
        if (frames == null || clips == null || frameIndex < 0 || frameIndex >= frames.length || frames[frameIndex] == null) return;
        short[] parts = frames[frameIndex];
        for (int i = 0; i + 4 < parts.length; i += 5) {
            drawPart(imageId, clips, parts[i], parts[i + 1], parts[i + 2], parts[i + 3], parts[i + 4], x, y, mirrored, layer);
        }
    }

    static void drawPart(int imageId, byte[][] clips, int clipIndex, int dx, int dy, int dxMirrored, int transform, int x, int y, boolean mirrored, int layer) {
        if (clipIndex < 0 || clipIndex >= clips.length || clips[clipIndex] == null) return;
        byte t = (byte) (transform & 7);
        if (mirrored) {
            t = MIRRORED_TRANSFORM[t];
        }
        drawClip(imageId, x + (mirrored ? dxMirrored : dx), y + dy, clips[clipIndex], Graphics.TOP | Graphics.LEFT, t, layer);
    }

    // ==================== FLUSH ====================

    /** Draws one queued slot, moving it from world to screen coordinates. */
    public static void drawEntry(Graphics g, int slot) {
        int x = posX[slot] - TileMap.cameraX;
        // While shakeTimer runs, every other frame is drawn 4 pixels lower.
        int y = posY[slot] - TileMap.cameraY + GameWorld.shakeTimer % 2 * 4;
        int anchor = anchors[slot];
        switch (kinds[slot]) {
        case KIND_RECT:
        case KIND_ARC: {
            int w = sizeW[slot];
            int h = sizeH[slot];
            if ((anchor & Graphics.HCENTER) != 0) x -= w / 2;
            else if ((anchor & Graphics.RIGHT) != 0) x -= w;
            if ((anchor & Graphics.VCENTER) != 0) y -= h / 2;
            else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
            g.setColor(colors[slot]);
            if (kinds[slot] == KIND_RECT) {
                if (filled[slot]) g.fillRect(x, y, w, h);
                else g.drawRect(x, y, w, h);
            } else {
                if (filled[slot]) g.fillArc(x, y, w, h, srcX[slot], srcY[slot]);
                else g.drawArc(x, y, w, h, srcX[slot], srcY[slot]);
            }
            break;
        }
        case KIND_LINE:
            g.setColor(colors[slot]);
            g.drawLine(x, y, sizeW[slot] - posX[slot] + x, sizeH[slot] - posY[slot] + y);
            break;
        case KIND_TEXT:
            if (texts[slot] == null) break;
            g.setColor(colors[slot]);
            g.drawString(texts[slot], x, y, anchor);
            break;
        case KIND_OUTLINED_TEXT:
            if (texts[slot] == null) break;
            g.setColor(colors[slot]);
            g.drawString(texts[slot], x - 1, y, anchor);
            g.drawString(texts[slot], x + 1, y, anchor);
            g.drawString(texts[slot], x, y - 1, anchor);
            g.drawString(texts[slot], x, y + 1, anchor);
            g.setColor(textColors[slot]);
            g.drawString(texts[slot], x, y, anchor);
            break;
        case KIND_IMAGE: {
            Image img = getImage(imageIds[slot]);
            blit(g, img, 0, 0, img.getWidth(), img.getHeight(), transforms[slot], x, y, anchor);
            break;
        }
        case KIND_REGION:
            blit(g, getImage(imageIds[slot]), srcX[slot], srcY[slot], sizeW[slot], sizeH[slot], transforms[slot], x, y, anchor);
            break;
        }
    }

    /** Draws a region at once, in screen coordinates (the skill tree and the map editor). */
    public static void drawImageRegion(Graphics g, int imageId, int x, int y, int sx, int sy, int w, int h, int anchor, int transform) {
        blit(g, getImage(imageId), sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Graphics.drawRegion with a game transform code. The source rectangle is cut to the image,
     * so a small placeholder image draws what it has instead of throwing.
     */
    static void blit(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        if (sx < 0) { w += sx; sx = 0; }
        if (sy < 0) { h += sy; sy = 0; }
        if (sx + w > iw) w = iw - sx;
        if (sy + h > ih) h = ih - sy;
        if (w <= 0 || h <= 0) return;
        if (anchor == 0) anchor = Graphics.TOP | Graphics.LEFT;
        g.drawRegion(img, sx, sy, w, h, MIDP_TRANSFORM[transform & 7], x, y, anchor);
    }

    // ==================== IMAGES ====================

    /** The cached image; loaded on first use. A missing image gives a small transparent one. */
    public static Image getImage(int id) {
        if (id < 0 || id >= MAX_IMAGE_ID) {
            return blankImage();
        }
        if (images[id] == null) {
            String path = imagePaths[id];
            if (path == null && id < 400) {
                path = "/img/" + id + ".png";
            }
            Image img = path == null ? null : createImage(path);
            images[id] = img == null ? blankImage() : img;
        }
        return images[id];
    }

    /** Drops one image from the cache; it is read again when next drawn. */
    public static void releaseImage(int id) {
        if (id >= 0 && id < MAX_IMAGE_ID) {
            images[id] = null;
        }
    }

    /** Drops every cached image except the ids in keep. */
    public static void releaseImagesExcept(int[] keep) {
        Image[] kept = new Image[MAX_IMAGE_ID];
        for (int i = 0; i < keep.length; i++) {
            if (keep[i] >= 0 && keep[i] < MAX_IMAGE_ID) {
                kept[keep[i]] = images[keep[i]];
            }
        }
        images = kept;
    }

    /**
     * The id of the image /img/<name>.png (head01, r0, f9, s3, eft12, huilang, ...), or -1 when
     * there is no such resource. The same name always gets the same id.
     */
    public static short findImage(String name) {
        Integer id = (Integer) imageNames.get(name);
        if (id == null) {
            String path = "/img/" + name + ".png";
            InputStream is = Draw.class.getResourceAsStream(path);
            if (is == null) {
                id = new Integer(-1);
            } else {
                try {
                    is.close();
                } catch (IOException e) {
                }
                id = new Integer(nextNamedId++);
                imagePaths[id.intValue()] = path;
            }
            imageNames.put(name, id);
        }
        return (short) id.intValue();
    }

    /**
     * Binds the tile images of a map layer: label i becomes image 400*layerNumber + i, read from
     * /img/tile/<label>.png. layerNumber is 1-based.
     */
    public static void bindTileImages(String[] labels, int layerNumber) {
        for (int i = 0; i < labels.length; i++) {
            int id = 400 * layerNumber + i;
            imagePaths[id] = "/img/tile/" + labels[i] + ".png";
            images[id] = null;
        }
    }

    static Image createImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    static Image blankImage() {
        if (blankImage == null) {
            blankImage = Image.createRGBImage(new int[16 * 16], 16, 16, true);
        }
        return blankImage;
    }

    /**
     * FighterTable builds the frame cache (actionFrames) with its other tables, so no file is read
     * here.
     */
    public static void loadFrameCache(byte[][][][] dst) {
    }

    // ==================== FILES ====================

    /** The whole classpath resource, or null when it is absent. */
    static byte[] readResource(String path) {
        InputStream is = Draw.class.getResourceAsStream(path);
        if (is == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int bytesRead;
            while ((bytesRead = is.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            is.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * A map file by its code ("10" reads /10.dat, the same format as /41.dat). An absent file
     * gives an empty array, which the map reader reports as a read error.
     */
    public static byte[] readFile(String name) {
        byte[] data = readResource("/" + name + ".dat");
        return data == null ? new byte[0] : data;
    }

    /**
     * Pack format (e.g. /scene.dat; plain, unencrypted, big-endian as written by Java's
     * DataOutputStream): u2 entry count, then per entry the key as writeUTF (u2 byte length +
     * UTF-8 bytes; the scene id in decimal, e.g. "1"), s4 data length, then the data bytes (for
     * scenes the UTF-8 scene text). Python: struct.pack('>H', n) + for each entry
     * struct.pack('>H', len(k)) + k + struct.pack('>i', len(d)) + d. Keys are compared exactly;
     * the first match wins.
     *
     * Returns the data of entry key in the pack, or null when the pack or the entry is absent.
     */
    public static byte[] readEntry(String pack, String key) {
        InputStream is = Draw.class.getResourceAsStream(pack);
        if (is == null) return null;
        DataInputStream in = new DataInputStream(is);
        byte[] result = null;
        try {
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                String entryKey = in.readUTF();
                int length = in.readInt();
                if (entryKey.equals(key)) {
                    result = new byte[length];
                    in.readFully(result);
                    break;
                }
                while (length > 0) {
                    int skipped = in.skipBytes(length);
                    if (skipped <= 0) {
                        in.readByte();
                        skipped = 1;
                    }
                    length -= skipped;
                }
            }
        } catch (IOException e) {
            result = null;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return result;
    }

    // ==================== UTILITIES ====================

    /** A random number from min (inclusive) to max (exclusive); min when max <= min. */
    public static int randomInt(int min, int max) {
        if (max <= min) return min;
        return min + (random.nextInt() >>> 1) % (max - min);
    }

    /**
     * Whether box a overlaps box b. The left/top test is inclusive, so a zero-size box a is a
     * point test against b.
     */
    public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && ax + aw >= bx && ay < by + bh && ay + ah >= by;
    }

    /** Whether bit number bit of value is set (tile flags: 15 blocks, 14 foreground, 13 y-sorted). */
    public static boolean hasFlag(short value, byte bit) {
        return ((value >> bit) & 1) != 0;
    }
}
