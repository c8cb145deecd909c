/*
 * Opens a file for writing as FileOutputStream does and, where the runtime's FileOutputStream has
 * a public setFlushBehind(boolean) method, turns it on by reflection. The method is looked up once
 * when the class loads; where it is absent, the stream behaves as a plain FileOutputStream.
 */
package com.amazon.avod.media.framework.storage;

import com.amazon.avod.util.DLog;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Select performance optimizations beyond a classic FileOutputStream
 * to get better performance for writing files. 
 * 
 */
public class OptimizedFileOutputStream extends FileOutputStream {
    
    public static final Method FLUSH_BEHIND_METHOD;
    
    static {
        Method flushBehindMethod = null;
        try {
            // getMethod finds only public methods, and any failed lookup leaves the field null.
            flushBehindMethod = FileOutputStream.class.getMethod("setFlushBehind", boolean.class);
        } catch (Exception e) {
            // ignore
        }
        
        if (flushBehindMethod != null) {
            DLog.logf("setFlushBehind available for FileOutputStream");
        } else {
            DLog.logf("setFlushBehind not available for FileOutputStream");
        }
        
        FLUSH_BEHIND_METHOD = flushBehindMethod;
    }
    
    /**
     * Create an optimized FileOutputStream for the specified file
     * 
     * @throws FileNotFoundException If thrown by {@link FileOutputStream#FileOutputStream(File)}
     */
    @SuppressFBWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "Wrong bug, we don't actually open any stream here.")
    public OptimizedFileOutputStream(final File file) throws FileNotFoundException {
        
        super(file);
        
        if (FLUSH_BEHIND_METHOD != null) {
            try {
                FLUSH_BEHIND_METHOD.invoke(this, true);
            } catch (Exception e) {
                // A failed invoke is only logged, so the file stays open and the constructor still
                // returns normally.
                DLog.exceptionf(e);
            }
        }
    }
}
