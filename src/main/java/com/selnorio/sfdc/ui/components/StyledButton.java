/*
 * Builds a JButton that paints its own rounded fill, optional outline and centred text instead of
 * using the look-and-feel. The constructor fixes the colours once from the variant, so a button
 * cannot change variant later. The mouse listener only asks for repaints, and paintComponent reads
 * the model's pressed and rollover flags and the enabled state on each paint to pick the fill.
 */
package com.selnorio.sfdc.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * Botón con estilo propio: relleno redondeado, color por variante, hover con oscurecimiento
 * y efecto de pulsación. Pinta fondo, borde y texto por sí mismo.
 */
public class StyledButton extends JButton {

	/**
	 * OUTLINE_PRIMARY is handled by the constructor's default branch, so a new constant without
	 * its own case would get the outlined colours.
	 */
	public enum Variant {
		PRIMARY, SECONDARY, DANGER, SUCCESS, OUTLINE_PRIMARY
	}

	private final Color normalBg;
	/**
	 * Also the base for the pressed fill, which is hoverBg.darker().
	 */
	private final Color hoverBg;
	private final Color normalFg;
	private final Color borderColor;
	/**
	 * When true, paintComponent strokes borderColor over the fill; otherwise borderColor is never
	 * drawn.
	 */
	private final boolean outlined;

	public StyledButton(String text, Variant variant) {
		super(text);
		setFocusPainted(false);
		setFont(new Font("Tahoma", Font.BOLD, 15));
		setBorder(new EmptyBorder(8, 20, 8, 20));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		// A null variant makes this switch throw NullPointerException.
		switch (variant) {
			case PRIMARY -> {
				normalBg = Color.decode("#1a73e8");
				hoverBg = normalBg.darker();
				normalFg = Color.WHITE;
				borderColor = normalBg;
				outlined = false;
			}
			case SECONDARY -> {
				normalBg = Color.decode("#6c757d");
				hoverBg = normalBg.darker();
				normalFg = Color.WHITE;
				borderColor = normalBg;
				outlined = false;
			}
			case DANGER -> {
				normalBg = Color.decode("#d93025");
				hoverBg = normalBg.darker();
				normalFg = Color.WHITE;
				borderColor = normalBg;
				outlined = false;
			}
			case SUCCESS -> {
				normalBg = Color.decode("#1e8e3e");
				hoverBg = normalBg.darker();
				normalFg = Color.WHITE;
				borderColor = normalBg;
				outlined = false;
			}
			default -> {
				// OUTLINE_PRIMARY: fondo blanco, borde y texto azules; se rellena en azul claro en hover.
				normalBg = Color.WHITE;
				hoverBg = Color.decode("#e8f0fe");
				normalFg = Color.decode("#1a73e8");
				borderColor = Color.decode("#1a73e8");
				outlined = true;
			}
		}
		setBackground(normalBg);
		setForeground(normalFg);
		setOpaque(true);
		// With content-area filling off, the UI delegate paints no background of its own, so the
		// rounded fill below is the only one.
		setContentAreaFilled(false);

		// Exit and release repaint even when disabled, so a stale hover or pressed fill is
		// cleared.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (isEnabled()) {
					repaint();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				repaint();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					repaint();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				repaint();
			}
		});
	}

	public StyledButton(String text) {
		this(text, Variant.PRIMARY);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Relleno redondeado y, en la variante contorneada, borde.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Pressed wins over rollover, and disabled overrides both, so a disabled button under the
		// mouse stays grey.
		boolean hover = getModel().isRollover();
		Color bg;
		if (getModel().isPressed()) {
			bg = hoverBg.darker();
		} else if (hover) {
			bg = hoverBg;
		} else {
			bg = normalBg;
		}
		if (!isEnabled()) {
			bg = Color.decode("#ced4da");
		}

		g2.setColor(bg);
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
		if (outlined) {
			g2.setColor(isEnabled() ? borderColor : Color.decode("#ced4da"));
			g2.setStroke(new BasicStroke(1.5f));
			// Offsetting by 1 and shrinking by 2 keeps the 1.5-pixel stroke inside the component
			// instead of half of it being clipped.
			g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 8, 8);
		}
		g2.dispose();

		// Texto centrado con antialiasing LCD.
		Graphics2D t = (Graphics2D) g.create();
		t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		t.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		t.setFont(getFont());
		FontMetrics fm = t.getFontMetrics();
		int x = (getWidth() - fm.stringWidth(getText())) / 2;
		// Baseline for vertical centring: with height 40, ascent 15 and descent 4, y is (40 + 15 -
		// 4) / 2 = 25. Text wider than the button gives a negative x and is clipped on both sides.
		int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
		t.setColor(isEnabled() ? normalFg : Color.GRAY);
		t.drawString(getText(), x, y);
		t.dispose();
	}
}
