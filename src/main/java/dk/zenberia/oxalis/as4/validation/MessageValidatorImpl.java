/*
 * Runs a message through a staged validation pipeline and returns the collected validation result
 * together with the message log entries produced along the way. validate first checks the version
 * on the sending side, parses the payload into a DOM and resolves a document type configuration.
 * It then checks registration for originating messages and runs the schema, country-scope,
 * schematron and signature stages, depending on the validation type. Version and registration
 * failures return at once. Schematron and signature checks run only while no earlier stage has
 * recorded an error. The injected validators are held for the life of the instance, and a
 * DocumentBuilder is requested from its provider on each call.
 */
package dk.zenberia.oxalis.as4.validation;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.validation.registration.RegistrationValidator;
import dk.zenberia.oxalis.as4.validation.schema.SchemaValidator;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronValidator;
import dk.zenberia.oxalis.as4.validation.signature.SignatureValidator;
import dk.zenberia.oxalis.as4.validation.version.VersionValidator;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import network.oxalis.ng.api.model.Direction;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MessageValidatorImpl implements MessageValidator {
	private static final Logger logger = LoggerFactory.getLogger(MessageValidator.class);
	/**
	 * Exactly two characters, each an uppercase ASCII letter or a digit; because matches() must
	 * cover the whole text, "DK" passes while "dk", "DNK" or " DK" fail.
	 */
	private static final Pattern COUNTRY_CODE_PATTERN = Pattern.compile("[A-Z0-9][A-Z0-9]");
	
	private final DocumentTypeConfigResolver documentTypeConfigResolver;
	private final SchemaValidator schemaValidator;
	private final SchematronValidator schematronValidator;
	private final Provider<DocumentBuilder> documentBuilderProvider;
	private final SignatureValidator signatureValidator;
	private final VersionValidator versionValidator;
	private final RegistrationValidator registrationValidator;
	
	public MessageValidatorImpl(final DocumentTypeConfigResolver documentTypeConfigResolver, final SchemaValidator schemaValidator, final SchematronValidator schematronValidator, final Provider<DocumentBuilder> documentBuilderProvider, final SignatureValidator signatureValidator, final VersionValidator versionValidator, final RegistrationValidator registrationValidator) {
		this.documentTypeConfigResolver = documentTypeConfigResolver;
		this.schemaValidator = schemaValidator;
		this.schematronValidator = schematronValidator;
		this.documentBuilderProvider = documentBuilderProvider;
		this.signatureValidator = signatureValidator;
		this.versionValidator = versionValidator;
		this.registrationValidator = registrationValidator;
	}

	/**
	 * Returns null for a null message and treats a null validation type as ALL; a
	 * ValidationException thrown inside the try passes through unchanged, and any other exception,
	 * such as an XML parse error, is wrapped in one.
	 */
	@Override
	public DataPairs.Tuple2<List<MessageLog>, ValidationResult> validate(Message message, ValidationType validationType, SBDMessageContext msctx) throws ValidationException {
		if (message == null) {
			logger.debug("validate has been called, but message was null");
			return null;
		}

		if (validationType == null) {
			//in case ... just in case
			validationType = ValidationType.ALL;
		}
		
		// The message counts as C2 (sending side) if either its stored direction or the context
		// direction is OUT; with a null context only the stored direction decides.
		boolean isC2 = message.getDirection().equals(MessageDirection.OUT) || (msctx != null && msctx.getDirection().equals(Direction.OUT)) ;
		// Internal message-level responses are C2 but not originators, so they skip the
		// registration check; with a null context every C2 message is an originator.
		boolean isOriginator =  isC2 && (msctx == null || !msctx.isInternalMessageLevelResponse());
		
		final List<MessageLog> messageLogList = new LinkedList<>();
		final ValidationResult result = new ValidationResult();
		result.setMessageUuid(message.getMessageUuid());
		result.setValidationType(validationType);
		// Puts the UUID and transmission id into the logging MDC so that every later log line of
		// this validation carries them.
		NemhandelLog.WithMDC.setMessageUuid(message.getMessageUuid());
		NemhandelLog.WithMDC.setTransmissionId(message.getTransmissionId());
		logger.info("Validation has been called");

		if(isC2) {
			final ValidationResult versionValidationResult = this.versionValidator.isVersionValid(message);
			if(versionValidationResult !=  null && versionValidationResult.hasErrors()) {
				result.addAll(versionValidationResult);
				// All version errors go into the result, but only the first becomes a log entry;
				// returning here means outdated content is never parsed.
				messageLogList.add(NemhandelLog.createMessageLog(message, versionValidationResult.getErrors().get(0)));
				return new DataPairs.Tuple2<>(messageLogList, result);
			}
		}
		
		try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getMessageContent().getData())){
			
			final DocumentBuilder documentBuilder = documentBuilderProvider.get();
			final Document document = documentBuilder.parse(bis);
			
			final DocumentTypeConfig documentTypeConfig = this.documentTypeConfigResolver.getDocumentTypeConfig(document);

			// Without a configuration none of the validators can run, so the call fails rather
			// than returning an empty result.
			if (documentTypeConfig == null) {
				throw new ValidationException("No suitable configuration found for document type. Cannot perform validation of message " + message.getId());
			}

			if(isOriginator) {
				final ValidationResult partialValidationResult = this.registrationValidator.validate(message, documentTypeConfig);
				if(partialValidationResult != null && partialValidationResult.hasErrors()) {
					result.addAll(partialValidationResult);
					messageLogList.add(NemhandelLog.createMessageLog(message, partialValidationResult.getErrors().get(0)));
					return new DataPairs.Tuple2<>(messageLogList, result);
				}				
			}

			//Validate against schema
			if (ValidationType.ALL.equals(validationType) || ValidationType.SYNCHRONOUS.equals(validationType)) {
				logger.info("Starting schemavalidation as the validation type was [{}]", validationType);
				// INIT and DONE entries bracket each stage; createMessageLogOr picks the C2 or C3
				// code according to isC2.
				messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SCHEMA_VALIDATION_INIT, ErrorCodes.C3_SCHEMA_VALIDATION_INIT));
				final ValidationResult schemaResult = this.schemaValidator.validate(document, documentTypeConfig, msctx);
				result.addAll(schemaResult);				
				// The country check writes into the same result, so its error is logged on the
				// next line; at this point the result holds only schema and country entries,
				// because failing earlier stages have already returned.
				validateCountryScope(document, result, isC2);
				createMessageLogsFromResults(result, message, messageLogList);
				messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SCHEMA_VALIDATION_DONE, ErrorCodes.C3_SCHEMA_VALIDATION_DONE));
			}

			//Validate against schematron
			if (ValidationType.ALL.equals(validationType) || ValidationType.ASYNCHRONOUS.equals(validationType)) {
				// Skipped when no schematron documents are configured or when the schema or
				// country stage failed; in ASYNCHRONOUS mode the schema stage never ran, so only
				// the configuration decides.
				if (documentTypeConfig.getSchematronDocuments() != null && !documentTypeConfig.getSchematronDocuments().isEmpty() && !result.hasErrors()) {
						logger.info("Starting schematronvalidation as the validation type was [{}]", validationType);
						messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SCHEMATRON_VALIDATION_INIT, ErrorCodes.C3_SCHEMATRON_VALIDATION_INIT));
						final ValidationResult schematronResult = this.schematronValidator.validate(document, documentTypeConfig, msctx);
						result.addAll(schematronResult);
						createMessageLogsFromResults(schematronResult, message, messageLogList);
						messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SCHEMATRON_VALIDATION_DONE, ErrorCodes.C3_SCHEMATRON_VALIDATION_DONE));

				}

				// Signature validation runs only in ALL or ASYNCHRONOUS mode, only if nothing has
				// failed, and never for internal message-level responses.
				if (!result.hasErrors() && (msctx == null || !msctx.isInternalMessageLevelResponse())) {
					messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SIGNATURE_VALIDATION_INIT, ErrorCodes.C3_SIGNATURE_VALIDATION_INIT));
					logger.info("Starting signaturevalidation as everything has been ok");
					final ValidationResult signatureResult = this.signatureValidator.validate(message, msctx);
					result.addAll(signatureResult);
					createMessageLogsFromResults(signatureResult, message, messageLogList);
					messageLogList.add(NemhandelLog.createMessageLogOr(isC2, message, ErrorCodes.C2_SIGNATURE_VALIDATION_DONE, ErrorCodes.C3_SIGNATURE_VALIDATION_DONE));
				}
			}
			
			return DataPairs.tuple(messageLogList, result);

		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new ValidationException("Error while validating message " + message.getId(), e);
		}
	}

	/**
	 * Adds a missing-scope error, in its C2 or C3 variant, unless the first COUNTRY_C1 business
	 * scope in the SBDH has a two-character InstanceIdentifier. For example, "DK" returns early
	 * with no error, while "Denmark", a missing scope or an XPath failure all fall through to the
	 * error.
	 */
	private void validateCountryScope(Document document, final ValidationResult result, boolean isC2) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		final MapNamespaceContext ns = new MapNamespaceContext();
		ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
		xpath.setNamespaceContext(ns);
		String xpathExpression = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/" + 
		                         "sbd:Scope[sbd:Type='COUNTRY_C1']/sbd:InstanceIdentifier";
		
		try {
			
			XPathExpression expression = xpath.compile(xpathExpression);
			// XPathConstants.NODE yields only the first match in document order, so if several
			// COUNTRY_C1 scopes are present, only the first is checked.
			Node node = (Node)expression.evaluate(document, XPathConstants.NODE);
			if (node != null) {
				String value = node.getTextContent();
				
				if (value != null && COUNTRY_CODE_PATTERN.matcher(value).matches()) {
					//all good - we just don't care about the content ...
					return;
				}
			}
		} catch (XPathExpressionException e) {
			// A compile or evaluation failure is only logged; control continues to the error
			// below, so the message still fails the check.
			logger.warn("Error evaluating xpath expression {}: {}", xpathExpression, e.getMessage());
		}
		
		if(isC2) {
			result.addError(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorCode(), ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C2.getErrorMessage());			
		}else {
			result.addError(ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C3.getErrorCode(), ErrorCodes.SENDER_MISSING_COUNTRY_C1_SCOPE_C3.getErrorMessage());				
			
		}
	}

	/**
	 * Appends one log entry for each error and then one for each warning, errors first; a result
	 * with neither leaves the list untouched.
	 */
	private void createMessageLogsFromResults(final ValidationResult result, final Message msg, final List<MessageLog> mutableList) {
		if (result.hasErrors()) {
			mutableList.addAll(result.getErrors().stream().map(l -> NemhandelLog.createMessageLog(msg, l)).collect(Collectors.toList()));
		}

		if (result.hasWarnings()) {
			mutableList.addAll(result.getWarnings().stream().map(l -> NemhandelLog.createMessageLog(msg, l)).collect(Collectors.toList()));
		}
	}
}
