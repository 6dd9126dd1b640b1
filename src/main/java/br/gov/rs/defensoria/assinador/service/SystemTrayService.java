/*
 * Puts an icon with a "Fechar" menu in the system tray once Spring has built the bean, with
 * ExitActionListener handling the menu item. The bean is itself the TrayIcon it registers.
 */
package br.gov.rs.defensoria.assinador.service;

import br.gov.rs.defensoria.assinador.controllers.ExitActionListener;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;

@Service
public class SystemTrayService extends TrayIcon {

    private static final String ICONE_PATH = "";
    private static final String TOOLTIP = "Assinador de Documentos";

    private final MenuItem menuItemExit = new MenuItem("Fechar");
    private PopupMenu popup = new PopupMenu();
    /**
     * getSystemTray runs while the bean is constructed and throws UnsupportedOperationException
     * where the platform has no tray.
     */
    private SystemTray tray = SystemTray.getSystemTray();

    public SystemTrayService() {
        super(createImage(ICONE_PATH, TOOLTIP), TOOLTIP);
    }

    /**
     * Construção do menu e registro do ícone na bandeja do sistema
     */
    @PostConstruct()
    private void setup() throws AWTException {
        menuItemExit.addActionListener(new ExitActionListener());
        popup.add(menuItemExit);

        setPopupMenu(popup);
        // The popup is attached before registration, so the icon appears with its menu; add throws
        // AWTException if the tray refuses it.
        tray.add(this);
    }

    protected static Image createImage(String path, String description) {
        // Ignores both arguments and loads assinatura.png through the class loader.
        return Toolkit.getDefaultToolkit().getImage(SystemTrayService.class.getClassLoader().getResource("assinatura.png"));
    }

}
