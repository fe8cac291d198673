/*
 * Guice module that binds the resolver interface to DocumentTypeConfigResolverImpl and fills a
 * multibound Set<DocumentTypeConfig>. The resolver receives that set by injection. The HOCON
 * resource is read with Typesafe Config while configure runs. Each entry of its document-types
 * list becomes one immutable DocumentTypeConfig, so a bad entry makes injector creation fail
 * rather than failing later at lookup.
 */
package dk.zenberia.oxalis.as4.config.documenttype;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidationConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the document type resolver and the set of document types read from the classpath
 * resource {@value #DOCUMENT_TYPES_RESOURCE}.
 */
public class DocumentTypeModule extends AbstractModule {

    private static final Logger logger = LoggerFactory.getLogger(DocumentTypeModule.class);

    static final String DOCUMENT_TYPES_RESOURCE = "document-types.conf";

    @Override
    protected void configure() {
        bind(DocumentTypeConfigResolver.class).to(DocumentTypeConfigResolverImpl.class);

        Multibinder<DocumentTypeConfig> documentTypes = Multibinder.newSetBinder(binder(), DocumentTypeConfig.class);
        // parseResources merges every classpath resource with this name, and resolve() substitutes
        // any ${...} references before values are read. When the document-types list is absent,
        // getConfigList throws.
        Config config = ConfigFactory.parseResources(DOCUMENT_TYPES_RESOURCE).resolve();
        for (Config type : config.getConfigList("document-types")) {
            DocumentTypeConfig documentTypeConfig = toDocumentTypeConfig(type);
            logger.info("Document type {} configured", documentTypeConfig.getName());
            // Entries are bound as fixed instances, one per list element, in list order.
            documentTypes.addBinding().toInstance(documentTypeConfig);
        }
    }

    private static DocumentTypeConfig toDocumentTypeConfig(Config type) {
        // The keys schematrons, mlr-type, message-level-response and namespaces are optional.
        // name, root-namespace, local-name, customization-ids, schema, preload-schema,
        // preload-schematron and response-type are read unconditionally, so a missing one throws a
        // ConfigException. Each schematron path string becomes one SchematronValidationConfig.
        List<SchematronValidationConfig> schematrons = type.hasPath("schematrons")
                ? type.getStringList("schematrons").stream().map(SchematronValidationConfig::new).collect(Collectors.toList())
                : List.of();
        // The value must be a constant name of MessageLevelResponseType, e.g.
        // OIOUBL_APPLICATION_RESPONSE. When it is absent, the field stays null, which
        // DocumentTypeConfig reads as a Peppol MLR.
        MessageLevelResponseType mlrType = type.hasPath("mlr-type") ? type.getEnum(MessageLevelResponseType.class, "mlr-type") : null;
        MessageLevelResponseConfig messageLevelResponse = null;
        // Once the block is present, all three of its keys are required.
        if (type.hasPath("message-level-response")) {
            Config mlr = type.getConfig("message-level-response");
            messageLevelResponse = new MessageLevelResponseConfig(
                    mlr.getString("original-document-uuid-location"),
                    mlr.getString("response-code-location"),
                    mlr.getStringList("rejection-codes"));
        }
        // Each value is unwrapped to its string, so namespaces { cbc =
        // "urn:...CommonBasicComponents-2" } becomes the entry "cbc" ->
        // "urn:...CommonBasicComponents-2". Without the key, the map stays empty.
        Map<String, String> namespaces = new LinkedHashMap<>();
        if (type.hasPath("namespaces")) {
            for (Map.Entry<String, ConfigValue> entry : type.getObject("namespaces").entrySet()) {
                namespaces.put(entry.getKey(), entry.getValue().unwrapped().toString());
            }
        }
        return new DocumentTypeConfig(
                type.getString("name"),
                type.getString("root-namespace"),
                type.getString("local-name"),
                type.getStringList("customization-ids"),
                type.getString("schema"),
                type.getBoolean("preload-schema"),
                schematrons,
                type.getBoolean("preload-schematron"),
                type.getBoolean("response-type"),
                mlrType,
                messageLevelResponse,
                namespaces);
    }
}
