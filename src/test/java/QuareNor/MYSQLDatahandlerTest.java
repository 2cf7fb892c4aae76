package QuareNor;

import DataLayer.DataMapper;
import DataLayer.TestDatabase;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class MYSQLDatahandlerTest {

    @Test
    public void mostSimilarPicksTheClosestStringWithinEight() {
        ConcurrentMap<Integer, String> strings = new MapMaker().makeMap();
        strings.put(0, "the weather is nice today");
        strings.put(1, "the weather was nice today");
        strings.put(2, "something else entirely");
        MYSQLDatahandler handler = new MYSQLDatahandler();
        assertEquals("the weather was nice today", handler.mostSimilar("the weather was nice toda", strings));
        assertEquals("", handler.mostSimilar("completely unrelated words", strings));
    }

    @Test
    public void cutContentKeepsTheTextAfterTheContentMarker() {
        assertEquals(Arrays.asList("hello there <>"),
                MYSQLDatahandler.cutContent(Arrays.asList("Message (id: 1001, content: hello there <>)", "no marker here")));
    }

    @Test
    public void getMessageCutsTheBracketPrefixUpToItsClosingBracket() {
        MessageResponseHandler.setStr(new ArrayList<>());
        MessageResponseHandler.getMessage("[ *DEAD*] hello there");
        MessageResponseHandler.getMessage("[ *DEAD* no closing bracket");
        assertEquals(Arrays.asList(" hello there", "[ *DEAD* no closing bracket"), MessageResponseHandler.getStr());
    }

    @Test
    public void filterContentDropsShortAndCommandMessagesAndStripsMarkup() {
        assertEquals(Arrays.asList("hello", "I am   here", "why <:wlenny:514861023002624001>"),
                MYSQLDatahandler.filterContent(Arrays.asList("ab", "!play music", "3:15 PM*: hello", "{red}I am *DEAD* here",
                        "why?", "  {blue}x  ")));
    }

    @Test
    public void restartLoadsStoredScoresAndRepliesWithTheBestPartner() throws Exception {
        TestDatabase.clear();
        DataMapper.InsertMYSQLStrings(Arrays.asList("how are you doing today", "i am fine thanks", "what is up", "go away"));
        DataMapper.insertSementicMatrixes(Arrays.asList(new SimilarityMatrix("how are you doing today", "i am fine thanks", 500),
                new SimilarityMatrix("how are you doing today", "go away", -200),
                new SimilarityMatrix("what is up", "how are you doing today", 900)));
        MYSQLDatahandler handler = new MYSQLDatahandler();
        handler.initiateMYSQL();
        assertEquals("what is up", handler.getResponseMsg("<@900> how are you doing today?"));
    }
}
