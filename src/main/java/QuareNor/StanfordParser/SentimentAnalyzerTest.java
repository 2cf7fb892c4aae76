/*
 * Scores how alike two texts are by running each through Stanford CoreNLP tools and summing fixed
 * bonuses and penalties into one double. call starts from -100 and works through these steps in
 * turn: tagged-token counts and shared part-of-speech tags, constituency differences, dependencies
 * and shared lemmas for every sentence pair, sentiment prediction and node vectors, sentence and
 * classifier output counts, the longest sentence of each text, and edit distance. The parser,
 * tagger, pipelines, structure factory and classifier all come from MYSQLDatahandler's static
 * getters. The total goes into the SimilarityMatrix passed to the constructor, which call returns;
 * any exception stores -1000 instead.
 */
package QuareNor.StanfordParser;

import QuareNor.LevenshteinDistance;
import QuareNor.MYSQLDatahandler;
import QuareNor.SimilarityMatrix;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.neural.rnn.RNNCoreAnnotations;
import edu.stanford.nlp.parser.shiftreduce.ShiftReduceParser;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.sentiment.SentimentCoreAnnotations;
import edu.stanford.nlp.sequences.DocumentReaderAndWriter;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;
import edu.stanford.nlp.trees.Constituent;
import edu.stanford.nlp.trees.GrammaticalRelation;
import edu.stanford.nlp.trees.GrammaticalStructure;
import edu.stanford.nlp.trees.GrammaticalStructureFactory;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TreeCoreAnnotations;
import edu.stanford.nlp.trees.TypedDependency;
import edu.stanford.nlp.trees.tregex.gui.Tdiff;
import edu.stanford.nlp.util.CoreMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.ejml.simple.SimpleMatrix;

public class SentimentAnalyzerTest implements Callable<SimilarityMatrix> {
    private String secondText;
    private String firstText;
    
    private SimilarityMatrix smxParam;
      private ShiftReduceParser model;
    private MaxentTagger tagger;
    private GrammaticalStructureFactory gsf;
    private StanfordCoreNLP pipeline;
    private StanfordCoreNLP pipelineSentiment;
    private  AbstractSequenceClassifier classifier;
    
    /**
     * The first argument becomes secondText and the second becomes firstText. Several checks below
     * are one-sided, so swapping the arguments can change the score; for example, the outer
     * sentence loop runs over secondText.
     */
    public SentimentAnalyzerTest(String secondText,String firstText,SimilarityMatrix smxParam) {

        this.secondText = secondText;
        this.firstText = firstText;
        this.smxParam = smxParam;
        this.model = MYSQLDatahandler.getModel();
        this.tagger = MYSQLDatahandler.getTagger();
        this.pipeline = MYSQLDatahandler.getPipeline();
        this.pipelineSentiment = MYSQLDatahandler.getPipelineSentiment();
        this.gsf = MYSQLDatahandler.getGsf();
        this.classifier = MYSQLDatahandler.getClassifier();

     }
    

