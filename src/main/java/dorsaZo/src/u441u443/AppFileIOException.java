package dorsaZo.src.u441u443;

import java.io.IOException;

/**
 ************************************************************************************************
 * <P>Implementaci√≥n de la excepcion lanzada por una operaci√≥n </P>
 * <P>                                          </P>
 ************************************************************************************************
 */
@SuppressWarnings("serial")
public class AppFileIOException extends IOException 
{
    /**
     ********************************************************************************************
     * <P>Constructor de una excepci√≥n.                                                         </P>
     * <P>                                                                                      </P>
     ********************************************************************************************
     */
    public AppFileIOException() {
        // Builds the exception with no message and no cause.
        super();
    }
    
    /**
     ********************************************************************************************
     * <P>Constructor de una excepci√≥n.                                                         </P>
     * <P>                                                                                      </P>
     * @param message - mensaje de erro.
     * @param cause - causa de error.
     ********************************************************************************************
     */
    public AppFileIOException(String message, Throwable cause) {
        // Keeps the cause so that the original error is still available in the stack trace.
        super(message, cause);
    }
}
