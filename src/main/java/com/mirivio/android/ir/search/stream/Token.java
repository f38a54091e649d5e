package com.mirivio.android.ir.search.stream;

/**
 * One token of a text stream. A kind of 0 marks the end of the stream; offset is the position in
 * the stream's text just past the token's last character.
 */
public class Token {
    public final int kind;
    public final String image;
    public final int offset;

    public Token(int kind, String image, int offset) {
        this.kind = kind;
        this.image = image;
        this.offset = offset;
    }
}
