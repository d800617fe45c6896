package dorsaZo.src.u43cu438;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import dorsaZo.src.u43bu435u441u443.IncidenciaWindow;
import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Clase encargada de crear la barra de menu del navegador.
 *
 */
@SuppressWarnings("serial")
public class MenuBarPrincipal extends JMenuBar {
	private static final Logger LOG = LogManager.getLogger(MenuBarPrincipal.class);
	SimpleSwingBrowser view;

	/**
	 * 
	 * Constructor que inicia la barra de menu.
	 * 
	 * @param vista ventana del navegador.
	 * 
	 * @see init()
	 * 
	 */
	public MenuBarPrincipal(SimpleSwingBrowser vista) {
		LOG.debug("Creando la barra de menu (MenuBarPrincipal).");
		this.view = vista;
		init();
		LOG.debug("Creada la barra de menu (MenuBarPrincipal).");
	}

	/**
	 * Metodo que crea la estructura de la barra de menu.
	 * 
	 * -Menu
	 * --Preferencias
	 * --(separador)
	 * --Informe de incidencia
	 * -Ayuda 
	 * --AcercaDe  
	 * 
	 */
	private void init() {
		LOG.debug("Inicio init().");

		MenuListener listener = new MenuListener();

		JMenu menu = new JMenu(Config.getLanguageProperty("Menu_titulo"));
		menu.setMnemonic(KeyEvent.VK_M);

		JMenuItem configuracion = new JMenuItem(Config.getLanguageProperty("Menu_preferencias"));
		configuracion.addActionListener(listener);
		configuracion.setMnemonic(KeyEvent.VK_C);
		menu.add(configuracion);

		menu.addSeparator();

		JMenuItem incidencia = new JMenuItem(Config.getLanguageProperty("Menu_incidencia"));
		incidencia.addActionListener(listener);
		incidencia.setMnemonic(KeyEvent.VK_I);
		menu.add(incidencia);

		this.add(menu);

		JMenu menuAyuda = new JMenu(Config.getLanguageProperty("Menu_ayuda"));
		menuAyuda.setMnemonic(KeyEvent.VK_A);

		JMenuItem acercaDe = new JMenuItem(Config.getLanguageProperty("Menu_acercaDe"));
		acercaDe.addActionListener(listener);
		acercaDe.setMnemonic(KeyEvent.VK_D);
		menuAyuda.add(acercaDe);

		this.add(menuAyuda);
		LOG.debug("Fin init().");
	}

	/**
	 * Clase encargada de controlar la accion de los elementos de la barra de menu.
	 * 
	 *
	 */
	class MenuListener implements ActionListener {

		/**
		 * Metodo que controla la accion de los elementos de la barra de menu.
		 * 
		 * -Preferencias: Lanza la ventana de configuracion de la aplicacion.
		 * 
		 * -IncidenciaWindow: Captura pantalla y el estado de la pagina y lanza una ventana de incidencia de lexNET.
		 * 
		 * -AcercaDe: Lanza la ventana Acerca de.
		 * 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			LOG.info("Recibida la orden de: " + e.getActionCommand());
			String selected = e.getActionCommand();

			// Items are matched on their current translated text, so after a language change
			// recargarVista() must have run for these comparisons to match.
			if (selected.equals(Config.getLanguageProperty("Menu_preferencias")))
				new dorsaZo.src.u448u43bu430.ConfigWindow(Config.getUserProperties(), view);

			if (selected.equals(Config.getLanguageProperty("Menu_incidencia"))) {
				// Order matters: folders are prepared and page state is taken before the
				// screenshot, and all of it happens before the modal incidence window opens and
				// blocks.
				SimpleSwingBrowser.getController().defaultFolders();
				SimpleSwingBrowser.getController().getModel().createHtml(); 
				// The capture uses the main window's current width and height.
				SimpleSwingBrowser.getController().getModel().captureScreen(SimpleSwingBrowser.getPrincipalWindow().getWidth(),
						SimpleSwingBrowser.getPrincipalWindow().getHeight()); 
				new IncidenciaWindow(Config.getUserProperties(), view);
			}

			if (selected.equals(Config.getLanguageProperty("Menu_acercaDe")))
				new dorsaZo.src.u43du435.AboutDialog(SimpleSwingBrowser.getPrincipalWindow(), "Acerca de LexNET-Escritorio", view);
		}
	}

	/**
	 * Metodo que recarga los idiomas de la barra de menu.
	 */
	public void recargarVista() {
		LOG.debug("Inicio recargarVista().");
		// Items are found by position: menu 0 holds Preferencias at 0, the separator at 1 and
		// Informe de incidencia at 2; menu 1 holds AcercaDe at 0. Reordering init() breaks these
		// casts.
		this.getMenu(0).setText(Config.getLanguageProperty("Menu_titulo"));
		((JMenuItem) this.getMenu(0).getMenuComponent(0)).setText(Config.getLanguageProperty("Menu_preferencias"));
		((JMenuItem) this.getMenu(0).getMenuComponent(2)).setText(Config.getLanguageProperty("Menu_incidencia"));

		this.getMenu(1).setText(Config.getLanguageProperty("Menu_ayuda"));
		((JMenuItem) this.getMenu(1).getMenuComponent(0)).setText(Config.getLanguageProperty("Menu_acercaDe"));
		LOG.debug("Fin recargarVista().");
	}
}
