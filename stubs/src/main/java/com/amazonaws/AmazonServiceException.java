// Stand-in for the AWS SDK for Android (com.amazonaws:aws-android-sdk-core).
// It records what it is given and sends nothing.
package com.amazonaws;

/**
 * This stub keeps only message, code, status, service and request id. The SDK's class also carries
 * an error type through getErrorType and setErrorType, which is absent here.
 */
public class AmazonServiceException extends AmazonClientException {

    private String errorMessage;
    private String errorCode;
    private int statusCode;
    private String serviceName;
    private String requestId;

    public AmazonServiceException(String errorMessage) {
        super(null);
        this.errorMessage = errorMessage;
    }

    public AmazonServiceException(String errorMessage, Exception cause) {
        super(null, cause);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getMessage() {
        return getErrorMessage() + " (Service: " + getServiceName() + "; Status Code: " + getStatusCode()
                + "; Error Code: " + getErrorCode() + "; Request ID: " + getRequestId() + ")";
    }
}
