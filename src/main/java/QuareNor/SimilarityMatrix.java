/*
 * Holds two strings and a double score for the pair; SentimentAnalyzerTest.call fills the score
 * through setDistance and returns the same object.
 */
package QuareNor;

public class SimilarityMatrix {
	private String PrimaryString;
	private String SecondaryString;
        /**
         * Score for the pair, not a true distance: a higher value means the texts matched more
         * scoring rules, and -1000 marks a failed scoring run.
         */
        private double distance;

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

	/**
	 * The two-argument constructor leaves distance at 0.0 until setDistance is called.
	 */
	public SimilarityMatrix(String primaryString, String secondaryString) {
		PrimaryString = primaryString;
		SecondaryString = secondaryString;
	}
         public SimilarityMatrix(String primaryString, String secondaryString, double result) {
            PrimaryString = primaryString;
            SecondaryString = secondaryString;
            this.distance = result;
    }

	/**
	 * @return the primaryString
	 */
	public String getPrimaryString() {
		return PrimaryString;
	}
	/**
	 * @param PrimaryString the primaryString to set
	 */
	public void setPrimaryString(String PrimaryString) {
		this.PrimaryString = PrimaryString;
	}
	/**
	 * @return the secondaryString
	 */
	public String getSecondaryString() {
		return SecondaryString;
	}
	/**
	 * @param SecondaryString the secondaryString to set
	 */
	public void setSecondaryString(String SecondaryString) {
		this.SecondaryString = SecondaryString;
	}
}
