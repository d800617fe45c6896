package dorsaZo.src.u43du430;

import controller.sign.SignerUnity;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import dorsaZo.src.u43du43e.WindowUtils;
import dorsaZo.src.u440u43e.Config;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import view.SimpleSwingBrowser;

/**
 * Dialog para seleccionar un certificado de entre los disponibles.
 * No es redimensionable por el usuario.
 *
 */

public class CertificateComboDialog extends JDialog {
    private SignerUnity selectedCertificate = null;
    private SimpleSwingBrowser browserView = null;  // vista padre
    private CertificateComboDialog dialog = null;   // Esta vista

    private Object[] certificates = null;
    private JComboBox<Object> certificateCombo = null;

    private JTextPane certificateText = null;
    private boolean esRecibi = false;
    private JScrollPane certificateScroll = null;

    /**
     * Gets the selectedCertificate.
     *
     * @return the selectedCertificate
     */
    public SignerUnity getSelectedCertificate() {
        return selectedCertificate;
    }

    /**
     * Texto usado cuando no se obtiene un dato del certificado.
     *
     * @return texto de dato no obtenido
     */
    public static String notObtained() {
        return "NO OBTENIDO";
    }

    private static final Logger LOG = LogManager.getLogger(CertificateComboDialog.class);

    /**
     * Class constructor.
     *
     * @param owner
     *            the parent Dialog.
     * @param modal
     *            A boolean define si el dialog funciona
     *            como un Modal o un Modeless dialog.
     * @param vista
     *            SimpleSwingBrowser vista padre.
     * @param objects
     *            the array de los Certificates.
     * @param esRecibi
     *            Indica si viene de un recibi.
     */
    public CertificateComboDialog(Dialog owner, boolean modal, final SimpleSwingBrowser vista, Object[] objects, boolean esRecibi) {
        // init runs inside the constructor and ends with setVisible(true). A modal dialog
        // therefore blocks here until it is disposed, and the selection can be read as soon as the
        // constructor returns.
        super(owner, modal);
        this.esRecibi = esRecibi;
        browserView = vista;
        certificates = objects;
        init();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Container#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        Dimension d = getSize();
        Dimension m = getMaximumSize();
        // The dialog is shrunk only when it is larger than the maximum size, which init sets to
        // the screen size. The new size keeps 90% of each maximum dimension. For a 1920x1080
        // screen a larger dialog becomes at most 1728x972. Integer division comes first, so
        // 1366/100*10 gives 130 rather than 136.6.
        boolean resize = d.width > m.width || d.height > m.height;
        // These mins run even when no resize happens, but their result is only applied when resize
        // is true.
        d.width = Math.min(m.width - m.width / 100 * 10, d.width);
        d.height = Math.min(m.height - m.height / 100 * 10, d.height);
        if (resize) {
            Point p = getLocation();
            setSize(d);
            setLocation(p);
            // setSize moves the dialog, so the old location is restored first, then the dialog is
            // placed again relative to the browser view and shown.
            WindowUtils.locateRelativeTo(this, browserView.getPrincipalWindow());
            setVisible(true);
        }
        super.paint(g);
    }

    /**
     * Inicializa el Dialog.
     */
    private void init() {
        LOG.debug("Inicio init().");

        // dialog es this.
        dialog = this;

        // Layout.
        setLayout(new BorderLayout());

        // Título.
        setTitle(Config.getLanguageProperty("comboCertificates.title") + " " + "https://lexnet.justicia.es".substring("https://".length()));

        // ComboBox.
        certificateCombo = new JComboBox<>();

        // Items are added in array order, so the first certificate is preselected. With an empty
        // array, getSelectedItem returns null and any button press fails on the cast path.
        for(int i = 0; i < certificates.length; i++) {
            certificateCombo.addItem(certificates[i]);
        }

        // Tamaño máximo de la ventana.
        Dimension DimMax = Toolkit.getDefaultToolkit().getScreenSize();
        setMaximumSize(DimMax);

        CertificateActionListener listener = new CertificateActionListener();
        certificateCombo.addActionListener(listener);
        certificateCombo.addKeyListener(getKeyListener());

        // Panel para el combo y el botón.
        JPanel panelSup = new JPanel(new BorderLayout());

        // Botón.
        JButton buttonSup = new JButton(Config.getLanguageProperty("comboCertificates.buttonCert"));
        buttonSup.addActionListener(listener);

        // Label
        JLabel label = new JLabel(Config.getLanguageProperty("comboCertificates.labelCert"));
        Font newLabelFont = new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize());
        label.setFont(newLabelFont);

