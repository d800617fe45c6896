package dorsaZo.src.u43a;

public class LoginWindow extends javax.swing.JDialog {}
