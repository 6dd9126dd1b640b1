/*
 * Response body of the signing endpoints; its content stays null when signing is simulated.
 */
package br.gov.rs.defensoria.assinador.entity;

public class Signed {

    private String signedContent;

    public String getSignedContent() {
        return signedContent;
    }

    public void setSignedContent(String signedContent) {
        this.signedContent = signedContent;
    }
}
