package dk.zenberia.oxalis.as4.util;

import com.google.inject.Provider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs work in its own resource-local transaction on the EntityManager of the current unit of
 * work: begin, work, commit. On any exception the transaction is rolled back and the same
 * exception is rethrown unchanged. Nesting is not supported; begin fails if a transaction is
 * already active.
 */
public final class TxUtil {

    private static final Logger logger = LoggerFactory.getLogger(TxUtil.class);

    private TxUtil() {
    }

    /**
     * Work that may throw checked exceptions.
     */
    @FunctionalInterface
    public interface ThrowingConsumer {
        void accept(EntityManager entityManager) throws Exception;
    }

    /**
     * The work is wrapped as a function that returns null, so both variants share one begin,
     * commit and rollback path.
     */
    public static void doInTx(Provider<EntityManager> emProvider, Consumer<EntityManager> work) {
        doInTxResult(emProvider, em -> {
            work.accept(em);
            return null;
        });
    }

    public static <R> R doInTxResult(Provider<EntityManager> emProvider, Function<EntityManager, R> work) {
        EntityManager em = emProvider.get();
        EntityTransaction tx = em.getTransaction();
        // begin sits outside the try. If it fails, for example because a transaction is already
        // active, nothing is rolled back and its exception propagates as is.
        tx.begin();
        try {
            R result = work.apply(em);
            tx.commit();
            return result;
        } catch (Throwable t) {
            rollback(tx, t);
            // Rethrowing a Throwable compiles because the try body throws only unchecked
            // exceptions. The signature therefore stays free of checked exceptions.
            throw t;
        }
    }

    public static void doInTxThrows(Provider<EntityManager> emProvider, ThrowingConsumer work) throws Exception {
        EntityManager em = emProvider.get();
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        try {
            work.accept(em);
            tx.commit();
        } catch (Throwable t) {
            // A checked exception from the work is rethrown as is, not wrapped.
            rollback(tx, t);
            throw t;
        }
    }

    /**
     * Rolls back if still active (a failed commit has already ended it). A failing rollback is
     * attached to the original exception so that one is still the one rethrown.
     */
    private static void rollback(EntityTransaction tx, Throwable cause) {
        try {
            if (tx.isActive()) {
                tx.rollback();
            }
        } catch (RuntimeException e) {
            logger.warn("Rollback failed", e);
            cause.addSuppressed(e);
        }
    }
}
