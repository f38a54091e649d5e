/*
 * Tokenizes HTML by running the parser on a pooled daemon thread that writes into a
 * StreamToStoragePipe. The calling thread reads tokens from the consumer's TokenProvider, numbers
 * them consecutively and passes each to the consumer until it refuses one or the stream ends.
 * Delivered tokens are kept in a bounded history, and tokens read early wait in lookahead. peek()
 * and record() fill lookahead, rewind() moves history tokens back into it, and run() delivers
 * queued tokens after the current one. record() builds a highlighted snippet around a hit from
 * history and lookahead; setup() must run before tokens are read, and run() calls it.
 */
package com.mirivio.android.ir.search.analysis.html;

import com.mirivio.android.ir.search.analysis.html.parse.HTMLParser;
import com.mirivio.android.ir.search.analysis.input.WordExtractorTypeHelper;
import com.mirivio.android.ir.search.stream.StreamToStoragePipe;
import com.mirivio.android.ir.search.stream.Token;
import com.mirivio.android.ir.search.stream.TokenProvider;

import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HTMLTokenizer implements Runnable {
    /**
     * One lazily created pool of six daemon threads shared by every instance, so parse threads do
     * not keep the process alive.
     */
    private static ExecutorService service;
    private final HTMLTokenConsumer consumer;
    private HTMLReader reader;
    private final Reader htmlSource;
    /**
     * Delivered tokens, oldest first, capped at historyMax.
     */
    private final LinkedList<TextToken> history;
    private final int historyMax;
    /**
     * Positions in the snippet where each appended piece began, letting record() trim at token
     * boundaries; cleared at the end of each record() call.
     */
    private final LinkedList<Integer> savePoints;
    private final LinkedList<TextToken> lookahead;
    private TokenProvider tokenProvider;
    private StreamToStoragePipe pipe;
    /**
     * Incremented by both run() and lookAhead(), so indexes are consecutive in read order; find()
     * relies on this.
     */
    private int indexCounter;
    private final HTMLNodeProviderImpl nodeProvider;
    private boolean closed;
    private final String color;
    private final int pipeLimit;

    public HTMLTokenizer(int pipeLimit, Reader htmlSource, HTMLTokenConsumer consumer, HTMLNodeProviderImpl nodeProvider,
            int historyMax, String color) {
        this.pipeLimit = pipeLimit;
        this.htmlSource = htmlSource;
        this.consumer = consumer;
        this.history = new LinkedList<TextToken>();
        this.lookahead = new LinkedList<TextToken>();
        this.savePoints = new LinkedList<Integer>();
        this.nodeProvider = nodeProvider;
        this.historyMax = historyMax;
        this.color = color;
    }

    private ExecutorService getThreadService() {
        if (service == null) {
            service =
                Executors.newFixedThreadPool(6, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread th = new Thread(r);
                        th.setDaemon(true);
                        return th;
                    }
                });
        }
        return service;
    }

    /**
     * Example with historyMax 3: after tokens 0 to 3, history holds 1, 2 and 3.
     */
    private TextToken saveToHistory(TextToken text) {
        history.addLast(text);
        if (history.size() > historyMax) {
            history.removeFirst();
        }
        return text;
    }

    public void run() {
        TextToken text;
        Token t;

        setup();

        while (!closed) {
            t = tokenProvider.getNextToken();
            // A null token or kind 0 marks the end of the stream.
            if (t == null || t.kind == 0) {
                closed = true;
                break;
            }

            text = new TextToken(indexCounter++, t.image, t.offset, t.kind);
            // A false return from the consumer stops tokenizing and closes the pipe. Lookahead is
            // empty whenever a new token is read here, because the inner loop either drains it or
            // ends the run.
            if (consumer.onToken(saveToHistory(text))) {
                while (!lookahead.isEmpty()) {
                    text = lookahead.removeFirst();
                    if (!consumer.onToken(saveToHistory(text))) {
                        pipe.close();
                        closed = true;
                        break;
                    }
                }
            } else {
                pipe.close();
                closed = true;
                break;
            }
        }
        // need to drain the no longer needed items
        lookahead.clear();
        tokenProvider = null;
        pipe = null;
    }

    /**
     * Returns the kind of the next undelivered token without consuming it, reading and queueing
     * one if needed; 0 means the stream has ended.
     */
    public int peek() {
        if (!lookahead.isEmpty()) {
            return lookahead.getFirst().kind;
        }
        TextToken t = lookAhead();
        return t != null ? t.kind : 0;
    }

    private TextToken lookAhead() {
        TextToken text = null;
        // Once closed, returns null without reading.
        if (!closed) {
            Token t = tokenProvider.getNextToken();
            if (t != null && t.kind != 0) {
                text = new TextToken(indexCounter++, t.image, t.offset, t.kind);
                lookahead.addLast(text);
            } else {
                closed = true;
            }
        }
        return text;
    }

    /**
     * Moves tokens above newStart, and newStart itself, from the end of history to the front of
     * lookahead so run() delivers them again. Example: history 4 to 7 and rewind(5) leave history
     * 4 and lookahead 5, 6, 7. rewind(3) moves everything, and rewind(9) moves nothing.
     */
    public void rewind(int newStart) {
        TextToken t;
        while (history.size() > 0) {
            t = history.removeLast();
            if (t.index == newStart) {
                lookahead.addFirst(t);
                break;
            } else if (t.index <= newStart) {
                history.addLast(t);
                break;
            } else {
                lookahead.addFirst(t);
            }
        }
    }

    public TextToken find(int x) {
        TextToken t = null;
        if (!history.isEmpty()) {
            // Example: history starts at index 10 with 5 tokens, so find(12) returns the third
            // entry and find(15) returns null.
            int listIndex = x - history.getFirst().index;
            if (listIndex >= 0 && listIndex < history.size()) {
                t = history.get(listIndex);
            }
        }
        return t;
    }

    /**
     * Appends to sb the tokens from startIndex to endIndex with contextSizeStart words before and
     * contextSizeEnd after. The hit is wrapped in colored bold markup when contextSizeStart is
     * positive, and the text before the hit is kept to about maxChars.
     */
    public StringBuilder record(int startIndex, int endIndex, int contextSizeStart,
            int contextSizeEnd, int maxChars, StringBuilder sb) {
        TextToken t, last;
        Iterator<TextToken> itr;
        int end;
        int begin;
        int i, j;
        int hstart;
        int contextRem;
        int reqEnd;

        String ellipsis = "\u2026";
        int currenyLen;
        int total;
        int overLimit;

        if (history.isEmpty()) {
            return sb;
        }

        begin = startIndex;
        hstart = 0;
        // Handle left context
        i = 0;
        j = 0; // need index to help points to history start
        // Walks history backwards, counting only non-punctuation tokens before the hit. begin and
        // hstart end as the earliest included token's index and list position. Example: history 0
        // to 9, startIndex 7, two words wanted gives begin 5 and hstart 5.
        Iterator<TextToken> htr = history.descendingIterator();
        while (htr.hasNext() && i < contextSizeStart) {
            t = htr.next();
            // handle boundary case
            if (t.index < startIndex) {
                if (!WordExtractorTypeHelper.isPunc(t.kind)) {
                    i++; // only count non-punc tokens, because our resolution for
                    // English is words
                }
                begin = t.index;
                hstart = history.size() - 1 - j;
            }
            j++;
        }

        last = null;
        // need to keep track of where does the hit start
        savePoints.addLast(sb.length());
        // get from history if we can (prior the hit and before the last history item)
        contextRem = contextSizeStart + contextSizeEnd;
        reqEnd = endIndex + contextSizeEnd;
        // Capped at the last history index; the rest comes from lookahead below.
        end = Math.min(history.getLast().index, reqEnd);

        itr = history.listIterator(hstart);
        while (itr.hasNext()) {
            t = itr.next();
            if (t.index >= begin && t.index <= end) {
                if (t.index == startIndex) {
                    currenyLen = sb.length();
                    // over max?
                    if (currenyLen > maxChars) {
                        boolean foundSavedPoint = false;
                        while (savePoints.size() > 0) {
                            overLimit = savePoints.removeFirst();
                            if (currenyLen - overLimit < maxChars) {
                                if (overLimit > 0) {
                                    sb.delete(0, overLimit);
                                }
                                foundSavedPoint = true;
                                break;
                            }
                        }
                        if (!foundSavedPoint) {
                            sb.delete(0, currenyLen - maxChars);
                            sb.insert(0, ellipsis);
                        }
                    }

                    // I need to add the HTML to highlight the text found
                    if (contextSizeStart > 0) {
                        sb.append("<b><font color=\"#").append(color).append("\">");
                    }
                } else if (t.index < startIndex) {
                    contextRem--;
                }

                if (sb.length() > 0 && last != null) {
                    // Computed from both tokens' offsets and this token's length; a space is added
                    // only when the result is positive, and never before the first appended token.
                    int dist = t.offset - t.image.length() - last.offset;
                    if (dist > 0) {
                        sb.append(' ');
                    }
                }
                savePoints.addLast(sb.length());
                sb.append(t.image);
                last = t;

                if (t.index == endIndex && contextSizeStart > 0) {
                    sb.append("</font></b>");
                }

                if (t.index == end) {
                    break;
                }
            }
        }

        if (contextRem > contextSizeEnd) {
            reqEnd = endIndex + contextRem;
            end = Math.min(history.getLast().index, reqEnd);
        }
        // Tokens past the end of history are taken from lookahead, then read with lookAhead(),
        // which also queues them for run() to deliver later.
        if (end < reqEnd) {
            // get the rest from right context
            int size = reqEnd - end;

            savePoints.addLast(sb.length());
            i = 0;
            int queued = 0;
            while (i < size) {
                // tokens already queued in lookahead come first
                t = queued < lookahead.size() ? lookahead.get(queued) : lookAhead();
                queued++;
                // The stream ended, so the snippet ends short.
                if (t == null) {
                    break;
                }
                // Covers a hit that starts past history, with the same trimming as above.
                if (t.index == startIndex) {
                    total = sb.length();
                    if (total > maxChars) {
                        boolean foundSavedPoint = false;
                        while (savePoints.size() > 0) {
                            overLimit = savePoints.removeFirst();
                            if (total - overLimit < maxChars) {
                                if (overLimit > 0) {
                                    sb.delete(0, overLimit);
                                }
                                foundSavedPoint = true;
                                break;
                            }
                        }
                        if (!foundSavedPoint) {
                            sb.delete(0, total - maxChars);
                            sb.insert(0, ellipsis);
                        }
                    }

                    if (contextSizeStart > 0) {
                        sb.append("<b><font color=\"#").append(color).append("\">");
                    }
                }

                if (sb.length() > 0 && last != null) {
                    int dist = t.offset - t.image.length() - last.offset;
                    if (dist > 0) {
                        sb.append(' ');
                    }
                }

                savePoints.addLast(sb.length());
                sb.append(t.image);
                last = t;

                if (t.index == endIndex && contextSizeStart > 0) {
                    sb.append("</font></b>");
                }

                if (!WordExtractorTypeHelper.isPunc(t.kind)) {
                    i++; // only count non-punc tokens, because our resolution for English is words
                }
            }
        }
        savePoints.clear();
        return sb;
    }

    /**
     * Creates a fresh pipe, the consumer's provider and a reader, then parses on a pool thread
     * while the caller reads tokens. A parse exception closes the pipe, and the provider is
     * returned.
     */
    public TokenProvider setup() {
        pipe = new StreamToStoragePipe(pipeLimit);
        tokenProvider = consumer.createTokenProvider(pipe);
        reader = new HTMLReader(pipe, nodeProvider);

        Runnable readTask = new Runnable() {
            @Override
            public void run() {
                try {
                    HTMLParser parser = new HTMLParser();
                    parser.parse(htmlSource, reader);
                } catch (Exception e) {
                    // run() nulls pipe when it finishes, so the field may already be null here.
                    if (pipe != null) {
                        pipe.close();
                    }
                }

            }

        };

        getThreadService().execute(readTask);
        return tokenProvider;
    }
}
