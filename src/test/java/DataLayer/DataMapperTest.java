package DataLayer;

import QuareNor.SimilarityMatrix;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DataMapperTest {

    @BeforeEach
    public void clear() throws Exception {
        TestDatabase.clear();
    }

    @Test
    public void storedStringsLoadBackWithoutDuplicates() throws Exception {
        DataMapper.createTables();
        DataMapper.InsertMYSQLStrings(Arrays.asList("first sentence here", "second sentence here"));
        DataMapper.InsertMYSQLStrings(Arrays.asList("second sentence here", "third sentence here"));
        List<String> all = DataMapper.getAllStrings();
        all.sort(null);
        assertEquals(Arrays.asList("first sentence here", "second sentence here", "third sentence here"), all);
    }

    @Test
    public void semanticMatrixesLoadBackAcrossIdGaps() throws Exception {
        DataMapper.insertSementicMatrixes(Arrays.asList(new SimilarityMatrix("a", "b", 1.5), new SimilarityMatrix("a", "c", -2.0)));
        TestDatabase.execute("ALTER TABLE `WordMatrix` AUTO_INCREMENT = 600000");
        DataMapper.insertSementicMatrixes(Arrays.asList(new SimilarityMatrix("d", "e", 3.0)));
        List<String> rows = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> DataMapper.getAllSementicMatrixes()).stream()
                .map(smx -> smx.getPrimaryString() + ">" + smx.getSecondaryString() + "=" + smx.getDistance())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("a>b=1.5", "a>c=-2.0", "d>e=3.0"), rows);
    }

    @Test
    public void relationScoresKeepEveryRowGroupedByFirstString() throws Exception {
        String[][] rows = {{"A", "a1"}, {"A", "a2"}, {"A", "a3"}, {"B", "b1"}, {"B", "b2"}, {"B", "b3"},
            {"C", "c1"}, {"C", "c2"}, {"C", "c3"}, {"C", "c4"}};
        double score = 0;
        for (String[] row : rows) {
            if (row[0].equals("C")) {
                TestDatabase.execute("ALTER TABLE `WordMatrix` AUTO_INCREMENT = 600000");
            }
            DataMapper.insertSementicMatrixes(Arrays.asList(new SimilarityMatrix(row[0], row[1], score++)));
        }
        LinkedHashMap<String, LinkedHashMap<String, Double>> scores = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> DataMapper.getAllRelationScores());
        assertEquals("{A={a1=0.0, a2=1.0, a3=2.0}, B={b1=3.0, b2=4.0, b3=5.0}, C={c1=6.0, c2=7.0, c3=8.0, c4=9.0}}", scores.toString());
    }
}
