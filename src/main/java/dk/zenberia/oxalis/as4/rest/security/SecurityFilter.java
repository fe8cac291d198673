/*
 * Guards every request except the /api/diagnostics servlet path with HTTP Basic authentication.
 * The Authorization header is trimmed, checked for a case-insensitive "basic" prefix,
 * Base64-decoded and split into a username and a password. The account is looked up through
 * AccountService, and the password is checked with PasswordHasher against the stored value. Any
 * failed step sets status 401 and returns without calling the chain. On success the account is
 * held in SecurityContextHolder only while the rest of the chain runs.
 */
package dk.zenberia.oxalis.as4.rest.security;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.service.AccountService;
import dk.zenberia.oxalis.as4.util.PasswordHasher;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SecurityFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SecurityFilter.class);

    private final AccountService accountService;
    private final PasswordHasher passwordHasher;

    @Inject
    public SecurityFilter(AccountService accountService, PasswordHasher passwordHasher) {
        this.accountService = accountService;
        this.passwordHasher = passwordHasher;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;

        // Only an exact match is exempt, so a path such as /api/diagnostics/x must still
        // authenticate.
        if (request.getServletPath() != null && request.getServletPath().equals("/api/diagnostics")) {
            chain.doFilter(request, response);
            return;
        }

        String header = request.getHeader("Authorization");
        if (header == null) {
            logger.trace("No Authorization header in request, access denied");
            unauthorized(request, response, chain);
            return;
        }
        header = header.trim();
        String headerLowerCase = header.toLowerCase();
        // Rejecting a bare "basic" means a header that passes is at least six characters long, so
        // substring(6) below cannot go out of range. For "Basic dXNlcjpwdw==" it leaves
        // "dXNlcjpwdw==".
        if (!(headerLowerCase.startsWith("basic")) || headerLowerCase.equals("basic")) {
            logger.trace("Authorization header does not contain proper basic authentication, access denied");
            unauthorized(request, response, chain);
            return;
        }

        // skip the "Basic " prefix
        byte[] base64Token = header.substring(6).getBytes(StandardCharsets.UTF_8);

        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(base64Token);
        } catch (IllegalArgumentException e) {
            logger.warn("Invalid Basic header - not proper Base64 encoded, access denied: " + e.getMessage());
            unauthorized(request, response, chain);
            return;
        }

        String token = new String(decoded, StandardCharsets.UTF_8);

        // The token is split at the first colon, so a username cannot contain one but a password
        // can: "alice:pa:ss" gives user "alice" and password "pa:ss".
        int delimiterIndex = token.indexOf(":");
        if (delimiterIndex == -1) {
            logger.trace("Basic authentication is not properly formatted after base64 decode, access denied");
            unauthorized(request, response, chain);
            return;
        }

        String username = token.substring(0, delimiterIndex);
        String password = token.substring(delimiterIndex + 1);

        Account account = accountService.findByUsername(username);
        if (account == null) {
            logger.trace("User does not exist, access denied");
            unauthorized(request, response, chain);
            return;
        }

        if (!passwordHasher.matches(password, account.getPassword())) {
            logger.trace("User password does not match, access denied");
            unauthorized(request, response, chain);
            return;
        }

        // Success, set security context for this thread
        try {
            // The finally block clears the context even if the chain throws, so the thread does
            // not carry this account into a later request.
            SecurityContextHolder.setSecurityContext(account);
            chain.doFilter(request, response);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * This only sets status 401. Nothing is written and the chain is never called, so the request
     * stops here.
     */
    private void unauthorized(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) {
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

}
