package dk.zenberia.oxalis.as4.validation.schema;

import java.util.concurrent.ExecutionException;

import javax.xml.validation.Schema;

/**
 * Gives the compiled schema for a schema path.
 */
public interface SchemaResolver {

    /**
     * A schema that fails to load or compile is reported through ExecutionException.
     */
    Schema getSchema(String schemaPath) throws ExecutionException;
}
