/*
 * Builds the application's styled containers and input widgets: a BorderLayout panel whose
 * background and border follow a style, plus static factories for labels, a separator, and text
 * and password fields with a grey placeholder. Both field factories share drawPlaceholder, which
 * paints over the field after its normal painting without changing its content.
 */
package com.selnorio.sfdc.ui.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Fábricas de paneles con estilo y componentes base de la aplicación.
 */
public class StyledPanel extends JPanel {

	public enum Style {
		CARD, TRANSPARENT, SIDEBAR
	}

	public StyledPanel(Style style) {
		setLayout(new BorderLayout());
		// SIDEBAR only sets a background and keeps the default border and opacity; a null style
		// throws NullPointerException.
		switch (style) {
			case CARD -> {
				setBackground(Color.decode("#ffffff"));
				setBorder(new CompoundBorder(new LineBorder(Color.decode("#dee2e6"), 1, true), new EmptyBorder(16, 20, 16, 20)));
			}
			case TRANSPARENT -> {
				setOpaque(false);
				setBorder(new EmptyBorder(8, 8, 8, 8));
			}
			case SIDEBAR -> setBackground(Color.decode("#1a1a2e"));
		}
	}

	public StyledPanel() {
		this(Style.CARD);
	}

	/** Etiqueta con fuente consistente. */
	public static JLabel makeLabel(String text, boolean bold) {
		JLabel l = new JLabel(text);
		l.setFont(new Font("Tahoma", bold ? Font.BOLD : Font.PLAIN, 15));
		return l;
	}

	/** Etiqueta secundaria/descripción. */
	public static JLabel makeMuted(String text) {
		// Starts from the plain label, then shrinks it to 13 points while keeping the plain Tahoma
		// style.
		JLabel l = makeLabel(text, false);
		l.setForeground(Color.decode("#6c757d"));
		l.setFont(l.getFont().deriveFont(13f));
		return l;
	}

	/**
	 * Placeholders use this smaller font whatever the field's own 15-point bold font is.
	 */
	private static final Font PLACEHOLDER_FONT = new Font("Tahoma", Font.PLAIN, 12);

	/** Dibuja un texto placeholder en gris, centrado verticalmente sobre el componente. */
	private static void drawPlaceholder(Graphics g, JComponent tf, String placeholder) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setColor(Color.decode("#adb5bd"));
		g2.setFont(PLACEHOLDER_FONT);
		FontMetrics fm = g2.getFontMetrics();
		// x sits 2 pixels right of the border insets; for the factory fields those are 1 + 10 = 11
		// on the left, so the hint starts at x 13. y uses the same baseline centring as
		// StyledButton.
		g2.drawString(placeholder, tf.getInsets().left + 2, (tf.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}

	/** Campo de texto con borde suave y placeholder en gris (mientras está vacío y sin foco). */
	public static JTextField makeTextField(String placeholder) {
		JTextField tf = new JTextField() {
			@Override
			protected void paintComponent(Graphics g) {
				// The hint is drawn after normal painting so it lies on top of the empty field,
				// and it is never stored as text, so getText stays empty.
				super.paintComponent(g);
				if (getText().isEmpty() && !isFocusOwner()) {
					drawPlaceholder(g, this, placeholder);
				}
			}
		};
		tf.setFont(new Font("Tahoma", Font.BOLD, 15));
		tf.setBorder(new CompoundBorder(new LineBorder(Color.decode("#dee2e6"), 1), new EmptyBorder(6, 10, 6, 10)));
		return tf;
	}

	public static JPasswordField makePasswordField(String placeholder) {
		JPasswordField pf = new JPasswordField() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// getPassword returns a char array, so emptiness is tested by its length rather
				// than through a String.
				if (getPassword().length == 0 && !isFocusOwner()) {
					drawPlaceholder(g, this, placeholder);
				}
			}
		};
		pf.setFont(new Font("Tahoma", Font.BOLD, 15));
		pf.setBorder(new CompoundBorder(new LineBorder(Color.decode("#dee2e6"), 1), new EmptyBorder(6, 10, 6, 10)));
		return pf;
	}

	public static JSeparator makeSeparator() {
		JSeparator s = new JSeparator();
		s.setForeground(Color.decode("#dee2e6"));
		return s;
	}
}
