/*
 * Preferences panel for text size and interface language inside a ConfigWindow. initComponents
 * builds a 0 to 100 slider started from "fontSize" and a combo over the five labels in languages,
 * positioned through selectLanguage from "idioma", with Save/Cancel below. Releasing the slider
 * resizes the main window at once through SliderMouseListener, and Cancel calls redimensionado(0)
 * before closing. Save stores both values, hands the properties to the controller, persists them,
 * then has the JavaFX page submit the new language and reloads the view.
 */
package dorsaZo.src.u430;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Properties;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import dorsaZo.src.u440u43e.Config;
import dorsaZo.src.u448u43bu430.ConfigWindow;

import netscape.javascript.JSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

public class PreferencesPanel extends JPanel  {
	private Properties properties;
	private static final Logger LOG = LogManager.getLogger( PreferencesPanel.class );
	private JSlider slider = null;
	private ConfigWindow configWindow; 
	private JLabel languageLabel;
	private JComboBox<String> languageCombo;
	/**
	 * Built once when the class loads, so the labels come from whatever language Config had then;
	 * their order must match indices 0 to 4 in selectLanguage.
	 */
	static final String[] languages = {Config.getLanguageProperty("preferencesPanel.castellano"),
		Config.getLanguageProperty("preferencesPanel.gallego"),
		Config.getLanguageProperty("preferencesPanel.valenciano"),
		Config.getLanguageProperty("preferencesPanel.euskera"),
		Config.getLanguageProperty("preferencesPanel.catalan")};
	
	public PreferencesPanel(Properties config, ConfigWindow configWindow) {
		super();
		LOG.debug("Creación PreferencesPanel.");
		this.configWindow = configWindow;
		properties = config;
		initComponents();
	}

	private void initComponents() {
		LOG.debug("Inicio initComponents.");
		JPanel panelCentral = new JPanel();
		panelCentral.setLayout(new GridLayout(3,1));
		JLabel label = new JLabel(Config.getLanguageProperty("preferencesPanel.textSize"));
		label.setHorizontalAlignment(JLabel.CENTER);
		panelCentral.add(label);
		String sliderValue = properties.getProperty("fontSize");
		if (sliderValue!=null) {
			// Starts at the stored size, or at 37 when none is stored.
			slider = new JSlider(JSlider.HORIZONTAL, 0, 100, Integer.valueOf(sliderValue));
		} else {
			slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 37);
		}
		
		slider.setMajorTickSpacing(25);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// Only mouse release is acted on, so the window resizes once per drag, and keyboard
		// changes to the slider do not resize it.
		slider.addMouseListener(new SliderMouseListener());
		setLayout(new BorderLayout());
		panelCentral.add(slider);
		
		JPanel panelIdioma = new JPanel();
		languageLabel = new JLabel(Config.getLanguageProperty("preferencesPanel.labelIdiomas"));
		languageCombo = new JComboBox<String>(languages);
		// The combo starts on the stored language; with none stored it starts on index 0 and
		// "idioma" becomes "es_ES".
		selectLanguage(properties.getProperty("idioma"));
		panelIdioma.setLayout(new FlowLayout());
		panelIdioma.add(languageLabel);
		panelIdioma.add(languageCombo);
		panelCentral.add(panelIdioma);
		
