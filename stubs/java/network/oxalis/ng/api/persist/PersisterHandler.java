// Stand-in for the host server library's inbound persister API (not served by any registry).
package network.oxalis.ng.api.persist;

/**
 * One object that plays all three persister roles.
 */
public interface PersisterHandler extends PayloadPersister, ReceiptPersister, ExceptionPersister {
}
