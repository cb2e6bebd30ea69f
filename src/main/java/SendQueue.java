/*
 * Runs commands on its own thread one at a time, in the order they were enqueued. A job marked
 * pending keeps the worker blocked until ReaderLink.receive calls acknowledge on a reply. In
 * throttled mode (link mode 1), each send follows a 200 ms pause and an unanswered job is resent
 * every second.
 */
import java.util.Vector;

// Send queue for MIDlet processing (sequential commands)
public final class SendQueue implements Runnable {

    private Object sendLock = new Object();
    private Object waitLock = new Object();
    /**
     * Set before each send and cleared by acknowledge; because it is set before sending, a reply
     * that arrives early is not missed.
     */
    private boolean busy = false;
    private Vector queue = new Vector();
    private ReaderLink link;
    private boolean running = true;
    private boolean throttled;

    public SendQueue(ReaderLink link) {
        // The worker thread starts here, so jobs may be enqueued at once.
        this.throttled = link.mode == 1;
        this.link = link;
        new Thread(this).start();

    }

    public final void enqueue(TransmitBuffer job) {
        synchronized (queue) {
            queue.addElement(job);
            queue.notify();
        }
    }

    public final void acknowledge() {
        synchronized (sendLock) {
            busy = false;
            sendLock.notify();
        }
    }

    public final void stop() {
        try {
            running = false;
            // The null entry wakes a worker blocked on an empty queue, and acknowledge frees one
            // blocked on a reply.
            enqueue(null);
            acknowledge();
        } catch (Exception e) {
            // ignored
        }

    }

    public final void run() {
        TransmitBuffer job;
        while (running) {
            try {
                synchronized (queue) {
                    if (queue.size() == 0) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            // ignored
                        }
                    }

                    // Exceptions here, such as an empty queue after a wakeup, are swallowed and
                    // the loop goes round again.
                    job = (TransmitBuffer) queue.elementAt(0);
                    queue.removeElementAt(0);

                }
                synchronized (waitLock) {
                    busy = true;
                    // In throttled mode pause before each send and resend
                    // pending jobs until a response arrives (at most 10 times)
                    if (throttled) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    link.send(job);
                    if (job.pending) {
                        int attempt = 0;
                        synchronized (sendLock) {
                            // Throttled example: with no reply, the worker waits 1 s and resends
                            // ten times, giving 11 sends over about 10 s, then moves on.
                            while (busy && attempt < 10) {
                                try {
                                    sendLock.wait(throttled ? 1000 : 0);
                                } catch (InterruptedException e) {
                                }
                                // Unthrottled, the wait has no timeout and ends on acknowledge or
                                // an interrupt, with no resend.
                                if (!throttled) {
                                    break;
                                }
                                if (busy) {
                                    link.send(job);
                                    attempt++;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // ignored
            }
        }
    }
}
