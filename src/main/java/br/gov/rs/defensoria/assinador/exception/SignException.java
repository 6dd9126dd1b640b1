/*
 * Signing failure with an optional error code; the cause-only constructor leaves the code null and
 * copies the cause's message into the description.
 */
package br.gov.rs.defensoria.assinador.exception;

public class SignException extends BaseException {


    private static final long serialVersionUID = -7520811160262021875L;

    private String code;

    public SignException(String code, String description, Throwable throwable){
        super(description, throwable);
        this.code = code;
    }

    public SignException(Exception e) {
        super(e);
    }

    public String getCode() {
        return code;
    }
}
