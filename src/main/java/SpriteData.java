/*
 * Parses one animation resource into flat arrays: the rects of all images in imageRects, found
 * through imageBase; 5-byte frame records of all sequences in frameData, found through
 * sequenceStarts; and part bytes per sequence in parts, found through frameStarts. Images come
 * from a static cache keyed by picture path, so files naming the same picture share one Image
 * until releaseAll empties it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The frames of one animation file, read by AnimPlayer. File layout (DataInputStream):
 * byte image count; per image a UTF picture path, a byte rect count and 4 bytes a rect (x, y,
 * width, height); byte sequence count; per sequence a byte frame count; per frame the bytes width,
 * height, ticks, part count, then 5 bytes a part (image, rect, dx, dy, rotation).
 */
public final class SpriteData {
    private static Hashtable imageCache = new Hashtable();
    public byte[] frameData;
    public int[] sequenceStarts;
    public int[] frameCounts;
    public int[][] frameStarts;
    public byte[][] parts;
    public byte[] imageRects;
    public int[] imageBase;
    public Image[] images;

    public SpriteData(int resId, String prefix, byte transform) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + prefix));

        try {
            // Counts are signed bytes, so the layout holds at most 127 items at each level.
            int imageCount = in.readByte();
            this.images = new Image[imageCount];
            this.imageBase = new int[imageCount];
            ByteArrayOutputStream rects = new ByteArrayOutputStream();

            for (int i = 0; i < imageCount; ++i) {
                String path = in.readUTF();
                this.images[i] = (Image) imageCache.get(path);
                if (this.images[i] == null) {
                    this.images[i] = UiDrawer.loadImage(path);
                    imageCache.put(path, this.images[i]);
                }

                // First rect of image i, as a rect index into imageRects: if image 0 has 3 rects,
                // image 1 starts at rect 3, byte 12.
                this.imageBase[i] = rects.size() / 4;
                copy(in, rects, in.readByte() * 4);
            }

            this.imageRects = rects.toByteArray();
            int sequenceCount = in.readByte();
            this.sequenceStarts = new int[sequenceCount];
            this.frameCounts = new int[sequenceCount];
            this.frameStarts = new int[sequenceCount][];
            this.parts = new byte[sequenceCount][];
            ByteArrayOutputStream frames = new ByteArrayOutputStream();

            for (int s = 0; s < sequenceCount; ++s) {
                int frameCount = in.readByte();
                // First record of sequence s in frameData, counted in 5-byte records: with 4
                // frames in sequence 0, sequence 1 starts at record 4, byte 20.
                this.sequenceStarts[s] = frames.size() / 5;
                this.frameCounts[s] = frameCount;
                this.frameStarts[s] = new int[frameCount];
                ByteArrayOutputStream sequenceParts = new ByteArrayOutputStream();

                for (int f = 0; f < frameCount; ++f) {
                    // Two zero bytes, then width, height and ticks, make each record 5 bytes, the
                    // unit sequenceStarts counts in.
                    frames.write(0);
                    frames.write(0);
                    copy(in, frames, 3);
                    // Counted in 5-byte parts within this sequence's own array, so it restarts at
                    // 0 for each sequence.
                    this.frameStarts[s][f] = sequenceParts.size() / 5;
                    copy(in, sequenceParts, in.readByte() * 5);
                }

                this.parts[s] = sequenceParts.toByteArray();
            }

            this.frameData = frames.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void copy(DataInputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        out.write(bytes, 0, count);
    }

    public static final void releaseAll() {
        imageCache.clear();
    }
}
