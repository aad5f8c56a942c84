/*
 * Decodes frame resources into packed short arrays, steps an animation through their sequences and
 * paints their images. The images are shared by every instance through static parallel arrays
 * indexed by image ID. decodeFrames reads each resource, mirrors its coordinates for the requested
 * flip, and registers each referenced image through allocateImage, which builds a PNG in memory
 * with encodePng. The constructor adds one use per image reference; releaseUnused subtracts them
 * and empties slots left at zero, which later allocations reuse. loadTables must run first, since
 * it builds the palettes for paletted images and the blank image that getImage returns for key -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * One packed array per frame, or null: [0..1] anchor, [2..3] width and height, [4] sequence
	 * count, then an (offset, delay) pair per sequence at 5 + 2*s, then each sequence block:
	 * polyCount, five shorts per polygon, imageCount, and three shorts (x, y, ID) per image.
	 */
	private short[][] frames;

	private int frameIndex;

	private int sequenceIndex;

	/**
	 * Index in the current frame array of the current sequence's block, copied from its table
	 * entry.
	 */
	private int frameOffset;

	/**
	 * Time the current sequence lasts before update advances, in the units passed to update.
	 */
	private int frameDelay;

	private int elapsed;

	/**
	 * When true, update drops leftover time after an advance instead of carrying it over.
	 */
	private boolean resetTime = true;

	/**
	 * Chooses whether advance wraps to the first sequence after the last or stops on the last and
	 * sets ended.
	 */
	private boolean cyclic = true;

	private boolean ended;

	/**
	 * Parallel registry arrays indexed by the low 13 bits of an image ID; a slot whose key is -1
	 * is free.
	 */
	private static Image[] images = new Image[0];

	private static int[] imageUseCounts = new int[0];

	private static int[] imageKeys = new int[0];

	private static int[] imageFlags = new int[0];

	/**
	 * allocateImage appends a new slot only when this count is zero.
	 */
	private static int freeSlots = 0;

	/**
	 * RGB colors packed as r<<24 | g<<16 | b<<8 | 0xff, chosen by the low 13 bits of an image flag
	 * below 254.
	 */
	private static int[][] palettes;

	private static Image blankImage;

	/**
	 * Maps the string of key and flag passed to getImage to a one-element array holding the image
	 * ID.
	 */
	private static Hashtable imageCache = new Hashtable();

	private static int[] crcTable;

	/**
	 * setFrame returns early when frame 0 is null, which leaves cyclic at its default of true.
	 */
	public Sprite(short[][] frames, boolean cyclic) {
		this.frames = frames;
		for(int i = frames.length; --i >= 0;) {
			short[] sequences;
			if((sequences = frames[i]) != null)
				adjustUsage(sequences, 1);
		}
		setFrame(0, cyclic, true);
	}

	/**
	 * Bit 2 of flip mirrors horizontally and bit 1 vertically; a dataID of -1 yields a null frame.
	 */
	private static short[] decodeFrame(int spriteType, int dataID, int flip) {
		if(dataID == -1)
			return null;
		int offset = 0;
		byte[] binary = ResourceLoader.readBytes(dataID);
		boolean isShorts;
		// Bit 15 of the length header selects the compact form: coordinates are single bytes
		// (signed positions, unsigned sizes) instead of two-byte big-endian values.
		int dataLength = binary[offset++] << 8 | binary[offset++] & 0xff;
		if(dataLength >> 15 != 0) {
			dataLength = (short) (dataLength & 0xffff7fff);
			isShorts = true;
		} else
			isShorts = false;

		short[] data = new short[dataLength];
		// Only type 0 stores a sequence count; other types have exactly one sequence.
		data[4] = 1;
		if(spriteType == 0)
			data[4] = (short) binary[offset++];
		if(isShorts) {
			data[0] = (short) binary[offset++];
			data[1] = (short) binary[offset++];
			data[2] = (short) (binary[offset++] & 0xff);
			data[3] = (short) (binary[offset++] & 0xff);
		} else {
			data[0] = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
			data[1] = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
			data[2] = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
			data[3] = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
		}
		// The anchor moves to its reflected place in the box, e.g. width 40 with anchor x 10
		// becomes 30.
		if((flip & 2) != 0)
			data[0] = (short) (data[2] - data[0]);
		if((flip & 1) != 0)
			data[1] = (short) (data[3] - data[1]);
		// Blocks start right after the table of two shorts per sequence.
		int dataPos = 5 + (data[4] << 1);
		for(int sequence = 0; sequence < data[4]; sequence++) {
			int sequencePos = dataPos;
			short refIndex;
			short sequenceDelay;
			// Other types have no reference and a delay of 32767 for their single sequence.
			if(spriteType == 0) {
				refIndex = (short) binary[offset++];
				sequenceDelay = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
			} else {
				refIndex = -1;
				sequenceDelay = 32767;
			}
			// A refIndex other than -1 reuses the block offset already written for that sequence,
			// so it must name an earlier sequence.
			if(refIndex == -1) {
				// The image count is read before the polygons but stored after them; paint and
				// adjustUsage rely on that layout.
				short imageCount = (short) (binary[offset++] & 0xff);
				short polyCount = (short) (binary[offset++] & 0xff);
				data[dataPos++] = polyCount;
				while(--polyCount >= 0) {
					short polyType = (short) (binary[offset++] & 0xff);
					short x1;
					short y1;
					short x2;
					short y2;
					if(isShorts) {
						x1 = binary[offset++];
						y1 = binary[offset++];
						x2 = (short) (binary[offset++] & 0xff);
						y2 = (short) (binary[offset++] & 0xff);
					} else {
						x1 = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
						y1 = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
						x2 = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
						y2 = (short) (binary[offset++] << 8 | binary[offset++] & 0xff);
					}
					// A box is mirrored by its far edge: x 5 with width 10 in a 40-wide frame
					// becomes 25.
					if((flip & 2) != 0)
						x1 = (short) (data[2] - x1 - x2);
					if((flip & 1) != 0)
						y1 = (short) (data[3] - y1 - y2);
					data[dataPos++] = polyType;
					data[dataPos++] = x1;
					data[dataPos++] = y1;
					data[dataPos++] = x2;
					data[dataPos++] = y2;
				}
				data[dataPos++] = imageCount;
				while(--imageCount >= 0) {
					int imageKey = binary[offset++] << 24 | binary[offset++] << 16 | binary[offset++] << 8
							| binary[offset++] & 0xff;
					int imageFlag = binary[offset++] & 0xff;
					int imageX;
					int imageY;
					if(isShorts) {
						imageX = binary[offset++];
						imageY = binary[offset++];
					} else {
						imageX = binary[offset++] << 8 | binary[offset++] & 0xff;
						imageY = binary[offset++] << 8 | binary[offset++] & 0xff;
					}
					// The flip goes into the stored flag, so each mirrored variant of an image
					// gets its own slot and its own pixels.
					short imageID = allocateImage(imageKey, imageFlag, flip, false);
					Image image = images[imageID & 8191];
					// Image positions are mirrored using the size of the created image.
					if((flip & 2) != 0)
						imageX = (short) (data[2] - imageX - image.getWidth());
					if((flip & 1) != 0)
						imageY = (short) (data[3] - imageY - image.getHeight());
					data[dataPos++] = (short) imageX;
					data[dataPos++] = (short) imageY;
					data[dataPos++] = imageID;
				}
				data[5 + (sequence << 1)] = (short) sequencePos;
			} else
				data[5 + (sequence << 1)] = data[5 + (refIndex << 1)];
			data[5 + (sequence << 1) + 1] = sequenceDelay;
		}
		return data;
	}

	public static short[][] decodeFrames(int spriteType, int[] dataIDs, int flip) {
		short[][] frames = new short[dataIDs.length][];
		for(int frame = dataIDs.length; --frame >= 0;)
			frames[frame] = decodeFrame(spriteType, dataIDs[frame], flip);

		return frames;
	}

	/**
	 * With delay 100 and 250 accumulated, carrying time over advances twice and keeps 50; with
	 * resetTime, the first advance zeroes the total and the loop ends.
	 */
	public final void update(int elapsedTime) {
		if(frames[frameIndex] == null)
			return;
		elapsed += elapsedTime;
		while(elapsed >= frameDelay) {
			if(resetTime)
				elapsed = 0;
			else
				elapsed -= frameDelay;
			advance();
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		short[] frame;
		if((frame = frames[frameIndex]) == null)
			return;
		// Subtracting the anchor puts the anchor point at (x, y); the loop skips the polygon
		// entries and draws each image TOP|LEFT (20) at its stored offset.
		x -= frame[0];
		y -= frame[1];
		for(int pos = frameOffset + 1 + (frame[frameOffset] * 5), imageCount = frame[pos++]; --imageCount >= 0;) {
			int imageX = frame[pos++];
			int imageY = frame[pos++];
			int imageID = frame[pos++] & 8191;
			graphics.drawImage(images[imageID], x + imageX, y + imageY, 20);
		}
	}

	/**
	 * The null check is on the current frame, not on the target index.
	 */
	private void setFrame(int index, boolean cyclic, boolean resetTime) {
		if(frames[frameIndex] == null)
			return;
		ended = false;
		frameIndex = index;
		setSequenceIndex(0);
		this.cyclic = cyclic;
		this.resetTime = resetTime;
	}

	/**
	 * The index is not checked against the sequence count, so callers must keep it in range.
	 */
	public final void setSequenceIndex(int sequenceIndex) {
		short[] frame;
		if((frame = frames[frameIndex]) == null)
			return;
		this.sequenceIndex = sequenceIndex;
		frameOffset = frame[5 + (this.sequenceIndex << 1)];
		frameDelay = frame[5 + (this.sequenceIndex << 1) + 1];
		ended = false;
		elapsed = 0;
	}

	/**
	 * A cyclic sprite reports ended only when its current frame is null.
	 */
	public final boolean isEnded() {
		if(frames[frameIndex] == null)
			return true;
		if(!cyclic && ended)
			return true;
		return false;
	}

	public final int getAnchorX() {
		short[] frame;
		if((frame = frames[frameIndex]) != null)
			return frame[0];
		return 0;
	}

	public final int getAnchorY() {
		short[] frame;
		if((frame = frames[frameIndex]) != null)
			return frame[1];
		return 0;
	}

	public final int getWidth() {
		short[] frame;
		if((frame = frames[frameIndex]) != null)
			return frame[2];
		return 0;
	}

	public final int getHeight() {
		short[] frame;
		if((frame = frames[frameIndex]) != null)
			return frame[3];
		return 0;
	}

	/**
	 * Every slot at zero or below is emptied, including ones decoded by decodeFrames whose frames
	 * have not yet been passed to a constructor.
	 */
	public final void releaseUnused() {
		for(int i = frames.length; --i >= 0;) {
			short[] frame;
			if((frame = frames[i]) != null)
				adjustUsage(frame, -1);
		}
		for(int i = imageUseCounts.length; --i >= 0;)
			if(imageUseCounts[i] <= 0 && imageKeys[i] != -1) {
				// Clamping to zero makes a reused slot start from no uses.
				imageUseCounts[i] = 0;
				images[i] = null;
				imageKeys[i] = -1;
				freeSlots++;
			}
	}

	/**
	 * Past the last sequence, a non-cyclic sprite stays on the last one and marks itself ended.
	 */
	private void advance() {
		short[] frame;
		int numSequences = (frame = frames[frameIndex])[4];
		if(++sequenceIndex >= numSequences)
			if(cyclic)
				sequenceIndex = 0;
			else {
				ended = true;
				sequenceIndex = numSequences - 1;
			}
		int i = 5 + (sequenceIndex << 1);
		frameOffset = frame[i++];
		frameDelay = frame[i];
	}

	/**
	 * The blank image is a 1x1 paletted PNG whose only pixel uses index 0, which the tRNS chunk
	 * makes transparent; the stream gives a palette count, then one resource ID per palette
	 * holding three bytes per color.
	 */
	public static void loadTables() throws IOException {
		byte[] png = encodePng(new int[] { 0, 0 }, new byte[1], 1, 1, -1, 0, 0);
		blankImage = Image.createImage(png, 0, png.length);
		DataInputStream stream = ResourceLoader.openStream(65910);
		palettes = new int[stream.readInt()][];
		for(int i = 0; i < palettes.length; i++) {
			byte[] palette = ResourceLoader.readBytes(stream.readInt());
			palettes[i] = new int[palette.length / 3];
			for(int j = 0; j < palettes[i].length; j++)
				palettes[i][j] = ((palette[j * 3] & 0xff) << 24) | ((palette[j * 3 + 1] & 0xff) << 16)
						| ((palette[j * 3 + 2] & 0xff) << 8) | 0xff;
		}
		stream.close();
	}

	/**
	 * The resource named by imageKey holds the real image key in its first four bytes and the
	 * format flag in the fifth; imageFlag is passed on as the flip. The one use added here keeps
	 * the image through releaseUnused.
	 */
	public static Image getImage(int imageKey, int imageFlag) {
		if(imageKey == -1)
			return blankImage;
		int[] imageIDs = (int[]) imageCache.get(imageKey + "" + imageFlag);
		if(imageIDs == null) {
			byte[] key = ResourceLoader.readBytes(imageKey);
			int id = key[0] << 24 | key[1] << 16 | key[2] << 8 | key[3] & 0xff;
			imageIDs = new int[] { allocateImage(id, key[4] & 0xff, imageFlag, false) };
			imageUseCounts[imageIDs[0]]++;
			imageCache.put(imageKey + "" + imageFlag, imageIDs);
		}
		return images[imageIDs[0]];
	}

	/**
	 * Reuses a slot only when the first slot holding this key also has the same flag; otherwise it
	 * fills the first free slot or grows every array by one. With vertexFlip, the flip is returned
	 * in bits 13 and up of the ID instead of being stored in the flag.
	 */
	private static short allocateImage(int imageKey, int imageFlag, int flip, boolean vertexFlip) {
		int pngFlip;
		if(vertexFlip)
			pngFlip = 0;
		else {
			imageFlag |= flip << 13;
			pngFlip = flip;
		}
		int imageID;
		if((imageID = indexOf(imageKeys, imageKey, 1)) != -1 && imageFlags[imageID] == imageFlag)
			if(vertexFlip) return (short) (imageID | flip << 13);
			else return (short) imageID;
		if(freeSlots == 0) {
			Image[] newImages = new Image[images.length + 1];
			System.arraycopy(images, 0, newImages, 0, images.length);
			images = newImages;
			imageKeys = concat(imageKeys, new int[] { imageKey });
			imageFlags = concat(imageFlags, new int[] { imageFlag });
			imageUseCounts = concat(imageUseCounts, new int[] { 0 });
			imageID = imageKeys.length - 1;
		} else {
			imageID = indexOf(imageKeys, -1, 1);
			imageKeys[imageID] = imageKey;
			imageFlags[imageID] = imageFlag;
			freeSlots--;
		}
		byte[] decoded = ResourceLoader.readBytes(imageKey);
		// Image resources begin with big-endian width and height; paletted data starts at offset
		// 12 after eight checksum bytes, while flag 254 (RGB) and 255 (RGBA) data starts at offset
		// 4.
		int width = decoded[0] << 8 | decoded[1] & 0xff;
		int height = decoded[2] << 8 | decoded[3] & 0xff;
		byte[] png;
		if((imageFlag & 8191) < 254) png = encodePng(palettes[imageFlag & 8191], decoded, width, height, -1, 12,
				flip);
		else if((imageFlag & 8191) == 254) png = encodePng(null, decoded, width, height, 254, 4, pngFlip);
		else png = encodePng(null, decoded, width, height, 255, 4, pngFlip);
		images[imageID] = Image.createImage(png, 0, png.length);
		imageFlags[imageID] = imageFlag;
		if(vertexFlip) return (short) (imageID | flip << 13);
		else return (short) imageID;
	}

	/**
	 * A sequence that shares another's block through refIndex counts those images again;
	 * releaseUnused subtracts the same amounts, so the totals balance.
	 */
	private static void adjustUsage(short[] sequences, int adjust) {
		int numSequences = sequences[4];
		while(--numSequences >= 0) {
			int sequenceOffset = sequences[5 + (numSequences << 1)];
			int imageCount = sequences[sequenceOffset + (sequences[sequenceOffset] * 5 + 1)];
			int imageOffset = sequenceOffset + (sequences[sequenceOffset] * 5 + 1);
			while(--imageCount >= 0) {
				// Stepping by three from the count lands on each entry's ID, which follows its x
				// and y.
				int imageID = sequences[imageOffset += 3] & 8191;
				imageUseCounts[imageID] += adjust;
			}
		}
	}

	private static int indexOf(int[] array, int value, int step) {
		if(array == null)
			return -1;
		for(int i = 0; i < array.length; i += step)
			if(array[i] == value)
				return i;
		return -1;
	}

	private static int[] concat(int[] array1, int[] array2) {
		int[] resultArray = new int[(array1 == null ? 0 : array1.length) + array2.length];
		if(array1 != null) System.arraycopy(array1, 0, resultArray, 0, array1.length);
		System.arraycopy(array2, 0, resultArray, array1 == null ? 0 : array1.length, array2.length);
		return resultArray;
	}

	// Builds a PNG whose image data is a single stored (uncompressed) deflate block.
	private static byte[] encodePng(int[] palette, byte[] bytes, int width, int height, int type, int offset,
			int flip) {
		boolean precomputedChecksums = type == -1 && offset != 0;
		int colorDepth = 4;
		int paletteSize = 0;
		if(type == -1) {
			colorDepth = 1;
			paletteSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
		}
		// The size covers the signature, IHDR and IDAT header (41), PLTE and tRNS when paletted,
		// the zlib and stored-block headers (7), one filter byte per row, Adler-32, the IDAT CRC
		// and IEND.
		byte[] png = new byte[41 + paletteSize + 7 + width * height * colorDepth + height + 4 + 4 + 12];
		png[0] = -119;
		png[1] = 80;
		png[2] = 78;
		png[3] = 71;
		png[4] = 13;
		png[5] = 10;
		png[6] = 26;
		png[7] = 10;

		// Bytes left at zero are the high length bytes, the high width and height bytes, and the
		// compression, filter and interlace fields.
		png[11] = 13;

		png[12] = 73;
		png[13] = 72;
		png[14] = 68;
		png[15] = 82;

		png[18] = (byte) (width >> 8);
		png[19] = (byte) width;
		png[22] = (byte) (height >> 8);
		png[23] = (byte) height;
		png[24] = 8;
		png[25] = (byte) (palette != null ? 3 : 6);

		// The CRC covers the chunk type and its 13 data bytes (offsets 12 to 28).
		int crc = crc32(png, 12, 17);
		png[29] = (byte) (crc >> 24);
		png[30] = (byte) (crc >> 16);
		png[31] = (byte) (crc >> 8);
		png[32] = (byte) crc;
		int pos = 33;

		if(type == -1) {
			int paletteLength = palette.length * 3;
			png[35] = (byte) (paletteLength >> 8);
			png[36] = (byte) paletteLength;
			png[37] = 80;
			png[38] = 76;
			png[39] = 84;
			png[40] = 69;
			pos = 41;
			for(int i = 0; i < palette.length; i++) {
				png[pos++] = (byte) (palette[i] >> 24);
				png[pos++] = (byte) (palette[i] >> 16);
				png[pos++] = (byte) (palette[i] >> 8);
			}
			crc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
			png[pos++] = (byte) (crc >>> 24);
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos++] = (byte) crc;
			// tRNS chunk with a single entry: palette index 0 is fully transparent
			pos += 3;
			png[pos++] = 1;
			png[pos++] = 116;
			png[pos++] = 82;
			png[pos++] = 78;
			png[pos++] = 83;
			pos++;
			// The CRC covers the type and the single zero alpha byte.
			crc = crc32(png, pos - 5, 5);
			png[pos++] = (byte) (crc >>> 24);
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos++] = (byte) crc;
		}
		int dataLength = width * height * colorDepth + height;
		int chunkLength = dataLength + 4 + 7;
		// The top length byte stays zero; the next byte is written only for paletted images.
		pos++;
		if(type == -1)
			png[pos] = (byte) (chunkLength >> 16);
		pos++;
		png[pos++] = (byte) (chunkLength >> 8);
		png[pos++] = (byte) chunkLength;
		png[pos++] = 73;
		png[pos++] = 68;
		png[pos++] = 65;
		png[pos++] = 84;
		// zlib header followed by the header of a final stored block
		png[pos++] = 120;
		png[pos++] = 1;
		png[pos++] = 1;
		// LEN is written little-endian, followed by its one's complement NLEN, as stored blocks
		// require.
		png[pos++] = (byte) dataLength;
		png[pos++] = (byte) (dataLength >> 8);
		int invertedLength = dataLength ^ 0xffff;
		png[pos++] = (byte) invertedLength;
		png[pos++] = (byte) (invertedLength >> 8);
		// Fast path for unflipped RGB: it skips each row's zero (None) filter byte and appends an
		// opaque alpha.
		if(type == 254 && flip == 0) {
			while(--height >= 0) {
				pos++;
				for(int i = width; --i >= 0;) {
					png[pos++] = bytes[offset++];
					png[pos++] = bytes[offset++];
					png[pos++] = bytes[offset++];
					png[pos++] = -1;
				}
			}
		} else {
			// The general path writes pixels to their mirrored positions: rowStep jumps over the
			// filter byte to the first pixel written in the next row, and endSkip leaves pos just
			// past the data.
			int shift = 0;
			if(type == 254 || type == 255)
				shift = 2;
			int pixelStep = 1 << shift;
			int rowStep = 1;
			int endSkip = 0;
			// With stride s = row bytes + 1 and h rows, pos starts h+1 strides ahead; each rowStep
			// of 1 - 2s reaches the start of the next row up, and after row 0 endSkip of (h-1)s
			// returns pos to the end.
			if((flip & 1) != 0) {
				rowStep = 1 + (-((width << shift) + 1) << 1);
				pos += (height + 1) * ((width << shift) + 1);
				endSkip = (height - 1) * ((width << shift) + 1);
			}
			// Rows are written right to left: with one byte per pixel and width 3, pos starts 4
			// back and a rowStep of 7 reaches the row's last pixel.
			if((flip & 2) != 0) {
				pixelStep = -1 << shift;
				rowStep += width + width << shift;
				pos -= width + 1 << shift;
				endSkip += width + 1 << shift;
			}
			while(--height >= 0) {
				pos += rowStep;
				for(int i = width; --i >= 0;) {
					png[pos] = bytes[offset++];
					if(type == 254 || type == 255) {
						png[pos + 1] = bytes[offset++];
						png[pos + 2] = bytes[offset++];
						if(type == 254)
							png[pos + 3] = -1;
						else
							png[pos + 3] = bytes[offset++];
					}
					pos += pixelStep;
				}
			}
			pos += endSkip;
		}
		// Paletted resources read from offset 12 carry their Adler-32 and CRC in bytes 4 to 11,
		// which fit only unmirrored pixels; otherwise both are computed.
		if(precomputedChecksums && flip == 0) {
			png[pos++] = bytes[4];
			png[pos++] = bytes[5];
			png[pos++] = bytes[6];
			png[pos++] = bytes[7];
			png[pos++] = bytes[8];
			png[pos++] = bytes[9];
			png[pos++] = bytes[10];
			png[pos++] = bytes[11];
		} else {
			int adler = adler32(png, pos - dataLength, dataLength);
			png[pos++] = (byte) (adler >>> 24);
			png[pos++] = (byte) (adler >>> 16);
			png[pos++] = (byte) (adler >>> 8);
			png[pos++] = (byte) adler;
			// Adding four makes the CRC span the type, the zlib headers, the data and the
			// Adler-32.
			chunkLength += 4;
			crc = crc32(png, pos - chunkLength, chunkLength);
			png[pos++] = (byte) (crc >>> 24);
			png[pos++] = (byte) (crc >>> 16);
			png[pos++] = (byte) (crc >>> 8);
			png[pos++] = (byte) crc;
		}
		// An empty IEND chunk followed by its fixed CRC.
		pos += 4;
		png[pos++] = 73;
		png[pos++] = 69;
		png[pos++] = 78;
		png[pos++] = 68;
		png[pos++] = -82;
		png[pos++] = 66;
		png[pos++] = 96;
		png[pos] = -126;
		return png;
	}

	/**
	 * Adler-32 with modulus 65521, reduced after every byte.
	 */
	private static int adler32(byte[] png, int offset, int length) {
		int sum1 = 1;
		int sum2 = 0;
		int end = length + offset;
		for(; offset < end; offset++) {
			sum1 = (sum1 + (png[offset] & 0xff)) % 65521;
			sum2 = (sum2 + sum1) % 65521;
		}
		return sum2 << 16 | sum1;
	}

	/**
	 * CRC-32 with the reflected polynomial 0xEDB88320; the lookup table is built on first use and
	 * shared afterwards.
	 */
	private static int crc32(byte[] bytes, int offset, int length) {
		if(crcTable == null) {
			crcTable = new int[256];
			for(int i = 0; i < 256; i++) {
				int c = i;
				for(int j = 0; j < 8; j++)
					if((c & 0x1) != 0) c = 0xEDB88320 ^ c >>> 1;
					else c >>>= 1;
				crcTable[i] = c;
			}
		}
		int crc = -1;
		int end = length + offset;
		for(; offset < end; offset++)
			crc = crcTable[(crc ^ bytes[offset]) & 0xff] ^ crc >>> 8;
		return ~crc;
	}
}
