package com.mirivio.android.ir.search.analysis.html;

import com.mirivio.android.ir.search.stream.StreamToStoragePipe;
import com.mirivio.android.ir.search.stream.TokenProvider;

public interface HTMLTokenConsumer {
    /** Returns false to stop the tokenizer. */
    boolean onToken(TextToken token);

    /** The provider the tokenizer reads from, over the pipe the parser fills. */
    TokenProvider createTokenProvider(StreamToStoragePipe pipe);
}
