/*
 * Exception carrying the HTTP status and error code that ExceptionsHandler sends back to the
 * client, plus a developer message for diagnosis.
 */
package br.gov.rs.defensoria.assinador.exception;

import org.springframework.http.HttpStatus;

public class RestException extends BaseException{

    private static final long serialVersionUID = 6629473693382682165L;

    private HttpStatus httpStatus;
    private String code;
    private String developerMessage;


    public RestException(HttpStatus httpStatus, String code, String description, String developerMessage){
        super(description);
        this.httpStatus = httpStatus;
        this.code = code;
        this.developerMessage = developerMessage;
    }

    public RestException(HttpStatus httpStatus, String code, String description){
        this(httpStatus, code, description, null);
        // This runs after the four-argument constructor, so the developer message becomes
        // BaseException's summary of the description and creation time rather than null.
        this.developerMessage = super.toString();
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public String getCode() {
        return code;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }
}
