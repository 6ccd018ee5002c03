package com.calrozo.CustomSearchEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides search functionality.
 *
 * It implements search over collection of {@link SearchEntity SearchEntities} by query string
 */
public class CustomSearchWorker {
    /**
     * Longer queries are cut to this many characters before they are queued.
     */
    private static final int MAX_QUERY_LENGTH = 40;
    /**
     * Only this many space-separated pieces of a query are looked at, and empty pieces count
     * toward the limit.
     */
    private static final int MAX_EFFECTIVE_TERMS = 4;
    private static final int MIN_TERM_LENGTH = 2;

    SearchThreadWorker mThreadWorker;
    private boolean mMatchExact = false;
    /**
     * Null means every entity is searched. Entity ids are lowercased, so the set must hold
     * lowercase ids to match.
     */
    private HashSet<String> mSearchFilterIds = null;
    /**
     * Keyed by the id as passed in, while SearchEntity.id holds its lowercase form.
     */
    private LinkedHashMap<String, SearchEntity> mEntities = new LinkedHashMap<>();

    public CustomSearchWorker(SearchThreadWorker threadWorker) {
        mThreadWorker = threadWorker;
    }

    public void onActivityDestroyed() {
        mThreadWorker.onActivityDestroyed();
    }

    /**
     * Returns a fresh staging map. Fill it with addOrReplaceEntity, then hand it to
     * commitEntityChanges.
     */
    public LinkedHashMap<String, SearchEntity> initUpdateEntities() {
        return new LinkedHashMap<>();
    }

    /**
     * A null name, createdBy or tags fails on lowercasing. A later call with the same id replaces
     * the earlier one in the staging map.
     */
    public void addOrReplaceEntity(String id, String name, String createdBy, String tags,
                                   LinkedHashMap<String, SearchEntity> entitiesCache) {
        entitiesCache.put(id ,generateEntity(id, name, createdBy, tags));
    }

    /**
     * After commit the passed map becomes the live entity map, so the caller must stop changing
     * it. Resulting order: ids new to the worker come first in staging order, then all previously
     * known ids in their previous order. Replaced entities keep their old position but take the
     * new values.
     */
    public void commitEntityChanges(LinkedHashMap<String, SearchEntity> entitiesCache) {
        ArrayList<String> duplicates = new ArrayList<>();
        for (String id : entitiesCache.keySet()) {
            if (mEntities.get(id) != null) {
                duplicates.add(id);
            }

            mEntities.put(id, entitiesCache.get(id));
        }

        // Known ids are removed so that putAll re-inserts them at their old position rather than
        // at their staging position.
        for (int i = 0; i < duplicates.size(); i++) {
            entitiesCache.remove(duplicates.get(i));
        }

        entitiesCache.putAll(mEntities);
        mEntities = entitiesCache;
    }

