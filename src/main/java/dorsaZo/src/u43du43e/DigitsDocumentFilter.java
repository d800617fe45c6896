/*
 * Restricts a Swing text document to digits by passing an edit on only when the whole inserted
 * text is digits.
 */
package dorsaZo.src.u43du43e;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filtro de documento que solo admite dígitos.
 */
public class DigitsDocumentFilter extends DocumentFilter {

	@Override
	public void insertString(final FilterBypass fb, final int offset, final String string, final AttributeSet attr)
			throws BadLocationException {
		if (string != null && string.matches("\\d*")) {
			super.insertString(fb, offset, string, attr);
		}
	}

	@Override
	public void replace(final FilterBypass fb, final int offset, final int length, final String text,
			final AttributeSet attrs) throws BadLocationException {
		// Unlike insertString, this method lets null text through, so deletions still work. A
		// paste such as "12a" is rejected whole rather than trimmed.
		if (text == null || text.matches("\\d*")) {
			super.replace(fb, offset, length, text, attrs);
		}
	}
}
