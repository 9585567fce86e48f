/*
 * Closes any number of streams or other closeables in one call, skipping nulls and logging each
 * IOException rather than throwing it, so one failing close does not stop the rest.
 */
package com.calvatro.swift.comm.closeable;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description
 * 关闭文件流等 工具类，
 */
public class SwiftCloseAble {
    private static Logger logger = LoggerFactory.getLogger(SwiftCloseAble.class);
    public static void close(Closeable... closeAbles){
        if (closeAbles==null||closeAbles.length<=0){
            return;
        }
        for (Closeable closeAble: closeAbles) {
            if (closeAble==null){
                continue;
            }
            try {
                closeAble.close();
            } catch (IOException e) {
                logger.error(e.getMessage(),e);
            }
        }
    }

}
