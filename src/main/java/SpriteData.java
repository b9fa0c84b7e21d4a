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
            int imageCount = in.readByte();
            this.images = new Image[imageCount];
            this.imageBase = new int[imageCount];
            byte[] rects = new byte[0];

            for (int i = 0; i < imageCount; ++i) {
                String path = in.readUTF();
                this.images[i] = (Image) imageCache.get(path);
                if (this.images[i] == null) {
                    this.images[i] = UiDrawer.loadImage(path);
                    imageCache.put(path, this.images[i]);
                }

                this.imageBase[i] = rects.length / 4;
                byte[] more = new byte[rects.length + in.readByte() * 4];
                System.arraycopy(rects, 0, more, 0, rects.length);
                in.readFully(more, rects.length, more.length - rects.length);
                rects = more;
            }

            this.imageRects = rects;
            int sequenceCount = in.readByte();
            this.sequenceStarts = new int[sequenceCount];
            this.frameCounts = new int[sequenceCount];
            this.frameStarts = new int[sequenceCount][];
            this.parts = new byte[sequenceCount][];
            byte[] frames = new byte[0];

            for (int s = 0; s < sequenceCount; ++s) {
                int frameCount = in.readByte();
                this.sequenceStarts[s] = frames.length / 5;
                this.frameCounts[s] = frameCount;
                this.frameStarts[s] = new int[frameCount];
                byte[] more = new byte[frames.length + frameCount * 5];
                System.arraycopy(frames, 0, more, 0, frames.length);
                byte[] sequenceParts = new byte[0];

                for (int f = 0; f < frameCount; ++f) {
                    int at = frames.length + f * 5;
                    more[at + 2] = in.readByte();
                    more[at + 3] = in.readByte();
                    more[at + 4] = in.readByte();
                    this.frameStarts[s][f] = sequenceParts.length / 5;
                    byte[] moreParts = new byte[sequenceParts.length + in.readByte() * 5];
                    System.arraycopy(sequenceParts, 0, moreParts, 0, sequenceParts.length);
                    in.readFully(moreParts, sequenceParts.length, moreParts.length - sequenceParts.length);
                    sequenceParts = moreParts;
                }

                frames = more;
                this.parts[s] = sequenceParts;
            }

            this.frameData = frames;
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

    public static final void releaseAll() {
        imageCache.clear();
    }
}
