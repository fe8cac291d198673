/*
 * Hands each lookup to the injected loading cache, which compiles the schema on the first request
 * for a path and returns the stored Schema afterwards.
 */
package dk.zenberia.oxalis.as4.validation.schema;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.xml.validation.Schema;

/**
 * Resolves schemas through the schema cache, which compiles each path once.
 */
public class SchemaResolverImpl implements SchemaResolver {

    private final LoadingCache<String, Schema> schemaCache;

    public SchemaResolverImpl(LoadingCache<String, Schema> schemaCache) {
        this.schemaCache = schemaCache;
    }

    @Override
    public Schema getSchema(String schemaPath) throws ExecutionException {
        // A failure while compiling reaches the caller as an ExecutionException or an unchecked
        // wrapper. The path is tried again on the next call.
        return schemaCache.get(schemaPath);
    }
}
