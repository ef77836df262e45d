/*
 * Chooses where to put a square button inside a safe rectangle so that it stays clear of every
 * control and covers as little of the game area as possible. Rectangles are int[]{left, top,
 * right, bottom}. Candidate x and y values are the edges of the safe area plus positions one
 * margin away from each excluded rectangle; every combination is scored, and null is returned when
 * none fits.
 */
package pt.rgo.lcomng;

import java.util.ArrayList;

final class ReturnButtonLayout {
    static int[] place(int[] safe, int preferredSize, int margin, int[] gameArea,
            int[][] controls) {
        // The button shrinks to the shorter side of the safe area when that is smaller than the
        // preferred size.
        int size = Math.min(preferredSize, Math.min(safe[2] - safe[0], safe[3] - safe[1]));
        ArrayList<Integer> xs = new ArrayList<>();
        ArrayList<Integer> ys = new ArrayList<>();
        xs.add(safe[0]);
        xs.add(safe[2] - size);
        ys.add(safe[1]);
        ys.add(safe[3] - size);
        ArrayList<int[]> exclusions = new ArrayList<>();
        exclusions.add(gameArea);
        for (int[] control : controls) exclusions.add(control);
        for (int[] area : exclusions) {
            xs.add(area[0] - size - margin);
            xs.add(area[2] + margin);
            ys.add(area[1] - size - margin);
            ys.add(area[3] + margin);
        }

        int[] best = null;
        long bestScore = Long.MAX_VALUE;
        for (int x : xs) {
            for (int y : ys) {
                // Candidates must lie wholly inside the safe area.
                if (x < safe[0] || y < safe[1] || x + size > safe[2] || y + size > safe[3]) continue;
                int[] candidate = new int[] {x, y, x + size, y + size};
                boolean blocked = false;
                for (int[] control : controls) {
                    // Controls are grown by the margin on every side, so the button keeps at least
                    // that gap from each of them.
                    if (overlap(candidate, control, margin) > 0) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) continue;
                // Prefer least overlap with the game area, then positions nearest the top-left corner
                long score = overlap(candidate, gameArea, 0) * 100_000_000L
                        + ((x - safe[0]) + (y - safe[1])) * 10_000L + (x - safe[0]);
                // With the safe origin at (0,0), a candidate at (10,20) that avoids the game area
                // scores 30*10000 + 10 = 300010; each pixel of game-area overlap adds 100,000,000,
                // so overlap outweighs distance. Strict less-than keeps the first candidate among
                // equal scores.
                if (score < bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Area of a's intersection with b expanded by gap on every side, or 0 when they only touch; a
     * {0,0,10,10} and b {8,8,20,20} with gap 0 give 2*2 = 4.
     */
    private static long overlap(int[] a, int[] b, int gap) {
        int width = Math.min(a[2], b[2] + gap) - Math.max(a[0], b[0] - gap);
        int height = Math.min(a[3], b[3] + gap) - Math.max(a[1], b[1] - gap);
        return width <= 0 || height <= 0 ? 0 : (long) width * height;
    }
}
