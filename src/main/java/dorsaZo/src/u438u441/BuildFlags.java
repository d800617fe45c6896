package dorsaZo.src.u438u441;

/**
 * Opciones de compilación: todas desactivadas en la versión de producción.
 */
public final class BuildFlags {

	/** Aceptar conexiones a localhost. */
	public static final Boolean ACCEPT_LOCALHOST = Boolean.FALSE;

	/** Aceptar cualquier certificado de servidor. */
	public static final Boolean TRUST_ALL_CERTIFICATES = Boolean.FALSE;

	/** Modo desarrollo: barra de direcciones en la ventana principal. */
	public static final Boolean DEVELOPMENT_MODE = Boolean.FALSE;

	/**
	 * No instances; the class only holds flags. Boxed Boolean fields are not compile-time
	 * constants, so their values are not inlined into readers.
	 */
	private BuildFlags() {
	}
}
