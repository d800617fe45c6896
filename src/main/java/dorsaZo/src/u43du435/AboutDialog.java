package dorsaZo.src.u43du435;

public class AboutDialog extends javax.swing.JDialog {}
