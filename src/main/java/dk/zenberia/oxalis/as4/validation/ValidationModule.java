/*
 * Guice module that wires the validation pipeline: it provides the schema, schematron, version,
 * registration and overall message validators as singletons. Schema and schematron lookups are
 * backed by Guava loading caches keyed by path. configure binds the registration validation
 * settings and requests injection into the module itself. As a result, preloadSchemaAndSchematron
 * runs during injector creation and fills both caches for document types flagged for preloading,
 * so a loader failure surfaces at startup instead of on the first message.
 */
package dk.zenberia.oxalis.as4.validation;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.validation.registration.RegistrationValidationConf;
import dk.zenberia.oxalis.as4.validation.registration.RegistrationValidator;
import dk.zenberia.oxalis.as4.validation.registration.RegistrationValidatorImpl;
import dk.zenberia.oxalis.as4.validation.schema.SchemaCache;
import dk.zenberia.oxalis.as4.validation.schema.SchemaCacheLoader;
import dk.zenberia.oxalis.as4.validation.schema.SchemaResolver;
import dk.zenberia.oxalis.as4.validation.schema.SchemaResolverImpl;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidator;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidatorImpl;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactory;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactoryImpl;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidationConfig;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidator;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidatorImpl;
import dk.zenberia.oxalis.as4.validation.schematron.XSLTCache;
import dk.zenberia.oxalis.as4.validation.schematron.XSLTCacheLoader;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionCache;
import dk.zenberia.oxalis.as4.validation.version.VersionValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionValidatorImpl;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Templates;
import javax.xml.validation.Schema;

import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.ng.api.settings.Settings;
import network.oxalis.ng.commons.settings.SettingsBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationModule extends AbstractModule {

    private static Logger log = LoggerFactory.getLogger(ValidationModule.class);
    
    
    
    @Override
    protected void configure() {
        //bind the factories for config and other injections
        SettingsBuilder.with(binder(), RegistrationValidationConf.class);
        // Without this request, Guice would never call the @Inject preload method on this module
        // instance, and the caches would fill lazily on first use.
        requestInjection(this);
    }
    
    
    @Provides @Singleton
    SchemaResolver provideSchemaResolver(@SchemaCache LoadingCache<String, Schema> schemaCache) {
    	return new SchemaResolverImpl(schemaCache);
    }
    
    @Provides @Singleton
    SchemaValidator provideSchemaValidator(SchemaResolver schemaResolver, SBDPayloadExtractor payloadExtractor) {
        return new SchemaValidatorImpl(schemaResolver, payloadExtractor);    	
    }

    @Provides @Singleton
    SchematronTransformerFactory provideSchematronTransformerFactory(@XSLTCache LoadingCache<String, Templates> schematronCache) {
    	return new SchematronTransformerFactoryImpl(schematronCache);
    }

    @Provides @Singleton
    SchematronValidator provideSchematronValidator(final SchematronTransformerFactory schematronTransformerFactory, final DocumentTypeConfigResolver documentTypeConfigResolver, SBDPayloadExtractor payloadExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
    	return new SchematronValidatorImpl(documentTypeConfigResolver, schematronTransformerFactory, payloadExtractor, documentBuilderProvider);
    }
    
    @Provides @Singleton
    MessageValidator provideDocumentValidator(final DocumentTypeConfigResolver documentTypeConfigResolver,
            final SchemaValidator schemaValidator, final SchematronValidator schematronValidator, Provider<DocumentBuilder> documentBuilderProvider,
            final SignatureValidator signatureValidator, final VersionValidator versionValidator,final RegistrationValidator registrationValidator) {
        // The DocumentBuilder provider is passed instead of a builder, so that
        // MessageValidatorImpl requests a builder on each validate call.
        return new MessageValidatorImpl(documentTypeConfigResolver, schemaValidator, schematronValidator, documentBuilderProvider,signatureValidator,versionValidator,registrationValidator);
    }

    @Provides @Singleton
    VersionValidator provideVersionValidator(Injector injector) {
    	// VersionValidatorImpl receives the injector itself rather than specific dependencies.
    	return new VersionValidatorImpl(injector);
    }
    

    @Provides @Singleton
    RegistrationValidator provideRegistrationValidator(final LookupService lookupService,
            final Settings<RegistrationValidationConf> settings,final Mode mode ) {
        return new RegistrationValidatorImpl(lookupService,settings,mode);
    }
    
    @Provides @Singleton
    VersionCache provideVersionCache(){
    	return new VersionCache();
    }

    @Provides @Singleton
    XSLTCacheLoader schematronCacheLoader() {
    	return new XSLTCacheLoader();
    }
    
    @Provides @Singleton @XSLTCache
    LoadingCache<String, Templates> provideSchematronCache(XSLTCacheLoader cacheLoader) {
    	// No size or expiry limits are set, so every compiled Templates stays cached for the
    	// injector's lifetime, keyed by schematron document path.
    	return CacheBuilder.newBuilder().build(cacheLoader);
    }

    @Provides @Singleton
    SchemaCacheLoader schemaCacheLoader() throws URISyntaxException {
    	
    	return new SchemaCacheLoader();
    }
    
    @Provides @Singleton @SchemaCache
    LoadingCache<String, Schema> provideSchemaCache(SchemaCacheLoader cacheLoader) {
    	// Also unbounded: each parsed Schema stays cached under its schema path once loaded.
    	return CacheBuilder.newBuilder().build(cacheLoader);
    }

    @Inject
    public void preloadSchemaAndSchematron(@XSLTCache LoadingCache<String, Templates> xsltCache, @SchemaCache LoadingCache<String, Schema> schemaCache, Set<DocumentTypeConfig> documentTypeConfigs) throws ExecutionException {
    	// distinct collapses shared paths, so three flagged configs that use two schema files load
    	// and report two schemas.
    	List<String> preloadSchemaPaths = documentTypeConfigs.stream().filter(DocumentTypeConfig::isPreloadSchema).map(DocumentTypeConfig::getSchemaPath).distinct().collect(Collectors.toList());
    	
    	if (!preloadSchemaPaths.isEmpty()) {
    		log.info("Starting preload of {} XSD schema (parsing and caching)", preloadSchemaPaths.size());
    		// getAll loads every path not yet cached through SchemaCacheLoader and blocks until
    		// all are done; a loader failure propagates as the declared ExecutionException.
    		schemaCache.getAll(preloadSchemaPaths);
    		log.info("Preloading of XSD schemas done");
    	}

    	// Each flagged config contributes all of its schematron paths; this list keeps duplicates,
    	// so the logged count counts each occurrence, while the cache holds one entry per path.
    	List<String> preloadSchematronPaths = documentTypeConfigs.stream().filter(DocumentTypeConfig::isPreloadSchematron).flatMap(dc -> dc.getSchematronDocuments().stream()).map(SchematronValidationConfig::getSchematronDocumentPath).collect(Collectors.toList());
    	
    	if (!preloadSchematronPaths.isEmpty()) {
    		log.info("Starting preload of {} schematron documents (compilation and caching)", preloadSchematronPaths.size());
    		xsltCache.getAll(preloadSchematronPaths);
    		log.info("Preloading of schematron documents done");
    	}
    	
    }
    
}
