/*
 * Tests TrackLog and CrashHandler through files under the app context. Log lines should reach one
 * log file and the export text. A saved crash should be returned by the export once. Exporting
 * while another thread logs must not throw. setUp starts the VendorServer, which also clears the
 * app singletons, so each test gets new TrackLog and CrashHandler instances.
 */
package com.mivevex.app3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivevex.app3.util.CrashHandler;
import com.mivevex.app3.util.TrackLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LogAndCrashTest {

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void logLinesGoToTheLogFileAndTheExport() throws Exception {
        for (int i = 0; i < 60; i++) {
            TrackLog.i("LogTest", "line " + i);
        }
        File logDir = new File(TestEnv.context().getFilesDir(), "Log");
        for (int i = 0; i < 100 && !logFileHas(logDir, "line 50"); i++) {
            Thread.sleep(20);
        }
        assertTrue(logFileHas(logDir, "line 50"));
        StringBuilder export = new StringBuilder();
        TrackLog.getExportLogInfo(100 * 1024, export);
        assertTrue(export.toString().contains("LogTest line 10"));
        assertTrue(export.toString().contains("LogTest line 59"));
    }

    private static boolean logFileHas(File dir, String text) throws Exception {
        File[] files = dir.listFiles();
        // Passes only when the directory holds exactly one file. A missing directory lists as null
        // and gives false.
        return files != null && files.length == 1
                && new String(Files.readAllBytes(files[0].toPath())).contains(text);
    }

    @Test
    public void crashIsSavedToAFileThatTheExportReturnsOnce() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(TestEnv.context());
        // saveCatchInfo2File is private, so reflection writes a crash file without throwing on a
        // real thread.
        Method save = CrashHandler.class.getDeclaredMethod("saveCatchInfo2File", Throwable.class);
        save.setAccessible(true);
        save.invoke(handler, new IllegalStateException("boom in test"));

        StringBuilder info = new StringBuilder();
        handler.getAllExceptionInfo(TestEnv.context(), 20 * 1024, info);
        assertTrue(info.toString().contains("boom in test"));
        StringBuilder again = new StringBuilder();
        // The second export returns 0, because the crash already returned is not handed out again.
        assertEquals(0, handler.getAllExceptionInfo(TestEnv.context(), 20 * 1024, again));
    }

    @Test
    public void exportWhileAnotherThreadLogs() throws Exception {
        TrackLog.i("LogTest", "start");
        AtomicBoolean done = new AtomicBoolean();
        Thread logger = new Thread(() -> {
            for (int i = 0; !done.get(); i++) {
                TrackLog.i("LogTest", "busy " + i);
            }
        });
        logger.start();
        try {
            for (int i = 0; i < 500; i++) {
                // A limit of 0 and a discarded builder are used: the test only needs each export
                // to finish without an exception while the other thread writes.
                TrackLog.getExportLogInfo(0, new StringBuilder());
            }
        } finally {
            // Stops and joins the logger in finally, so the thread ends even when an export
            // throws.
            done.set(true);
            logger.join();
        }
    }
}