    @Override
    public SimilarityMatrix call()  {
        try {
        // Every step below adds to or subtracts from this one running value, so the final number
        // is the sum of all the rules.
        Double score = -100.0;
        //Lists
       List<List<TaggedWord>> taggedwordlist1 = new ArrayList<>();
       List<List<TaggedWord>> taggedwordlist2 = new ArrayList<>();
        
       //TG lists for comparison
       DocumentPreprocessor tokenizer = new DocumentPreprocessor(new StringReader(firstText));
       //Tag list 1
       for (List<HasWord> sentence : tokenizer) {
           // Each sentence is tagged, then parsed by the shift-reduce model, and the words of the
           // parse with their tags are kept, giving one list per sentence.
           taggedwordlist1.add(model.apply(tagger.tagSentence(sentence)).taggedYield());

       }
        tokenizer = new DocumentPreprocessor(new StringReader(secondText));
       //tag list 2
       for (List<HasWord> sentence : tokenizer) {
           taggedwordlist2.add(model.apply(tagger.tagSentence(sentence)).taggedYield());
       }
       //Total number of tags in the second and first texts
       int counter = 0;
       int counter1 = 0;
       // The reduce starts from 0 and sums the per-sentence sizes, giving the total tagged tokens
       // per text; for 5 against 8 tokens the penalty below is 3 * 16 = 48.
       counter =  taggedwordlist2.stream().map((taggedlist) -> taggedlist.size()).reduce(counter, Integer::sum);
       counter1 =  taggedwordlist1.stream().map((taggedlist) -> taggedlist.size()).reduce(counter1, Integer::sum);
       

       //Penalizes the difference in tag counts
       int overValue = counter >= counter1 ? counter - counter1 : counter1 - counter;
       overValue *= 16;
       score = score - overValue;
       // Collects each distinct tag of the first text once, skipping ":".
       List<String> tgwlistIndex = new ArrayList<>();
       taggedwordlist1.forEach((TGWList) -> {
           TGWList.forEach((taggedWord) -> {
          if(!tgwlistIndex.contains(taggedWord.tag()) && !taggedWord.tag().equals(":") ){
              tgwlistIndex.add(taggedWord.tag());
           }  
       });
           });
       // Each tag of the second text that is still in the index is removed when it is counted, so
       // a shared tag scores once. With first-text tags NN, VB, DT and second-text tags NN, NN,
       // JJ, runCount is 1, adding 64.
       AtomicInteger runCount = new AtomicInteger(0);
       taggedwordlist2.forEach((TGWList) -> {
           TGWList.forEach((taggedWord) -> {
               if(tgwlistIndex.contains(taggedWord.tag())){
                 tgwlistIndex.remove(taggedWord.tag());
                 runCount.getAndIncrement();
               }
           });
       });
       //multiplies by 64 for each shared tag
       score = score + (runCount.get() * 64);
       
        // Only the first text's constituency trees are gathered here; they are compared against
        // each second-text sentence in the loop below.
        Annotation annotation = new Annotation(firstText);
        pipeline.annotate(annotation);
        List<Tree> sentenceConstituencyParseList = new ArrayList<>();
        for (CoreMap sentence : annotation.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree sentenceConstituencyParse = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
             sentenceConstituencyParseList.add(sentenceConstituencyParse);

        }


        Annotation annotation1 = new Annotation(secondText);
        pipeline.annotate(annotation1);

        // Every second-text sentence is compared with every first-text sentence, so all the
        // bonuses below add up once per sentence pair.
        for (CoreMap sentence : annotation1.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree sentenceConstituencyParse = sentence.get(TreeCoreAnnotations.TreeAnnotation.class);
            GrammaticalStructure gs = gsf.newGrammaticalStructure(sentenceConstituencyParse);
            Collection<TypedDependency> allTypedDependencies = gs.allTypedDependencies();
            // Created once per second-text sentence. A lemma counted against one first-text
            // sentence is not counted again for the same second-text sentence, but it can score
            // again for the next one.
            List<String> filerTreeContent =new ArrayList<>();
            for (Tree sentenceConstituencyParse1 : sentenceConstituencyParseList) {
                
               
                        //rewards constituent labels that appear among the differing constituents of both trees
                        Set<Constituent> inT1notT2 = Tdiff.markDiff(sentenceConstituencyParse, sentenceConstituencyParse1);
                        // constiLabels is new for each tree pair, so each matching label adds 64
                        // once per pair. Differing NP and VP on both sides add 128.
                        Set<Constituent> inT2notT1 = Tdiff.markDiff(sentenceConstituencyParse1, sentenceConstituencyParse);
                        List<String> constiLabels = new ArrayList<>();
                        for (Constituent consti : inT1notT2) {
                            for (Constituent consti1 : inT2notT1) {
                                if (consti.value().equals(consti1.value()) && !constiLabels.contains(consti.value())) {

                                   
                                    score += 64;
                                     constiLabels.add(consti.value());
                                }
                            }
                        }
              // For each dependency of the first-text sentence, the relation between the same
              // governor and dependent is looked up in the second-text structure. It adds 900 if
              // that relation applies to the second-text tree, and 256 if the dependency's own
              // relation does.
              GrammaticalStructure gs1 = gsf.newGrammaticalStructure(sentenceConstituencyParse1);
              Collection<TypedDependency> allTypedDependencies1 = gs1.allTypedDependencies();
              
                   for (TypedDependency TDY1 : allTypedDependencies1) {
                      IndexedWord dep = TDY1.dep();
                       IndexedWord gov = TDY1.gov();
                       GrammaticalRelation grammaticalRelation = gs.getGrammaticalRelation(gov, dep);
                       if (grammaticalRelation.isApplicable(sentenceConstituencyParse)) {
                        score += 900;
                      }
                       GrammaticalRelation reln1 = TDY1.reln();
                       if(reln1.isApplicable(sentenceConstituencyParse)) {
                          score += 256;
                      }
                   }
                 // Mirror pass over the second-text dependencies. The relation found in gs1 is
                 // tested against the second-text tree, and each dependency's own relation against
                 // the first-text tree.
                 for (TypedDependency TDY : allTypedDependencies) {
                      IndexedWord dep = TDY.dep();
                       IndexedWord gov = TDY.gov();
                       GrammaticalRelation grammaticalRelation = gs1.getGrammaticalRelation(gov, dep);
                       if (grammaticalRelation.isApplicable(sentenceConstituencyParse)) {
                        score += 900;
                      }
                       GrammaticalRelation reln2 = TDY.reln();
                       if(reln2.isApplicable(sentenceConstituencyParse1)) {
                          score += 256;
                      }
                   }
              
              // The stream is lazy, so the first word with a matching lemma passes the filter and
              // is added to filerTreeContent before later words are tested; those later words are
              // then filtered out. Each shared lemma therefore adds 1500 once. lemma() is
              // dereferenced directly, so labels without a lemma end in the catch block.
              AtomicInteger runCount1 = new AtomicInteger(0);
               //counts lemmas shared by both trees, each lemma only once
              
              sentenceConstituencyParse.taggedLabeledYield().forEach((LBW) -> {
                 sentenceConstituencyParse1.taggedLabeledYield().stream().filter((LBW1) -> (LBW.lemma().equals(LBW1.lemma()) && !filerTreeContent.contains(LBW.lemma()))).map((_item) -> {
                  filerTreeContent.add(LBW.lemma());
                  return _item;
                 }).forEachOrdered((_item) -> {
                     runCount1.getAndIncrement();
                 });
                 
                });
              score += (runCount1.get() * 1500); 
            }
        }
       
       // Runs the sentiment pipeline over the second text and keeps, for each sentence, the
       // predicted class plus the prediction and node vectors of the root of its sentiment tree.
       Annotation annotationSentiment1 = pipelineSentiment.process(secondText);
       List<SimpleMatrix> simpleSMXlist = new ArrayList<>();
       List<SimpleMatrix> simpleSMXlistVector = new ArrayList<>();
       List<Integer> sentiment1 = new ArrayList<>();
       List<Integer> sentiment2 = new ArrayList<>();
        for (CoreMap sentence : annotationSentiment1.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree tree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
            sentiment1.add(RNNCoreAnnotations.getPredictedClass(tree));
             SimpleMatrix predictions = RNNCoreAnnotations.getPredictions(tree);
              SimpleMatrix nodeVector = RNNCoreAnnotations.getNodeVector(tree);
                    simpleSMXlist.add(predictions);
                    simpleSMXlistVector.add(nodeVector);
        }
        
         annotationSentiment1 = pipelineSentiment.process(firstText);
         for (CoreMap sentence : annotationSentiment1.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree tree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
            sentiment2.add(RNNCoreAnnotations.getPredictedClass(tree));
             SimpleMatrix predictions = RNNCoreAnnotations.getPredictions(tree);
              SimpleMatrix nodeVector = RNNCoreAnnotations.getNodeVector(tree);
              
                // For each first-text sentence, every stored second-text prediction vector is
                // dotted with this one and scaled by 100. Its distance from 50, times 25, is then
                // subtracted; a dot of 0.3 gives 30, then 20, then 500 off the score.
                score = simpleSMXlist.stream().map((simpleSMX1) -> predictions.dot(simpleSMX1) * 100)
                          .map((dot1) -> dot1 > 50 ? dot1 - 50 : 50 - dot1)
                          .map((subtracter) -> {
                          subtracter = subtracter * 25;
                          return subtracter;
                          }).map((subtracter) -> subtracter).reduce(score,(accumulator, _item)
                            -> accumulator - _item);
                 // The element sum of a Kronecker product equals the product of the two vectors'
                 // element sums. After rounding to two decimals, a result of 0.004 becomes 0.0 and
                 // falls into the last branch. Only values strictly between 0 and 0.1 earn 1300;
                 // exactly 0.1, zero or less, and 1 or more all cost 1424.
                 for (SimpleMatrix simpleSMX : simpleSMXlistVector) {
              double dot = nodeVector.dot(simpleSMX);
              double elementSum = nodeVector.kron(simpleSMX).elementSum();
              elementSum = Math.round(elementSum * 100.0) / 100.0;
              if(dot < .1){
                 score += 256;
              }
              if (elementSum < .1 && elementSum > 0) {
                  score += 1300;
              } else if (elementSum > .1 && elementSum < 1) {
                  score -= 1100;
              } else {
                  score -= 1424;
              }
                 }
        }
         // Each sentence more in one text than the other costs 500.
         score -= (sentiment1.size() > sentiment2.size() ? sentiment1.size() - sentiment2.size() : sentiment2.size() - sentiment1.size()) * 500;
         DocumentReaderAndWriter<CoreLabel> readerAndWriter = classifier.makePlainTextReaderAndWriter();
      List classifyRaw1 = classifier.classifyRaw(secondText, readerAndWriter);
      List classifyRaw2 = classifier.classifyRaw(firstText, readerAndWriter);
      // Each element by which the two classifier result lists differ in size costs 200.
      score -= (classifyRaw1.size() > classifyRaw2.size() ? classifyRaw1.size() - classifyRaw2.size() : classifyRaw2.size() - classifyRaw1.size()) * 200;
         Annotation annotationSentiment = pipelineSentiment.process(secondText);
         int mainSentiment1 = 0;
         int longest1 = 0;
         int mainSentiment2 = 0;
         int longest2 = 0;
        // Picks the sentiment class of the longest sentence by toString length; the strict
        // comparison keeps the earliest sentence when lengths tie.
        for (CoreMap sentence : annotationSentiment.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree tree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
            int sentiment = RNNCoreAnnotations.getPredictedClass(tree);
            String partText = sentence.toString();
            if (partText.length() > longest1) {
              mainSentiment1 = sentiment;
              longest1 = partText.length();
            }
        }
         annotationSentiment = pipelineSentiment.process(firstText);
      for (CoreMap sentence : annotationSentiment.get(CoreAnnotations.SentencesAnnotation.class)) {
            Tree tree = sentence.get(SentimentCoreAnnotations.SentimentAnnotatedTree.class);
            int sentiment = RNNCoreAnnotations.getPredictedClass(tree);
            RNNCoreAnnotations.getPredictions(tree);
            String partText = sentence.toString();
            if (partText.length() > longest2) {
              mainSentiment2 = sentiment;
              longest2 = partText.length();
            }
        }
        
      // Equal lengths skip this block. With lengths 20 and 45, 45 >= 39 and the gap 25 <= 45, so
      // 5000 is added. With 40 and 70, 70 < 79, so a gap of 30 adds 6000 if the main sentiments
      // differ and subtracts 1500 otherwise.
      if(longest1 != longest2){
          
          long deffLongest = longest1 > longest2 ? longest1 : longest2;
          long deffshorter = longest1 < longest2 ? longest1 : longest2;
          
          if (deffLongest >= deffshorter * 2 - 1 && deffLongest - deffshorter  <= 45){
             score += (deffLongest - deffshorter) * 200;
          }
          else{
              if (mainSentiment1 != mainSentiment2 && (deffLongest - deffshorter) > 20 && deffLongest - deffshorter < 45) {
                score += (deffLongest - deffshorter) * 200;
              }
              else{
                  score -= (deffLongest - deffshorter) * 50;
              }
          }
          
      }
        
        // Subtracts 15 for each unit of edit distance returned by LevenshteinDistance; a distance
        // of 12 costs 180.
        LevenshteinDistance leven = new LevenshteinDistance(secondText, firstText);
        int SentenceScoreDiff = leven.computeLevenshteinDistance();
        SentenceScoreDiff *= 15;
        score -= SentenceScoreDiff;
        
        // Printed once per scored pair on standard output.
        System.out.println("Final current score: " + score + "\n" + "Sentence 1: " + secondText + "\nSentence 2: " + firstText + "\n" );
      smxParam.setDistance(score);
      
       }catch(Exception ex){
          
      // Any exception from the steps above discards the partial score and stores -1000 in the
      // returned object.
      System.out.println("ex: " + ex.getMessage() + "\n");
      smxParam.setDistance(-1000);
      return smxParam;
      
      }
      return smxParam;
    }

    
}
