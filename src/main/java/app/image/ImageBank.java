/*
 * Loads a packed image resource: a bias byte, an unsigned short entry count and one int offset per
 * entry, followed by the image bytes. The constructors read this header through readHeader and
 * keep some or all of the bytes in data. decodeImage builds images from data, either straight from
 * the bytes or through ImageDecoder with a GameScreen palette. getImage, getRaw and getImageCached
 * share one fixed-size least-recently-used cache, and openAt reopens the resource for streaming
 * reads from an entry's offset.
 */
package app.image;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.core.graphics.ImageDecoder;
import app.core.graphics.ImageFilters;
import app.core.Log;
import game.GameScreen;

public final class ImageBank {

	/**
	 * Left open by the sectioned constructor after the header; openAt closes it and puts a fresh
	 * stream here.
	 */
	private DataInputStream stream;
	private String path;
	private int count;//图片总数
	/**
	 * Number of leading images whose bytes readHeader loads into data; 0 or less loads none there.
	 */
	private int section;//缓存多少个
	private byte[] data;//图片库内容

	/**
	 * Image i spans offsets[i] up to offsets[i+1] in data.
	 */
	private int[] offsets;//读取块偏移 长度
	private Image current;

	/**
	 * Subtracted from the stored count, as bias*i from offset i, and from every data byte when
	 * sectioned.
	 */
	private int bias = 0;//偏移值
	private short cacheSize = 0;
	private Image[] cache;
	private short[] cacheSources;
	/**
	 * Always a permutation of 0..cacheSize-1; age 0 marks the least recently used slot, which a
	 * miss replaces.
	 */
	private short[] cacheAges;
	/**
	 * -1 for raw entries and for every getImageCached entry.
	 */
	private byte[] cacheFlags;
	/**
	 * Transform per slot; loadCached entries store 0.
	 */
	private int[] cacheParams;

