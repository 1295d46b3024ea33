/*
 * Holds a byte array with a name, an offset and an id; SlotPool reuses these objects.
 */
package dalladex.lib;

final class Slot {
    String name;
    int offset;
    int id = 0;
    byte[] data = null;

    Slot() {
        this.offset = 0;
        this.data = null;
        this.name = "";
    }

    Slot(byte[] data, String name) {
        this.data = data;
        this.name = name;
        this.offset = 0;
    }
}
