/*
 * Checks ReturnButtonLayout.place, which takes a safe area, a button size, a margin, the game
 * frame and the control rectangles, each as {left, top, right, bottom}, and returns the button's
 * square or null.
 */
package pt.rgo.lcomng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReturnButtonLayoutTest {
    @Test
    public void keepsItsMarginFromControls() {
        // The 20-pixel button stays left of the frame at x 50 and starts at y 34, which is the
        // control's bottom 30 plus the margin 4.
        int[] placed = ReturnButtonLayout.place(new int[] {0, 0, 200, 100}, 20, 4, new int[] {50, 0, 150, 100}, new int[][] {{0, 0, 30, 30}});
        assertArrayEquals(new int[] {0, 34, 20, 54}, placed);
    }

    @Test
    public void prefersNoOverlapWithTheGameFrame() {
        int[] placed = ReturnButtonLayout.place(new int[] {0, 0, 100, 100}, 20, 4, new int[] {0, 0, 80, 100}, new int[0][]);
        assertArrayEquals(new int[] {80, 0, 100, 20}, placed);
    }

    @Test
    public void shrinksToASmallSafeArea() {
        // The area is 20 by 15, so the size of 44 shrinks to 15 and the button fills the top-left
        // corner.
        int[] placed = ReturnButtonLayout.place(new int[] {10, 10, 30, 25}, 44, 4, new int[] {10, 10, 30, 25}, new int[0][]);
        assertArrayEquals(new int[] {10, 10, 25, 25}, placed);
    }

    @Test
    public void isNullWhenNothingFits() {
        assertNull(ReturnButtonLayout.place(new int[] {0, 0, 20, 20}, 10, 2, new int[] {0, 0, 20, 20}, new int[][] {{0, 0, 20, 20}}));
    }
}
