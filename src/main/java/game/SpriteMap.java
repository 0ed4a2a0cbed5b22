/*
 * Builds a map layer from the data sheets. It first loads the composed sprites it needs, then a
 * placement list whose items are either one of those sprites or a single bank image at a map
 * position, and optionally an attribute grid from attrSheet. Callers set originX and originY. draw
 * culls items against a 240 by 320 area and draws the unflagged ones, and drawFlagged reuses that
 * culling for items with a given flag, so it belongs after draw.
 */
package game;

import java.io.DataInputStream;

import app.core.GameCanvas;

public final class SpriteMap {

    private int baseIndex;
    private int auxId;
    private SpriteLayer[] sprites;
    private int count;
    private int offset;
    private int itemCount;

    public int width;
    public int height;

    /**
     * Per-item arrays, all sized itemCount and indexed in file order.
     */
    private int[] posX;
    private int[] posY;
    private int[] spriteSet;
    private int[] frameWord;
    private int[] frameWidths;
    private int[] frameHeights;
    private int[] flag;
    private int[] pairIndex;
    private int[] animCount;
    private int[] visible;
    /**
     * Counts the items whose flag is not -1.
     */
    private int flaggedCount;
    private int[] frameId;
    private int[] flipMode;
    /**
     * Top bit of the frame word: 1 means frameId indexes sprites; otherwise frameId names an image
     * in bank spriteSet.
     */
    private int[] kind;
    protected int originX;
    protected int originY;
    private int auxMode;
    private int auxCols;
    private int auxEntries;
    private int auxCells;
    /**
     * Cell indexes read from the attribute record; tileValues holds one byte per cell of the
     * auxCols by auxRows grid, -1 where no entry was given.
     */
    private int[] auxIndex;
    protected int auxRows;
    protected int[] tileValues;
    /**
     * Stored for the screens that build the map (the flight levels set -2); this class does not
     * move the origin by it, since the screens set originX and originY every frame.
     */
    protected int scrollSpeed;

    public SpriteMap(int count, int baseIndex, int auxId, int offset) {
        this.count = count;
        this.offset = offset;
        this.baseIndex = baseIndex;
        this.auxId = auxId;
        this.sprites = new SpriteLayer[count];
        // The sprites must exist before loadData, which reads the size of each kind-1 item from
        // them.
        loadSprites();
        loadData(baseIndex);
    }

