/*
 * Prints XmlBeans parse and validation problems to standard output in readable form.
 * handleXMLException dumps an exception's stack trace, then the message of each error it carries.
 * handleErrorCollection walks a list of XmlError objects and skips a few known messages. For the
 * rest it prints common position data plus extra fields chosen by the validation error type.
 * resolveSeverity turns the numeric severity into a label for both paths. Nothing is returned or
 * thrown; the console is the only output.
 */
package com.evvalio.bpms.bpmn.modeler.io.helper;

import java.util.Collection;
import java.util.Iterator;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlValidationError;

public class BPMNErrorHandlingUtil {

	/**
	 * Prints a raw xmlexception stack trace and its error messages.
	 * 
	 * @param exp
	 */
	public void handleXMLException(XmlException exp) {
		System.out.println("\n\nXMLExcepton has been thrown.");
		System.out.println("Exception stack trace:\n");
		exp.printStackTrace();
		System.out.println("\n\n");

		// Detailed check of the exception object
		Iterator itrObj = exp.getErrors().iterator();

		XmlError errObj;
		while (itrObj.hasNext()) {
			errObj = (XmlError) itrObj.next();
			System.out.println("Error message:" + errObj.getMessage());
		}
	}

	/**
	 * Prints every entry of an error list, such as the one filled by the XmlOptions error listener
	 * in BPMNFile.validateBPMN. Entries are cast to XmlError, so any other element type fails with
	 * a ClassCastException. Validation errors get a common block plus a type-specific block. All
	 * other errors get a single block that also shows the source name.
	 */
	public void handleErrorCollection(Collection errorList) {

		Iterator i = errorList.iterator();
		while (i.hasNext()) {
			XmlError err = (XmlError) i.next();

			if (err instanceof XmlValidationError) {
				XmlValidationError validationError = (XmlValidationError) err;
				// Type-1000 errors, printed below as incorrect attributes, are skipped with
				// continue when their message mentions any of these three names. Errors of any
				// other type, or with a null message, fall through to printing.
				if ((err.getMessage() != null) && (validationError.getErrorType() == 1000)) {
					if (err.getMessage().contains("formToKMCardTitle") || err.getMessage().contains("formToKMOption") || err.getMessage().contains("formToKMDirectoryId")) {
						continue;
					}
				}
				System.out.println("\n\nBPMN FIle : " + err.getSourceName());
				System.out.println("*****************************************************");
				System.out.println("Non validation error : ");
				System.out.println("Error code  : " + err.getErrorCode());
				System.out.println("At line number : " + err.getLine());
				System.out.println("At Column number : " + err.getColumn());
				System.out.println("Message : " + err.getMessage());
				System.out.println("Severity of error : " + this.resolveSeverity(err.getSeverity()));
				System.out.println("-------------------------");

				// The extra fields depend on the error type; types not listed here print only the
				// common block above. Only type 1 repeats position, source and severity in this
				// block.
				switch (validationError.getErrorType()) {
				case 1:
					System.out.println("Incorrect element :");
					System.out.println("Containing element name : " + validationError.getFieldQName());
					System.out.println("Incorrect element : " + validationError.getOffendingQName());
					System.out.println("Expected element name : " + validationError.getExpectedQNames());
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
					System.out.println("At line number : " + validationError.getLine());
					System.out.println("At Column number : " + validationError.getColumn());
					System.out.println("Source name : " + validationError.getSourceName());
					System.out.println("Severity of error : " + this.resolveSeverity(validationError.getSeverity()));
					break;
				case 2:
					System.out.println("Element not allowed :");
					System.out.println("Containing element name : " + validationError.getOffendingQName());
					System.out.println("Invalid type : " + validationError.getBadSchemaType());
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
					break;
				case 3:
					System.out.println("Invalid element type :");
					System.out.println("Containing element name : " + validationError.getOffendingQName());
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
					break;
				case 4:
					System.out.println("Nil element :");
					System.out.println("Containing element name : " + validationError.getOffendingQName());
					System.out.println("Invalid type : " + validationError.getBadSchemaType());
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
					break;
				case 1000:
					System.out.println("Incorrrect attribute : ");
					System.out.println("Containing element name : " + validationError.getFieldQName());
					System.out.println("Incorrect attribute name : " + validationError.getOffendingQName());
					System.out.println("Invalid type : " + validationError.getBadSchemaType());
					System.out.println("Source name : " + validationError.getSourceName());
					System.out.println("Severity of error : " + this.resolveSeverity(validationError.getSeverity()));
					break;
				case 1001:
					System.out.println("Invalid attribute type :");
					System.out.println("INVALID ATTRIBUTE TYPE" + validationError.getCursorLocation().xmlText());
					break;
				case 2000:
					System.out.println("Invalid list : ");
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
					break;
				case 3000:
					System.out.println("Invalid union : ");
					System.out.println("Expected schema type : " + validationError.getExpectedSchemaType());
				}
			} else {
				// Non-validation errors whose message contains this text are skipped entirely, so
				// duplicate-ID reports never reach the output.
				if (err.getMessage().indexOf("Duplicate ID value") > -1) {
					continue;
				}
				System.out.println("\n*****************************************************");
				System.out.println("Non validation error : ");
				System.out.println("Error code  : " + err.getErrorCode());
				System.out.println("At line number : " + err.getLine());
				System.out.println("At Column number : " + err.getColumn());
				System.out.println("Message : " + err.getMessage());
				System.out.println("Severity of error : " + this.resolveSeverity(err.getSeverity()));
				System.out.println("Source name : " + err.getSourceName());
			}
		}
	}

	/**
	 * Maps 0, 1 and 2 to Error, Warning and Info. Any other value yields an empty string, since
	 * retVal starts empty and the default branch leaves it unchanged.
	 */
	private String resolveSeverity(int severity) {

		String retVal = "";

		switch (severity) {
		case 0:
			retVal = "Error";
			break;
		case 1:
			retVal = "Warning";
			break;
		case 2:
			retVal = "Info";
		default:
			break;
		}
		return retVal;
	}
}
