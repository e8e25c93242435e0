/*
 * Waits a set number of milliseconds on its own thread, then shuts down two executors and asks
 * JavaFX to exit; interrupting the thread during the wait cancels this and logs instead.
 */
package telnonor;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;

public class TimeBombThread extends Thread {
    private final long delay;
    private final ExecutorService messageThread;
    private final ExecutorService dataFolderThread;

    public TimeBombThread(long d, ExecutorService t1, ExecutorService t2) {
        this.delay = d;
        this.messageThread = t1;
        this.dataFolderThread = t2;
    }

    @Override
    public synchronized void run() {
        try {
            // Integer division, so 90000 ms is reported as 1 minute.
            CustomLogger.Info("This application will stop working in " + this.delay / 60000 + " minutes");
            // The synchronized run holds the monitor that wait needs; a delay of 0 waits until
            // notified or interrupted.
            wait(this.delay);
            this.messageThread.shutdownNow();
            this.dataFolderThread.shutdownNow();
            javafx.application.Platform.exit();
        } catch (InterruptedException e) {
            CustomLogger.Info("Time bomb deactivated");
        }
    }
}
