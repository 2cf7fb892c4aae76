package QuareNor;

/**
 * Result of one LevenshteinDistance job: the candidate sentence and its edit distance. The distance
 * stays null until the job has run.
 */
public class DistanceObject {

    private Integer distance;
    private String sentence;

    public DistanceObject() {
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }
}
