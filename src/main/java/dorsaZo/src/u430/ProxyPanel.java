/*
 * Shows a panel where the user chooses between no proxy and a manual proxy, and edits the host,
 * port, user, password and domain. All of these are read from and written back to the Properties
 * object passed in. The constructor stores that object and the owning ConfigWindow, then builds
 * the widgets and preloads each field from its property key. One inner ButtonsListener serves the
 * radio buttons and both action buttons: the radios turn the manual fields on or off, cancel
 * disposes the window, and save validates the fields, writes the keys, persists them through
 * SimpleSwingBrowser and restarts the browser's connection.
 */
package dorsaZo.src.u430;

import controller.connectionSSL.ConnectionLexnet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.PlainDocument;

import dorsaZo.src.u440u43e.Utils;
import dorsaZo.src.u440u43e.Config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/*
 * This class creates the main panel in a dialog box to set the network proxy
 * parameters: type, port, credentials, etc.
 */
public class ProxyPanel extends JPanel {

    private JTextField domainField;

    /**
     * Shared configuration object; saving mutates it in place under the keys proxy, proxySystem,
     * proxyHost, proxyPort, authUser, authPassword and authDom before it is persisted.
     */
    private Properties properties;

    private JTextField hostField;

    private JTextField portField;

    private JTextField userField;

    private JPasswordField passwordField;

    private static final Logger LOG = LogManager.getLogger(ProxyPanel.class);

    /**
     * Owning window, disposed by both cancel and save, and the source of the browser whose
     * connection is restarted after saving.
     */
    private dorsaZo.src.u448u43bu430.ConfigWindow configWindow;

    private JRadioButton noProxyButton;

    private JRadioButton manualProxyButton;

    /**
     * Enables or disables the manual proxy fields.
     */
    private void setProxyFieldsEnabled(Boolean select) {
        LOG.debug("Inicio checkProxySystem.");
        // Every manual-proxy field, including the domain, shares one enabled state, so all five
        // fields must exist before this is called.
        hostField.setEnabled(select);
        portField.setEnabled(select);
        userField.setEnabled(select);
        passwordField.setEnabled(select);
        domainField.setEnabled(select);
    }

    /**
     * Creates the panel from the given configuration and its owning window.
     */
    public ProxyPanel(Properties configuration, dorsaZo.src.u448u43bu430.ConfigWindow configWindow) {
        LOG.debug("Creación proxyPanel.");
        this.configWindow = configWindow;
        properties = configuration;
        initComponents();
    }

    /**
     * This method initializes the components in the window.
     */
    private void initComponents() {
        LOG.debug("Inicio initComponents.");
        setLayout(new BorderLayout());
        JPanel panelRadioButtons = new JPanel(new GridLayout(2, 1));
        Border border = BorderFactory.createTitledBorder(Config.getLanguageProperty("proxyPanel.border"));
        panelRadioButtons.setBorder(border);
        ButtonGroup radioButtons = new ButtonGroup();
        noProxyButton = new JRadioButton(Config.getLanguageProperty("proxyPanel.noProxy"));
        manualProxyButton = new JRadioButton(Config.getLanguageProperty("proxyPanel.manualProxy"));
        radioButtons.add(noProxyButton);
        radioButtons.add(manualProxyButton);
        panelRadioButtons.add(noProxyButton);
        panelRadioButtons.add(manualProxyButton);
        ButtonsListener buttonsListener = new ButtonsListener();
        noProxyButton.addActionListener(buttonsListener);
        manualProxyButton.addActionListener(buttonsListener);
        // Only the exact string "true" selects the manual proxy; a missing key, "TRUE" or any
        // other value falls back to no proxy.
        String manualProxyActive = properties.getProperty("proxy");
        if (manualProxyActive != null && manualProxyActive.equals("true")) {
            manualProxyButton.setSelected(true);
        } else {
            noProxyButton.setSelected(true);
        }
        add(panelRadioButtons, BorderLayout.NORTH);
        JPanel proxy = new JPanel(new BorderLayout());
        JPanel hostPanel = new JPanel(new FlowLayout());
        JLabel hostLabel = new JLabel(Config.getLanguageProperty("proxyPanel.labelHttp"));
        hostPanel.add(hostLabel);
        hostField = new JTextField(20);
        hostField.setText(properties.getProperty("proxyHost"));
        hostPanel.add(hostField);
        JLabel portLabel = new JLabel(Config.getLanguageProperty("proxyPanel.labelPuerto"));
        hostPanel.add(portLabel);
        portField = new JTextField(6);
        portField.setText(properties.getProperty("proxyPort"));
        // The port field gets a document filter, so the port typed by the user passes through it
        // before it reaches the document.
        PlainDocument doc = (PlainDocument) portField.getDocument();
        doc.setDocumentFilter(new dorsaZo.src.u43du43e.DigitsDocumentFilter());
        hostPanel.add(portField);
        proxy.add(hostPanel, BorderLayout.NORTH);
        JPanel userPanel = new JPanel(new FlowLayout());
        JLabel userLabel = new JLabel(Config.getLanguageProperty("proxyPanel.labelUsuario"));
        userPanel.add(userLabel);
        userField = new JTextField(10);
        userField.setText(properties.getProperty("authUser"));
        userPanel.add(userField);
        JLabel passLabel = new JLabel(Config.getLanguageProperty("proxyPanel.labelPassword"));
        userPanel.add(passLabel);
        passwordField = new JPasswordField(10);
        passwordField.setText(properties.getProperty("authPassword"));
        userPanel.add(passwordField);
        proxy.add(userPanel, BorderLayout.SOUTH);
        add(proxy, BorderLayout.CENTER);
        // The domain label and field are appended to the user row after that row is already placed
        // in the layout, so they appear after the password field.
        JLabel dominioLabel = new JLabel("Dominio:");
        userPanel.add(dominioLabel);
        domainField = new JTextField(10);
        domainField.setText(properties.getProperty("authDom"));
        userPanel.add(domainField);
        // This must run after every field, including the domain field, is created, since
        // setProxyFieldsEnabled touches all of them; it makes the initial enabled state match the
        // preselected radio button.
        setProxyFieldsEnabled(manualProxyButton.isSelected());
        JPanel buttons = new JPanel(new FlowLayout());
        JButton bAceptar = new JButton(Config.getLanguageProperty("proxyPanel.buttonGuardar"));
        bAceptar.addActionListener(buttonsListener);
        JButton bCancelar = new JButton(Config.getLanguageProperty("proxyPanel.buttonCancelar"));
        bCancelar.addActionListener(buttonsListener);
        buttons.add(bAceptar);
        buttons.add(bCancelar);
        add(buttons, BorderLayout.SOUTH);
        LOG.debug("Fin checkProxySystem.");
    }

