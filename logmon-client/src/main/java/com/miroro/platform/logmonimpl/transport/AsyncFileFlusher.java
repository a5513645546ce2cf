package com.miroro.platform.logmonimpl.transport;

import com.miroro.platform.logmonimpl.context.InternalLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class aims to provide an asynchronous writer to the local file to reduce logging performance impact.
 *
 */
public final class AsyncFileFlusher implements Runnable {

    /* Capacity of the queue holding messages waiting to be written. */
    static final int ASYNC_QUEUE_SIZE = 4000;

    /* Interval between two successive fflush operations */
    private static final long FLUSH_INTERVAL_MS = 1000; // 1000 ms flush interval

    /* Poll timeout of the flusher thread */
    private static final long MINIMAL_FLUSH_INTERVAL_MS = 100;

    /*
     * Default file buffer size.
     */
    private static final int FILE_BUFFER_SIZE = 2 * 1024 * 1024; // 2MB

    public static final String FLUSHER_THREAD_NAME = "LOGMON FlusherThread";
    private static final long WAIT_TIME_IN_MS = 25; // up to 25 ms

    private static final char MESSAGE_DELIMITER_CHAR = '\n';

	/**
	 * Bounded to 4000 entries. submit waits up to 25 ms for room, while submitAndWait(byte[])
	 * blocks.
	 */
	final BlockingQueue<byte[]> recordQueue = new LinkedBlockingQueue<byte[]>(ASYNC_QUEUE_SIZE);

	private long lastFlushTime;

    private final String logmonFileName;
    /**
     * Bytes in the current file, including one delimiter per message. Starts at the existing file
     * length because the file is opened for appending.
     */
    private int sizeCounter = 0; // split to 2 files one after another
    private long fileSizeLimit;
    private final long maxFileSize;
    private final int bufferSize;
    private static final boolean appendMode = true;
    private OutputStream out = null;
    private final Thread m_timer;
    private volatile boolean running = true;
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Constructor with full specified arguments for a file based logging.
     *
     * @param filename - fully qualified file name for a log file.
     * @param amaxFileSize - log file size at which the file is rotated to its 1st backup.
     */
    public AsyncFileFlusher(String filename, long amaxFileSize) {
        this(filename, amaxFileSize, FILE_BUFFER_SIZE);
    }

    /**
     * Providing file buffer size for this constructor.
     *
     * @param filename
     * @param amaxFileSize
     * @param bufSize
     */
    public AsyncFileFlusher(String filename, long amaxFileSize, int bufSize) {
        bufferSize = bufSize;
        if (bufferSize < FILE_BUFFER_SIZE) {
            InternalLogger.info(InternalLogger.FILE_FLUSH, "File Buffer is less than 2MB.");
        }

        if (filename == null) {
            throw new NullPointerException("File Name can not be null");
        }

        logmonFileName = filename;
        // The limit is never below two buffers: the default 2 MB buffer gives at least 4 MB before
        // rotation.
        if (amaxFileSize < bufferSize * 2) {
            amaxFileSize = bufferSize * 2;
        }

        fileSizeLimit = amaxFileSize;
        // Twice the rotation limit; used only to bound the counter adjustment after a failed
        // rename.
        maxFileSize = 2 * fileSizeLimit;

        // open a log file for writing
        openOut();

        m_timer = new Thread(this, FLUSHER_THREAD_NAME);
        m_timer.setDaemon(true); // do not block jvm exit
        m_timer.start();

    }

    public boolean isFileRenameNeeded(String newFileName) {
        if (newFileName == null) {
            throw new NullPointerException("newFileName cannot be null.");
        }

        // True for any name not ending in "_new.log"; a null name throws.
        return !newFileName.endsWith("_new.log");
    }

