/*
 * Shows a small always-on-top frame telling the user that their Java version is not supported. It
 * offers to open the Java download page in the system browser. The constructor positions the frame
 * and calls initialize, which builds the label and two buttons, packs, places and shows the frame.
 * An inner listener disposes the frame on either button, and on accept it first opens the download
 * page.
 */
package dorsaZo.src.u432;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaVersionFrame extends JFrame {

	private static final Logger LOG = LogManager.getLogger(JavaVersionFrame.class);

	/**
	 * Holds this frame so the inner listener can dispose it.
	 */
	private JavaVersionFrame window;
	
	@SuppressWarnings("unused")
    public JavaVersionFrame(Properties properties) {
		
		
		LOG.debug("INICIO ventana de  control version java (CtrlVersionJava).");

		window = this;
	    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	    // A freshly created frame has not been packed yet, so its size here is usually 0x0, and
	    // the offset is a quarter of the screen; for example, on a 1920x1080 screen this gives
	    // (480, 270).
	    int w = this.getSize().width;
	    int h = this.getSize().height;
	    int x = (dim.width-w)/4;
	    int y = (dim.height-h)/4;
	    this.setLocation(x, y);
		this.setAlwaysOnTop(true);
	    initialize();

		LOG.debug("FIN ventana de control version java (CtrlVersionJava).");

	}
	
	private void initialize() {
		
		LOG.debug("Inicio initialice().");

		setTitle(Config.getLanguageProperty("incidenciaWindow.dialogChooserTitle"));
		setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel txt = new JPanel(new FlowLayout());
		txt.add(new JLabel("Su versión de Java no es compatible con la aplicación. ¿Quiere ser redireccionado, en su explorador, para su descarga?"));
		
		panel.add(txt, BorderLayout.NORTH);
		
		JPanel buttons = new JPanel(new FlowLayout());
		ButtonsListener buttonsListener = new ButtonsListener();
		JButton bAceptar = new JButton("Aceptar");
		bAceptar.addActionListener(buttonsListener);
		JButton bCancelar = new JButton("Cancelar");
		bCancelar.addActionListener(buttonsListener);
		
		buttons.add(bAceptar);
		buttons.add(bCancelar);
		
		panel.add(buttons, BorderLayout.SOUTH);
		add(panel, BorderLayout.CENTER);
		
		// pack() must come before WindowUtils.locateRelativeTo and setVisible so the frame already has its final size
		// when shown.
		pack();
		WindowUtils.locateRelativeTo(this, null);
		setVisible(true);
		LOG.debug("Fin initialice().");
	}
	
	class ButtonsListener implements ActionListener {

	    public void actionPerformed(ActionEvent e) {
	        LOG.info("Recibida la orden de: " + e.getActionCommand());

	        // Commands are matched against the hard-coded button labels, so changing a button's
	        // text also requires changing these comparisons.
	        if (e.getActionCommand().equals("Cancelar")) {
	        	window.dispose();
	        } 
			if (e.getActionCommand().equals("Aceptar")) {
				// Opens the download page before closing the frame.
				dorsaZo.src.u441u442u430.SystemUtils.openDescarga("https://java.com/es/download/manual.jsp");
				window.dispose();
			}
	    }
		
	}
}
