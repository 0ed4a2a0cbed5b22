/*
 * Loads one sprite record and draws it. A record lists frames, and each frame names an image bank
 * through getBank, a frame id, a flip mode, a priority bit, a layer flag and an offset. The stream
 * form can also add a pair byte per flagged frame and a tile grid, which is pre-rendered into an
 * off-screen image. Every draw method walks the frames from last to first, skips those with
 * priority 1, and selects frames by layer flag, with -1 marking the base layer.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.image.ImageBank;
import app.render.FrameDrawer;

public final class SpriteLayer {

    /**
     * Chooses the record source: simpleSheet's byte array when true, dataSheet's stream otherwise.
     */
    private boolean inMemory;
    private int frameCount;

    /**
     * Record size in pixels; the draw methods use width to mirror the anchor and pass width and
     * height on to FrameDrawer.
     */
    protected int width;
    protected int height;

    /**
     * Per-frame offsets, read with each frame and handed to FrameDrawer.
     */
    private int[] offsetX;
    private int[] offsetY;

    private int[] bankIndex;
    /**
     * Raw 16-bit frame word; frameId, flipMode and drawPriority are decoded from it.
     */
    private int[] frameWord;
    /**
     * -1 marks a base-layer frame; drawByFlag and drawByFlagValue match the other values.
     */
    private int[] layerFlag;
    /**
     * Stays -1 unless the stream form reads a pair byte for a flagged frame.
     */
    private int[] pairIndex;
    private int[] animCounter;
    private int[] animTime;

    /**
     * Counts the frames that read a pair byte.
     */
    private int pairCount;
    private int[] frameId;
    private int[] flipMode;
    private int[] drawPriority;

    /**
     * Pre-rendered tile grid, created only when the stream record has tiles; drawAt draws it under
     * the frames.
     */
    private Image image;
    private int spriteId;
    private int drawX;
    private int drawY;
    /**
     * The point of the sprite placed at drawX, drawY when upright; mirrored draws place width -
     * anchorX there instead.
     */
    private int anchorX;
    private int anchorY;
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    private int cols;
    private int rows;

    /**
     * Per-cell frame id (-1 when empty), bank index and 4-bit flags of the tile grid, in row-major
     * order with cols cells per row.
     */
    private int[] cellFrame;
    private int[] cellSet;
    private int[] cellFlags;

    /**
     * tileGraphics paints into image; savedGraphics holds the screen Graphics while
     * GameCanvas.graphics points at tileGraphics.
     */
    private Graphics tileGraphics;
    private Graphics savedGraphics;

    /**
     * When inMemory is true, the record is parsed from simpleSheet's byte array at the sprite's
     * offset. Otherwise it is read through dataSheet's stream. Only the stream path reads a tile
     * section, and it reads no anchors, so anchorX and anchorY stay 0.
     */
    public SpriteLayer(boolean inMemory, int spriteId) {
        this.inMemory = inMemory;
        this.spriteId = spriteId;
        if (!this.inMemory) {
            loadFromStream(this.spriteId);
        } else {
            parseData(Hud.simpleSheet.getData(), Hud.simpleSheet.getOffset(this.spriteId));
        }
    }

    public static ImageBank getBank(int index) {
        // Maps a bank index to a shared Hud sheet, and 21 to 23 all share the map sheet. Any other
        // index prints a message followed by the index and returns null. Callers that then call a
        // method on the result throw a NullPointerException.
        switch (index) {
            case 1:
                return Hud.actorSheet;
            case 2:
                return Hud.enemySheet;
            case 3:
                return Hud.miscSheet;
            case 4:
                return Hud.gutSheet;
            case 21:
            case 22:
            case 23:
                return Hud.mapSheet;
            default:
                String s = new StringBuffer().append("File BIN không được thiết lập!").append(index).toString();
                System.out.println(s);
                return null;
        }
    }

    private void parseData(byte[] data, int offset) {
        try {
            // Layout: a count byte, then width, height, anchorX and anchorY as big-endian shorts,
            // then 8 bytes per frame (word, bank byte, flag byte and two offset shorts). A 2-frame
            // record spans 9 + 16 = 25 bytes. No pair byte or tile section is read here, so
            // pairIndex stays -1.
            this.frameCount = (data[offset] & 0xFF);
            offset++;
            this.width = readShortAsInt(data, offset);
            offset += 2;
            this.height = readShortAsInt(data, offset);
            offset += 2;
            this.anchorX = readShort(data, offset);
            offset += 2;
            this.anchorY = readShort(data, offset);
            offset += 2;
            this.frameWord = new int[this.frameCount];
            this.bankIndex = new int[this.frameCount];
            this.layerFlag = new int[this.frameCount];
            this.animTime = new int[this.frameCount];
            this.animCounter = new int[this.frameCount];
            this.offsetX = new int[this.frameCount];
            this.offsetY = new int[this.frameCount];
            this.pairIndex = new int[this.frameCount];
            this.frameId = new int[this.frameCount];
            this.flipMode = new int[this.frameCount];
            this.drawPriority = new int[this.frameCount];
            for (int idx = 0; idx < this.frameCount; idx++) {
                this.frameWord[idx] = readShortAsInt(data, offset) & 0xFFFF;
                offset += 2;
                // low 12 bits: frame id, bits 12-14: flip mode, bit 15: priority
                this.frameId[idx] = (this.frameWord[idx] & 0xFFF);
                this.flipMode[idx] = (this.frameWord[idx] >> 12 & 0x7);
                this.drawPriority[idx] = (this.frameWord[idx] >> 15);
                this.bankIndex[idx] = (data[offset] & 0xFF);
                offset++;
                this.layerFlag[idx] = data[offset];
                offset++;
                this.pairIndex[idx] = -1;
                this.animCounter[idx] = 0;
                this.offsetX[idx] = readShort(data, offset);
                offset += 2;
                this.offsetY[idx] = readShort(data, offset);
                offset += 2;
            }
        } catch (Exception ex) {
            // A short or malformed array only prints the trace; frames not yet reached keep zeros
            // in the arrays already allocated.
            ex.printStackTrace();
        }
    }

    private void loadFromStream(int id) {
        try {
            DataInputStream stream = Hud.dataSheet.openAt(id);
            this.frameCount = stream.readUnsignedByte();
            this.width = stream.readUnsignedShort();
            this.height = stream.readUnsignedShort();
            this.frameWord = new int[this.frameCount];
            this.bankIndex = new int[this.frameCount];
            this.layerFlag = new int[this.frameCount];
            this.animTime = new int[this.frameCount];
            this.animCounter = new int[this.frameCount];
            this.offsetX = new int[this.frameCount];
            this.offsetY = new int[this.frameCount];
            this.pairIndex = new int[this.frameCount];
            this.frameId = new int[this.frameCount];
            this.flipMode = new int[this.frameCount];
            this.drawPriority = new int[this.frameCount];
            for (int idx = 0; idx < this.frameCount; idx++) {
                // Example word 0x9005: frame id 5, flip mode 1 and priority 1, so every draw
                // method skips this frame.
                this.frameWord[idx] = stream.readUnsignedShort();
                this.frameId[idx] = (this.frameWord[idx] & 0xFFF);
                this.flipMode[idx] = (this.frameWord[idx] >> 12 & 0x7);
                this.drawPriority[idx] = (this.frameWord[idx] >> 15);
                this.bankIndex[idx] = stream.readUnsignedByte();
                this.layerFlag[idx] = stream.readByte();
                this.pairIndex[idx] = -1;
                this.animCounter[idx] = 0;
                // Only flagged frames carry a pair byte, so each frame takes 8 or 9 bytes in the
                // stream.
                if (this.layerFlag[idx] != -1) {
                    this.pairIndex[idx] = stream.readByte();
                    this.pairCount++;
                }
                this.offsetX[idx] = stream.readShort();
                this.offsetY[idx] = stream.readShort();
                this.animTime[idx] = 0;
            }
            // A nonzero tile count is followed by the cell size, and cols and rows round up. For
            // example, width 100 with 16-pixel cells gives 6 full columns plus 1 partial one, 7 in
            // all.
            int tileCount = stream.readUnsignedShort();
            this.cellWidth = 0;
            this.cellHeight = 0;
            this.cols = 0;
            this.rows = 0;
            int sheetMode = -1;
            if (tileCount > 0) {
                sheetMode = 0;
                this.cellWidth = stream.readUnsignedByte();
                this.cellHeight = stream.readUnsignedByte();
                this.cols = this.width / this.cellWidth;
                if (this.width % this.cellWidth != 0) {
                    this.cols++;
                }
                this.rows = this.height / this.cellHeight;
                if (this.height % this.cellHeight != 0) {
                    this.rows++;
                }
            }
            // With no tiles, cols and rows stay 0, so the cell arrays are empty, no image is
            // created and nothing more is read.
            this.cellCount = this.cols * this.rows;
            this.cellFrame = new int[this.cellCount];
            this.cellSet = new int[this.cellCount];
            this.cellFlags = new int[this.cellCount];
            for (int idx = 0; idx < this.cellCount; idx++) {
                // -1 marks an empty cell, so the pre-render skips every cell absent from the
                // sparse list.
                this.cellFrame[idx] = -1;
            }
            if (sheetMode == 0) {
                // sparse cell list, pre-rendered into an off-screen image
                for (int idx = 0; idx < tileCount; idx++) {
                    // Each sparse entry is a cell index, then a word holding 4 flag bits above a
                    // 12-bit frame id, then a bank byte. An index of cellCount or more throws
                    // ArrayIndexOutOfBoundsException, which the catch below reports, and loading
                    // ends there.
                    int cell = stream.readUnsignedShort();
                    this.cellFrame[cell] = stream.readUnsignedShort();
                    this.cellFlags[cell] = this.cellFrame[cell] >> 12 & 0xF;
                    this.cellFrame[cell] &= 0xFFF;
                    this.cellSet[cell] = stream.readUnsignedByte();
                }
                this.image = Image.createImage(this.width, this.height);
                this.tileGraphics = this.image.getGraphics();
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        if (this.cellFrame[col + row * this.cols] != -1) {
                            // GameCanvas.drawSprite paints through the shared GameCanvas.graphics,
                            // so that field points at the image's Graphics for this call and is
                            // restored right after; without the restore, later screen drawing
                            // would land in the image. drawY is still 0 during construction, so
                            // each cell goes to col * cellWidth, row * cellHeight.
                            this.savedGraphics = GameCanvas.graphics;
                            GameCanvas.graphics = this.tileGraphics;
                            GameCanvas.drawSprite(getBank(this.cellSet[col + row * this.cols]).getRaw(this.cellFrame[col + row * this.cols]), col * this.cellWidth, this.cellHeight * row + this.drawY, this.cellFlags[col + row * this.cols]);
                            GameCanvas.graphics = this.savedGraphics;
                        }
                    }
                }
            } else {
                for (int idx = 0; idx < this.cellCount; idx++) {
                    this.cellFrame[idx] = stream.readUnsignedShort();
                    // 0xFFFF marks an empty cell
                    if (this.cellFrame[idx] == 65535) {
                        this.cellFrame[idx] = -1;
                    } else {
                        this.cellFlags[idx] = this.cellFrame[idx] >> 12 & 0xF;
                        this.cellFrame[idx] &= 0xFFF;
                        this.cellSet[idx] = stream.readUnsignedByte();
                    }
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void drawBase(boolean upright, int drawX, int drawY, int layer) {
        this.drawX = drawX;
        this.drawY = drawY;
        // Frames are visited from last to first, so frame 0 is drawn last and ends up on top.
        // Mirroring moves the anchor: with width 40, anchorX 10 and drawX 100, the upright left
        // edge is 90 and the mirrored one is 100 - 30 = 70. A mirrored draw also passes 2 instead
        // of 0 to FrameDrawer as the last argument.
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == -1) {
                if (upright) {
                    // The bank image is fetched with getImage and mode 46, unlike the getRaw call
                    // in drawPlain.
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getImage(this.frameId[idx], (byte) 46), this.offsetX[idx], this.offsetY[idx], this.drawX - this.anchorX, this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 0);
                } else {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getImage(this.frameId[idx], (byte) 46), this.offsetX[idx], this.offsetY[idx], this.drawX - (this.width - this.anchorX), this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 2);
                }
            }
        }
    }

    protected final void drawPlain(boolean upright, int drawX, int drawY) {
        this.drawX = drawX;
        this.drawY = drawY;
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == -1) {
                if (upright) {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx]), this.offsetX[idx], this.offsetY[idx], this.drawX - this.anchorX, this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 0);
                } else {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx]), this.offsetX[idx], this.offsetY[idx], this.drawX - (this.width - this.anchorX), this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 2);
                }
            }
        }
    }

    protected final void drawByFlag(boolean upright, int drawX, int drawY, int flag, int imageMode) {
        this.drawX = drawX;
        this.drawY = drawY;
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            // Only frames whose layer flag equals flag are drawn, each fetched with the caller's
            // imageMode.
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == flag) {
                if (upright) {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getImage(this.frameId[idx], (byte) imageMode), this.offsetX[idx], this.offsetY[idx], this.drawX - this.anchorX, this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 0);
                } else {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getImage(this.frameId[idx], (byte) imageMode), this.offsetX[idx], this.offsetY[idx], this.drawX - (this.width - this.anchorX), this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 2);
                }
            }
        }
    }

    /**
     * Same selection as drawBase, with each raw image passed through Hud.toOpaqueMask first.
     */
    protected final void drawMapped(boolean upright, int drawX, int drawY, int layer) {
        this.drawX = drawX;
        this.drawY = drawY;
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == -1) {
                if (upright) {
                    FrameDrawer.drawFrame(Hud.toOpaqueMask(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx])), this.offsetX[idx], this.offsetY[idx], this.drawX - this.anchorX, this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 0);
                } else {
                    FrameDrawer.drawFrame(Hud.toOpaqueMask(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx])), this.offsetX[idx], this.offsetY[idx], this.drawX - (this.width - this.anchorX), this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 2);
                }
            }
        }
    }

    protected final void drawByFlagValue(boolean upright, int drawX, int drawY, int flag) {
        this.drawX = drawX;
        this.drawY = drawY;
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            // Same selection as drawByFlag, but with raw bank images; Actor passes its frame value
            // as flag.
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == flag) {
                if (upright) {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx]), this.offsetX[idx], this.offsetY[idx], this.drawX - this.anchorX, this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 0);
                } else {
                    FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx]), this.offsetX[idx], this.offsetY[idx], this.drawX - (this.width - this.anchorX), this.drawY - this.anchorY, this.width, this.height, this.flipMode[idx], 2);
                }
            }
        }
    }

    protected final void drawAt(int drawX, int drawY) {
        this.drawX = drawX;
        this.drawY = drawY;
        // The pre-rendered grid goes first, at its top-left corner (20 is Graphics.TOP |
        // Graphics.LEFT), and base frames are drawn over it. This method ignores the anchor and
        // never mirrors.
        if (this.image != null) {
            GameCanvas.graphics.drawImage(this.image, this.drawX, this.drawY, 20);
        }
        for (int idx = this.frameCount - 1; idx >= 0; idx--) {
            if (this.drawPriority[idx] != 1 && this.layerFlag[idx] == -1) {
                FrameDrawer.drawFrame(getBank(this.bankIndex[idx]).getRaw(this.frameId[idx]), this.offsetX[idx], this.offsetY[idx], this.drawX, this.drawY, this.width, this.height, this.flipMode[idx], 0);
            }
        }
    }

    private static short readShort(byte[] data, int offset) {
        // Big-endian signed 16-bit read: bytes 0xFF, 0x38 give -200, and bytes 0x01, 0x2C give
        // 300.
        return (short) (data[offset] << 8 | data[offset + 1] & 255);
    }

    private static int readShortAsInt(byte[] data, int offset) {
        // Returns the sign-extended short, so stored values above 32767 come back negative.
        return readShort(data, offset);
    }
}