    /**
     * All fields are lowercased so they compare case-insensitively with the lowercased query
     * terms.
     */
    private SearchEntity generateEntity(String id, String name, String createdBy,
                                        String tagsStringCommaDelimited) {
        SearchEntity entity = new SearchEntity();

        entity.name = name.toLowerCase();
        entity.createdBy = createdBy.toLowerCase();
        entity.id = id.toLowerCase();

        // Tags may be separated either by 'space' or by ';' symbol
        tagsStringCommaDelimited = tagsStringCommaDelimited.replace(";", " ");
        // "Trap;House  Bass" gives "trap", "house", "", "bass". The empty piece from the doubled
        // separator is dropped below.
        String[] tags = tagsStringCommaDelimited.split(" ");

        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i].trim().toLowerCase();
            if (tag.length() > 0) {
                entity.tags.add(tag);
            }
        }

        return entity;
    }

    /**
     * Start a search task that is processed in background and calls OnSearchResultsReadyListener events
     * @param searchQuery to search for
     * @param listener to be notified when search results are ready
     * @param searchFilterIds search results will be filtered by this list of IDs only (if null - whole list will be searched)
     */
    public void getSuggestions(String searchQuery, OnSearchResultsReadyListener listener, HashSet<String> searchFilterIds) {
        // The filter and exact flag are stored on this worker and read when the background task
        // runs, not when it is queued.
        mSearchFilterIds = searchFilterIds;
        mMatchExact = false;

        if (searchQuery.length() > MAX_QUERY_LENGTH) {
            searchQuery = searchQuery.substring(0, MAX_QUERY_LENGTH);
        }

        mThreadWorker.getSuggestions(searchQuery, listener, this);
    }

    /**
     * Start a search task that is processed in background and calls OnSearchResultsReadyListener events
     * @param searchQuery to search for
     * @param listener to be notified when search results are ready
     * @param searchFilterIds search results will be filtered by this list of IDs only (if null - whole list will be searched)
     */
    public void search(String searchQuery, OnSearchResultsReadyListener listener, HashSet<String> searchFilterIds,
                       boolean matchExact) {
        mSearchFilterIds = searchFilterIds;
        mMatchExact = matchExact;

        if (searchQuery.length() > MAX_QUERY_LENGTH) {
            searchQuery = searchQuery.substring(0, MAX_QUERY_LENGTH);
        }

        mThreadWorker.search(searchQuery, listener, this);
    }

    public void queueCustomTask(Runnable task) {
        mThreadWorker.queueCustomTask(task);
    }

    /**
     * Core search algorithm is written here
     * Search results go through following steps:
     * 1) Create hash map with {@link SearchResult SearchResult} values, keyed by entity ID for search
     *    or by matched entity part for suggestions
     * 2) For each entity check if it's allowed to search it using {@link #mSearchFilterIds}
     * 3) Include search result to the hash map only if one of the search entity parts matches a query term
     * @param searchQuery to search for
     * @param isSuggestions if true, every matched entity part is added with its score,
     *                      otherwise the matched entity is added with score 1
     */
     HashMap<String, SearchResult> queryContains(String searchQuery, boolean isSuggestions) {
        // Splitting on single spaces keeps empty pieces, e.g. "a  bb" gives "a", "", "bb".
        String[] queryTerms = searchQuery.split(" ");
        HashMap<String, SearchResult> searchResults = new HashMap<>();

        for (int i = 0; i < queryTerms.length; i++) {

            // The limit counts raw pieces, skipped ones included. For "a b cc dd ee" only a, b, cc
            // and dd are looked at; a and b are too short and ee is never matched.
            if (i >= MAX_EFFECTIVE_TERMS) {
                break;
            }

            String term = queryTerms[i].trim().toLowerCase();

            // ignore super short query terms
            if (term.length() < MIN_TERM_LENGTH) {
                continue;
            }

            matchTerm(searchResults, term, isSuggestions);
        }

        // all terms are processed, search results ready

        return searchResults;
    }

    /**
     * Search through one query term with all terms for each {@link SearchEntity SearchEntity}.
     */
    private void matchTerm(HashMap<String, SearchResult> searchResults, String term, boolean isSuggestions) {
        // Search mode keys results by entity id, so a matching entity gets score 1 however many
        // terms or parts matched. Suggestions mode keys by the matched part text, so equal parts
        // of different entities share one entry holding the last entity stored.
        for (Map.Entry<String, SearchEntity> item : mEntities.entrySet()) {
            SearchEntity entity = item.getValue();

            HashSet<String> searchFilterIds = mSearchFilterIds;
            if (searchFilterIds != null && !searchFilterIds.contains(entity.id)) {
                continue;
            }

            boolean addEntityToResultsEvenIfNoPerfectMatch = false;

            float partialScore;
            partialScore = compareAndFixErrors(term, entity.name);
            if (partialScore > 0) {
                if (!isSuggestions) {
                    addEntityToResultsEvenIfNoPerfectMatch = true;
                } else {
                    putAndAddScores(searchResults, entity, entity.name, partialScore);
                }
            }
            partialScore = compareAndFixErrors(term, entity.createdBy);
            if (partialScore > 0) {
                if (isSuggestions) {
                    putAndAddScores(searchResults, entity, entity.createdBy, partialScore);
                } else {
                    addEntityToResultsEvenIfNoPerfectMatch = true;
                }
            }
            for (int i = 0; i < entity.tags.size(); i++) {
                String part = entity.tags.get(i);
                partialScore = compareAndFixErrors(term, part);
                if (partialScore > 0) {
                    if (isSuggestions) {
                        putAndAddScores(searchResults, entity, part, partialScore);
                    } else {
                        addEntityToResultsEvenIfNoPerfectMatch = true;
                    }
                }
            }

            if (addEntityToResultsEvenIfNoPerfectMatch) {
                searchResults.put(entity.id, new SearchResult(entity, 1f));
            }
        }
    }

    /**
     * An entry is replaced only when the new partial score exceeds the accumulated one, and the
     * two are then added. With 0.5 stored, a partial 0.6 stores 1.1 and a partial 0.4 leaves 0.5.
     */
    private void putAndAddScores(HashMap<String, SearchResult> searchResults, SearchEntity entity,
                                 String entityPartName, float partialScore) {
        SearchResult entityWithResult = searchResults.get(entityPartName);

        float currentScore = entityWithResult == null? 0 : entityWithResult.score;
        if (partialScore > currentScore) {
            searchResults.put(entityPartName, new SearchResult(entity, currentScore + partialScore));
        }
    }

    /**
     * Compares two terms by allowing no more than 2 mistakes.
     * No mistakes are allowed when the term is 2 characters or shorter, or when exact match is requested
     * One mistake will be allowed to match (when term length is <= 4)
     * Two mistakes will be allowed to match (when term length is > 4)
     * @return result of comparison score up to 1, or -1 if nothing matched.
     */
    private float compareAndFixErrors(String term, String partToCompareWith) {
        // end result
        float totalSimilarity = -1;

        char[] partArray = partToCompareWith.toCharArray();
        char[] termArray = term.toCharArray();


        // Resulting limits: 0 for terms of up to 2 chars or on exact match, 1 for 3-4 chars, 2 for
        // 5 or more.
        int _allowedMistakes = 0;

        if (term.length() <= 4) {
            _allowedMistakes = 1;
        } else {
            _allowedMistakes = 2;
        }

        if (term.length() <= 2) {
            _allowedMistakes = 0;
        }

        if (mMatchExact) {
            _allowedMistakes = 0;
        }

        final int allowedMistakes = _allowedMistakes;

        // slice runs on one start word position
        int slicesCount = partArray.length - termArray.length + allowedMistakes + 1;
        slicesCount = slicesCount > partArray.length ? partArray.length: slicesCount;
        for (int i = 0; i < slicesCount; i++) {
            float currentSliceScore = -1;

            // The term may be longer than the part by at most the allowed mistakes.
            if (termArray.length - partArray.length <= allowedMistakes) {

                int j = 0;
                int k = i;
                int totalMistakes = 0;

                while(j < termArray.length && k < partArray.length && totalMistakes <= allowedMistakes) {
                    if(termArray[j] == partArray[k]){
                        j++;
                        k++;
                    } else {
                        int fixesLeft = allowedMistakes - totalMistakes;
                        int fixAt = j + 1;
                        // skip error
                        if(fixesLeft > 0) {
                            if (fixAt < termArray.length) {
                                // term[j+1] matches part[k], so term[j] is treated as extra and
                                // both indexes move past the matched pair.
                                if(termArray[fixAt] == partArray[k]) {
                                    // skip one element in term
                                    j += 2;
                                    k += 1;

                                    totalMistakes += 1;
                                    continue;
                                }
                            }

                            if (k + 1 < partArray.length) {
                                if(partArray[k + 1] == termArray[j]) {
                                    // skip one element in part
                                    j += 1;
                                    k += 2;

                                    totalMistakes += 1;
                                    continue;
                                }
                            }

                            // if it wasn't fixed yet - just skip error with incrementing total mistakes
                            totalMistakes += 1;
                            j++;
                            k++;
                        } else {
                            // With no fixes left this slice fails.
                            totalMistakes += 1;
                            //jumping to end
                            j = termArray.length;
                            k = partArray.length;
                        }
                    }
                }

                // check if termArray is bigger than partArray
                if (j < termArray.length) {
                    totalMistakes += termArray.length - j;
                }

                if (totalMistakes <= allowedMistakes) {
                    // percent of query symbols in part have to be as big as possible and errors should be as small as possible
                    currentSliceScore = (1f / (Math.abs(termArray.length - partArray.length)  + 1)) / (totalMistakes + 1);
                    currentSliceScore = currentSliceScore > 1? 1: currentSliceScore;
                }
            }

            // The best slice wins. -1 remains when no slice matched, which callers test with > 0.
            totalSimilarity = currentSliceScore > totalSimilarity ? currentSliceScore: totalSimilarity;
        }

        return  totalSimilarity;
    }

    public static class SearchEntity {
        public String id;
        public String name;
        public String createdBy;
        public ArrayList<String> tags = new ArrayList<>();
    }

    public static class SearchResult {
        public SearchEntity entity;
        public float score;
        public SearchResult(SearchEntity entity, float score) {
            this.entity = entity;
            this.score = score;
        }
    }

    public interface OnSearchResultsReadyListener {
        void onSearchResultsReady(HashMap<String, SearchResult> results);
    }
}
