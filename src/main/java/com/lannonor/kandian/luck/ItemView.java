package com.lannonor.kandian.luck;

/**
 * A cell of the lucky panel that can show itself as the focused one.
 */
public interface ItemView {
    /**
     * true shows the cell as the current one; false clears it.
     */
    void setFocus(boolean selected);
}
