package dk.zenberia.oxalis.as4.signature;

import dk.zenberia.oxalis.as4.util.SBDMessageContext;

/**
 * Signs an SBD in NemHandel context.
 */
public interface SignatureFactory {

    /**
     * Returns the whole SBD with the signature added to its header.
     */
    byte[] signDocument(byte[] document, SBDMessageContext messageContext) throws SignatureException;
}
