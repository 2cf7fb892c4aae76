package QuareNor;

import DataLayer.DataMapper;

import QuareNor.StanfordParser.SentimentAnalyzerTest;

import com.google.common.base.Stopwatch;
import com.google.common.collect.MapMaker;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.parser.shiftreduce.ShiftReduceParser;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreebankLanguagePack;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MYSQLDatahandler {

    /**
     * Ten minutes, in seconds (600). Used by checkIfUpdateStrings to decide when buffered messages
     * are written to the database.
     */
    public static final long EXPIRE_TIME_IN_SECONDS = TimeUnit.SECONDS.convert(10, TimeUnit.MINUTES);    // used to time with google stopwatch
    /**
     * Ten hours, in seconds (36000). Used by checkIfUpdateMatrixes to decide when the in-memory
     * matrix is reloaded from the database.
     */
    public static final long EXPIRE_TIME_IN_SECONDS1 = TimeUnit.SECONDS.convert(10, TimeUnit.HOURS);    // used to time with google stopwatch
    /**
     * Created eagerly when the class loads. The constructor only builds the cache, so no database
     * or model work happens here.
     */
    public static MYSQLDatahandler instance = new MYSQLDatahandler();       //Instance of object
    /**
     * Holds the end index (start + 5) of the last row range picked in checkIfUpdateMatrixes. It is
     * overwritten on every pick.
     */
    public static int semeticsUpdateCount = 0;                              //String index of semetic matrix update
    /**
     * Raised when a background matrix job starts and lowered when it ends. A matrix reload from
     * the database only happens while this is 0.
     */
    public static int threadCounter = 0;                                    //Counter of updating threads
    private volatile boolean refreshMatrixFromDB;                           //Flag for refreshing matrix from db immediatly in response
    private final ConcurrentMap<Integer, String> stringCache;               //Cache String array for faster recall
    /**
     * Maps a primary string to its secondary strings and their scores. A pair is stored under only
     * one of its two strings, so lookups must check both directions.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Double>> lHMSMX = new LinkedHashMap(); //Local in memory Semetic matrix values
    /**
     * Strings already queued for comparison. While one is listed here, it is skipped as a
     * comparison partner in the range jobs. The list is emptied only by the batch job.
     */
    private List<String> multiprocessCalculations = Collections.synchronizedList(new ArrayList<>());      //String list for already ongoing calculations
    /**
     * Start rows already used for ranges. -1 serves as a marker that forces a new random pick.
     */
    private List<Integer> updatedRows = new ArrayList<>();                  //Start rows already picked for matrix updates
    private final Stopwatch stopwatch = Stopwatch.createUnstarted();        //Stopwatch class object
    /**
     * Starts running at construction, so the first matrix reload is due ten hours after startup.
     */
    private final Stopwatch stopwatch1 = Stopwatch.createStarted();         //Stopwatch class object 
    private static String modelPath = "edu/stanford/nlp/models/srparser/englishSR.ser.gz";
    private static String sentimentModel = "edu/stanford/nlp/models/sentiment/sentiment.ser.gz";                                                                        //Model paths to call stanford resources
    private static String lexParserEnglishRNN = "edu/stanford/nlp/models/lexparser/englishRNN.ser.gz";
    private static String taggerPath = "edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger";
    private static String NERModel = "edu/stanford/nlp/models/ner/english.all.3class.distsim.crf.ser.gz";
    private static MaxentTagger tagger;                                     //Stanford Maxent tagger
    private static ShiftReduceParser model;                                 //Stanford ShiftReduceParser
    /**
     * Caps parser input at 100 tokens. Both parsers load with these options.
     */
    private static String[] options = {"-maxLength", "100"};                //Setting for maxlength for parser
    private static Properties props = new Properties();                     //Properties to set Stanford Annotationpipeline settings
    private static Properties propsSentiment = new Properties();            //Properties to set Stanford Annotationpipeline settings
    private static GrammaticalStructureFactory gsf;                         //Stanford Parsing tree factory
    private static LexicalizedParser lp;                                    //Stanford Lexical Parser
    private static TreebankLanguagePack tlp;                                //Stanford Linguistic Pack
    private static AbstractSequenceClassifier<CoreLabel> classifier;        //Stanford Abstracter sequence classifier
    private static StanfordCoreNLP pipeline;                                //Stanford Annotation pipeline
    private static StanfordCoreNLP pipelineSentiment;

    /*
        Getters and setters of instances stored
     */
    public static AbstractSequenceClassifier<CoreLabel> getClassifier() {
        return classifier;
    }

    public static void setClassifier(AbstractSequenceClassifier<CoreLabel> classifier) {
        MYSQLDatahandler.classifier = classifier;
    }

    /*
        Class initiator
     */
    public MYSQLDatahandler() {
        // Concurrency level 2 suits the small number of threads that write to the cache.
        stringCache = new MapMaker().concurrencyLevel(2).makeMap();
    }

    /*
        Inititates all instances to avoid heavy loads at runtime, variables are saved in memory for recall
        Likewise classes and enums are loaded ahead of runtime.
     */
    public static void shiftReduceParserInitiate() {
        try {
            // The NoExceptions loader reports load failures itself; a ClassCastException is only
            // logged. Initialisation then carries on with classifier left unset.
            classifier = CRFClassifier.getClassifierNoExceptions(NERModel);
        } catch (ClassCastException ex) {
            Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        // All static models and pipelines must be built before any getter is used. Until then the
        // getters return null.
        model = ShiftReduceParser.loadModel(modelPath, options);
        tagger = new MaxentTagger(taggerPath);
        lp = LexicalizedParser.loadModel(lexParserEnglishRNN, options);
        tlp = lp.getOp().langpack();
        gsf = tlp.grammaticalStructureFactory();
        props.setProperty("annotators", "tokenize,ssplit,pos,lemma,parse");
        // The annotation pipeline parses with the same shift-reduce model as the field above.
        props.setProperty("parse.model", modelPath);
        props.setProperty("parse.maxlen", "100");
        props.setProperty("parse.binaryTrees", "true");
        // The sentiment pipeline uses the RNN lexicalized parser instead, paired with the
        // sentiment model.
        propsSentiment.setProperty("annotators", "tokenize, ssplit, parse, sentiment");
        propsSentiment.setProperty("parse.model", lexParserEnglishRNN);
        propsSentiment.setProperty("sentiment.model", sentimentModel);
        propsSentiment.setProperty("parse.maxlen", "100");
        pipeline = new StanfordCoreNLP(props);
        pipelineSentiment = new StanfordCoreNLP(propsSentiment);

    }

    /*
        Getters for Instances and classes initiated. To be called at runtime
    
     */
    public static GrammaticalStructureFactory getGsf() {
        return gsf;
    }

    public static StanfordCoreNLP getPipeline() {
        return pipeline;
    }

    public static StanfordCoreNLP getPipelineSentiment() {
        return pipelineSentiment;
    }

    public static MaxentTagger getTagger() {
        return tagger;
    }

    public static ShiftReduceParser getModel() {
        return model;
    }

    /*
        Get method for current Cache values saved in program
        Return Values:
        LinkedHashMap<Integer, String> LHM
     */
    private Map<Integer, String> getCache() throws SQLException, IOException, CustomError {
        // Keys are the list positions 0..n-1, so n strings from the database get keys 0 to n-1.
        List<String> strlist = DataMapper.getAllStrings();            //Get All Strings from database
        LinkedHashMap<Integer, String> LHM = new LinkedHashMap<>();
        int i = 0;
        for (String str : strlist) {
            LHM.put(i, str);
            i++;
        }
        return LHM;
    }

    /*
        Initiates Program startup, adds objects to DB and collects all strings and MATRIXES saved in MSQL DB
      
     */
    public void initiateMYSQL() throws SQLException, IOException {

        try {
            // Tables must exist before the string and matrix reads below run.
            DataMapper.createTables();                   //Create Tables if not exist (First run)
            // The matrix load is skipped if the string load throws CustomError, because both share
            // one try block.
            stringCache.putAll(getCache());             //Get database Strings
            lHMSMX = DataMapper.getAllRelationScores();  //Get database Matrixes
        } catch (CustomError ex) {
            Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /*
        Checks if updating matrixes is needed.
        Reloads the matrixes from the database once stopwatch1 expires, otherwise starts background threads
        calculating new matrix values.
    
     */
    public synchronized void checkIfUpdateMatrixes() throws CustomError {
        // Cleared on every call, so the flag only reflects whether this call found the ten-hour
        // mark passed.
        refreshMatrixFromDB = false;
        int calculationBoundaries = 10;
        int updateBadgesInteger = 500;
        // Once ten hours have passed, no new range work starts in this call, even if running jobs
        // prevent the reload. The reload is simply tried again on a later call.
        if (stopwatch1.elapsed(TimeUnit.SECONDS) >= EXPIRE_TIME_IN_SECONDS1) {
            refreshMatrixFromDB = true;
            if (threadCounter == 0) {
                // Only done when no job is running, so a job never sees its matrix swapped while
                // it runs. The stopwatch resets only after a successful reload.
                lHMSMX = DataMapper.getAllRelationScores();      //Calls to update matrixes
                stopwatch1.reset().start();                     //Reset stopwatch
            }
        }
        // More than 10 cached strings are needed so a range of 5 plus the random bound below
        // always fits.
        if (stringCache.values().size() > 10 && !refreshMatrixFromDB) {      //value checks to ensure we wont update to many Ranges at once
            // Up to 100 (10 * 10) queued strings allow another range job. Past that, the else
            // branch runs a single batch job instead.
            // A call that finds no free start row also goes on to the batch job.
            if (multiprocessCalculations.size() <= calculationBoundaries * calculationBoundaries && hasFreeStartRow(stringCache.values().size(), calculationBoundaries)) { //If current calculations has sufficent calcuations left to warrant a new range being calculated
                threadCounter++;                                          //Increase threadcount as we are starting new thread
                List<String> strList = new ArrayList<>(stringCache.values());    //Set all Strings in STR list
                int random = -1;                                            //Set random number
                // Seeding -1 guarantees the while loop below runs at least once.
                if (!updatedRows.contains(random)) {                        //If not already in random translater
                    updatedRows.add(random);                                //Add to random translater
                }
                // binarySearch below needs the list sorted; the sort also moves -1 to the front.
                Collections.sort(updatedRows);                              //Sort updated rows
                while (updatedRows.contains(random)) {                      //Pick random start rows until one is not already updated
                    // The bound is size - 6, so random + 5 never exceeds the list size. Example:
                    // 20 strings give a start in 0..13, and subList(13, 18) stays in range.
                    random = new Random().nextInt(strList.size() - (calculationBoundaries / 2 + 1));
                    // Unless the pick passes startRowFree, it is reset to -1 and the loop draws
                    // again.
                    if (!startRowFree(updatedRows, random, calculationBoundaries)) {
                        random = -1;
                    }
                }
                updatedRows.add(random);
                // The chosen start row is kept. The range covers start to start+5, exclusive of
                // the end.
                semeticsUpdateCount = random;       //Last generated random number is used
                int beginindex = semeticsUpdateCount;                             //Set first index
                // calculationBoundaries / 2 is 5, so each job compares 5 new strings.
                semeticsUpdateCount += calculationBoundaries / 2;             //Set last index 5 past the first
                System.out.println("beginindex: " + beginindex + "\ntemp: " + semeticsUpdateCount + "\n");
                List<String> strIndexNavigator = new ArrayList<>();             //Creat List to add to new strings index to be compared
                for (String str : strList.subList(beginindex, semeticsUpdateCount)) {
                    strIndexNavigator.add(str);                                 //Add str to navigator
                    // Queuing these strings stops other range jobs from picking them as partners
                    // until the batch job clears the list.
                    multiprocessCalculations.add(str);                          //Add str to already done calculations
                }
                new Thread(() -> {                                              //Initiate new thread
                    // Takes the matrix reference as it was at thread start for presence checks.
                    // The results below are written through the field instead.
                    LinkedHashMap<String, LinkedHashMap<String, Double>> LHMSMXLocal = lHMSMX;          //Define instance of LHMSMX when thread is started
                    List<String> randomIndexesToUpdate = new ArrayList<>();                    //make new List to hold BoundariesIntegers strings as list
                    int indexes = updateBadgesInteger;                                      //Set indexes limit to boundaries integers
                    // With 500 or more strings, the window is capped so the random bound below
                    // stays at least 1.
                    if (indexes >= strList.size()) {                                    //If our array is not large enough to be truncated as large as our array size then set indexes to be the elementCount
                        indexes = strList.size() - 1;                                     //Decrease the indexes by 1 to match elementcount
                    }
                    // Example: 300 strings give indexes 299 and bound 1, so the window is always
                    // 0..298. 1000 strings give a window of 500 starting anywhere in 0..499.
                    int beginindexes = new Random().nextInt(strList.size() - indexes);  //Create a random index number of integer entries

                    strList.subList(beginindexes, beginindexes + indexes).forEach((str) -> {    //for each entry in a sublist generated by truncating a stringList
                        randomIndexesToUpdate.add(str);                                              //add the string from the truncated list to the updateindex
                    });                                                                             //Update index has now been generated into a list of entries
                    List<SimilarityMatrix> matrixUpdateList = new ArrayList<>();                    //Create a list for all SMX calculations made as this is not returned internally to this subfunction
                    List<Future<SimilarityMatrix>> futures = new ArrayList<>();
                    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    strIndexNavigator.forEach((str) -> {                                       //for each entry of strings generated by BoundariesIntegers // var str = first string
                        // A string is never compared with itself.
                        randomIndexesToUpdate.stream().filter((str1) -> !(str.equals(str1))).forEachOrdered((str1) -> {  //Foreach entry of ran the updateindex // var str1 = next string in chain

                            boolean present = false;                                          //Create an init bool (always init unless something is true)

                            // Partners that are already queued are skipped here; the batch job
                            // covers them later.
                            if (multiprocessCalculations.contains(str1)) {                    //If multicalc already contains a str1, make boolean present true
                                present = true;
                            } else if (LHMSMXLocal.containsKey(str)) {                        //if Instance HShMx contains str
                                LinkedHashMap<String, Double> orDefault = LHMSMXLocal.get(str);   //Create a temp dict containing or defaulting LHSMX from str
                                if (orDefault.containsKey(str1)) {                                   //check if temp dict contains str1 (!str)
                                    present = true;                                              //if it does set present to true 
                                }
                            } else if (LHMSMXLocal.containsKey(str1)) {                           //if Instance HShMx contains str1
                                LinkedHashMap<String, Double> orDefault = LHMSMXLocal.get(str1);   //create a temp dict containing str1 (in HSHMaTrix)
                                if (orDefault.containsKey(str)) {                                  //check if temp dict contains the str (!str1)
                                    present = true;                                               //if it does set present to true
                                }
                            }
                            // Each missing pair is scored on the pool by SentimentAnalyzerTest.
                            // Results are filled into the SMX passed to it.
                            if (!present) {                                                         //if str != str1 && multiprocess doesnt contain str1 && if both are not already in matrixtranslator
                                SimilarityMatrix SMX = new SimilarityMatrix(str, str1);
                                Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, str1, SMX);
                                futures.add(executor.submit(worker));
                            }
                        });
                    });
                    // Stops new submissions; tasks already queued still run to completion.
                    executor.shutdown();
                    try {
                        System.out.println("finished worker assignment, futures size: " + futures.size() + "\n");
                        for (Future<SimilarityMatrix> future : futures) {
                        // Blocks until each result is ready, in submission order. The first
                        // failure ends the loop, and the results collected so far are still
                        // inserted.
                        SimilarityMatrix SMX = future.get();
                        System.out.println("SMX primary: " + SMX.getPrimaryString() + "\nSMX Secondary: " + SMX.getSecondaryString() + "\nScore: " + SMX.getDistance() + "\n");
                            // A pair is stored under its primary string, creating that row if it
                            // is missing. The lock keeps other jobs and replies out of the matrix meanwhile.
                            synchronized (this) {
                                LinkedHashMap<String, Double> get = lHMSMX.getOrDefault(SMX.getPrimaryString(), null);
                                if (get == null) {
                                    get = new LinkedHashMap<>();
                                }
                                get.put(SMX.getSecondaryString(), SMX.getDistance());
                                lHMSMX.put(SMX.getPrimaryString(), get);
                            }
                            matrixUpdateList.add(SMX);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // The insert runs on its own thread. threadCounter drops only after it
                    // finishes or fails, so a database reload never happens before the insert completes.
                    new Thread(() -> {                                              //Create new thread for updating DB
                        try {
                            if (!matrixUpdateList.isEmpty()) {
                                DataMapper.insertSementicMatrixes(matrixUpdateList);    //insert matrixupdateList to db if not empty
                                System.out.println("finished datamapper semetic insert");
                            }
                        } catch (CustomError ex) {
                            Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        synchronized (this) {
                            threadCounter--;                                            //Decrease thread count as thread is now done
                        }
                        System.out.println("\nthreadCounter: " + threadCounter + "\n");
                    }).start();
                }).start();
            } else if (threadCounter == 0) {
                threadCounter++;
                new Thread(() -> {
                    LinkedHashMap<String, LinkedHashMap<String, Double>> LHMSMXLocal = lHMSMX;
                    // Strings are taken from the cache at thread start; strings added later are
                    // not part of this batch.
                    List<String> strList1 = new ArrayList<>(stringCache.values());
                    List<SimilarityMatrix> matrixUpdateList = new ArrayList<>();
                    List<String> randomStrList = new ArrayList<>();
                    int indexes = updateBadgesInteger;
                    if (indexes >= strList1.size()) {                   //If our array is not large enough to be truncated as large as our array size then set indexes to be the elementCount
                        indexes = strList1.size() - 1;                  //Decrease the indexes by 1 to match elementcount
                    }
                    int beginindexes = new Random().nextInt(strList1.size() - indexes);
                    strList1.subList(beginindexes, beginindexes + indexes).forEach((str) -> {
                        randomStrList.add(str);
                    });
                    List<Future<SimilarityMatrix>> futures = new ArrayList<>();
                    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    // Unlike the range job, self pairs and queued partners are not filtered out
                    // here.
                    multiprocessCalculations.forEach((str) -> {
                        randomStrList.forEach((str1) -> {
                            boolean present = false;
                            if (LHMSMXLocal.containsKey(str)) {
                                LinkedHashMap<String, Double> orDefault = LHMSMXLocal.get(str);
                                if (orDefault.containsKey(str1)) {
                                    present = true;
                                }
                            } else if (LHMSMXLocal.containsKey(str1)) {
                                LinkedHashMap<String, Double> orDefault = LHMSMXLocal.get(str1);
                                if (orDefault.containsKey(str)) {
                                    present = true;
                                }
                            }
                            if (!present) {                                                         //if both are not already in matrixtranslator
                                SimilarityMatrix SMX = new SimilarityMatrix(str, str1);
                                Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, str1, SMX);
                                futures.add(executor.submit(worker));
                            }
                        });

                    });
                    executor.shutdown();
                    try {
                        for (Future<SimilarityMatrix> future : futures) {
                            SimilarityMatrix SMX = future.get();
                            synchronized (this) {
                                LinkedHashMap<String, Double> get = lHMSMX.getOrDefault(SMX.getPrimaryString(), null);
                                if (get == null) {
                                    get = new LinkedHashMap<>();
                                }
                                get.put(SMX.getSecondaryString(), SMX.getDistance());
                                lHMSMX.put(SMX.getPrimaryString(), get);
                            }
                            matrixUpdateList.add(SMX);
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    try {
                        if (!matrixUpdateList.isEmpty()) {
                            DataMapper.insertSementicMatrixes(matrixUpdateList);    //insert matrixupdateList to db if not empty
                            System.out.println("finished datamapper semetic insert");
                        }
                    } catch (CustomError ex) {
                        Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // New lists replace the old ones, so range jobs can start picking rows from
                    // scratch.
                    multiprocessCalculations = Collections.synchronizedList(new ArrayList<>());
                    updatedRows = new ArrayList<>();
                    // This is the last step, so a matrix reload waits until the batch insert is
                    // done.
                    synchronized (this) {
                        threadCounter--;
                    }
                }).start();
            }
        }
    }

    /*
        Checks a start row against the sorted rows already picked.
     */
    private static boolean startRowFree(List<Integer> updateLocal, int random, int calculationBoundaries) {
        // Each lookup returns the element's position when found, or a negative
        // insertion point when it is absent.
        int indexprev = Collections.binarySearch(updateLocal, random);
        int indexnext = Collections.binarySearch(updateLocal, random + calculationBoundaries / 2 + 1);
        // The positions are swapped for their stored values only when both lookups
        // found a match at a position above 0.
        if (indexprev > 0 && indexnext > 0) {
            indexprev = updateLocal.get(indexprev);
            indexnext = updateLocal.get(indexnext);
        }
        return indexprev < random - calculationBoundaries / 2 && indexnext < random;
    }

    /*
        Whether any start row that checkIfUpdateMatrixes could draw for a range job is still free.
     */
    private boolean hasFreeStartRow(int rowCount, int calculationBoundaries) {
        List<Integer> rows = new ArrayList<>(updatedRows);
        if (!rows.contains(-1)) {
            rows.add(-1);
        }
        Collections.sort(rows);
        for (int random = 0; random < rowCount - (calculationBoundaries / 2 + 1); random++) {
            if (!rows.contains(random) && startRowFree(rows, random, calculationBoundaries)) {
                return true;
            }
        }
        return false;
    }

    /*
        Class to check if strings need to be updated to database
        will update every set minute of stopwatch
     */
    public synchronized void checkIfUpdateStrings() throws CustomError {
        // On the first call the stopwatch is not running, so the update runs right away and then
        // the stopwatch starts.
        if (stopwatch.elapsed(TimeUnit.SECONDS) >= EXPIRE_TIME_IN_SECONDS || !stopwatch.isRunning()) {               //timer expired or not yet started
            new Thread(() -> {                                      //new thread to update strings
                List<String> str = MessageResponseHandler.getStr();  //get strings
                // The buffer is emptied before the slow filters run, so messages that arrive
                // meanwhile stay buffered for the next update and are not inserted twice.
                MessageResponseHandler.setStr(new ArrayList<>());   //clear old messages from memory from message response handler
                // Order matters: content is extracted first, then markup is stripped, then the
                // parser-based filter runs on the cleaned text.
                str = cutContent(str);                              //trim to only contain strings in content
                str = filterContent(str);                           //filter ambieous elements
                str = removeSlacks(str);            //filter for un-needed content
                try {
                    // If the insert fails, the strings are still added to the cache below.
                    DataMapper.InsertMYSQLStrings(str);                           //update static db
                } catch (CustomError ex) {
                    Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                // New keys continue after the current size. Example: 5 cached strings under keys
                // 0..4 put the next string at key 6.
                int j = (stringCache.size() + 1);                   //set index
                for (String str1 : str) {
                    stringCache.put(j, str1);                       //add str to cache
                    j++;
                }
            }).start();                                                         //start new thread
            // The first run starts the stopwatch; later runs reset it to zero.
            if (!stopwatch.isRunning()) {         //reset timer
                stopwatch.start();
            } else {
                stopwatch.reset().start();
            }
        }
    }

    /*
        Class to get the response from incoming messagestring
        Will try 2 different ways:
        1. will check if satisfying a certain margin by checking against most simular message in database
           if cant find good enough margin will then calculate distance from message to all messages in database
    
     */
    public synchronized String getResponseMsg(String str) throws CustomError {
        str = str.trim();

        // Drops a leading mention of the form "<@...> " together with the space that follows it.
        if (str.startsWith("<@")) {
            str = str.substring(str.indexOf("> ") + 2);
        }
        String mostSimilarSTR;                                          //Init
        // Set very low so that any stored score beats it.
        double Score = -10000;                                          //Base score for what is an acceptable score
        SimilarityMatrix SMXreturn = new SimilarityMatrix("", "");
        LinkedHashMap<String, LinkedHashMap<String, Double>> LHMSMXLocal = lHMSMX;      //Creating instances to run at function runtime
        System.out.println("pre mostSimilarSTR \n");
        // Returns an empty string when no cached string lies within Levenshtein distance 8.
        mostSimilarSTR = mostSimilar(str, stringCache);              // get most similar string, if too many chars have wrong place will be discarded, based on levenstein
        if (!mostSimilarSTR.isEmpty()) {                                                // if we got a string, do following
            System.out.println("mostSimilarSTR; " + mostSimilarSTR + "\n");
            // Checks pairs where the close match is the primary string.
            LinkedHashMap<String, Double> orDefault = LHMSMXLocal.getOrDefault(mostSimilarSTR, null);           //create a temp Linkedhashmap from the string
            if (orDefault != null) {                                                                //if it is not null, check against all entries
                for (Map.Entry<String, Double> entrySet : orDefault.entrySet()) {
                    double smxDistance = entrySet.getValue();
                    if (smxDistance > Score) {                                                      //keep the highest scoring entry
                        Score = smxDistance;                                                            //set Score 
                        SMXreturn = new SimilarityMatrix(mostSimilarSTR, entrySet.getKey(), smxDistance);  //generate new simularity matrix
                    }
                }
            }
            // Also checks pairs where the close match is stored as the secondary string, because a
            // pair lives under only one key.
            for (Map.Entry<String, LinkedHashMap<String, Double>> values1 : LHMSMXLocal.entrySet()) {       //Scan for entries via other 2d matrixvalues if str already is in matrix as secondary string entry (!str)
                LinkedHashMap<String, Double> value = values1.getValue();                           //creating a temp matrix to check entries in for each entry in HSHmx, to get all values
                for (Map.Entry<String, Double> keystr : value.entrySet()) {                             //for each entry in map, check if it matches the most similar string
                    if (keystr.getKey().equals(mostSimilarSTR)) {                                                 //as mentioned above, string was not grabbed by earlier searchcriteria and needs to be second entry
                        double smxDistance = keystr.getValue();
                        if (smxDistance > Score) {                                                  //keep the highest scoring entry
                            Score = smxDistance;                                                        //set Score 
                            SMXreturn = new SimilarityMatrix(values1.getKey(), keystr.getKey(), smxDistance); //generate new simularity matrix
                        }
                    }
                }
            }
            // Returns the other string of the best pair, not the close match itself.
            if (!SMXreturn.getPrimaryString().isEmpty()) {
                if (SMXreturn.getPrimaryString().equals(mostSimilarSTR)) {
                    return SMXreturn.getSecondaryString();
                } else {
                    return SMXreturn.getPrimaryString();
                }
            }
        }
        // Falls through here when there is no close match, or when the close match has no scored
        // pairs.
        System.out.println("none within 8 range");
        // Keys count up from 1 in submission order.
        ConcurrentMap<Integer, Future<SimilarityMatrix>> futureslocal = new MapMaker().concurrencyLevel(2).makeMap();
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // The message is scored against every cached string except identical ones. This costs one
        // pooled task per cached string.
        for (String str1 : stringCache.values()) {                      //else compare against all cached strings
            if (!str.equals(str1)) {                                 //if str is different from str1, do following
                Callable<SimilarityMatrix> worker = new SentimentAnalyzerTest(str, str1, new SimilarityMatrix(str, str1));
                futureslocal.put((futureslocal.size() + 1), executor.submit(worker));
            }
        }
        executor.shutdown();
        int index = 0;
        for (Future<SimilarityMatrix> future : futureslocal.values()) {
            try {
                SimilarityMatrix SMX = future.get();
                double distance = SMX.getDistance();
                System.out.println("index: " + index + "\nfutures size: " + futureslocal.values().size() + "\nScore: " + SMX.getDistance() + "\nSecondary: " + SMX.getSecondaryString() + "\nPrimary: " + SMX.getPrimaryString() + "\n");
                if (distance > Score) {
                    Score = distance;
                    SMXreturn = (SMX);
                }
            } catch (InterruptedException | ExecutionException ex) {
                System.out.println("ex: " + ex.getMessage() + "\n");
            }
            index++;
        }
        System.out.println("Reached end: secondary: " + SMXreturn.getSecondaryString() + "\nPrimarY: " + SMXreturn.getPrimaryString() + "\nScore: " + SMXreturn.getDistance());
        // Returns an empty string when the cache holds nothing but the message itself, since
        // SMXreturn keeps its empty initial pair.
        return SMXreturn.getSecondaryString();
    }

    /*
        Returns the string from concurrentStrings with the lowest Levenshtein distance to toBeCompared,
        if that distance is below 8. Otherwise returns an empty string.
     */
    public String mostSimilar(String toBeCompared, ConcurrentMap<Integer, String> concurrentStrings) {
        // Only distances of 0 through 7 qualify. Each accepted match lowers the limit, so the
        // closest string wins and ties keep the earlier one.
        int minDistance = 8;                                           //Highest distance accepted (exclusive)
        String similar = "";                                            //init returnstring as empty string
        List<Future<DistanceObject>> futures = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (String str : concurrentStrings.values()) {
            // Each candidate is computed on the pool; results are read in submission order.
            Callable<DistanceObject> worker = new LevenshteinDistance(str, toBeCompared, new DistanceObject());
            futures.add(executor.submit(worker));
        }
        executor.shutdown();
        try {
            for (Future<DistanceObject> future : futures) {
                DistanceObject d = future.get();
                try {
                    int distance = d.getDistance();
                    System.out.println("distance: " + distance + "\n");
                    if (distance < minDistance) {
                        minDistance = distance;
                        similar = d.getSentence();
                    }
                } catch (NullPointerException ex) {
                    System.out.println("failed future\n");
                }
            }
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(MYSQLDatahandler.class.getName()).log(Level.SEVERE, null, ex);
        }

        return similar;
    }

    /*
        Cutcontent from ids
    
     */
    public static List<String> cutContent(List<String> str) {
        List<String> returnlist = new ArrayList<>();
        for (String str1 : str) {
            int iend = str1.indexOf("content: ");
            // Strings without the "content: " marker are dropped entirely.
            if (iend != -1) //will be -1 if not found
            {
                // 9 is the length of "content: ", so the text starts just after the marker.
                String trs = str1.substring(iend + 9);
                // Drops the final character. Example: "content: hi]" gives "hi".
                trs = trs.substring(0, trs.length() - 1);
                returnlist.add(trs);
            }
        }
        return returnlist;
    }

    /*
        Filter strings for remove spam and other uneeded messages.

     */
    public static List<String> filterContent(List<String> str) {
        List<String> strlistreturn = new ArrayList<>();
        for (String str1 : str) {
            // Inputs shorter than 3 characters are dropped before any trimming.
            if (!str1.isEmpty() && str1.length() >= 3) {
                str1 = str1.trim();
                if (str1.contains("PM*")) {
                    // The offset of 5 skips "PM*" plus the next two characters. Example: "3:15
                    // PM*: hello" becomes "hello" after the final trim.
                    str1 = str1.substring(str1.indexOf("PM*") + 5);
                }
                if (str1.contains("AM*")) {
                    str1 = str1.substring(str1.indexOf("AM*") + 5);
                }
                for (Character c1 : str1.toCharArray()) {
                    // On the first match, replace() swaps every occurrence at once. The later
                    // iterations run over the original character array.
                    if (c1 == '?' || c1 == '°') {
                        str1 = str1.replace("?", " <:wlenny:514861023002624001> ");
                        str1 = str1.replace("°", " <:wlenny:514861023002624001> ");
                    }
                }
                if (str1.contains("(Counter-Terrorist)")) {
                    str1 = str1.replace("(Counter-Terrorist)", " ");
                }
                if (str1.contains("(Terrorist)")) {
                    str1 = str1.replace("(Terrorist)", " ");
                }
                if (str1.contains("(Spectator)")) {
                    str1 = str1.replace("(Spectator)", " ");
                }
                if (str1.contains("*DEAD*")) {
                    str1 = str1.replace("*DEAD*", " ");
                }
                if (str1.contains("{red}")) {
                    str1 = str1.replace("{red}", " ");
                }
                if (str1.contains("{orange}")) {
                    str1 = str1.replace("{orange}", " ");
                }
                if (str1.contains("{yellow}")) {
                    str1 = str1.replace("{yellow}", " ");
                }
                if (str1.contains("{green}")) {
                    str1 = str1.replace("{green}", " ");
                }
                if (str1.contains("{lightblue}")) {
                    str1 = str1.replace("{lightblue}", " ");
                }
                if (str1.contains("{blue}")) {
                    str1 = str1.replace("{blue}", " ");
                }
                if (str1.contains("{purple}")) {
                    str1 = str1.replace("{purple}", " ");
                }
                if (str1.contains("{white}")) {
                    str1 = str1.replace("{white}", " ");
                }
                if (str1.contains("{fullblue}")) {
                    str1 = str1.replace("{fullblue}", " ");
                }
                if (str1.contains("{cyan}")) {
                    str1 = str1.replace("{cyan}", " ");
                }
                if (str1.contains("{lime}")) {
                    str1 = str1.replace("{lime}", " ");
                }
                if (str1.contains("{deeppink}")) {
                    str1 = str1.replace("{deeppink}", " ");
                }
                if (str1.contains("{slategray}")) {
                    str1 = str1.replace("{slategray}", " ");
                }
                if (str1.contains("{dodgerblue}")) {
                    str1 = str1.replace("{dodgerblue}", " ");
                }
                if (str1.contains("{black}")) {
                    str1 = str1.replace("{black}", " ");
                }
                if (str1.contains("{orangered}")) {
                    str1 = str1.replace("{orangered}", " ");
                }
                str1 = str1.trim();     //last trim
                // After stripping, a string must be longer than 2 characters and must not start
                // with "!".
                if (str1.length() > 2 && !str1.startsWith("!")) {
                    strlistreturn.add(str1);
                }
            }
        }
        return strlistreturn;       //return new stattement list
    }

    /*
        Function for filtering sentences with lesss then 3 Word classes.
        i.e. filtering messages which does not have 3 wordcontent (Does not count !) 
        Also drops messages too close to strings already in the cache.
     */
    private List<String> removeSlacks(List<String> str) {

        // The shared models must already be loaded by shiftReduceParserInitiate.
        ShiftReduceParser model = MYSQLDatahandler.getModel();
        MaxentTagger tagger = MYSQLDatahandler.getTagger();
        List<String> strreturn = new ArrayList<>();
        for (String str1 : str) {
            int counter = 0;
            List<String> TGWList = new ArrayList<>();
            DocumentPreprocessor tokenizer = new DocumentPreprocessor(new StringReader(str1));
            for (List<HasWord> sentence : tokenizer) {
                List<TaggedWord> tagged1 = tagger.tagSentence(sentence);
                Tree tree = model.apply(tagged1);
                List<TaggedWord> taggedWords = tree.taggedYield();

                for (TaggedWord TGW : taggedWords) {

                    // Counts distinct part-of-speech tags. Tags for ":" and tokens whose word
                    // equals their tag, such as punctuation, are not counted.
                    if (!TGWList.contains(TGW.tag()) && !TGW.tag().equals(":") && !TGW.word().equals(TGW.tag())) {
                        TGWList.add(TGW.tag());
                        counter++;
                    }
                    // Reaching 4 distinct tags triggers the word-count checks for this sentence.
                    if (counter > 3) {
                        int addCounter = 0;
                        List<Word> wordList = new ArrayList<>();
                        for (Word lab : tree.yieldWords()) {
                            if (lab != null && lab.word() != null) {
                                // Word equality decides duplicates, so repeated words count once
                                // toward the limit.
                                if (!wordList.contains(lab) && (!lab.word().equals(":"))) {
                                    wordList.add(lab);
                                    addCounter++;
                                }
                            }
                        }
                        if (addCounter > 3) {
                            addCounter = 0;
                            List<HasWord> HWlist = new ArrayList<>();
                            for (HasWord HW : tree.yieldHasWord()) {
                                if (HW != null && HW.word() != null) {
                                    if (!HWlist.contains(HW)) {
                                        addCounter++;
                                        HWlist.add(HW);
                                    }
                                }
                            }
                            // A string must pass all three checks (more than 3 distinct tags, more
                            // than 3 distinct words, more than 3 distinct tokens) before the
                            // duplicate check runs.
                            if (addCounter > 3) {
                                boolean tooclosematch = false;
                                for (String strVals : stringCache.values()) {
                                    LevenshteinDistance leven = new LevenshteinDistance(strVals, str1);
                                    double Distance = leven.computeLevenshteinDistance();
                                    int maxpermittedDistance = 2;
                                    // A distance of 0 or 1 to any cached string counts as a near
                                    // duplicate, and the message is dropped.
                                    if (Distance < maxpermittedDistance) {
                                        tooclosematch = true;
                                        break;
                                    }
                                }
                                if (!tooclosematch) {
                                    strreturn.add(str1);
                                }
                            }
                        }
                        // Only the first sentence that reaches 4 tags is judged; that result
                        // decides the whole message.
                        break;
                    }
                }
                // Skips the remaining sentences once one has been judged. A message whose
                // sentences never reach 4 tags is dropped.
                if (counter > 3) {
                    break;
                }
            }
        }
        return strreturn;
    }
}
