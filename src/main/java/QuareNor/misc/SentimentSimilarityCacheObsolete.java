/*
 * Keeps a shared concurrent map and a shared stopwatch, both static and replaced whenever an
 * instance is built. getCache groups all stored matrices by primary string. getResponseStr only
 * manages the stopwatch and returns an empty string. A constructor call must come before
 * getResponseStr, because only the constructor sets the stopwatch.
 */
package QuareNor.misc;

import DataLayer.DataMapper;

import QuareNor.CustomError;
import QuareNor.SimilarityMatrix;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

public class SentimentSimilarityCacheObsolete
{
	/**
	 * Five hours, i.e. 18000 seconds.
	 */
	public static final long EXPIRE_TIME_IN_SECONDS = TimeUnit.SECONDS.convert(5, TimeUnit.HOURS);
	private static ConcurrentMap<String, List<SimilarityMatrix>> SimilarityMatrixCache;
	
	private static Stopwatch stopwatch;
	
	public SentimentSimilarityCacheObsolete(ConcurrentMap<Integer, String> StringCache, Stopwatch stopwatch) 
	{
		// A fresh unstarted stopwatch replaces the shared one, so the next getResponseStr call
		// starts it.
		SentimentSimilarityCacheObsolete.stopwatch = Stopwatch.createUnstarted();
		SimilarityMatrixCache = new MapMaker().concurrencyLevel(2).makeMap();
		
	}
	
	public void clearConCurrentMaps()
	{
		SimilarityMatrixCache.clear();
	}
	
	private Multimap<String, SimilarityMatrix> getCache() throws SQLException, IOException, CustomError
	{
		List<SimilarityMatrix> matrixlist = DataMapper.getAllSementicMatrixes();
		Multimap<String, SimilarityMatrix> multimap = ArrayListMultimap.create();
		
		// ArrayListMultimap keeps every matrix under a repeated key, in list order.
		for (int i = 0; i < matrixlist.size(); i++) {
			multimap.put(matrixlist.get(i).getPrimaryString(), matrixlist.get(i));
		}
		return multimap;
	}
	
	public static String getResponseStr(String strreturn)
	{
		String str = "";
		// A stopped watch is started. A running one that has reached 18000 s is reset, which also
		// stops it, so the following call starts it again.
		if (stopwatch.elapsed(TimeUnit.SECONDS) >= EXPIRE_TIME_IN_SECONDS || !stopwatch.isRunning())
		{
			if (!stopwatch.isRunning())
			{
				stopwatch.start();
			}else
			{
				stopwatch.reset();
			}
		}
		return str;
	}
}
