package com.ixbenex.ps.workflow.steps.solarwinds.utils;

import com.ixbenex.enums.WorkflowFailureReason;
import com.ixbenex.ps.core.Const;
import com.ixbenex.ps.core.exception.ProcessStudioException;
import com.ixbenex.ps.core.exception.ProcessStudioStepException;
import com.ixbenex.ps.workflow.step.BaseStep;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;

import org.apache.commons.lang3.StringUtils;

public class CommonUtility {
	
	private static final String ERROR_MESSAGES_DELIMITER = "<NEW_LINE>";
	
	/**
	 * We are supporting two types of error handling - 
	 * 		1. Stopping the step to kill a job/transformation 
	 * 		2. Send erroneous rows to the custom error hops if they are defined 
	 * @param error, the error message
	 * @param row, the data row that contains the error 
	 * @return true if the row was sent to the error hop, false if the step was stopped
	 * @throws ProcessStudioStepException
	 */
    public static boolean errorHandling(String error, Object[] row, BaseStep step) throws ProcessStudioStepException {
        if (step.getStepMeta().isDoingErrorHandling()) {
            step.putError(step.getInputRowMeta(), row, 1L, error, null, null);
            return true;
        } else {
            step.logError(error);
            step.setErrorMessage(error, WorkflowFailureReason.UNKNOWN);
            step.setErrors(1L);
            step.stopAll();
            step.setOutputDone();
            return false;
        }
    }
	
	/**
	 * Formats the accumulated error messages
	 * @param errorMessages, the complete error messages
	 * @return errorMsg, the formatted error messages
	 */
	public static String getFormattedErrorMessages(String errorMessages) {
		String stringMessages = errorMessages;
		int intIndexLastDelimiter = stringMessages.lastIndexOf(ERROR_MESSAGES_DELIMITER);
		if (intIndexLastDelimiter != -1) {
			stringMessages = errorMessages.substring(0, intIndexLastDelimiter);
			stringMessages = stringMessages.replaceAll(ERROR_MESSAGES_DELIMITER, Const.CR);
		}
		return stringMessages;
	}
	
    /**
     * Sends a test query to the SolarWinds server and returns the HTTP status.
     */
    public static int testCon(String server,String port,String username,String password) throws ProcessStudioException {
        StringBuilder stringBuilderEmptyValueError = new StringBuilder(StringUtils.EMPTY);
        Client client = null;
        try {
            ClientConfig clientconfig = Trustcertificates.configClientObj();
            client = Client.create(clientconfig);
            WebResource resource = client.resource("https://"+server + ":" + port + "/SolarWinds/InformationService/v3/Json/Query?query=SELECT+AlertObjectID+FROM+Orion.AlertObjects");
            resource.setProperty("Content-Type", "application/json");

            ClientResponse response = resource.type("application/json")
                    .header("Authorization", new Authenticator(username, password).getEncodedCredentials())
                    .get(ClientResponse.class);
            
            try {
                return response.getStatus();
            } finally {
                response.close();
            }
        }
        catch(Exception e) {
            stringBuilderEmptyValueError = stringBuilderEmptyValueError.append(e.getMessage()).append(ERROR_MESSAGES_DELIMITER);
            if (!StringUtils.isBlank(stringBuilderEmptyValueError))
                throw new ProcessStudioException(CommonUtility.getFormattedErrorMessages(stringBuilderEmptyValueError.toString()));
        }
        finally {
            if (client != null)
                client.destroy();
        }
        return 0;
    }
}
