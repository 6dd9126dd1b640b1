/*
 * Action listener that terminates the whole JVM with exit status 0 whenever it fires.
 */
package br.gov.rs.defensoria.assinador.controllers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ExitActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        System.exit(0);
    }

}
