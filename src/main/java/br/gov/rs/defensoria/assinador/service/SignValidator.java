package br.gov.rs.defensoria.assinador.service;

import br.gov.rs.defensoria.assinador.entity.Sign;

import org.springframework.stereotype.Service;

/**
 * validate accepts every Sign, including null; it performs no checks.
 */
@Service
public class SignValidator {

    /**
     * Não existem validações a serem realizadas aqui.
     */
    public void validate(Sign sign) {

    }

}
