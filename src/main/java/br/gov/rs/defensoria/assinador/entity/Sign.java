package br.gov.rs.defensoria.assinador.entity;

/**
 * Request body. content holds the Base64 of the bytes to sign.
 */
public class Sign {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
