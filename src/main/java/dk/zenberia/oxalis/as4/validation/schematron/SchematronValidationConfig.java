package dk.zenberia.oxalis.as4.validation.schematron;

/**
 * One compiled schematron (XSLT producing SVRL) to run on a document type, by classpath path.
 */
public class SchematronValidationConfig {

    private final String schematronDocumentPath;

    public SchematronValidationConfig(String schematronDocumentPath) {
        this.schematronDocumentPath = schematronDocumentPath;
    }

    public String getSchematronDocumentPath() {
        return schematronDocumentPath;
    }

    @Override
    public String toString() {
        // The path stands for the schematron in log lines and config dumps.
        return schematronDocumentPath;
    }
}