    /**
     * Decremented on every pass of the shutdown loop and never reset, so at most ten passes run
     * over the object's lifetime.
     */
    private int MAX_QUEUE_DRAINING_RETRY=10;
    /**
     * Stop the logging thread and close the output file.
     */
    public void shutdown() {

        if (m_timer != null) {

					// Serializes concurrent shutdown callers; the flusher thread does not take
					// this lock.
					synchronized (recordQueue) {
						while ((running || recordQueue.size() > 0) && MAX_QUEUE_DRAINING_RETRY-- > 0 ) {

                            try {
                                // Clearing running first ends the flusher loop and makes later
                                // submits drop their message.
                                running = false;
                                InternalLogger.info(InternalLogger.FILE_FLUSH_SHUTDOWN, "Shutdown FlusherThread Gracefully start by thread \"{0}\"",Thread.currentThread().getName());
                                try {
                                    // Waits until run has exited, so from here drainQueue is the
                                    // only writer to out.
                                    latch.await();
                                    // drain queue and keep writing to log file to the very end before shut down
                                    drainQueue();
                                    // sleep 1/2 second so that messages still in flight from upper-level transports can arrive.
                                    Thread.sleep(500);
                                    drainQueue(); // since some upper-layer transports are interruptable, then some messages could have been lingering after draining above.
                                } catch (InterruptedException e) {
                                    InternalLogger.error(InternalLogger.FILE_FLUSH_SHUTDOWN, "Faliled to shutdown FlusherThread Gracefully", e);
                                }
                            } finally {
                                InternalLogger.info(InternalLogger.FILE_FLUSH_SHUTDOWN, "Shutdown FlusherThread Gracefully done...thread  \"{0}\"",Thread.currentThread().getName());
                            }
						}
					}
        }

    }

