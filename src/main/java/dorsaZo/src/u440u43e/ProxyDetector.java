/*
 * Asks the default ProxySelector, with system proxies switched on, which proxies apply to a URL.
 * It logs each candidate's type, then returns the address of the first non-null candidate that has
 * one. It returns null when none has an address or any step throws.
 */
package dorsaZo.src.u440u43e;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyDetector {

	private static final Logger LOG = LogManager.getLogger(ProxyDetector.class);
	
	public static InetSocketAddress getSystemProxy(URL url) {
		InetSocketAddress addr = null;
		try
		{
			// Para indicar que utilice el proxy del sistema.
			System.setProperty("java.net.useSystemProxies","true");
			// The selector may return several proxies in preference order; a DIRECT entry has a
			// null address.
			List<?> l = ProxySelector.getDefault().select(url.toURI()); 
			StringBuilder sb = new StringBuilder();
			for (Iterator<?> iter = l.iterator(); iter.hasNext(); ) 
			{
				Proxy proxy = (Proxy)iter.next();
				sb.append("[" + (proxy!=null ? proxy.type():"null") + "];");
			}
			LOG.info("Listado de proxys hostname  destectados -> " + sb.toString());
			// Stops at the first proxy with an address; null addresses keep the loop going, so an
			// all-direct list ends with addr null.
			for (Iterator<?> iter = l.iterator(); iter.hasNext(); ) 
			{
				Proxy proxy = (Proxy)iter.next();
				LOG.info("proxy hostname : " + (proxy!=null ? proxy.type():"null"));
				if (proxy!=null)
				{
					addr = (InetSocketAddress)proxy.address();
					if (addr==null)
					{
						LOG.info("No se detecta Proxy para url: " + url);
					} else {
						LOG.info("Se detecta Proxy " + addr.getHostName() 
								+ ":" + addr.getPort() + "para url: " + url);
						break;
					}
				}
			}
		} catch (Exception e) {
			// A null url or a failed URI conversion lands here and is only logged, so the caller
			// gets null.
			LOG.error("Error al obtener Proxy del Sistema ",e );
		}
		return addr;
	}

}