	/**
	 * The cache arrays are built only when _section is positive, and a cacheSize of 0 means no
	 * caching.
	 */
	public ImageBank(String _path, int _section, int cacheSize) throws IOException {
		this.count = 0;
		this.section = 0;
		this.bias = 0;
		this.cacheSize = 0;
		this.path = _path;
		this.section = _section;
		this.cacheSize = (short)cacheSize;
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + _path));
		this.readHeader();
		Log.print("Open", "Bin Files " + _path + " OK");
	}

	/**
	 * Reads the bytes up to the last offset into data and closes the stream; there is no cache.
	 */
	public ImageBank(String _path) throws IOException {
		this.count = 0;
		this.section = 0;
		this.bias = 0;
		this.cacheSize = 0;
		this.path = _path;
		this.section = 0;
		this.cacheSize = 0;
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + _path));
		this.readHeader();
		this.data = new byte[this.offsets[this.count - 1]];
		this.stream.readFully(this.data);
		this.stream.close();
		Log.print("Open", "Bin Files " + _path + " OK");
	}


	public final int getOffset(int index) {
		if (index >= 0 && index < this.count) {
			return this.offsets[index];
		}
		return -1;
	}

	public final byte[] getData() {
		return this.data;
	}

	/**
	 * Example: a bias of 2 and a stored count of 12 give 10 entries.
	 */
	private void readHeader() throws IOException {
		//读取表头
		this.bias = this.stream.readUnsignedByte();
		this.count = this.stream.readUnsignedShort() - this.bias;
		this.offsets = new int[this.count];
		for (int i = 0; i < this.count; ++i) {
			// With bias 2, a stored value of 106 at i=3 gives offset 100.
			this.offsets[i] = this.stream.readInt() - this.bias * i;
		}
		if (this.section <= 0) {
			return;
		}
		//读取缓存部分
		System.out.println(this.offsets.length + "  " + this.section);

		// Images 0..section-1 fit, since image section-1 ends at offsets[section], so section must
		// be below count.
		this.data = new byte[this.offsets[this.section]];
		this.stream.readFully(this.data);
		for (int j = 0; j < this.data.length; ++j) {
			// Each byte is stored raised by bias, and the subtraction wraps within a byte.
			this.data[j] -= (byte)this.bias;
		}
		if (this.cacheSize > 0) {
			this.cache = new Image[this.cacheSize];
			this.cacheSources = new short[this.cacheSize];
			this.cacheAges = new short[this.cacheSize];
			this.cacheFlags = new byte[this.cacheSize];
			this.cacheParams = new int[this.cacheSize];
			this.clearCache();
		}
	}

	/**
	 * Skips the header, the offset table and the entry's offset, so the returned stream begins at
	 * entry index's bytes.
	 */
	public final DataInputStream openAt(int index) throws IOException {
		this.closeStream();
		this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + this.path));
		//跳过表头(3字节)和偏移表(每项4字节)
		this.stream.skipBytes((this.count << 2) + 3 + this.offsets[index]);
		return this.stream;
	}

	/**
	 * Any exception on close, including a stream that is already null, is swallowed.
	 */
	public final void closeStream() {
		try {
			this.stream.close();
		} catch (Exception ex) {
		}
		this.stream = null;
	}

	/**
	 * Ages restart as 0..cacheSize-1 in slot order, so slot 0 is the first to be replaced.
	 */
	public final void clearCache() {
		this.current = null;
		for (short i = 0; i < this.cacheSize; ++i) {
			this.cacheSources[i] = -1;
			this.cacheAges[i] = i;
			this.cacheFlags[i] = -1;
			this.cache[i] = null;
		}
	}

	/**
	 * Negative flags decode the raw bytes, 100 uses ImageDecoder.decode, and any other value
	 * indexes GameScreen.palettes.
	 */
	public final Image getImage(int index, byte flags) {
		return this.loadCached(index, flags);
	}

	/**
	 * A miss decodes the raw image, applies ImageFilters.transform and stores the result in the
	 * least recently used slot.
	 */
	public final Image getImageCached(int id, int transform) {
		this.current = null;
		if (this.cacheSize > 0) {
			short i = 0;
			short slot;
			while (true) {
				if (i >= this.cacheSize) {
					//未命中：替换最久未使用的槽
					short oldest = 0;
					for (short j = 0; j < this.cacheSize; ++j) {
						if (this.cacheAges[j] == 0) {
							oldest = j;
							break;
						}
					}
					this.cache[oldest] = this.loadTransformed(id, transform);
					this.cacheSources[oldest] = (short)id;
					this.cacheParams[oldest] = transform;
					this.cacheFlags[oldest] = -1;
					slot = oldest;
					break;
				}
				// A hit needs the id, the transform and the raw flag -1 to match; ids are stored as short.
				if (this.cacheSources[i] == id && this.cacheParams[i] == transform && this.cacheFlags[i] == -1) {
					slot = i;
					break;
				}
				++i;
			}
			// Example: with ages 0,1,2, a use of slot 0 sets it to 3 and lowers each age above 0,
			// giving 2,0,1, so slot 1 goes next.
			final short age = this.cacheAges[slot];
			this.cacheAges[slot] = this.cacheSize;
			for (short j = 0; j < this.cacheSize; ++j) {
				if (this.cacheAges[j] > age) {
					--this.cacheAges[j];
				}
			}
			this.current = this.cache[slot];
		}
		else {
			this.current = this.loadTransformed(id, transform);
		}
		return this.current;
	}

	public final Image getRaw(int index) {
		// (byte)255 is -1, the flag getImageCached stores, so a raw entry and a transform-0 entry
		// for the same id match each other.
		return this.loadCached(index, (byte)255);
	}

	private Image loadCached(int index, byte mode) {
		this.current = null;
		if (this.cacheSize > 0) {
			short i = 0;
			short slot;
			while (true) {
				if (i >= this.cacheSize) {
					//未命中：替换最久未使用的槽
					short oldest = 0;
					for (short j = 0; j < this.cacheSize; ++j) {
						if (this.cacheAges[j] == 0) {
							oldest = j;
							break;
						}
					}
					this.cache[oldest] = this.decodeImage(index, mode);
					this.cacheSources[oldest] = (short)index;
					this.cacheFlags[oldest] = mode;
					this.cacheParams[oldest] = 0;
					slot = oldest;
					break;
				}
				// Entries match on index, mode and a zero transform.
				if (this.cacheSources[i] == index && this.cacheFlags[i] == mode && this.cacheParams[i] == 0) {
					slot = i;
					break;
				}
				++i;
			}
			// Same age promotion as in getImageCached.
			final short age = this.cacheAges[slot];
			this.cacheAges[slot] = this.cacheSize;
			for (short j = 0; j < this.cacheSize; ++j) {
				if (this.cacheAges[j] > age) {
					--this.cacheAges[j];
				}
			}
			this.current = this.cache[slot];
		}
		else {
			this.current = this.decodeImage(index, mode);
		}
		return this.current;
	}

	private Image loadTransformed(int spriteId, int transform) {
		return ImageFilters.transform(this.decodeImage(spriteId, (byte)255), transform);
	}

	/**
	 * Returns null for a zero-length image, for a palette kind other than 0, 1 or 2, or when any
	 * step throws, such as an index with no following offset.
	 */
	private Image decodeImage(int imageId, byte mode) {
		Image result = null;
		try {
			int offset = this.offsets[imageId];
			int length;
			if ((length = this.offsets[imageId + 1] - this.offsets[imageId]) == 0) {
				return null;
			}
			if (mode < 0) {
				// A negative mode decodes straight from data, with no copy.
				result = Image.createImage(this.data, offset, length);
			}
			else {
				byte[] imageData = new byte[length];
				System.arraycopy(this.data, offset, imageData, 0, length);
				if (mode == 100) {
					result = ImageDecoder.decode(imageData);

				}
				else {
					// The palette's kind selects the decoder and which of its fields that decoder
					// uses.
					switch (GameScreen.palettes[mode].kind) {
						case 0: {
							result = ImageDecoder.decodeRecolored(imageData, 0, GameScreen.palettes[mode].value);
							break;
						}
						case 1: {
							result = ImageDecoder.decodePalette(imageData, GameScreen.palettes[mode].fromColors, GameScreen.palettes[mode].toColors);
							break;
						}
						case 2: {
							result = ImageDecoder.decodeWithColor(imageData, GameScreen.palettes[mode].value);
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.print("ERR " + this.path, "createRawTemp @ " + imageId);
			e.printStackTrace();
		}
		return result;
	}
}
