package br.gov.rs.defensoria.assinador.entity;

/**
 * Error response body.
 */
public class Erro {

    private String message;

    public Erro(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
