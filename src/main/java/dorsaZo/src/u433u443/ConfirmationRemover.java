package dorsaZo.src.u433u443;

/**
 * Quita la confirmación pendiente en el navegador.
 * 
 */
class ConfirmationRemover implements Runnable {

	/**
	 * Instancia compartida
	 */
	public static final ConfirmationRemover INSTANCE = new ConfirmationRemover();

	/**
	 * Constructor
	 */
	public ConfirmationRemover() {
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs on the JavaFX thread when posted via Platform.runLater.
		CertificateSelectionDialog.removeMacConfirmation();
	}

}
