package com.mirivio.android.ir.search.stream;

public interface TokenProvider {
    /**
     * Returns the next token, or null once the stream has ended.
     */
    Token getNextToken();
}
