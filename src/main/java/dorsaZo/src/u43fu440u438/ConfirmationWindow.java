package dorsaZo.src.u43fu440u438;

public class ConfirmationWindow extends javax.swing.JDialog {}