    /**
     * Drain the queue to file stream and close the file.
     */
    private void drainQueue() {
        if (out == null && !recordQueue.isEmpty()) {
            // A later pass reopens the file that the pass before closed.
            openOut();
        }
        if (out != null) {
            try {
                if (!recordQueue.isEmpty()) {
                    InternalLogger.info(InternalLogger.FILE_FLUSH_DRAIN_QUEUE_INFO, ("There are " + recordQueue.size() + " line(s) to write to disk during shutdown. Please do not kill (kill -9) this java process "
                                    + "or kill J2EE container otherwise logs will be missing in file during the shutdown..."),
                                    null);
                }

                while (!recordQueue.isEmpty()) {
                    final byte[] message = recordQueue.poll();
                    out.write(message);
                    out.write(MESSAGE_DELIMITER_CHAR);
                }
            } catch (IOException e) {
                InternalLogger.error(InternalLogger.FILE_FLUSH_DRAIN_QUEUE_IOEXCEPTION, "Exception writing log to file \"{0}\"", e, logmonFileName);
            } finally {
                flushOut();
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        InternalLogger.error(InternalLogger.FILE_FLUSH_DRAIN_QUEUE_FAILED_TO_CLOSE, "Failed to close log file \"{0}\"", e, logmonFileName);
                    }
                }
            }
        } else {
            if (!recordQueue.isEmpty())
            InternalLogger.info(InternalLogger.FILE_FLUSH_DRAIN_QUEUE_NULL_STREAM, "Cann't drain Async Queue since the file OutputSteam is null or closed. Dropped {0} messages.", recordQueue.size());
        }
    }

    /**
     * Submit a message to a queue
     *
     * @param buf - the message to be written to a file.
     */
    public void submit(String buf) {

        // Encodes with the platform default charset.
        byte[] b = buf.getBytes();
        submit(b);
    }

    public void submit(byte[] b){
        if (running) {
            boolean inserted=false;
            try {
                // On timeout or interrupt the message is dropped and an error is logged.
                inserted = recordQueue.offer(b, WAIT_TIME_IN_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                InternalLogger.info(InternalLogger.FILE_FLUSH_SUBMIT, "Interrupted while inserting to queue", e);
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
            if(!inserted){
                InternalLogger.error(InternalLogger.FILE_FLUSH_SUBMIT, "Failed to enqueue an async message. The message is dropped.");
            }
        } else {
            InternalLogger.error(InternalLogger.FILE_FLUSH_SUBMIT, "Failed to enqueue an async. message due to shutdown. "
                    + "The message is dropped. Calling thread \"{0}\"", Thread.currentThread().getName());
        }
    }

    /**
     * Delegates to submit(byte[]), so this overload waits at most 25 ms for room.
     */
    public void submitAndWait(String buf){
        submit(buf.getBytes());
    }

    /*
     * Blocking enqueue, waits until the queue has room for the message.
     */
    public void submitAndWait(byte[] b){
        if (running) {
            try {
                // Blocks with no time limit while the queue holds 4000 entries.
                recordQueue.put(b);
            } catch (InterruptedException e) {
                InternalLogger.info(InternalLogger.FILE_FLUSH_SUBMIT, "Interrupted while inserting to queue",e );
                Thread.currentThread().interrupt();
            }
        } else {
            InternalLogger.error(InternalLogger.FILE_FLUSH_SHUTDOWN, "Failed to enqueue a sync. message due to shutdown. The message is dropped. "
                    + "Calling thread \"{0}\"", Thread.currentThread().getName());
        }
    }

    /**
     * Open file 'out' appending mode.
     */
    private void openOut() {

        File logmonLog = new File(logmonFileName);

        int initialSize = 0;
        if (logmonLog.exists()) {
            initialSize = (int) logmonLog.length();
        }

        try {
            out = new BufferedOutputStream(new FileOutputStream(logmonLog, appendMode), bufferSize);
        } catch (IOException e) {
            InternalLogger.error(InternalLogger.FILE_FLUSH_LOG_FILE_OPEN_FAILED, "Failed to open log file \"{0}\" for writing. ", e, logmonFileName);
            // On failure, out stays null and the counter is unchanged; the flusher loop retries
            // the open on its next pass.
            return;
        }

        lastFlushTime = System.currentTimeMillis();
        sizeCounter = initialSize;

    }

    /**
     *  Flush 'out' if need it.
     */
    private void flushOut() {
        if (out != null) {
            try {
                out.flush();
            } catch (IOException e) {
                // Any flush failure closes the stream and sets out to null. A "stream closed"
                // message reopens the file with the counter at zero. Any other message, or none,
                // is logged.
                closeOut();
                String msg = e.getMessage();
                if (msg != null) {
                    msg = msg.toLowerCase();
                    if (msg.indexOf("stream closed") >= 0) {
                        openOut();
                        sizeCounter = 0;
                    } else {
                        InternalLogger.error(InternalLogger.FILE_FLUSH_FLUSHOUT_EXCEPTION, "Failed to flush to file \"{0}\". ", e, logmonFileName);
                    }
                } else {
                    InternalLogger.error(InternalLogger.FILE_FLUSH_FLUSHOUT_EXCEPTION, "Failed to flush to file \"{0}\". ", e, logmonFileName);
                }
            }

        }
        // Advances even when the flush fails, so a failing stream is retried at most once per
        // interval.
        lastFlushTime = System.currentTimeMillis();
    }

    /**
     * Check FlusherThread's variable 'running' periodically. If it equals to
     * true, this thread is running; otherwise, terminate immediate.
     */
    @Override
    public void run() {
        try {
            _run();
        } catch (InterruptedException ix) {
            InternalLogger.error(InternalLogger.FILE_FLUSH_RUN_INTERRUPTION_EXCEPTION, "FlusherThread aborted due to interruption signal.", ix);
            return;
        } catch (Throwable e) {
            InternalLogger.error(InternalLogger.FILE_FLUSH_RUN_UNEXPECTED_EXCEPTION, "FlusherThread aborted due to unexpected exception", e);
        } finally {
            // Counts down however run exits, so the await in shutdown returns once this thread has
            // stopped.
            latch.countDown();
        }
    }

    /**
     * Wait on the queue and draw data from the queue and write it to the output
     * stream after it is available in the queue.
     * It also makes sure for each 1000 ms an fflush is called on out for flushing
     * the contents written to the stream.
     *
     * @throws InterruptedException
     */
    private void _run() throws InterruptedException {
        byte[] data=null;
        while (running) {
            try {
                data = recordQueue.poll(MINIMAL_FLUSH_INTERVAL_MS , TimeUnit.MILLISECONDS);
                // A failed flush or rotation leaves out null, so the file is reopened here. If
                // that fails too, the message just polled is lost.
                if (out == null) {
                    openOut();
                    if (out == null) {
                        InternalLogger.error(InternalLogger.FILE_FLUSH_OUTPUT_STREAM_NULL, "Outputstream is null.");
                        continue;
                    }
                }

                if (data != null) { // polling may time out without an element
                    out.write(data);
                    out.write(MESSAGE_DELIMITER_CHAR);

                    // The +1 counts the newline delimiter: a 99-byte message adds 100.
                    sizeCounter += data.length+1;
                }

                // rotate the file once its size limit is exceeded
                if (sizeCounter > fileSizeLimit) {
                    rotateLogmonLog();
                }

                /*
                 *  Flush in batches, at most once per FLUSH_INTERVAL_MS.
                 */
                if (System.currentTimeMillis() - lastFlushTime >= FLUSH_INTERVAL_MS) {
                    flushOut();
                }

            } catch (Throwable e) {
                InternalLogger.error(InternalLogger.FILE_FLUSH_DRAIN_THREAD_EXCEPTION, "Exception during log draining.", e);
            }

        }
    }

    /**
     *
     *  Synchronously rotate the current active log file to a previous backup
     *  through renaming operation. Also, invoke backup deletion operation.
     */
    private final void rotateLogmonLog() {
        // delete the 1st older backup
        try {
        	// Only one backup, ".1", is kept; an existing one is deleted before the rename.
        	File target = new File(logmonFileName + ".1");
            try {
                if (target.exists()) {
                    target.delete();
                }
            } catch (Throwable th) {
                InternalLogger.error(InternalLogger.FILE_ROTATE, "Failed to delete file \"{}.1\"", th, logmonFileName);
            }

            // flush data to the current active log file before renaming
            flushOut();
            // The stream must be closed before renaming; afterwards out is null.
            closeOut();

            // renaming the current active log file to the 1st older backup.
            boolean renameOk = new File(logmonFileName).renameTo(target);
            if (!renameOk) {
                InternalLogger.error(InternalLogger.FILE_ROTATE, "Failed to rename \"{0}\" to \"{1}\"", logmonFileName, target);
                // After a failed rename, out is null and the loop reopens the same file. The
                // counter drops by 2 MB, but only while between the limit and twice the limit, so
                // rotation is not retried on every message. Example: limit 4 MB, counter 4.1 MB
                // becomes 2.1 MB, and the next attempt comes after about 1.9 MB more.
                if (sizeCounter < maxFileSize && sizeCounter > fileSizeLimit) {
                        sizeCounter -= FILE_BUFFER_SIZE;
                }
            } else {
                // new file created, reset counter
                openOut();
                sizeCounter = 0;
            }
        } catch (Throwable th) {
            InternalLogger.error(InternalLogger.FILE_ROTATE, th);
        }
    }

    /**
     * Close out immediate.
     */
    private void closeOut() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                InternalLogger.error(InternalLogger.FILE_ROTATE, "Failed to close file \"{0}\"", e, logmonFileName);
            } finally {
                // Set to null even when close throws, so the flusher loop reopens the file.
                out = null;
            }
        }
    }

    /**
     * Return the log file name
     *
     * @return log file name
     */
    public String getFileName() {
        return logmonFileName;
    }

}
