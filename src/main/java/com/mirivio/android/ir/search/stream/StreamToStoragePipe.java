package com.mirivio.android.ir.search.stream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * Bounded hand-over of tokens from a producing thread to a consuming one. The producer blocks
 * while limit tokens wait; closing the pipe from either side wakes both, after which write fails
 * and getNextToken returns the tokens still queued and then null.
 */
public class StreamToStoragePipe implements TokenProvider {
    private final ArrayDeque<Token> queue = new ArrayDeque<Token>();
    private final int limit;
    private boolean closed;

    public StreamToStoragePipe(int limit) {
        this.limit = Math.max(1, limit);
    }

    public synchronized void write(Token t) throws IOException {
        while (!closed && queue.size() >= limit) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (closed) {
            throw new IOException("pipe closed");
        }
        queue.addLast(t);
        notifyAll();
    }

    @Override
    public synchronized Token getNextToken() {
        while (queue.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                closed = true;
                notifyAll();
                return null;
            }
        }
        Token t = queue.pollFirst();
        notifyAll();
        return t;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
