/*
 * Plays frame animations from shared SpriteData and draws each frame as a set of image regions.
 * Constructors get data through acquire, which keeps one SpriteData per prefix-plus-id key in a
 * static cache with a reference count, so players of one resource share it until releaseAll
 * empties the cache. start picks a sequence and loads its first frame's tick count. update, called
 * once per tick, counts those ticks down, steps frames with wraparound and counts loops for
 * isComplete.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimPlayer
{
	/**
	 * 위치
	 */
	public int posX = 0;
	public int posY = 0;

	/**
	 * 매 단계별 시작
	 * 
	 */
	public final void start(int index, int beginFrameIndex,
			int totalLoop)
	{
		// An out-of-range index leaves sequence and frame as they were, yet the loop below still
		// advances them. frameData holds five bytes per frame across all sequences, sequenceStarts
		// gives a sequence's first record, and byte 4 of a record is the frame's length in ticks.
		if (index >= 0 && index < data.sequenceStarts.length)
		{
			this.finished = false;
			this.sequence = index;
			this.loopTotal = totalLoop;
			this.frame = 0;
			this.loopCount = 1;
			this.frameTicks = data.frameData[5 * (data.sequenceStarts[this.sequence] + this.frame) + 4];
		}
		// Fast-forwards by calls to update, so the count is in ticks, not frames: with 3-tick
		// frames, a value of 3 lands on frame 1.
		for (int i = 0; i < beginFrameIndex; ++i)
		{
			update();
		}
	}

	/**
	 * 매 단계별 시작
	 * 
	 */
	public final void start(int index, int totalLoop)
	{
		start(index, 0, totalLoop);
	}

	/**
	 * 위치 설정
	 */
	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}

	public final int getFrameCount(int index)
	{
		return data.frameCounts[index];
	}

	/**
	 * refCounts holds one-element int arrays so a count can be raised in place without replacing
	 * the entry.
	 */
	private static Hashtable cache = new Hashtable();
	private static Hashtable refCounts = new Hashtable();
	private static String lookupKey;
	public SpriteData data;
	public boolean visible;
	public int sequence;
	public int frame;
	public int loopCount;
	public int loopTotal;
	public int frameTicks;
	/**
	 * Indexed by a part's rotation byte, and each value is passed to drawRegion as its transform,
	 * so that byte must lie in 0 to 7.
	 */
	public static final int[] transforms = new int[]
	{ 0, 5, 3, 6, 2, 7, 1, 4 };
	public boolean finished;

	/**
	 * A miss builds and caches a SpriteData with count 1, and a hit raises the count and returns
	 * the cached object, so transform reaches SpriteData only on a key's first load.
	 */
	private static SpriteData acquire(int resId, String prefix, byte transform)
	{
		lookupKey = prefix + String.valueOf(resId);
		SpriteData spriteData;
		if ((spriteData = (SpriteData) cache.get(lookupKey))==null)
		{
			spriteData = new SpriteData(resId, prefix, transform);
			cache.put(lookupKey, spriteData);
			refCounts.put(lookupKey, new int[]
			{ 1 });
		}
		else
		{
			((int[]) refCounts.get(lookupKey))[0]++;
		}
		return spriteData;
	}

	public AnimPlayer(int resId, String prefix)
	{
		this(resId, prefix, true, (byte) 0);
	}

	public AnimPlayer(int resId, String prefix, boolean visible, byte transform)
	{
		this(acquire(resId, prefix, transform), visible);
	}

	private AnimPlayer(SpriteData data, boolean visible)
	{
		this.posX = 0;
		this.posY = 0;
		this.sequence = -1;
		this.frame = -1;
		this.loopCount = -1;
		this.loopTotal = -1;
		this.frameTicks = -1;
		this.finished = false;
		this.visible = true;
		this.data = data;
		this.visible = visible;
		start(0, 0, 0);
	}

	public static final void releaseAll()
	{
		cache.clear();
		refCounts.clear();
		SpriteData.releaseAll();
	}

	/**
	 * 프레임 스킵
	 */
	private void advanceFrame()
	{
		// frameTicks counts down to 1, not 0: a 2-tick frame is shown for two update calls, then
		// the next frame loads, wrapping from the last back to 0.
		if (this.frameTicks > 1)
		{
			this.frameTicks--;
			return;
		}
		this.frame++;
		this.frame %= this.getFrameCount(this.sequence);
		this.frameTicks = this.data.frameData[5 * (this.data.sequenceStarts[this.sequence] + this.frame) + 4];
	}

	/**
	 * 한 틱만큼 애니메이션 진행
	 */
	public final void update()
	{
		if (this.finished)
		{
			return;
		}
		// Loops are counted only when a total was given, on the last tick of the last frame, just
		// before advanceFrame wraps.
		if (this.loopTotal > 0)
		{
			if (isLastFrame() == true)
			{
				this.loopCount++;
			}
		}
		this.advanceFrame();
	}

	/**
	 * 완료검사
	 */
	public final boolean isComplete()
	{
		// With loopTotal 2, loopCount goes from 1 to 2 on the first wrap, and the second pass's
		// last tick makes this true.
		if (isLastFrame() == true && this.loopCount == this.loopTotal)
			return true;
		else
			return false;
	}

	public final boolean isLastFrame()
	{
		if (this.frame == this.getFrameCount(this.sequence) - 1
				&& this.frameTicks == 1)
			return true;
		else
			return false;
	}

	public final int getWidth()
	{
		byte byteVal;
		// Byte 2 is read as unsigned, except that 0 maps to 256: -16 gives 240.
		if ((byteVal = this.data.frameData[5 * (this.data.sequenceStarts[this.sequence] + this.frame) + 2]) > 0)
			return byteVal;
		else
			return 256 + byteVal;
	}

	public final int getHeight()
	{
		byte byteVal;
		if ((byteVal = this.data.frameData[5 * (this.data.sequenceStarts[this.sequence] + this.frame) + 3]) > 0)
			return byteVal;
		else
			return byteVal + 256;
	}

	public final void draw(Graphics g)
	{
		draw(g, this.posX, this.posY);
	}

	public final void resetFrame()
	{
		this.frame = 0;
	}

	public final void draw(Graphics g, int x, int y)
	{
		drawFrame(g, x, y);
	}

	private void drawFrame(Graphics g, int x, int y)
	{
		if (!this.visible)
		{
			return;
		}
		// Saved because drawPart sets the clip to 240 by 320 for every part. It is restored after
		// the loop.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int frameCount;
		// frameStarts gives each frame's first part within parts, five bytes per part, and the
		// count is the gap to the next start or to the end. Frame 0 is taken to start at 0: starts
		// {0, 3, 7} over 45 bytes give 3, 4 and 2 parts.
		if (this.frame == this.data.frameStarts[this.sequence].length - 1)
		{
			if (this.frame == 0)
				frameCount = this.data.parts[this.sequence].length / 5;
			else
				frameCount = this.data.parts[this.sequence].length / 5
						- this.data.frameStarts[this.sequence][this.frame];
		}
		else if (this.frame == 0)
		{
			frameCount = this.data.frameStarts[this.sequence][this.frame + 1];
		}
		else
		{
			frameCount = this.data.frameStarts[this.sequence][this.frame + 1]
					- this.data.frameStarts[this.sequence][this.frame];
		}
		for (int i = 0; i < frameCount; ++i)
		{
			byte imgId, imgRectId, xOff, yOff, rotation;
			// Part record: image id, region within that image, x and y offsets, and an index into
			// transforms.
			imgId = this.data.parts[this.sequence][5
					* this.data.frameStarts[this.sequence][this.frame] + 5 * i + 0];
			imgRectId = this.data.parts[this.sequence][5
					* this.data.frameStarts[this.sequence][this.frame] + 5 * i + 1];
			xOff = this.data.parts[this.sequence][5
					* this.data.frameStarts[this.sequence][this.frame] + 5 * i + 2];
			yOff = this.data.parts[this.sequence][5
					* this.data.frameStarts[this.sequence][this.frame] + 5 * i + 3];
			rotation = this.data.parts[this.sequence][5
					* this.data.frameStarts[this.sequence][this.frame] + 5 * i + 4];
			// imageRects holds four bytes per region, and imageBase gives each image's first
			// region.
			int xPart = this.data.imageRects[4
					* (this.data.imageBase[imgId] + imgRectId) + 0];
			int yPart = this.data.imageRects[4
					* (this.data.imageBase[imgId] + imgRectId) + 1];
			int widthPart;
			if ((widthPart = this.data.imageRects[4
					* (this.data.imageBase[imgId] + imgRectId) + 2]) < 0)
				widthPart += 256;
			int heightPart;
			if ((heightPart = this.data.imageRects[4
					* (this.data.imageBase[imgId] + imgRectId) + 3]) < 0)
				heightPart += 256;
			// Region values are read as unsigned, so -56 becomes 200. xOff and yOff stay signed.
			if (xPart < 0)
				xPart += 256;
			if (yPart < 0)
				yPart += 256;
			if (widthPart < 0)
				widthPart += 256;
			if (heightPart < 0)
				heightPart += 256;
			drawPart(g, this.data.images[imgId], xPart, yPart, widthPart,
					heightPart, rotation, x + xOff, y + yOff, 0);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void drawPart(Graphics g, Image image, int x, int y,
			int width, int height, int rotation, int destX, int destY,
			int anchor)
	{
		g.setClip(0, 0, 240, 320);
		if (image != null)
		{
			g.drawRegion(image, x, y, width, height, transforms[rotation],
					destX, destY, anchor);
		}
	}
}
