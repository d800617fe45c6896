/*
 * Makes a save dialog ask before approving a file that already exists; open dialogs and names not
 * yet on disk are approved straight away.
 */
package dorsaZo.src.u43cu43eu439;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import dorsaZo.src.u440u43e.Config;

/**
 * Override de JFileChooser que salta un aviso si se selecciona un fichero que ya existe.
 *
 */
@SuppressWarnings("serial")
public class OverwriteFileChooser extends JFileChooser {
	@Override
	public final void approveSelection() {
		File f = getSelectedFile();
		if (f.exists() && getDialogType() == SAVE_DIALOG) {
			int result = JOptionPane.showConfirmDialog(this,
					Config.getLanguageProperty("chooserOverwrite.ficheroExiste"),
					Config.getLanguageProperty("chooserOverwrite.ficheroExisteTitle"), JOptionPane.YES_NO_CANCEL_OPTION);
			// Yes approves the existing file; No or closing the prompt returns with the chooser
			// still open to pick another name; Cancel closes the chooser as cancelled.
			switch (result) {
			case JOptionPane.CLOSED_OPTION:
				return;
			case JOptionPane.YES_OPTION:
				super.approveSelection();
				return;
			case JOptionPane.NO_OPTION:
				return;
			case JOptionPane.CANCEL_OPTION:
				cancelSelection();
				return;
			default:
				return;
			}
		}
		super.approveSelection();
	}
}
