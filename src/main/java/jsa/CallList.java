/*
 * Hands out consecutive integers, one per call, beginning at the starting value.
 */
package jsa;

public class CallList {

    private int list_start;

    public CallList(int list_start) {
        this.list_start = list_start;
    }

    public int getNext() {
        return list_start++;
    }
}
