/*
 * Builds a Query from parallel lists of terms and prefix flags, one pair per alternative; the
 * constructor opens the first pair so addTerm always has one to append to. or opens a new pair
 * only when the current one has terms, and build skips any empty pair, copying the rest into
 * arrays that the returned Query reads by index.
 */
package com.mirivio.android.ir.search.query.model;

import com.mirivio.android.ir.search.query.api.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects terms into phrases and phrases into alternatives, then builds the Query.
 */
public class QueryBuilderImpl {
    private final List<List<String>> terms = new ArrayList<List<String>>();
    private final List<List<Boolean>> prefixes = new ArrayList<List<Boolean>>();

    public QueryBuilderImpl() {
        or();
    }

    /** Adds a term to the current alternative. */
    public QueryBuilderImpl addTerm(String term, boolean prefix) {
        // Both lists grow together, so the flag of term j sits at index j.
        terms.get(terms.size() - 1).add(term);
        prefixes.get(prefixes.size() - 1).add(prefix);
        return this;
    }

    /** Starts a new alternative; an empty current one is reused. */
    public QueryBuilderImpl or() {
        // E.g. a new builder followed by or(), or() and addTerm still holds a single alternative.
        if (terms.isEmpty() || !terms.get(terms.size() - 1).isEmpty()) {
            terms.add(new ArrayList<String>());
            prefixes.add(new ArrayList<Boolean>());
        }
        return this;
    }

    /** The query of all non-empty alternatives, or null when there is no term. */
    public Query build() {
        final List<String[]> alts = new ArrayList<String[]>();
        final List<boolean[]> pre = new ArrayList<boolean[]>();
        for (int i = 0; i < terms.size(); i++) {
            List<String> t = terms.get(i);
            if (t.isEmpty()) {
                continue;
            }
            boolean[] p = new boolean[t.size()];
            for (int j = 0; j < p.length; j++) {
                p[j] = prefixes.get(i).get(j);
            }
            alts.add(t.toArray(new String[t.size()]));
            pre.add(p);
        }
        if (alts.isEmpty()) {
            return null;
        }
        // The Query reads only the lists and arrays made in this call, so later builder calls do
        // not change it.
        return new Query() {
            @Override
            public int getAlternativeCount() {
                return alts.size();
            }

            @Override
            public int getTermCount(int alternative) {
                return alts.get(alternative).length;
            }

            @Override
            public String getTerm(int alternative, int index) {
                return alts.get(alternative)[index];
            }

            @Override
            public boolean isPrefix(int alternative, int index) {
                return pre.get(alternative)[index];
            }
        };
    }
}