    private void loadSprites() {
        try {
            if (this.count > 0) {
                for (int idx = 0; idx < this.count; idx++) {
                    // The composed sprites sit just below baseIndex: with baseIndex 50, count 3
                    // and offset 0 the ids are 47, 48 and 49, and an offset of 2 gives 45 to 47.
                    int spriteId = this.baseIndex - this.count + idx - this.offset;
                    this.sprites[idx] = new SpriteLayer(false, spriteId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadData(int id) {
        try {
            DataInputStream stream = Hud.dataSheet.openAt(id);
            this.itemCount = stream.readUnsignedByte();
            this.width = stream.readUnsignedShort();
            this.height = stream.readUnsignedShort();
            this.frameWord = new int[this.itemCount];
            this.spriteSet = new int[this.itemCount];
            this.flag = new int[this.itemCount];
            this.visible = new int[this.itemCount];
            this.animCount = new int[this.itemCount];
            this.posX = new int[this.itemCount];
            this.posY = new int[this.itemCount];
            this.pairIndex = new int[this.itemCount];
            this.frameId = new int[this.itemCount];
            this.flipMode = new int[this.itemCount];
            this.kind = new int[this.itemCount];
            this.frameHeights = new int[this.itemCount];
            this.frameWidths = new int[this.itemCount];
            for (int idx = 0; idx < this.itemCount; idx++) {
                // Each item is a frame word, a bank byte, a flag byte and two position shorts.
                // There is no pair byte even for flagged items, so pairIndex stays -1.
                this.frameWord[idx] = stream.readUnsignedShort();
                this.frameId[idx] = (this.frameWord[idx] & 0xFFF);
                this.flipMode[idx] = (this.frameWord[idx] >> 12 & 0x7);
                this.kind[idx] = (this.frameWord[idx] >> 15);
                this.spriteSet[idx] = stream.readUnsignedByte();
                this.flag[idx] = stream.readByte();
                this.pairIndex[idx] = -1;
                this.animCount[idx] = 0;
                if (this.flag[idx] != -1) {
                    this.flaggedCount++;
                }
                this.posX[idx] = stream.readShort();
                this.posY[idx] = stream.readShort();
                this.visible[idx] = 0;
                // kind 1 refers to a composed sprite layer, otherwise to a single bank image
                if (this.kind[idx] == 1) {
                    this.frameWidths[idx] = this.sprites[this.frameId[idx]].width;
                    this.frameHeights[idx] = this.sprites[this.frameId[idx]].height;
                } else {
                    this.frameWidths[idx] = SpriteLayer.getBank(this.spriteSet[idx]).getRaw(this.frameId[idx]).getWidth();
                    this.frameHeights[idx] = SpriteLayer.getBank(this.spriteSet[idx]).getRaw(this.frameId[idx]).getHeight();
                }
            }
            stream.close();
            // A negative auxId skips the attribute record. Only mode 1 is parsed; records in any
            // other mode are opened and closed without further reads.
            if (this.auxId >= 0) {
                DataInputStream auxStream = Hud.attrSheet.openAt(this.auxId);
                this.auxMode = auxStream.readUnsignedByte();
                if (this.auxMode == 1) {
                    this.auxCols = auxStream.readShort();
                    this.auxRows = auxStream.readShort();
                    this.auxEntries = auxStream.readUnsignedShort();
                    // Example: 20 columns by 15 rows give 300 cells, and each stays -1 until an
                    // entry sets its value.
                    this.auxCells = this.auxRows * this.auxCols;
                    this.auxIndex = new int[this.auxEntries];
                    this.tileValues = new int[this.auxCells];
                    for (int idx = 0; idx < this.auxCells; idx++) {
                        this.tileValues[idx] = -1;
                    }
                    for (int idx = 0; idx < this.auxEntries; idx++) {
                        this.auxIndex[idx] = auxStream.readShort();
                        this.tileValues[this.auxIndex[idx]] = auxStream.readUnsignedByte();
                    }
                }
                auxStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void updateVisibility() {
        for (int idx = 0; idx < this.itemCount; idx++) {
            // An item is visible when any part of it overlaps the 240 by 320 area. For example,
            // posX -30 with origin 0 and width 40 reaches 10 and is drawn, while width 30 reaches
            // exactly 0 and is culled.
            if (this.posX[idx] + this.originX + this.frameWidths[idx] > 0 && this.posX[idx] + this.originX < 240 && this.posY[idx] + this.originY + this.frameHeights[idx] > 0 && this.posY[idx] + this.originY < 320) {
                this.visible[idx] = 1;
            } else {
                this.visible[idx] = 0;
            }
        }
    }

    public final void draw() {
        updateVisibility();
        // Items are drawn from last to first, so the first item ends up on top. Composed sprites
        // use drawAt, which ignores flipMode, while bank images pass flipMode to
        // GameCanvas.drawSprite.
        for (int idx = this.itemCount - 1; idx >= 0; idx--) {
            if (this.visible[idx] != 0) {
                if (this.kind[idx] == 1) {
                    if (this.flag[idx] == -1) {
                        this.sprites[this.frameId[idx]].drawAt(this.originX + this.posX[idx], this.originY + this.posY[idx]);
                    }
                } else if (this.flag[idx] == -1) {
                    GameCanvas.drawSprite(SpriteLayer.getBank(this.spriteSet[idx]).getRaw(this.frameId[idx]), this.originX + this.posX[idx], this.originY + this.posY[idx], this.flipMode[idx]);
                }
            }
        }
    }

    protected final void drawFlagged(int flagValue) {
        // Uses visible from the latest updateVisibility, which draw runs, so the culling matches
        // the origin of the last draw call.
        for (int idx = this.itemCount - 1; idx >= 0; idx--) {
            if (this.visible[idx] != 0) {
                if (this.kind[idx] == 1) {
                    if (this.flag[idx] == flagValue) {
                        this.sprites[this.frameId[idx]].drawAt(this.originX + this.posX[idx], this.originY + this.posY[idx]);
                    }
                } else if (this.flag[idx] == flagValue) {
                    GameCanvas.drawSprite(SpriteLayer.getBank(this.spriteSet[idx]).getRaw(this.frameId[idx]), this.originX + this.posX[idx], this.originY + this.posY[idx], this.flipMode[idx]);
                }
            }
        }
    }
}