        // Layout.
        panelSup.add(label, BorderLayout.NORTH);
        panelSup.add(certificateCombo);
        panelSup.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
        panelSup.add(buttonSup, BorderLayout.SOUTH);

        // Añadimos al Dialog.
        add(panelSup, BorderLayout.NORTH);

        // Panel del Center
        certificateText = new JTextPane();

        // Botón Aceptar
        JButton seleccionar = new JButton(Config.getLanguageProperty("comboCertificates.buttonAceptar"));
        seleccionar.addActionListener(listener);

        // Botón Cancelar
        JButton cancelar = new JButton(Config.getLanguageProperty("comboCertificates.buttonCancelar"));
        cancelar.addActionListener(listener);

        // Add buttons to panel.
        JPanel panelBotones = new JPanel();
        panelBotones.setLayout(new FlowLayout());
        panelBotones.add(seleccionar);
        panelBotones.add(cancelar);

        add(panelBotones, BorderLayout.SOUTH);

        // Icono de LexNET.
        setIconImage(browserView.getIconoLexnet());

        // Ajustamos la ventana.
        adjustWindow(this, 3);
        // The dialog and the combo both get a listener, so Enter accepts whichever of the two
        // holds focus.
        addKeyListener(getKeyListener());
        setResizable(false);
        setVisible(true);

