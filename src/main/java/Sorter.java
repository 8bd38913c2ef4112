final class Sorter {

    /**
     * Sorts values by keys, moving both arrays together. Equal keys keep their order.
     */
    static void sort(int[] keys, Object[] values, boolean check) {
        for (int i = 1; i < keys.length; i++) {
            int key = keys[i];
            Object value = values[i];
            int j = i - 1;
            // The strict > keeps equal keys in their order. values must be at least as long as
            // keys.
            for (; j >= 0 && keys[j] > key; j--) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
            }
            keys[j + 1] = key;
            values[j + 1] = value;
        }
    }
}
