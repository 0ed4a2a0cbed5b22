/*
 * Maps ids to up to 20 SpriteLayer slots held in static arrays that every caller shares.
 * acquireSlot returns the slot already claimed for an id, or else claims the first free one.
 */
package game;

public abstract class SlotTable
{
    private static int capacity = 20;
    private static int[] ids = new int[SlotTable.capacity];
    private static boolean[] used = new boolean[SlotTable.capacity];
    public static SpriteLayer[] slots = new SpriteLayer[SlotTable.capacity];
    
    public static int acquireSlot(final int id) {
        try {
            for (int i = 0; i < SlotTable.capacity; ++i) {
                // Unclaimed entries hold id 0, so only claimed entries may match.
                if (SlotTable.used[i] && SlotTable.ids[i] == id) {
                    return i;
                }
            }
            for (int i = 0; i < SlotTable.capacity; ++i) {
                if (!SlotTable.used[i]) {
                    SlotTable.ids[i] = id;
                    SlotTable.used[i] = true;
                    SlotTable.slots[i] = new SpriteLayer(true, id);
                    return i;
                }
            }
            // 表满：整体后移一位，新项放在首位
            for (int i = SlotTable.capacity - 1; i >= 0; --i) {
                if (i != SlotTable.capacity - 1) {
                    SlotTable.ids[i + 1] = SlotTable.ids[i];
                    SlotTable.slots[i + 1] = SlotTable.slots[i];
                }
            }
            SlotTable.slots[0] = null;
            SlotTable.ids[0] = id;
            SlotTable.slots[0] = new SpriteLayer(true, id);
            return 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("no id");
            return -1;
        }
    }
}
