package dk.zenberia.oxalis.as4.config.documenttype;

import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidationConfig;

import java.util.List;
import java.util.Map;

/**
 * One supported document type (immutable). A document matches when its payload root element has
 * the given namespace and local name and its cbc:CustomizationID is one of the listed values.
 */
public class DocumentTypeConfig {

    private final String name;
    private final String rootNamespace;
    private final String localName;
    private final List<String> customizationIds;
    private final String schemaPath;
    private final boolean preloadSchema;
    private final List<SchematronValidationConfig> schematronDocuments;
    private final boolean preloadSchematron;
    private final boolean responseType;
    private final MessageLevelResponseType messageLevelResponseType;
    private final MessageLevelResponseConfig messageLevelResponse;
    private final Map<String, String> namespaces;

    public DocumentTypeConfig(String name, String rootNamespace, String localName, List<String> customizationIds,
                              String schemaPath, boolean preloadSchema,
                              List<SchematronValidationConfig> schematronDocuments, boolean preloadSchematron,
                              boolean responseType, MessageLevelResponseType messageLevelResponseType,
                              MessageLevelResponseConfig messageLevelResponse, Map<String, String> namespaces) {
        // No argument is checked here, so the strings, the response type and the response config
        // may all be null.
        this.name = name;
        this.rootNamespace = rootNamespace;
        this.localName = localName;
        // The lists and the map are copied into unmodifiable collections, so the getters can hand
        // them out directly. A null list, map, element, key or value makes the copy throw
        // NullPointerException.
        this.customizationIds = List.copyOf(customizationIds);
        this.schemaPath = schemaPath;
        this.preloadSchema = preloadSchema;
        this.schematronDocuments = List.copyOf(schematronDocuments);
        this.preloadSchematron = preloadSchematron;
        this.responseType = responseType;
        this.messageLevelResponseType = messageLevelResponseType;
        this.messageLevelResponse = messageLevelResponse;
        this.namespaces = Map.copyOf(namespaces);
    }

    public String getName() {
        return name;
    }

    public String getRootNamespace() {
        return rootNamespace;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * The resolver matches these by exact string against the trimmed cbc:CustomizationID of the
     * payload.
     */
    public List<String> getCustomizationIds() {
        return customizationIds;
    }

    public String getSchemaPath() {
        return schemaPath;
    }

    public boolean isPreloadSchema() {
        return preloadSchema;
    }

    public List<SchematronValidationConfig> getSchematronDocuments() {
        return schematronDocuments;
    }

    public boolean isPreloadSchematron() {
        return preloadSchematron;
    }

    public boolean isResponseType() {
        return responseType;
    }

    /**
     * The response that answers a failed document of this type; null means a Peppol MLR.
     */
    public MessageLevelResponseType getMessageLevelResponseType() {
        return messageLevelResponseType;
    }

    /**
     * How to read a received document of this type as a response; null when it is no response.
     */
    public MessageLevelResponseConfig getMessageLevelResponse() {
        return messageLevelResponse;
    }

    /**
     * Prefix to namespace URI, for the XPaths of {@link #getMessageLevelResponse()}.
     */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * Only the name, so log lines and messages that print a config show just its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
