package dorsaZo.src.u441u442u430;

import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SystemUtils 
{
	private static final Logger LOG = LogManager.getLogger(SystemUtils.class);
		
	/**
	 ********************************************************************************************
	 * <P>Comprueba que la versión del JRE.                                                       </P>
	 *                                                                                         <P>
	 ********************************************************************************************
	 */
	public static boolean controlVersionJava()
	{
		boolean versionJreCorrecto = true;
		try {
			LOG.debug("Inicio controlVersionJava");
			String javaVersion = System.getProperties().getProperty("java.version");
			// Takes the first three characters, so "17.0.15" gives 17 and "1.8.0_171" gives 1.8;
			// a shorter or non-numeric start throws NumberFormatException, which is handled below.
			double numberVersion = Double.parseDouble(javaVersion.substring(0, Math.min(javaVersion.length(),3)));
			// Only the 17 series the build targets is accepted, except for the builds excluded below.
			if (numberVersion < 17 || numberVersion >= 18 || isBuggyJavaVersion(javaVersion))
			{
				// Se inicia el mensaje para notificar al usuario de que el JRE no es el correcto
				// por la versión instalada.
				new dorsaZo.src.u432.JavaVersionFrame(Config.CONFIG_PROPERTIES);
				versionJreCorrecto = false;
			}
		}
		catch (NullPointerException e)
		{
			// Reached when the "java.version" property is missing.
			LOG.error("No tiene una versi\u00f3n Java correctamente instalada." + e);
			versionJreCorrecto = false;
		}
		catch (NumberFormatException e) 
		{
			LOG.error("La versi\u00f3n Java de su sistema, no esta contemplada por la aplicaci\u00f3n." + e);
			versionJreCorrecto = false;
		}
		LOG.debug("Fin controlVersionJava");
		
		return versionJreCorrecto;
	}
	
	/**
	 * Indica si la versión de Java pertenece a la serie 1.8.0_16x.
	 */
	private static boolean isBuggyJavaVersion (String javaVersion) {
		return javaVersion.startsWith("1.8.0_16");
	}

   /**
     * Opens the specified <code>url</code> in the default web browser of the
     * current system.
     */
    public static void openDescarga(String url)
    {
        LOG.debug("Inicio openDescarga.");
        String osName = System.getProperty("os.name");
        try
        {       
        	// A null "os.name" throws here and is caught and logged; other systems do nothing.
        	if (osName.startsWith("Windows"))
            {
			    // The URL is appended to a single command string, so it is split on spaces into
			    // separate arguments.
			    Runtime.getRuntime().exec(
			        "rundll32 url.dll,FileProtocolHandler " + url);
            }
            else if(osName.startsWith("Mac OS X"))
            {
                Runtime.getRuntime().exec("open " + url);
            }
            LOG.debug("Fin openDescarga");
        }
        catch (Exception e)
        {
            LOG.error("Se ha producido una excepci\ufffdn al intentar abrir el navegador prederminado en el equipo del"
                    + "usuario para redirigirle a la web de descarga", e);
            LOG.debug("Fin openDescarga");
        }
    }
    
	private SystemUtils ()
	{
		// No instanciable.
	}	
}
