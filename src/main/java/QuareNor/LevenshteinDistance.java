package QuareNor;

import java.util.concurrent.Callable;

/**
 * Edit distance (insertions, deletions and substitutions, each costing 1) between two strings.
 * As a Callable it fills the given DistanceObject with the first string and its distance.
 */
public class LevenshteinDistance implements Callable<DistanceObject> {

    private final CharSequence lhs;
    private final CharSequence rhs;
    private DistanceObject dco;

    public LevenshteinDistance(CharSequence lhs, CharSequence rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public LevenshteinDistance(CharSequence lhs, CharSequence rhs, DistanceObject dco) {
        this(lhs, rhs);
        this.dco = dco;
    }

    public int computeLevenshteinDistance() {
        int[] previous = new int[rhs.length() + 1];
        int[] current = new int[rhs.length() + 1];
        for (int j = 0; j <= rhs.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= lhs.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= rhs.length(); j++) {
                int cost = lhs.charAt(i - 1) == rhs.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[rhs.length()];
    }

    @Override
    public DistanceObject call() {
        dco.setSentence(lhs.toString());
        dco.setDistance(computeLevenshteinDistance());
        return dco;
    }
}
