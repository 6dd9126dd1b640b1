package br.gov.rs.defensoria.assinador.controllers;

import br.gov.rs.defensoria.assinador.entity.Erro;
import br.gov.rs.defensoria.assinador.exception.RestException;
import br.gov.rs.defensoria.assinador.exception.SignException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring picks the most specific matching handler, so the Exception handler only receives what the
 * other two do not.
 */
@ControllerAdvice
public class ExceptionsHandler {


    /**
     * Answers with the HttpStatus and the code carried by the RestException.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<Erro> handlerRestException(RestException e){
        return new ResponseEntity<>(new Erro(e.getMessage(), e.getCode()), e.getHttpStatus());
    }


    @ExceptionHandler(SignException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public Erro handlerSignException(SignException e){
        return new Erro(e.getMessage());
    }


    /**
     * The body holds getMessage(), which is null for exceptions built from a bare cause.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public Erro handlerDefaultException(Exception e){
        return new Erro(e.getMessage());
    }
}
