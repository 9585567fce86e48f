/*
 * Checks that SwiftCloseAble.close closes each argument in order. It skips null entries and keeps
 * going after one of them throws an IOException. It also accepts both an empty argument list and a
 * null array without throwing.
 */
package com.calvatro.swift.comm.closeable;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SwiftCloseAbleTest {
    @Test
    public void closeSkipsNullsAndGoesOnPastAnIOException() {
        final List<String> closed = new ArrayList<String>();
        Closeable failing = () -> {
            closed.add("failing");
            throw new IOException("cannot close");
        };
        Closeable last = () -> closed.add("last");
        SwiftCloseAble.close(null, failing, null, last);
        SwiftCloseAble.close();
        // The cast passes a null array itself, not an array that holds one null element.
        SwiftCloseAble.close((Closeable[]) null);
        assertEquals(Arrays.asList("failing", "last"), closed);
    }
}
