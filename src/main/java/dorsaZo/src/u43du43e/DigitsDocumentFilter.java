package dorsaZo.src.u43du43e;

public class DigitsDocumentFilter extends javax.swing.text.DocumentFilter {}