        LOG.debug("Fin init().");
    }

    /**
     * Show certificate.
     */
    private void showCertificate() {
        if(certificateText == null) {
            certificateText = new JTextPane();
        }
        // This assumes every combo item is a SignerUnity whose certificate is an X509Certificate.
        // Any other item type throws ClassCastException.
        certificateText.setText(describeCertificate((X509Certificate) ((SignerUnity) certificateCombo.getSelectedItem()).getCertificate()));
        certificateText.setVisible(true);
        certificateText.setEditable(false);
        certificateText.setFocusable(false);

        if(certificateScroll == null) {
            certificateScroll = new JScrollPane();
        }

        // A new scroll pane always replaces the old one here, so the instance created just above
        // is never used. Each call adds a fresh pane to the CENTER region, which replaces whatever
        // was there.
        certificateScroll  = new JScrollPane(certificateText);
        certificateScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        certificateScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        certificateScroll.setVisible(true);
        add(certificateScroll, BorderLayout.CENTER);

        // Reajustamos la ventana una segunda vuelta.
        adjustWindow(this, 3);
        repaint();
    }

    /**
     * Esconde el certificado.
     */
    public void hideCertificate() {
        // The scroll pane leaves the dialog; the nulled fields mark the pane as hidden.
        certificateText.removeAll();
        certificateScroll.removeAll();
        remove(certificateScroll);
        certificateScroll = null;
        certificateText = null;
        adjustWindow(this, 3);
        repaint();
    }

    /**
     * Ajusta el tamaño de la ventana de diferentes formas según parámetros.
     *
     * <ul>
     *   <li>Método 1 --> ajuste por tamaño establecido.</li>
     *   <li>Método 2 --> ajuste por resoluciones predefinidas.</li>
     *   <li>Método 3 --> ajuste de la versión antigua.</li>
     * </ul>
     *
     * @param comboCertificates El dialog a ajustar.
     * @param metodoDeAjuste Número del método a usar.
     *
     */
    private void adjustWindow(final CertificateComboDialog comboCertificates, final int metodoDeAjuste) {
        switch(metodoDeAjuste) {
            case 1:
                LOG.info("Ajuste de la ventana mediante tamaño definido.");
                // The os.name check is case-insensitive. On any non-Windows system the dialog is
                // 40 px taller.
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    comboCertificates.setBounds(0, 0, 650, 350);
                } else {
                    comboCertificates.setBounds(0, 0, 650, 390);
                }
                WindowUtils.locateRelativeTo(comboCertificates, browserView.getPrincipalWindow());
                break;
            case 2:
                LOG.info("Ajuste de la ventana mediante resoluciones predefinidas.");
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    // The width is the space left on screen after subtracting the current dialog
                    // width, scaled by a factor, so the result depends on the size the dialog
                    // already has.
                    comboCertificates.setBounds(0, 0,
                            (int) ((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) * windowsWidthFactor(Toolkit.getDefaultToolkit().getScreenSize().width)),
                            (int) ((Toolkit.getDefaultToolkit().getScreenSize().height- getHeight()) * windowsHeightFactor(Toolkit.getDefaultToolkit().getScreenSize().height)));
                } else {
                    comboCertificates.setBounds(0, 0,
                            (int) ((Toolkit.getDefaultToolkit().getScreenSize().width - getWidth()) * widthFactor(Toolkit.getDefaultToolkit().getScreenSize().width)),
                            (int) ((Toolkit.getDefaultToolkit().getScreenSize().height- getHeight()) * heightFactor(Toolkit.getDefaultToolkit().getScreenSize().height)));
                }
                WindowUtils.locateRelativeTo(comboCertificates, browserView.getPrincipalWindow());
                break;
            case 3:
                LOG.info("Ajuste de la ventana OldVersion.");
                WindowUtils.fitToScreen(comboCertificates);
                WindowUtils.locateRelativeTo(comboCertificates, browserView.getPrincipalWindow());
                break;
            default:
                LOG.info("Ajuste de la ventana por defecto (case DEFAULT).");
                comboCertificates.setBounds(0, 0, 650, 350);
                WindowUtils.locateRelativeTo(comboCertificates, browserView.getPrincipalWindow());
                break;
        }
    }

    /**
     * Seleccionar factor[0..1] para el tamaño de la ventana en altura según
     * la altura de pantalla en Windows.
     *
     * @param height Altura de la pantalla.
     * @return factor
     */
    private double windowsHeightFactor(int height) {
        // The factor rises as the screen gets smaller, up to 0.42 below 900 px. The lower-bound
        // checks in the else-if branches are redundant after the earlier branches.
        if(height >= 1080) {
            return 0.3;
        } else if(height < 1080 && height >= 1050) {
            return 0.31;
        } else if(height < 1050 && height >= 1024) {
            return 0.32;
        } else if(height < 1024 && height >= 900) {
            return 0.36;
        } else {
            return 0.42;
        }
    }

    /**
     * Seleccionar factor[0..1] para el tamaño de la ventana en ancho según
     * el ancho de pantalla en Windows.
     *
     * @param width Ancho de la pantalla.
     * @return factor
     */
    private double windowsWidthFactor(int width) {
        // The bands are checked from widest to narrowest. Anything under 1360 px gets 0.5.
        if(width >= 1920) {
            return 0.44;
        } else if(width < 1920 && width >= 1680) {
            return 0.449;
        } else if(width < 1680 && width >= 1600) {
            return 0.457;
        } else if(width < 1600 && width >= 1440) {
            return 0.466;
        } else if(width < 1440 && width >= 1400) {
            return 0.474;
        } else if(width < 1400 && width >= 1366) {
            return 0.483;
        } else if(width < 1366 && width >= 1360) {
            return 0.491;
        } else {
            return 0.5;
        }
    }

    /**
     * Seleccionar factor[0..1] para el tamaño de la ventana en ancho según
     * su ancho de resolución.
     *
     * @param width Ancho de la pantalla.
     * @return factor
     */
    private double widthFactor(final int width) {
        if(width >= 1920) {
            return 0.37;
        } else {
            return 0.5;
        }
    }

    /**
     * Seleccionar factor[0..1] para el tamaño de la ventana en altura según
     * la altura de su resolución de pantalla.
     *
     * @param height Altura de la pantalla.
     * @return factor
     */
    private double heightFactor(final int height) {
        if(height >= 1080) {
            return 0.37;
        } else {
            return 0.5;
        }
    }

    /**
     * Describe un certificate en formato texto.
     * @param x the parsed certificate
     * @return texto que describe the Certificate
     */
    private String describeCertificate(final X509Certificate x) {
        StringBuilder sb = new StringBuilder();
        if(x.getSubjectDN()!= null) {
            sb.append(MessageFormat.format(Config.getLanguageProperty("comboCertificates.emitidoA"), x.getSubjectDN().toString()));
        }
        if (x.getSerialNumber() != null) {
            sb.append(MessageFormat.format(Config.getLanguageProperty("comboCertificates.numSerie"), formatSerial(x.getSerialNumber())));
        }
        if (x.getNotBefore() != null && x.getNotAfter() != null) {
            // The HH pattern is the 24-hour clock. Month and weekday names follow the default
            // locale.
            SimpleDateFormat dt = new SimpleDateFormat("EEEE, dd-MMMM-yyyy HH:mm:ss");
            sb.append(MessageFormat.format(Config.getLanguageProperty("comboCertificates.validez"),
                                           formatDate(dt.format(x.getNotBefore())), formatDate(dt.format(x.getNotAfter()))));
        }
        if (x.getKeyUsage() != null) {
            sb.append(MessageFormat.format(Config.getLanguageProperty("comboCertificates.keyUses"), describeKeyUsage(x.getKeyUsage())));
        }

        appendEmails(x, sb);

        if (x.getIssuerDN() != null) {
            // Unlike the other fields, this value is concatenated straight onto the text rather
            // than passed through MessageFormat.
            sb.append(Config.getLanguageProperty("comboCertificates.emitidoPor") + x.getIssuerDN().toString());
        }

        return sb.toString();
    }

    private void appendEmails(final X509Certificate x, StringBuilder sb) {
        try {
            // getSubjectAlternativeNames may return null or throw on a malformed extension. Both
            // cases produce the same "NO OBTENIDO" line.
            if(CollectionUtils.isNotEmpty(x.getSubjectAlternativeNames())) {
                sb.append("Direcciones de correo: " + firstEmail((List<?>)x.getSubjectAlternativeNames().iterator().next()) + "\n\n");
            } else {
                sb.append("Direcciones de correo: " + notObtained() + "\n\n");
            }
        } catch (CertificateParsingException e) {
            LOG.error("Exception Type CertificateParsingException: ", e);
            sb.append("Direcciones de correo: " + notObtained() + "\n\n");
        }
    }

    /**
     * Recoge del objeto SubjectAlternativeName la dirección de correo de
     * quién recibe, en minúscula.
     *
     * @param list lista con dirección de correo etc.
     * @return la dirección de correo de quien recibe o el texto de dato no obtenido.
     */
    private String firstEmail(List<?> list) {
        // Each subject alternative name entry is a two-element list: a type code followed by the
        // value. Index 1 is the value. Only the first entry is read, whatever its type.
        return list.get(1).toString() != null ?
               list.get(1).toString().toLowerCase() :
               notObtained();
    }

    /**
     * Devuelve un texto formateado del identificador del certificate.
     * @param serialNumber the serialNumber to format
     * @return an String representation of the serial.
     */
    private String formatSerial(BigInteger serialNumber) {
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gets a
        // leading 00 byte. For example, serial 255 gives the bytes 00 and FF, printed as two digit
        // pairs joined by ":".
        String hex = toHex(serialNumber.toByteArray(), ":");
        // An empty result only happens for a zero-length array. toByteArray never returns one, so
        // in practice the hex text is always used.
        return !hex.equals("") ? hex : notObtained();
    }

    /**
     * Formatea la Fecha en un formato legible
     * @return Fecha formateada.
     */
    private String formatDate(String fecha) {
        // Every hyphen in the formatted date becomes " de ". For example, "lunes, 05-marzo-2024"
        // becomes "lunes, 05 de marzo de 2024".
        return fecha.replaceAll("-", " de ");
    }

    /**
     * get the Certificate's serial number in hex.
     * @param  serialNumber a array of byte that contains the Certificate's serial number.
     * @param  separadorSN a String that Splits the Certificate's serial number.
     * @return a String representation that contains the Certificate's serial number in HEX or
     *         an empty string if serialNumber is null.
     */
    private static String toHex(byte serialNumber[], String separadorSN) {
        if (serialNumber == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(256);
            for (int j = 0; j < serialNumber.length; j++) {
                if ((separadorSN != null) && j > 0)
                    sb.append(separadorSN);
                // Each byte is split into its high and low nibble, and each nibble indexes the
                // 16-entry lookup table. The mask after the shift keeps a negative byte inside
                // 0..15.
                sb.append(Config.getHexChars()[(serialNumber[j] >> 4) & 0x0f]);
                sb.append(Config.getHexChars()[serialNumber[j] & 0x0f]);
            }
            return sb.toString ();
        }
    }

    /**
     * Return user readable Certificate Usages.
     * @param  keyUsage boolean array
     * @return a String readable Certificate Usages.
     */
    private String describeKeyUsage(boolean[] keyUsage) {
        StringBuilder sb = new StringBuilder();
        String[] usesOfCertificate = {
            "DigitalSignature",
            "nonRepudiation",
            "keyEncipherment",
            "dataEncipherment",
            "keyAgreement",
            "keyCertSign",
            "cRLSign",
            "encipherOnly",
            "decipherOnly"
        };
        int ctrlFlag = 0;
        // The names follow the bit order of the KeyUsage extension. If keyUsage has more than nine
        // entries and a later bit is set, the index runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < keyUsage.length; i++) {
            if(keyUsage[i]) {
                if(ctrlFlag == 0) {
                    sb.append(usesOfCertificate[i]);
                    ctrlFlag = 1;
                } else {
                    sb.append(", " + usesOfCertificate[i]);
                }
            }
        }
        // With no bit set, the result is just ".".
        sb.append(".");
        return sb.toString();
    }

    /**
     * Obtiene el tamaño preferido, ensanchándolo si hace falta para que
     * quepa el título.
     *
     * @return dimension with recalculated width.
     *
     * @see java.awt.Component#getPreferredSize()
     */
    @Override
    public final Dimension getPreferredSize() {

         Dimension retVal = super.getPreferredSize();
         String title = getTitle();
         if (title != null) {
             Font defaultFont = UIManager.getDefaults().getFont("Label.font");
             int titleStringWidth = SwingUtilities.computeStringWidth(new JLabel().getFontMetrics(defaultFont), title);
             titleStringWidth += WindowUtils.getTitleAllowance();
             // The title width is padded by one offset, and the preferred width is only widened
             // when it plus another offset still does not reach that padded width. The height is
             // never changed.
             if(retVal.getWidth() + WindowUtils.getWidthAllowance() <= titleStringWidth) {
                 retVal = new Dimension(titleStringWidth, (int) retVal.getHeight());
            }
         }
         return retVal;
    }

    class CertificateActionListener implements ActionListener {
        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {

            LOG.info("Recibida la orden de: " + e.getActionCommand());
            // This refresh runs before the command is checked, so any event, including a plain
            // combo selection change, updates the open detail pane to the current item. It is
            // skipped while the pane is hidden.
            if (certificateText != null) {
                certificateText.setText(describeCertificate((X509Certificate) ((SignerUnity) certificateCombo.getSelectedItem()).getCertificate()));
                certificateText.setCaretPosition(0);
                repaint();
            }
            // Buttons are told apart by their label text: each button gets no action command of
            // its own, so its command is its localized label. Changing a label key, or giving two
            // buttons the same text, changes which branch runs.
            if (e.getActionCommand().equals(Config.getLanguageProperty("comboCertificates.buttonCancelar"))) {
                // Cancel leaves the selection null, so a null from getSelectedCertificate means
                // the user cancelled or closed the dialog.
                selectedCertificate = null;
                dialog.dispose();
            }
            if (e.getActionCommand().equals(Config.getLanguageProperty("comboCertificates.buttonAceptar"))) { // Acepta certificate
                selectedCertificate = (SignerUnity) certificateCombo.getSelectedItem();
                // The chosen certificate is pushed to the browser controller only when the dialog
                // is modeless and the OS name contains "mac". Otherwise the caller is expected to
                // read getSelectedCertificate after the dialog closes.
                if (!dialog.isModal()) {
                    if (browserView.getController().getOS().contains("mac")) {
                        browserView.getController().setCertificateToSign((SignerUnity) certificateCombo.getSelectedItem(), esRecibi);
                    }
                }
                dialog.dispose();
            }
            // The same button toggles the detail pane. A null scroll pane means hidden, so
            // hideCertificate must keep clearing that field for the next press to show it again.
            if (e.getActionCommand().equals(Config.getLanguageProperty("comboCertificates.buttonCert"))) { // Ver certificate
                if (certificateScroll == null) {
                    LOG.info("Recibida orden de mostrar certificado.");
                    showCertificate();
                } else {
                    LOG.info("Recibida orden de no mostrar certificado.");
                    hideCertificate();
                }
            }
        }
    }

    public KeyListener getKeyListener() {
        return new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter accepts the current item exactly as the Aceptar button does, including the
                // modeless mac hand-off.
                if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                    selectedCertificate = (SignerUnity) certificateCombo.getSelectedItem();
                    if (!dialog.isModal()) {
                        if (browserView.getController().getOS().contains("mac")) {
                            browserView.getController().setCertificateToSign((SignerUnity) certificateCombo.getSelectedItem(), esRecibi);
                        }
                    }
                    dialog.dispose();
                }
            }
        };
    }
}
