package dorsaZo.src.u43du43e;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Utilidades de colocación y tamaño de ventanas.
 */
public final class WindowUtils {

	/** Ancho que ocupan los botones de la barra de título. */
	private static final int TITLE_ALLOWANCE = 120;

	/** Margen del ancho preferido frente al del título. */
	private static final int WIDTH_ALLOWANCE = 20;

	private WindowUtils() {
	}

	/**
	 * Coloca la ventana centrada sobre el componente, o en el centro de la
	 * pantalla si es null.
	 */
	public static void locateRelativeTo(final Window window, final Component component) {
		// With a null component the window is centred on the screen.
		window.setLocationRelativeTo(component);
	}

	/** Ajusta la ventana para que no sea mayor que la pantalla. */
	public static void fitToScreen(final Window window) {
		final Dimension pantalla = Toolkit.getDefaultToolkit().getScreenSize();
		// This only shrinks, never enlarges. The location is left unchanged.
		window.setSize(Math.min(window.getWidth(), pantalla.width), Math.min(window.getHeight(), pantalla.height));
	}

	public static int getTitleAllowance() {
		return TITLE_ALLOWANCE;
	}

	public static int getWidthAllowance() {
		return WIDTH_ALLOWANCE;
	}
}
