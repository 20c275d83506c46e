// Stand-in for the Flurry analytics SDK's session listener (see a): the callback that the
// stand-in session in a calls once when a session starts.
package com.flurry.android;

public interface b {
    /** The session has started. */
    void a();
}
