package QuareNor;

import DataLayer.DataMapper;
import DataLayer.TestDatabase;

import QuareNor.StanfordParser.SentimentAnalyzerTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the jobs that need the CoreNLP models, loaded once for the class.
 */
public class StanfordModelsTest {

    @BeforeAll
    public static void loadModels() {
        MYSQLDatahandler.shiftReduceParserInitiate();
    }

    @BeforeEach
    public void clear() throws Exception {
        TestDatabase.clear();
    }

    @Test
    public void sentimentAnalyzerScoresARealPair() {
        SimilarityMatrix smx = new SimilarityMatrix("I love playing on this server", "this server is great fun");
        SimilarityMatrix scored = new SentimentAnalyzerTest(smx.getPrimaryString(), smx.getSecondaryString(), smx).call();
        assertNotEquals(-1000.0, scored.getDistance());
        assertNotEquals(0.0, scored.getDistance());
    }

    @Test
    public void learningDropsSlackAndNearDuplicateMessages() throws Exception {
        DataMapper.InsertMYSQLStrings(Arrays.asList("the quick brown fox jumps over the lazy dog"));
        MYSQLDatahandler handler = new MYSQLDatahandler();
        handler.initiateMYSQL();
        MessageResponseHandler.setStr(new ArrayList<>());
        MessageResponseHandler.getMessage("Message (id: 1, content: the quick brown fox jumps over the lazy dogs)");
        // Many slack messages make the update's parsing take a while.
        for (int i = 0; i < 1000; i++) {
            MessageResponseHandler.getMessage("Message (id: 2, content: hello there)");
        }
        MessageResponseHandler.getMessage("Message (id: 3, content: my friend bought a red car in the city last week)");
        handler.checkIfUpdateStrings();
        // Arrives while the update parses the earlier messages: it waits in the buffer for the next one.
        Thread.sleep(200);
        MessageResponseHandler.getMessage("Message (id: 4, content: our team won the final match on sunday evening)");
        TestDatabase.await("SELECT Strings FROM Sentences", 2, 120);
        Thread.sleep(1000);
        List<String> stored = TestDatabase.column("SELECT Strings FROM Sentences ORDER BY Strings");
        assertEquals(Arrays.asList("my friend bought a red car in the city last week", "the quick brown fox jumps over the lazy dog"), stored);
        assertEquals(Arrays.asList("Message (id: 4, content: our team won the final match on sunday evening)"), MessageResponseHandler.getStr());
    }

    @Test
    public void matrixJobsScorePairsAndNeverSpin() throws Exception {
        DataMapper.InsertMYSQLStrings(Arrays.asList("cats sleep a lot", "dogs bark loudly", "birds sing songs", "fish swim fast",
                "we play games", "you read books", "they cook food", "he drives cars", "she paints walls", "it rains often",
                "kids run around"));
        MYSQLDatahandler handler = new MYSQLDatahandler();
        handler.initiateMYSQL();
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            handler.checkIfUpdateMatrixes();
            handler.checkIfUpdateMatrixes();
            handler.checkIfUpdateMatrixes();
        });
        List<String> rows = TestDatabase.await("SELECT Str1 FROM WordMatrix", 1, 600);
        assertTrue(rows.size() > 0);
    }
}
