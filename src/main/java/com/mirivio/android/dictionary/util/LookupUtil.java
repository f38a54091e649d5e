package com.mirivio.android.dictionary.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.garridex.jni.MarisaBridge;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.dictionary.DictionaryInfo;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LookupUtil {
	
	private static final Pattern WORD_PATTERN = Pattern.compile("<w>.*?</w>", Pattern.DOTALL);
	
	public static LookupUtil INSTANCE = new LookupUtil();
	
	private LookupUtil() { }
	
	public String getHtmlBodyForDefinition(Context context, String looked, String definition_from, String definition, String dictionary_id) {
		StringBuilder sb = new StringBuilder();
			
		// A case-insensitive mismatch means the definition is for a nearby word, so a "no results"
		// line with the bolded, HTML-encoded query comes first.
		if (!looked.equalsIgnoreCase(definition_from)) {			
			String strBold = "<b>" + TextUtils.htmlEncode(looked) + "</b>";
			String strDictionaryName = DictionaryInfo.getById(dictionary_id).getDisplayName(context);
			sb.append(context.getString(R.string.dictionary_no_results_found_for_word, strBold, strDictionaryName));

			if (!TextUtils.isEmpty(definition)) {
				sb.append("<br />").append(context.getString(R.string.dictionary_closest_match)).append("<br /><br />");
			}
		}

		if (!TextUtils.isEmpty(definition)) {
			sb.append(definition);
			// add the copyright notice for dictionaries that need one
			if (dictionary_id.equals(DictionaryInfo.DUTCH.getId())) {				
				sb.append("<br />").append(context.getString(R.string.dutch_dictionary_copyright_html));
			} else if (dictionary_id.equals(DictionaryInfo.TURKISH.getId())) {
				sb.append("<br />").append(context.getString(R.string.turkish_dictionary_copyright_html));
			} else if (dictionary_id.equals(DictionaryInfo.FRENCH.getId())) {
				sb.append("<br />").append(context.getString(R.string.french_dictionary_copyright));
			}
		}
		
		return sb.toString();
	}
	
	public String findWithTrie(String dictionaryId, String word) {
		if (TextUtils.isEmpty(word)) {
			return "";
		}
		
		String libWordsFilePath = DictionaryHelper.INSTANCE.prepareDictionary(Application.getContext(), dictionaryId);
		if (TextUtils.isEmpty(libWordsFilePath)) return "";

		// shortest prefix that will be looked up: at most 4 characters shorter than the word,
		// and at least 60% of its length
		long minkeylen = Math.round(Math.max(word.length() - 4, word.length() * 0.6));

		// maximum levenshtein distance between the query and a result that will be accepted
		long max_allowed_distance = Math.min(word.length() - minkeylen, 2);

		// map for storing search results. We're trying to maintain order, but filter out duplicates
		// so a set that preserves order makes the most sense.
		Set<String> matchset = new LinkedHashSet<String>();
		// stores the results of trie searches
		ArrayList<String> result = new ArrayList<String>();

		for(String choice : searchTermAlternatives(word)) {
			String copyWord = choice;

			// shorten the prefix one character at a time, collecting all entries that start with it
			while (copyWord.length() >= minkeylen) {
				// ask the trie for up to 50 entries starting with this prefix
				String[] words = MarisaBridge.find(copyWord, 50, libWordsFilePath);
				result.clear();

				for (int i = 0; i < words.length; i++) {
					String[] parts = words[i].split("\t");

					// entries carrying extra fields are only kept when their second field is "1"
					if (parts.length < 3 || parts[1].equals("1")) {
						result.add(parts[0]);
					}
				}

				// if we got an exact result, we don't need to try to find an alternative
				// here's where we return
				if (result.contains(choice)) {
					// Returns the case variant that matched, which may differ from the query's
					// case.
					return choice;
				}
				matchset.addAll(result);
				copyWord = copyWord.substring(0, copyWord.length() - 1);
			}
		}
		// if we couldn't find any near results, or exact results, just return ""
		if (matchset.isEmpty()) {
			return "";
		}


		// we didn't get any exact results, pick the closest candidate within the allowed distance
		long mindistance = max_allowed_distance + 1;
		String mindist_match = "";

		for (String candidate : matchset) {
			// Strict less-than keeps the earliest candidate on ties; if none is within the allowed
			// distance, "" is returned.
			long ld = LevenshteinDistance.LD(word, candidate);
			if (ld < mindistance) {
				mindist_match = candidate;
				mindistance = ld;
			}
		}

		return mindist_match;	
	}	
	
	public String definition(String dictionaryId, String sword) {
		if (TextUtils.isEmpty(sword)) return "";
		
		String lookupWord = sword.toLowerCase();

		String resName;
		// Resource name is the first two lowercased letters, e.g. "Apple" gives "ap" and "a" gives
		// "aa"; a non-letter in either position gives "11".
		if (lookupWord.length() == 1) 
			resName = lookupWord + "a";
		else
			resName = lookupWord.substring(0, 2);
		if (!Character.isLetter(resName.charAt(0)) ||
		    !Character.isLetter(resName.charAt(1)))
			resName = "11";

		final String DEFMSG_NOT_FOUND = "";
		String definition = getDefinitionFromDictionary(dictionaryId, sword, resName, DEFMSG_NOT_FOUND, true);

		// If we can't find the word in the dictionary we need to try again, removing letters from the start
		if (definition.equals(DEFMSG_NOT_FOUND) && resName.equals("11") && sword.length() > 1) {
			definition = definition(dictionaryId, sword.substring(1));
		}
		return definition;
	}		
	
	public String getDefinitionFromDictionary(String dictionaryId, String word, String resName, String result, boolean decrypt) {
		InputStream is = null;
		try {
			is = DictionaryHelper.INSTANCE.openDictionaryResource(Application.getContext(), dictionaryId, resName, decrypt);
			is = new GZIPInputStream(is);
			result = searchWordMultipleCases(word, is);
		} catch (Exception e) {
			// Any failure with decryption, including a bad GZIP header, is retried once as plain
			// GZIP; a second failure returns the caller's default.
			if (decrypt) {
				// retry reading the resource unencrypted
				return getDefinitionFromDictionary(dictionaryId, word, resName, result, false);
			}  else {
				Log.e(getClass().getName(), "Definition lookup failed", e);
			}
		} finally {
			FileUtil.INSTANCE.closeStream(is);
		}
		
		return result;
	}
	
	/**
	 * @param word - the word
	 * @param is - the input stream to the decompressed file
	 * @return all word entries whose name matches the word as given, in lowercase,
	 * in uppercase or in titlecase
	 */
	private String searchWordMultipleCases(String word, InputStream is) {
		ScannerWrapper scanner = new ScannerWrapper(is, 10000);
		
		// build a Pattern object to search for the case variants of the word
		List<String> searchTermAlternatives = searchTermAlternatives(word);
		
		StringBuilder concatenatedSearchTerms = new StringBuilder();
		for(String searchTermAlternative : searchTermAlternatives) {
			concatenatedSearchTerms.append(Pattern.quote(searchTermAlternative)).append("|");
		}
		
		// There are always four alternatives, so a trailing "|" always exists to drop. Repeated
		// variants only repeat a branch of the alternation.
		concatenatedSearchTerms.deleteCharAt(concatenatedSearchTerms.length() - 1); 
		
		Pattern NAME_PATTERN = Pattern.compile("name=\"(" + concatenatedSearchTerms.toString() + ")\"");
		
		StringBuilder result = new StringBuilder();
		
		try {
			// look for the next word entry
			String scannerResult;
			while ((scannerResult = scanner.findWithinHorizon(WORD_PATTERN)) != null ) {  
				Matcher m = NAME_PATTERN.matcher(scannerResult);
				if (m.find()) {
					// Matching entries are concatenated with no separator.
					result.append(scannerResult);
				}
			}
		} finally {
			scanner.close();
			// The caller closes the stream again in its own finally.
			FileUtil.INSTANCE.closeStream(is);
		}
		
		return result.toString();
	}
	
	private List<String> searchTermAlternatives(String word) {
		List<String> result = new ArrayList<String>();
		result.add(word);
		result.add(word.toLowerCase());
		result.add(word.toUpperCase());
		result.add(titleCaseForSingleWord(word));
		return result;
		
	}

	private String titleCaseForSingleWord(String s) {
		if (TextUtils.isEmpty(s)) return "";
		
		// "hELLO" becomes "Hello".
		String result = s.substring(0, 1).toUpperCase(); // capitalize first letter
		if (s.length() > 1) {
			result += s.substring(1).toLowerCase();
		}
			        
		return result;
	}

	/**
	 * The horizon limits only the Scanner path; LowMemoryScanner receives the chunk size in its
	 * constructor instead.
	 */
	private static class ScannerWrapper {
		
		public ScannerWrapper(InputStream is, int defaultChunkSize) {
			this.horizon = defaultChunkSize;
			
			ActivityManager activityManager = (ActivityManager) Application.getContext().getSystemService(Context.ACTIVITY_SERVICE);			
			// Use a less memory intensive scanner on low memory devices
			if (activityManager.getMemoryClass() >= 32) {
				useLowMemScanner = false;				
					
				// fast path that uses Scanner, for devices with a memory class of at least 32mb
				scanner = new Scanner(is);
			} else {
				// slow path that uses LowMemoryScanner, for devices with a memory class below 32mb
				useLowMemScanner = true;			
				lowMemScanner = new LowMemoryScanner(is, defaultChunkSize);
			}	
		}
		
		public String findWithinHorizon(Pattern pattern) {
			if (useLowMemScanner) {
				return lowMemScanner.findWithinHorizon(pattern);
			} else {
				String found = scanner.findWithinHorizon(pattern, horizon);
				if (found == null && scanner.ioException() != null) {
					throw new RuntimeException(scanner.ioException());
				}
				return found;
			}
		}
		
		public void close() {
			if (useLowMemScanner) {
				lowMemScanner.close();
			} else {
				scanner.close();
			}
		}
		
		Scanner scanner;
		LowMemoryScanner lowMemScanner;
		boolean useLowMemScanner;
		int horizon;
	}
}