		add(panelCentral,BorderLayout.CENTER);
		ButtonsListener buttonsListener = new ButtonsListener();
		JPanel buttons = new JPanel(new FlowLayout());
		final JButton bAceptar = new JButton(Config.getLanguageProperty("preferencesPanel.buttonGuardar"));
		bAceptar.addActionListener(buttonsListener);
		buttons.add(bAceptar);
		final JButton bCancelar = new JButton( Config.getLanguageProperty("preferencesPanel.buttonCancelar"));
		bCancelar.addActionListener(buttonsListener);
		buttons.add(bCancelar);
		add(buttons,BorderLayout.SOUTH);
		LOG.debug("Fin initComponents.");
	}
	
	// Selecciona en el combo el idioma indicado (castellano si no hay ninguno) y lo guarda en las propiedades.
	public String selectLanguage(String cambio){
		String idioma = null;
		// Called with the stored code at start-up and with the combo's label on Save; the
		// castellano label becomes "es_ES" first so its own first two letters cannot match another
		// language's case.
		if (cambio!=null){
			idioma = properties.getProperty("idioma").toLowerCase();
			idioma = cambio.toLowerCase();
			if (idioma.equals(Config.getLanguageProperty("preferencesPanel.castellano").toLowerCase()))
				idioma = "es_ES";
		} 
		if (idioma!=null){
			// Only the first two letters decide: "ca_ES" or any label starting with "ca" selects
			// index 4 and stores "ca_ES", while unknown prefixes fall back to index 0 and "es_ES".
			// A one-character value changes neither combo nor property, and the method returns the
			// property as it was.
			if (idioma.length()>1){
				String lengua = idioma.substring(0,2);
				switch (lengua){
				case "ga": 
					languageCombo.setSelectedIndex(1);
					properties.setProperty("idioma", "ga_ES");
					break;
				case "va":
					languageCombo.setSelectedIndex(2);
					properties.setProperty("idioma", "va_ES");
					break;
				case "eu":
					languageCombo.setSelectedIndex(3);
					properties.setProperty("idioma", "eu_ES");
					break;
				case "ca":
					languageCombo.setSelectedIndex(4);
					properties.setProperty("idioma", "ca_ES");
					break;
				default :
					languageCombo.setSelectedIndex(0);
					properties.setProperty("idioma", "es_ES");
					break;
				}
			}
		} else {
			languageCombo.setSelectedIndex(0);
			properties.setProperty("idioma", "es_ES");
		}
		return properties.getProperty("idioma");
	}
	
	class ButtonsListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			LOG.info("Recibida la orden de: "+e.getActionCommand());
			if ( e.getActionCommand().equals(Config.getLanguageProperty("preferencesPanel.buttonCancelar")) ) {
				// Slider releases may already have resized the main window, so Cancel calls
				// redimensionado again, with 0, before closing.
				SimpleSwingBrowser.getPrincipalWindow().redimensionado(0);
				configWindow.dispose();
			}
			
			if ( e.getActionCommand().equals(Config.getLanguageProperty("preferencesPanel.buttonGuardar")) ) {
				properties.setProperty("fontSize", Integer.toString(slider.getValue()));
				// selectLanguage both updates the property and returns it, mapping the chosen
				// label to a code such as "eu_ES".
				properties.setProperty("idioma", selectLanguage((String)languageCombo.getSelectedItem()));
				SimpleSwingBrowser.getController().cambiarPropertiesIdioma(properties);
				SimpleSwingBrowser.saveProperties(properties);
				// WebEngine must be used on the JavaFX application thread, so the form update and
				// submit are queued there; they run after this handler returns, so the reload and
				// dispose below may happen before or after them.
				Platform.runLater(new Runnable() {
					public void run() {
						try {
							SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("document.getElementById('cambioIdiomaGeneral').idioma.value = '" + properties.getProperty("idioma")+"';");
							SimpleSwingBrowser.getPrincipalWindow().getEngine().executeScript("document.getElementById('cambioIdiomaGeneral').submit();");
						} catch (JSException e) {
							// A JSException, such as when the page has no cambioIdiomaGeneral
							// form, is logged as a warning and the saved properties stay as
							// stored.
							LOG.warn("No es posible almacenar el idioma. Probablemente el usuario no se ha logado en la aplicación.");
							
						}
						
					}
				});
				
				configWindow.getBrowser().recargarVista();
				configWindow.dispose();
				
			}
		}
	}


	public class SliderMouseListener implements MouseListener{
		public void mousePressed(MouseEvent e) {
		}
		public void mouseReleased(MouseEvent e) {
			// Passes the released value straight to the main window, previewing the size before
			// Save.
			SimpleSwingBrowser.getPrincipalWindow().redimensionado(slider.getValue());
		}
		@Override
		public void mouseClicked(MouseEvent arg0) {
		}
		@Override
		public void mouseEntered(MouseEvent arg0) {
		}
		@Override
		public void mouseExited(MouseEvent arg0) {
		}
	}
	
}