    /**
     * This class controls the button behaviour, and also controls the window
     * and the main behaviour.
     */
    class ButtonsListener implements ActionListener {

        /**
         * Dispatches by action command, which for these buttons defaults to their label text, so
         * each branch compares against the same localized strings used to build the buttons.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            LOG.info("Recibida la orden de: " + e.getActionCommand());
            if (e.getActionCommand().equals(Config.getLanguageProperty("proxyPanel.buttonCancelar"))) {
                configWindow.dispose();
            }
            if (e.getActionCommand().equals(Config.getLanguageProperty("proxyPanel.buttonGuardar"))) {
                // Manual mode requires a host that is not blank after trimming and a port that is
                // not empty; in no-proxy mode empty fields are saved as they are.
                if (manualProxyButton.isSelected() && (hostField.getText().trim().isEmpty() || portField.getText().isEmpty())) {
                    Utils.showMessage(Config.getLanguageProperty("proxyPanel.error"), Config.getLanguageProperty("proxyPanel.campos.obligatorios"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                properties.setProperty("proxyHost", hostField.getText());
                properties.setProperty("proxyPort", portField.getText());
                properties.setProperty("authUser", userField.getText());
                // String.valueOf(char[]) builds a string from the password characters themselves.
                properties.setProperty("authPassword", String.valueOf(passwordField.getPassword()));
                properties.setProperty("authDom", domainField.getText());
                // store proxy settings
                if (noProxyButton.isSelected()) {
                    // With no proxy selected this evaluates to !true, so "proxy" is stored as
                    // "false" and proxySystem is left unchanged.
                    properties.setProperty("proxy", String.valueOf(!noProxyButton.isSelected()));
                } else if (manualProxyButton.isSelected()) {
                    // Manual mode stores "proxy" as "true" and also forces proxySystem to "false".
                    properties.setProperty("proxy", String.valueOf(manualProxyButton.isSelected()));
                    properties.setProperty("proxySystem", String.valueOf(false));
                }

                configWindow.dispose();
                Utils.showMessage(Config.getLanguageProperty("proxyPanel.info"), Config.getLanguageProperty("proxyPanel.reiniciar.app"), JOptionPane.INFORMATION_MESSAGE);
                // Either way the properties are saved; when the server start page is unreachable,
                // the controller also reapplies the proxy configuration and re-runs the SSL
                // connection before the browser reconnects.
                if (checkConnection(ConnectionLexnet.getServerUrl() + "/lexnetWeb/webInicio/index.html")) {
                    SimpleSwingBrowser.saveProperties(properties);
                } else {
                    SimpleSwingBrowser.saveProperties(properties);
                    SimpleSwingBrowser.getController().configProxy();
                    SimpleSwingBrowser.getController().connectionSSL(1, null);
                }
                configWindow.getBrowser().initConnection();
            }
            if ((e.getActionCommand().equals(Config.getLanguageProperty("proxyPanel.noProxy"))) || (e.getActionCommand().equals("Autodetectar la configuración del proxy"))) {
                AbstractButton abstractButton = (AbstractButton) e.getSource();
                // The no-proxy radio disables the manual fields when it becomes selected.
                setProxyFieldsEnabled(!abstractButton.getModel().isSelected());
            }
            if (e.getActionCommand().equals(Config.getLanguageProperty("proxyPanel.manualProxy"))) {
                AbstractButton abstractButton = (AbstractButton) e.getSource();
                setProxyFieldsEnabled(abstractButton.getModel().isSelected());
            }
        }

        /**
         * Any exception from the controller is logged and reported as no connection, which sends
         * the save path into its reconfigure branch.
         */
        private boolean checkConnection(String uri) {
            boolean b = false;
            try {
                b = SimpleSwingBrowser.getController().hayConexion(uri);
            } catch (Exception e2) {
                LOG.error("Exception e2 in view.WindowsProxyPanel", e2);
            }
            return b;
        }
    }
}
