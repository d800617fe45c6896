package view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Ayudas de los tests para encontrar y manejar las ventanas del programa. */
public final class Ventanas {

	private Ventanas() {
	}

	/** Espera (20 s como mucho) a un diálogo visible cuyo título o texto contenga el dado. */
	public static JDialog dialogo(final String texto) throws Exception {
		// Matches the title or any label, button or text field text in the dialog.
		return dialogo(texto, d -> (d.getTitle() + textos(d)).contains(texto));
	}

	public static JDialog dialogo(final String nombre, final Predicate<JDialog> condicion) throws Exception {
		// 200 tries with a 100 ms sleep give about 20 s. The window list is read on the Swing
		// thread.
		for (int i = 0; i < 200; i++) {
			final JDialog d = enEdt(() -> {
				for (final Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && condicion.test((JDialog) w)) {
						return (JDialog) w;
					}
				}
				return null;
			});
			if (d != null) {
				return d;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No aparece el diálogo «" + nombre + "»");
	}

	/** Espera (20 s como mucho) a que la ventana se cierre. */
	public static void cerrada(final Window w) throws Exception {
		// Same 200 × 100 ms bound. The last check after the loop decides whether the test fails.
		for (int i = 0; i < 200 && enEdt(w::isShowing); i++) {
			Thread.sleep(100);
		}
		if (enEdt(w::isShowing)) {
			throw new AssertionError("La ventana sigue abierta: " + w);
		}
	}

	/** Textos de etiquetas, botones y campos del contenedor. */
	public static String textos(final Component c) {
		final StringBuilder sb = new StringBuilder();
		// A null text is appended as "null".
		if (c instanceof JLabel) {
			sb.append(((JLabel) c).getText()).append('\n');
		} else if (c instanceof AbstractButton) {
			sb.append(((AbstractButton) c).getText()).append('\n');
		} else if (c instanceof JTextComponent) {
			sb.append(((JTextComponent) c).getText()).append('\n');
		}
		if (c instanceof Container) {
			for (final Component h : ((Container) c).getComponents()) {
				sb.append(textos(h));
			}
		}
		return sb.toString();
	}

	/** El primer componente del tipo dado que cumple la condición. */
	public static <T> T buscar(final Component c, final Class<T> tipo, final Predicate<T> condicion) {
		// Depth-first search that checks the component itself before its children. Returns null
		// when nothing matches.
		if (tipo.isInstance(c) && condicion.test(tipo.cast(c))) {
			return tipo.cast(c);
		}
		if (c instanceof Container) {
			for (final Component h : ((Container) c).getComponents()) {
				final T t = buscar(h, tipo, condicion);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Todos los componentes del tipo dado, en el orden del contenedor. */
	public static <T> List<T> todos(final Component c, final Class<T> tipo) {
		final List<T> lista = new ArrayList<>();
		// The condition records each match and returns false, because ArrayList.add always returns
		// true. The search therefore never stops early and visits every component.
		buscar(c, tipo, t -> !lista.add(t));
		return lista;
	}

	/** Pulsa el botón con ese texto (en el hilo de Swing, sin esperar: puede abrir un modal). */
	public static void pulsar(final Component c, final String texto) {
		final AbstractButton b = buscar(c, AbstractButton.class, x -> texto.equals(x.getText()));
		if (b == null) {
			throw new AssertionError("No hay botón «" + texto + "»");
		}
		// Returns before the click runs, so callers wait with dialogo or cerrada.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Carga el HTML en la ventana principal y espera a que acabe la carga. */
	public static void cargar(final String html) throws Exception {
		final CompletableFuture<Void> cargada = new CompletableFuture<>();
		Platform.runLater(() -> {
			final WebEngine engine = SimpleSwingBrowser.getPrincipalWindow().getEngine();
			// The listener is added before loadContent so SUCCEEDED cannot be missed. It is never
			// removed, so each call leaves one more listener on the engine.
			engine.getLoadWorker().stateProperty().addListener((o, a, n) -> {
				if (n == Worker.State.SUCCEEDED) {
					cargada.complete(null);
				}
			});
			engine.loadContent(html);
		});
		cargada.get(30, TimeUnit.SECONDS);
	}

	/** Ejecuta el script en la página, en el hilo de JavaFX (tras lo ya encolado). */
	public static Object script(final String script) throws Exception {
		final FutureTask<Object> f = new FutureTask<>(
				() -> SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript(script));
		// The JavaFX thread runs tasks in order, so the script runs after anything already queued
		// there.
		Platform.runLater(f);
		return f.get(30, TimeUnit.SECONDS);
	}

	public static <T> T enEdt(final Callable<T> tarea) throws Exception {
		final FutureTask<T> f = new FutureTask<>(tarea);
		// Must not be called from the Swing thread, where invokeAndWait throws. An exception from
		// the task comes back from get as an ExecutionException.
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}
}
