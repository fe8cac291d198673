package dk.zenberia.oxalis.as4.jdbc;

import com.google.inject.Singleton;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Filter on /api*, registered after PersistFilter so it runs inside the JPA unit of work. It
 * currently only passes the request on down the chain.
 */
@Singleton
public class JdbcFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The request must always be passed on. Returning without this call would leave every /api
        // request unanswered.
        chain.doFilter(request, response);
    }
}
