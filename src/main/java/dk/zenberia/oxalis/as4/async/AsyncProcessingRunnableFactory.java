package dk.zenberia.oxalis.as4.async;

/**
 * Creates the runnable that processes one received message asynchronously.
 */
public interface AsyncProcessingRunnableFactory {

    /**
     * Returns a runnable that loads the inbound message with the given UUID and processes it.
     */
    Runnable createRunnable(String messageUuid);
}
