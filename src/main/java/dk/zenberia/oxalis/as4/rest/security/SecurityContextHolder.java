package dk.zenberia.oxalis.as4.rest.security;

import dk.zenberia.oxalis.as4.persistence.model.Account;

/**
 * Per-thread holder of the {@link SecurityContext}. SecurityFilter sets it before the request is
 * handled and clears it afterwards; threads where nothing was set (e.g. async workers) get null.
 */
public final class SecurityContextHolder {

    /**
     * One context per thread. A pooled thread keeps its value until clearContext runs, so every
     * set must be paired with a clear.
     */
    private static final ThreadLocal<SecurityContext> CONTEXT = new ThreadLocal<>();

    private SecurityContextHolder() {
    }

    public static void setSecurityContext(Account account) {
        CONTEXT.set(new SecurityContext(account));
    }

    /**
     * Returns null when no context is set on this thread.
     */
    public static SecurityContext getSecurityContext() {
        return CONTEXT.get();
    }

    public static void clearContext() {
        CONTEXT.remove();
    }
}
