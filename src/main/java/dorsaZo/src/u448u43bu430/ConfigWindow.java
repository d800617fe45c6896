package dorsaZo.src.u448u43bu430;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import dorsaZo.src.u430.IncidenciasPanel;
import dorsaZo.src.u430.ProxyPanel;
import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 ************************************************************************************************
 *
 * <P>Clase que actua como ventana de configuracion, contiene pestanias de configuracion de </P>
 * <P>Proxy, Preferencias, Descargas e Incidencias.                                         </P>
 * <P>                                                                                      </P>
 *
 ************************************************************************************************
 */
public class ConfigWindow extends JDialog {
	
	private static final Logger LOG = LogManager.getLogger(ConfigWindow.class);
	/**
	 * A reference to this same dialog, stored for use inside the tab panels.
	 */
	private ConfigWindow window;
    private Properties properties;
    private SimpleSwingBrowser browser;
    
    
	public final SimpleSwingBrowser getBrowser() {
		return browser;
	}

	/**
	 * All of the construction happens here, and because the dialog is modal the constructor does
	 * not return until the window is closed.
	 */
	public ConfigWindow(Properties config, SimpleSwingBrowser vistaIn) {
		LOG.debug("Creando ventana de configuraci\u00f3n (ConfigWindow).");
		this.window = this;
		this.properties=config;
		this.browser=vistaIn;
		initialize();
		LOG.debug("Creada ventana de configuraci\u00f3n (ConfigWindow).");
	}

	private void initialize() {
		 LOG.debug("Inicio initialice().");
		 
	     // Título de la ventana de configuración.    
	     this.setTitle(Config.getLanguageProperty("configWindow.title"));
	     
	     // Distribución de los componentes.
	     this.setLayout(new BorderLayout());
	     
	     // The four tabs share the same properties object, so changes made in one are seen by the
	     // others.
	     final JTabbedPane pestanias = new JTabbedPane();
	                
	     // Panel que contiene el combo y los botones para la configuración del proxy.
	     final JPanel proxyPanel = new ProxyPanel(this.properties, this);
	     pestanias.addTab(Config.getLanguageProperty("configWindow.proxy"), proxyPanel);

	     // Panel que contiene el combo y los botones para la configuración de las preferencias.
	     final JPanel preferencesPanel = new dorsaZo.src.u430.PreferencesPanel(this.properties, this);
	     pestanias.addTab(Config.getLanguageProperty("configWindow.preferencias"), preferencesPanel);
	     
	     // Panel que contiene el combo y los botones para la configuración de las Descargas.
	     final JPanel descargasPanel = new dorsaZo.src.u430.DownloadPanel(this.properties, this);
	     pestanias.addTab(Config.getLanguageProperty("configWindow.descargas"), descargasPanel);

	     // Panel que contiene el combo y los botones para el envío de incidencias.
	     final JPanel incidenciasPanel = new IncidenciasPanel(this.properties, this);
	     pestanias.addTab(Config.getLanguageProperty("configWindow.incidencias"), incidenciasPanel);
	     
	     this.add(pestanias, BorderLayout.CENTER);
	     
	     // A null browser throws a NullPointerException here, once the tabs have already been
	     // built.
	     this.setIconImage(this.browser.getIconoLexnet());
	     this.setModal(true);
	     // Packing must come before positioning, so the window is placed using its final size.
	     this.pack();
	     dorsaZo.src.u43du43e.WindowUtils.locateRelativeTo(this, SimpleSwingBrowser.getPrincipalWindow());	     
	     // This call blocks until the dialog is closed, because the window was made modal above.
	     this.setVisible(true);
	     LOG.debug("Fin initialice().");
	}	
}
