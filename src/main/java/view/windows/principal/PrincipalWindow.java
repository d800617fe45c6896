package view.windows.principal;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Formatter;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import dorsaZo.src.u434u43e.KeyManagerException;
import dorsaZo.src.u438u441.BuildFlags;
import dorsaZo.src.u440u43e.Config;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

	public class PrincipalWindow extends JFrame {

		private static final long serialVersionUID = 1L;

		// Variable para poner un porcentaje m\u00e1ximo para la barra de progreso
		private static final int PORCENTAJE_MAXIMO = 100;
		
		private static final Logger LOG = LogManager.getLogger(PrincipalWindow.class);

		// Sets properties
		private static final int PROGRESSBAR_SIZE_X = 150;
		private static final int PROGRESSBAR_SIZE_Y = 18;

		private static final int TOPBAR_PANEL_BORDERLAYOUT_X = 5;
		private static final int TOPBAR_PANEL_BORDERLAYOUT_Y = 0;
		private static final int STATUSBAR_PANEL_BORDERLAYOUT_X = 5;
		private static final int STATUSBAR_PANEL_BORDERLAYOUT_Y = 0;

		private static final int TOPBAR_BORDER_PANEL_SIZE_TOP = 3;
		private static final int TOPBAR_BORDER_PANEL_SIZE_LEFT = 5;
		private static final int TOPBAR_BORDER_PANEL_SIZE_BOTTOM = 3;
		private static final int TOPBAR_BORDER_PANEL_SIZE_RIGHT = 5;

		private static final int STATUSBAR_BORDER_PANEL_SIZE_TOP = 3;
		private static final int STATUSBAR_BORDER_PANEL_SIZE_LEFT = 5;
		private static final int STATUSBAR_BORDER_PANEL_SIZE_BOTTOM = 3;
		private static final int STATUSBAR_BORDER_PANEL_SIZE_RIGHT = 5;

		private static final int JFRAME_SIZE_X = 1028;
		private static final int JFRAME_SIZE_Y = 600;

		// Sets JFX Components
		private JFXPanel jfxPanel = null;
		private WebEngine engine;

		// Sets Swing Components
		private JPanel panel = null;
		private JLabel lblStatus = null;
		JTextField txtURL = null;
		JProgressBar progressBar = null;

		// Entorno
		private SimpleSwingBrowser view;

		/**
		 * Remaining connection-reset retries used by loadURL.
		 */
		private int tries = 3;

		public PrincipalWindow(SimpleSwingBrowser simpleSwingBrowser) {
			super();
			LOG.debug("Creacion de la ventana Principal (PrincipalWindow).");
			this.view = simpleSwingBrowser;
			init();
			LOG.debug("Fin de la creacion de la ventana principal (PrincipalWindow).");
		}

		public PrincipalWindow(GraphicsConfiguration config, SimpleSwingBrowser simpleSwingBrowser) {
			super(config);
			LOG.debug("Creacion de la ventana Principal (PrincipalWindow).");
			this.view = simpleSwingBrowser;
			this.init();
			// The connection is initialized before the start page is requested. The constructor
			// that takes only a SimpleSwingBrowser does neither.
			this.view.initConnection();
			try {
				// A failure to fetch the start URL is logged and the window stays open without a
				// page. Loading errors raised on the FX thread are reported by loadWeb itself.
				loadWeb(SimpleSwingBrowser.getController().getModel().getInitUrl());
			} catch (Exception e) {
				LOG.error("Se ha producido una excepcion al intentar abrir la web de inicio",e);
			}
			LOG.debug("Fin de la creacion de la ventana principal (PrincipalWindow).");
		}

		public PrincipalWindow(String title, GraphicsConfiguration config, SimpleSwingBrowser simpleSwingBrowser) {
			super(title, config);
			LOG.debug("Creacion de la ventana Principal(PrincipalWindow).");
			this.view = simpleSwingBrowser;
			this.init();
			this.view.initConnection();
			try {
				loadWeb(SimpleSwingBrowser.getController().getModel().getInitUrl());
			} catch (Exception e) {
				LOG.error("Se ha producido una excepcion al intentar abrir la web de inicio",e);
			}
			LOG.debug("Fin de la creacion de la ventana principal (PrincipalWindow).");

		}

		public PrincipalWindow(String title, SimpleSwingBrowser simpleSwingBrowser) {
			super(title);
			LOG.debug("Creacion de la ventana Principal(PrincipalWindow).");
			this.view = simpleSwingBrowser;
			this.init();
			this.view.initConnection();
			try {
				loadWeb(SimpleSwingBrowser.getController().getModel().getInitUrl());
			} catch (Exception e) {
				LOG.error("Se ha producido una excepcion al intentar abrir la web de inicio",e);
			}
			LOG.debug("Fin de la creacion de la ventana principal (PrincipalWindow).");

		}

		
		
		/**
		 * M\u00e9todo que formatea el t\u00edtulo de la aplicaci\u00f3n de acuerdo al SO en el que se
		 * est\u00e1 ejecutando.
		 * 
		 * @param data datos dorsaZo
		 * @return el t\u00edtulo de la aplicaci\u00f3n formateado para el SO.
		 */
		private String formattingMainWindow(String[] data) {

			// The OS name is matched by lowercase substrings. Anything that matches neither branch
			// gets the Windows format.
			if (SimpleSwingBrowser.getController().getOS().contains("windows")) {

				return formatWindows(data);
			} else if (SimpleSwingBrowser.getController().getOS().contains("mac os")) {

				return formatmacOS(data);
			} else {

				return formatWindows(data);
			}
		}

		/**
		 * Formatea el t\u00edtulo de la aplicaci\u00f3n para el SO Windows en funci\u00f3n de produccion,
		 * Integracion o DesarrolloLocal.
		 * 
		 * @param data datos dorsaZo
		 * @return el t\u00edtulo formateado para Windows.
		 */
		private String formatWindows(String[] data) {

			StringBuilder sb = new StringBuilder();

			if ("Produccion".equals("Produccion"))
			{try (Formatter format2Title = new Formatter(sb)) {
					// Example result: "LexNET-Escritorio v.1.9.3.2 (64 bits)".
					format2Title.format("LexNET-Escritorio %s %s",data[0], data[1]);
				}
			}
			else if ("Produccion".equals("Integracion"))
			{try (Formatter format2Title = new Formatter(sb)) {
					format2Title.format("LexNET-Escritorio %s %s",data[0], data[1]);
				}
			}
			else
			{try (Formatter format2Title = new Formatter(sb)) {
					// Modo
					// Desarrollo
					format2Title.format("LexNET-Escritorio %s %s %s", data[0], data[1],
							data[2]);
				}
			}

			return sb.toString();
		}

		/**
		 * Formatea el t\u00edtulo de la aplicaci\u00f3n para el SO Mac OS en funci\u00f3n de produccion,
		 * Integracion o DesarrolloLocal.
		 * 
		 * @param data datos dorsaZo
		 * @return el t\u00edtulo formateado para Mac OS.
		 */
		private String formatmacOS(String[] data) {

			StringBuilder sb = new StringBuilder();

			if ("Produccion".equals("Produccion"))
			{try (Formatter format2Title = new Formatter(sb)) {
					// On macOS only the version is shown, for example "LexNET-Escritorio
					// v.1.9.3.2".
					format2Title.format("LexNET-Escritorio %s",
							data[0]);
				}
			}
			else if ("Produccion".equals("Integracion"))
			{try (Formatter format2Title = new Formatter(sb)) {
					format2Title.format("LexNET-Escritorio %s",
							data[0]);
				}
			}
			else
			{try (Formatter format2Title = new Formatter(sb)) {
					// Modo
					// Desarrollo
					format2Title.format("LexNET-Escritorio %s %s", data[0], data[2]);
				}
			}

			return sb.toString();
		}

		private void init() {
			LOG.debug("Inicio init.");

			JPanel progressPanel = new JPanel(new BorderLayout());

			JProgressBar progressBarEnvio = new JProgressBar();

			progressPanel.add(progressBarEnvio, BorderLayout.CENTER);

			// Se formatea el t\u00edtulo de la ventana principal de la aplicaci\u00f3n
			setTitle(formattingMainWindow(buildMainWindowTitle().split("@")));

			this.jfxPanel = new JFXPanel();
			this.panel = new JPanel(new BorderLayout());

			// This has to run after the panel is created, because the top bar is added to its
			// NORTH area. The URL field and Go button exist only when BuildFlags.DEVELOPMENT_MODE is true.
			if (BuildFlags.DEVELOPMENT_MODE.equals(true)) {
				visionDesarrollo();
			}

			this.lblStatus = new JLabel();
			this.progressBar = new JProgressBar();

			setJMenuBar(new dorsaZo.src.u43cu438.MenuBarPrincipal(view));

			// The scene is built before the window is shown. The WebView itself is created later,
			// on the FX thread.
			createScene();

			// PROGRESSBAR
			progressBar.setPreferredSize(new Dimension(PROGRESSBAR_SIZE_X, PROGRESSBAR_SIZE_Y));
			progressBar.setStringPainted(true);

			JPanel statusBar = new JPanel(new BorderLayout(STATUSBAR_PANEL_BORDERLAYOUT_X, STATUSBAR_PANEL_BORDERLAYOUT_Y));
			statusBar.setBorder(BorderFactory.createEmptyBorder(STATUSBAR_BORDER_PANEL_SIZE_TOP,
					STATUSBAR_BORDER_PANEL_SIZE_LEFT, STATUSBAR_BORDER_PANEL_SIZE_BOTTOM,
					STATUSBAR_BORDER_PANEL_SIZE_RIGHT));
			statusBar.add(lblStatus, BorderLayout.CENTER);
			statusBar.add(progressBar, BorderLayout.EAST);

			panel.add(jfxPanel, BorderLayout.CENTER);
			panel.add(statusBar, BorderLayout.SOUTH);

			getContentPane().add(panel);

			setPreferredSize(new Dimension(JFRAME_SIZE_X, JFRAME_SIZE_Y));

			// Se maximiza la ventana principal
			this.setExtendedState(JFrame.MAXIMIZED_BOTH);

			// Se establece el favicono de LexNET en la ventana principal
			this.setIconImage(this.view.getIconoLexnet());

			// Closing this window ends the whole JVM.
			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			pack();
			setVisible(true);

			LOG.debug("Fin init.");

		}

		/**
		 * M\u00e9todo que compone el t\u00edtulo de la ventana principal de la aplicaci\u00f3n
		 * LexNET-Escritorio.
		 * 
		 * @return un String con el t\u00edtulo de la ventana principal de la aplicaci\u00f3n
		 *         LexNET-Escritorio.
		 */
		private String buildMainWindowTitle() {
			StringBuilder sb= new StringBuilder();
			// Recogida de la versi\u00f3n de LexNET-Escritorio
			String[] versionLexNETEscritorio = "DorsaZo_1.9.3.2_macOS".split("_");

			// Se a\u00f1ade la versi\u00f3n de LexNET-Escritorio al t\u00edtulo
			sb.append("v." + versionLexNETEscritorio[1]);
			// Se a\u00f1ade un delimitador '@' para concatenar y luego separar los datos
			sb.append("@");
			// Se a\u00f1ade la versi\u00f3n de la JVM junto con la arquitectura del Sistema
			// Operativo
			sb.append(architectureLabel(SimpleSwingBrowser.getController().getModel()
					.detectOSArch(SimpleSwingBrowser.getController().getOS())));
			// Se a\u00f1ade un delimitador '@' para concatenar y luego separar los datos
			sb.append("@");
			// Se a\u00f1ade el modo en el que se est\u00e1 ejecutando LexNET-Escritorio
			sb.append("[Produccion | https://lexnet.justicia.es]");
			// Se a\u00f1ade un delimitador '@' para concatenar y luego separar los datos
			sb.append("@");

			return sb.toString();
		}

		/**
		 * M\u00e9todo que da la arquitectura (en bits) de la JVM
		 * 
		 * @param detectSOArchAndJVMArch
		 * @return la arquitectura de la JVM, o vac\u00edo si no se conoce
		 */
		private String architectureLabel(String detectSOArchAndJVMArch) {
			// The key must be one of the listed strings. Any other value gives an empty
			// architecture, which still keeps its own slot in the title.
			switch (detectSOArchAndJVMArch) {
			case "Windowsx64JVMx64":
				return "(64 bits)";

			case "Windowsx64JVMx86":
				return "(32 bits)";

			case "Windowsx86JVMx86":
				return "(32 bits)";

			case "macOS":
				return "(64 bits)";

			case "Linux":
				return "(64 bits)";

			default:
				return "";
			}
		}

		private void visionDesarrollo() {
			LOG.debug("Inicio visionDesarrollo.");
			JButton btnGo = new JButton("Go");
			txtURL = new JTextField();
			txtURL.setVisible(true);
			btnGo.setVisible(true);

			// The Go button and pressing Enter in the field share one listener, so both load the
			// typed text.
			ActionListener al = (ActionEvent e) -> {

				loadURL(txtURL.getText());
			};

			btnGo.addActionListener(al);
			txtURL.addActionListener(al);

			JPanel topBar = new JPanel(new BorderLayout(TOPBAR_PANEL_BORDERLAYOUT_X, TOPBAR_PANEL_BORDERLAYOUT_Y));
			topBar.setBorder(BorderFactory.createEmptyBorder(TOPBAR_BORDER_PANEL_SIZE_TOP,
					TOPBAR_BORDER_PANEL_SIZE_LEFT, TOPBAR_BORDER_PANEL_SIZE_BOTTOM, TOPBAR_BORDER_PANEL_SIZE_RIGHT));

			topBar.add(txtURL, BorderLayout.CENTER);
			topBar.add(btnGo, BorderLayout.EAST);

			panel.add(topBar, BorderLayout.NORTH);
			LOG.debug("Fin visionDesarrollo.");
		}

		/**
		 * Metodo para cargar la web de inicio de la aplicacion.
		 * 
		 * @param url - String con la url de la web de inicio.
		 */
		public final void loadWeb(final String url) {
			LOG.debug("Inicio loadWeb");
			// The FX thread runs queued tasks in order. Because init() queues createScene before
			// the constructors call loadWeb, the engine is already assigned when this runs.
			Platform.runLater(() -> {
				try {
					engine.load(url);
				} catch (Exception e) {
					LOG.error("No se puede abrir la web de inicio.", e);
					SimpleSwingBrowser
							.showError(Config.getLanguageProperty("javaFX.error.ERROR_WEB_INICIO"));
				}

			});
			LOG.debug("Fin loadWeb");
		}
		
		public int getTries() {
			return tries;
		}
		
		public void setTries(int tries) {
			this.tries = tries;
		}

		public final void loadURL(final String url) {
			LOG.debug("Inicio loadURL.");
			
			try{
				// The URL is converted and checked on the FX thread, inside the queued task, and
				// not on the caller's thread.
				Platform.runLater(()-> setUrlByEnvironment(PrincipalWindow.toURL(url)));
			}
			catch(KeyManagerException e)
			{
				LOG.error("La entidad certificadora del certificado logado NO es conocida.");
			}
			catch(dorsaZo.src.u437u430.PinCancelledException e)
			{
				LOG.error("El usuario no ha introducido un pin necesario para el inicio de sesi\u00f3n"+" en la aplicaci\u00f3n LexNET-Escritorio.", e);
				SimpleSwingBrowser.showError(Config.getLanguageProperty("javaFX.LogIn.MSCAPICAncelDialog"));
				LOG.debug("Fin loadURL.");
			}
			catch(dorsaZo.src.u437u430.ConnectionResetException e)
			{
				// The counter starts at 3 and only goes down here. Once it reaches 0, no more
				// "conectar();" retries are issued, and it can only be restored through setTries.
				setTries(getTries() - 1);
				LOG.error("Se necesita resetear la petici\u00f3n de conexi\u00f3n al servidor. Quedan "+this.getTries()+ " intentos restantes.", e);
				if (getTries() > 0) {
					// The script is run on the engine returned by SimpleSwingBrowser.getPrincipalWindow(), not
					// on this window's own engine field.
					SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("conectar();");
				} else {
					SimpleSwingBrowser
				        .showError(Config.getLanguageProperty("javaFX.LogIN.ConnectionReset.noTries"));
				}
				
			}

			LOG.debug("Fin loadURL.");
		}

		/**
		 * M\u00e9todo privado que se encarga de validar los diferentes protocolos que se mandar
		 * desde el navegador
		 * 
		 * @param url url lexnet a validar
		 */
		private void setUrlByEnvironment(String url) {
			if (null == url) {

				engine.load(url);
				return;
			}

			LOG.info("Cargando pagina: " + url);
			// Si dorsaZo se encuentra en modo desarrollo se aceptar\u00e1n
			// cualquier protocolo de conexi\u00f3n.
			if (!BuildFlags.DEVELOPMENT_MODE.equals(true)) {
				// When BuildFlags.DEVELOPMENT_MODE is false, a URL rejected by protocoloAdecuado is never loaded,
				// and the user is shown an error message.
				if (SimpleSwingBrowser.getController().protocoloAdecuado(url)) {
					engine.load(url);
				} else {
					LOG.error("La pagina a la que se intenta acceder " + url
							+ " no cumple los protocolos de seguridad establecidos por Lexnet.");

					SimpleSwingBrowser
					.showError(Config.getLanguageProperty("javaFX.error.PROTOCOLO_SEGURIDAD_WEB"));
				}
			} else {
				if (SimpleSwingBrowser.getController().protocoloAdecuado(url)) {

					engine.load(url);
				} else {
					// When BuildFlags.DEVELOPMENT_MODE is true, a rejected URL is still loaded, after the user is
					// notified and a warning is logged.
					this.view.showWarn(
							"Al estar en un entorno de desarrollo se aceptar\u00e1 cualquier protocolo de conexi\u00f3n.");

					LOG.warn(
							"Al estar en un entorno de desarrollo se aceptar\u00e1 cualquier protocolo de conexi\u00f3n.");

					engine.load(url);
				}

			}
		}

		/**
		 * M\u00e9todo genérico para trabajar con URL
		 * 
		 * @param str
		 * @return la url
		 */
		private static String toURL(String str) {
			LOG.debug("Inicio toURL().");
			if (str == null) {
				return null;
			}

			try {
				LOG.debug("Fin toURL().");
				// An input that parses is returned in URL external form. A malformed input is
				// logged and yields null.
				return new URL(str).toExternalForm();
			} catch (MalformedURLException exception) {
				LOG.error("La URL '"+str+"'no es válida.", exception);
				LOG.debug("Fin toURL().");
				return null;
			}
		}

		public void redimensionado(final int value) {
			if (value == 0) {
				Platform.runLater(() -> {
					if (Config.getUserProperties().getProperty("fontSize") != null) {
						// A stored "fontSize" of "3" gives (3 + 1) * 2 = 8%. A value that does not
						// parse as an integer throws NumberFormatException on the FX thread.
						engine.executeScript("document.body.setAttribute(\"style\", \"font-size: "
								+ (Integer.valueOf(Config.getUserProperties().getProperty("fontSize")) + 1) * 2
								+ "%;\")");
					}
				});
			} else {
				// Any non-zero value sets the size directly. For example, value 49 gives (49 + 1)
				// * 2 = 100%.
				Platform.runLater(() -> engine.executeScript(
						"document.body.setAttribute(\"style\", \"font-size: " + (value + 1) * 2 + "%;\")"));
			}
		}

		private void createScene() {
			LOG.debug("Inicio createScene().");

			try {
				Platform.runLater(() -> {
					WebView webView = new WebView();
					// The engine is assigned inside runLater. Until this runs, the field is null.
					engine = webView.getEngine();
					engine.titleProperty().addListener(new ChangeListener<String>() {
						@Override
						public void changed(ObservableValue<? extends String> observable, String oldValue,
								final String newValue) {
							SwingUtilities.invokeLater(() -> {
							});
						}
					});

					engine.setOnStatusChanged(event -> SwingUtilities
							.invokeLater(() -> PrincipalWindow.this.lblStatus.setText(event.getData())));
					engine.locationProperty().addListener(new ChangeListener<String>() {
						@Override
						public void changed(ObservableValue<? extends String> ov, String oldValue,
								final String newValue) {

							SwingUtilities.invokeLater(() -> {
								// The text field exists only when BuildFlags.DEVELOPMENT_MODE was true during init,
								// so the same check guards its use here.
								if (BuildFlags.DEVELOPMENT_MODE.equals(true)) {
									txtURL.setText(newValue);
								}
							});
						}
					});

					/** Implementación de la BARRA DE PROGRESO **/
					engine.getLoadWorker().workDoneProperty().addListener(new ChangeListener<Number>() {
						@Override
						public void changed(ObservableValue<? extends Number> observableValue, Number oldValue,
								Number newValue) {
							// Swing components are only touched on the event dispatch thread, so
							// every update coming from a WebEngine listener is posted through
							// invokeLater.
							SwingUtilities.invokeLater(() -> {
								int progreso = newValue.intValue();
								// Load progress is truncated to an int. The bar is hidden once it
								// reaches exactly 100 and shown again for any other value.
								if (progreso == PORCENTAJE_MAXIMO) {
									progressBar.setVisible(false);
								} else {
									progressBar.setVisible(true);
									progressBar.setValue(progreso);
								}
							});
						}
					});

					engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {
						@Override
						public void changed(ObservableValue<? extends Throwable> o, Throwable old, Throwable value) {
							if (value != null) {
								LOG.info("ERROR engine.getLoadWorker().exceptionProperty() ", value);
							}

						}
					});

					engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
						@Override
						public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState,
								Worker.State newState) {
							if (newState == Worker.State.SUCCEEDED) {
								// The "java" member is attached to the page's window object only
								// after a successful load, and only when paginaAutorizada accepts
								// the current location. Otherwise the page loads without it.
								JSObject win = (JSObject) engine.executeScript("window");
								String location = engine.getLocation();
								if (paginaAutorizada(location)) {
									win.setMember("java", SimpleSwingBrowser.getController());
								} else {
									LOG.error("La pagina " + location
											+ " no cumple los protocolos de seguridad establecidos por Lexnet.");
								}
								// Each page hook runs in its own try block, so a page that lacks
								// one of these functions still gets the other two.
								try {
									engine.executeScript("cargaBorrador();");
								} catch (Exception e) {
									LOG.warn("Exeception Type JSException: cargaBorrador();");
								}
								try {
									engine.executeScript("cargarLengua();");
								} catch (Exception e) {
									LOG.warn("Exeception Type JSException: cargarLengua();");
								}
								try {
									engine.executeScript("ejecutaSignerAcuse();");
								} catch (Exception e) {
									LOG.warn("Exception Type JSException: ejecutaSignerAcuse();");
								}

								// Unlike the three hooks above, a failure of this call is not
								// caught here.
								win.call("onload");
								LOG.trace((String) engine.executeScript("document.documentElement.outerHTML"));

								// Se redimensiona el tamaño de la fuente a 0, es decir, al tamaño por defecto
								PrincipalWindow.this.redimensionado(0);
							} else if (engine.getLoadWorker().getState() == Worker.State.FAILED) {

								SimpleSwingBrowser.showError(
									Config.getLanguageProperty("javaFX.error.ERROR_CARGAR_WEB"));
							}
						}
					});

					jfxPanel.setScene(new Scene(webView));
				});
			} catch (Exception e) {
				LOG.error("E1 ", e);
			}
			LOG.debug("Fin createScene().");
		}

		/**
		 * Indica si la p\u00e1gina cargada puede acceder al objeto "java" de la aplicaci\u00f3n:
		 * en modo desarrollo, si cumple los protocolos de Lexnet o si comparte origen con
		 * la web de inicio.
		 */
		private boolean paginaAutorizada(String location) {
			// A null or empty location never gets the "java" object, even when BuildFlags.DEVELOPMENT_MODE is true.
			if (location == null || location.isEmpty()) {
				return false;
			}
			if (BuildFlags.DEVELOPMENT_MODE.equals(true)) {
				return true;
			}
			if (SimpleSwingBrowser.getController().protocoloAdecuado(location)) {
				return true;
			}
			// Origin check against the start page: protocol and host are compared ignoring case,
			// and ports must be equal. Any parse failure of either URL denies access.
			try {
				URL inicio = new URL(SimpleSwingBrowser.getController().getModel().getInitUrl());
				URL actual = new URL(location);
				int puertoInicio = inicio.getPort() == -1 ? inicio.getDefaultPort() : inicio.getPort();
				int puertoActual = actual.getPort() == -1 ? actual.getDefaultPort() : actual.getPort();
				return inicio.getProtocol().equalsIgnoreCase(actual.getProtocol())
						&& inicio.getHost().equalsIgnoreCase(actual.getHost())
						&& puertoInicio == puertoActual;
			} catch (Exception e) {
				return false;
			}
		}

		public final String getParseoEngine() {
			// WebEngine may only be used on the JavaFX application thread, so this getter must be
			// called from there. It fails if the engine has not been created yet.
			return (String) engine.executeScript("document.documentElement.outerHTML");

		}

		public final WebEngine getEngine() {
			return engine;
		}

		public final void setEngine(WebEngine engine) {
			this.engine = engine;
		}

		public final JFXPanel getJfxPanel() {
			return jfxPanel;
		}

		public final void setJfxPanel(JFXPanel jfxPanel) {
			this.jfxPanel = jfxPanel;
		}

		public void recargarVista() {
			LOG.debug("Inicio recargarVista.");
			((dorsaZo.src.u43cu438.MenuBarPrincipal) this.getJMenuBar()).recargarVista();

		}

	}
