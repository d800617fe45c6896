import controller.Controller;

import javax.swing.SwingUtilities;

import model.Model;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

public final class DorsaZo {
	private static final Logger LOG = LogManager.getLogger(DorsaZo.class);

	public static void main(final String[] args) {
		// Swing components must be built on the event dispatch thread, so startup is queued there
		// rather than run on the main thread.
		SwingUtilities.invokeLater(MainRunnable.INSTANCE);
	}

	private DorsaZo() {
	}

	static void startApplication() {
		try {
			// Se imprime informacion acerca del usuario
			LOG.printf(Level.INFO, "Inicio lexNET-Escritorio con estas propiedades del usuario: %n"
					+ "-> Sistema Operativo del usuario: " + System.getProperty("os.name") + "%n"
					+ "-> Versión Java del usuario: " + System.getProperty("java.version") + "["
					+ System.getProperty("os.arch") + "]" + "%n" + "-> Versión de la aplicación: "
					+ "DorsaZo_1.9.3.2_macOS");

			// Se crea el nucleo
			LOG.info("Iniciando la creacion del modelo.");
			// The model exists before the version check, so it is created even when the Java
			// version is rejected and no view follows.
			final Model model = new Model();

			// Comprobamos si la version de Java del usuario es compatible con
			// la aplicacion
			if (dorsaZo.src.u441u442u430.SystemUtils.controlVersionJava()) {
				// Se crea el controlador de eventos
				LOG.info("Iniciando la creacion del controlador.");
				final Controller controller = new Controller(model);
				// Se crea el Frame de la UI
				LOG.info("Iniciando la creacion de la vista.");
				final SimpleSwingBrowser view = new SimpleSwingBrowser(controller);

				LOG.info("Cargando la vista en el modelo.");
				// The view can only be handed to the model after it exists, and the view in turn
				// needs the controller, which needs the model; this fixes the creation order.
				model.setView(view);

				view.initConnection();
				view.initSSL(1, null);

			} else {
				LOG.error("La versión de Java del usuario no es compatible con la aplicación");
			}
		} catch (final Exception e) {
			// Any startup exception is logged and swallowed, so the event thread keeps running
			// with no window shown.
			LOG.fatal(e);
		}
	}
}
