/*
 * Reports a selection as either one index or a pair of indices.
 */
package garteto.touch;

public interface IndexListener {
    void onIndexPairSelected(int first, int second);

    void onIndexSelected(int index);
}
