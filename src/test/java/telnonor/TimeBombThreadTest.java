/*
 * Runs a TimeBombThread over two single-thread executors it is given and, after a join, checks
 * whether it shut them down.
 */
package telnonor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The trial's time bomb. */
class TimeBombThreadTest {

    private final ExecutorService messageThread = Executors.newSingleThreadExecutor();
    private final ExecutorService dataFolderThread = Executors.newSingleThreadExecutor();

    @Test
    void anInterruptedTimeBombStopsNothing() throws Exception {
        TimeBombThread timeBomb = new TimeBombThread(60_000L, messageThread, dataFolderThread);
        timeBomb.start();
        // An interrupt before the 60-second span ends must end the thread and leave both executors
        // running.
        timeBomb.interrupt();
        timeBomb.join(5000);
        assertFalse(timeBomb.isAlive());
        assertFalse(messageThread.isShutdown() || dataFolderThread.isShutdown());
    }

    @Test
    void anExpiredTimeBombShutsBothThreadsDown() throws Exception {
        // A 100 ms span expires well within the 5-second join, after which both executors must be
        // shut down.
        TimeBombThread timeBomb = new TimeBombThread(100L, messageThread, dataFolderThread);
        timeBomb.start();
        timeBomb.join(5000);
        assertTrue(messageThread.isShutdown() && dataFolderThread.isShutdown());
    }
}
