/*
 * Carries an error message and an optional code for a response body; the one-argument constructor
 * leaves the code null.
 */
package br.gov.rs.defensoria.assinador.entity;

/**
 * Error response body.
 */
public class Erro {

    private String message;

    private String code;

    public Erro(String message) {
        this.message = message;
    }

    public Erro(String message, String code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
