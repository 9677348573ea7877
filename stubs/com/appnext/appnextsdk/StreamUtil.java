/*
 * Stand-in for the Appnext SDK's stream helper (an ad service, not rebuilt here): an InputStream
 * whose skip keeps going until the bytes asked for are skipped or the stream ends.
 */
package com.appnext.appnextsdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class StreamUtil {

    static class FlushedInputStream extends FilterInputStream {

        FlushedInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long total = 0;
            while (total < n) {
                long skipped = in.skip(n - total);
                if (skipped == 0) {
                    if (read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                total += skipped;
            }
            return total;
        }
    }
}
