// Stand-in for GameCircle's response callback (not the real SDK): receives the result of a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}
