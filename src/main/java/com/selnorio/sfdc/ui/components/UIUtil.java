/*
 * Replaces the look-and-feel icons for check boxes and radio buttons with two 20-pixel icons drawn
 * with Graphics2D. applyCheckBoxRadioDefaults registers one shared instance of each under
 * UIManager keys, so it must run before the buttons are built to affect them. The icons hold no
 * state; each paint reads selected, enabled and rollover from the button being painted.
 */
package com.selnorio.sfdc.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * Utilidades globales de la UI: iconos propios para casillas y radios, dibujados
 * desde cero con Graphics2D y antialiasing.
 */
public final class UIUtil {

	/**
	 * Both icons report this width and height, and all of their shapes are laid out inside this
	 * square.
	 */
	private static final int ICON_SIZE = 20;

	private UIUtil() {}

	/** Aplica casillas/radios crispy a todos los componentes creados después. */
	public static void applyCheckBoxRadioDefaults() {
		UIManager.put("CheckBox.icon", new CrispCheckBoxIcon());
		UIManager.put("RadioButton.icon", new CrispRadioButtonIcon());
	}

	/** Casilla cuadrada redondeada, marcada con un "check" nítido. */
	private static final class CrispCheckBoxIcon implements Icon {
		@Override public int getIconWidth() { return ICON_SIZE; }
		@Override public int getIconHeight() { return ICON_SIZE; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Only an AbstractButton carries the selection state needed here; for any other
			// component the icon paints nothing.
			if (!(c instanceof AbstractButton ab)) {
				return;
			}
			boolean selected = ab.isSelected();
			boolean enabled = ab.isEnabled();
			boolean rollover = ab.getModel().isRollover();

			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			// An inset of 1.5 leaves room for half of the 1.5-pixel border stroke, so the 17-pixel
			// box is not clipped at the icon edge.
			float inset = 1.5f;
			RoundRectangle2D.Float box = new RoundRectangle2D.Float(
					x + inset, y + inset,
					ICON_SIZE - 2 * inset, ICON_SIZE - 2 * inset, 5, 5);

			if (selected) {
				Color fill = enabled ? Color.decode("#1a73e8") : Color.decode("#adb5bd");
				g2.setColor(fill);
				g2.fill(box);
				g2.setColor(fill.darker());
				g2.setStroke(new BasicStroke(1.3f));
				g2.draw(box);
				// Marca de verificación (check).
				g2.setColor(Color.WHITE);
				g2.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				int cx = x + ICON_SIZE / 2;
				int cy = y + ICON_SIZE / 2;
				// With the centre at (x+10, y+10), the check runs from (x+5, y+10) down to (x+9,
				// y+14) and up to (x+16, y+6).
				g2.drawLine(cx - 5, cy, cx - 1, cy + 4);
				g2.drawLine(cx - 1, cy + 4, cx + 6, cy - 4);
			} else {
				g2.setColor(enabled ? Color.WHITE : Color.decode("#f1f3f4"));
				g2.fill(box);
				// Rollover is tested before enabled, so the hover border colour takes precedence
				// over the disabled one.
				g2.setColor(rollover ? Color.decode("#1a73e8")
						: enabled ? Color.decode("#9aa0a6") : Color.decode("#ced4da"));
				g2.setStroke(new BasicStroke(1.5f));
				g2.draw(box);
			}
			g2.dispose();
		}
	}

	/** Radio circular con punto central nítido cuando está seleccionado. */
	private static final class CrispRadioButtonIcon implements Icon {
		@Override public int getIconWidth() { return ICON_SIZE; }
		@Override public int getIconHeight() { return ICON_SIZE; }

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (!(c instanceof AbstractButton ab)) {
				return;
			}
			boolean selected = ab.isSelected();
			boolean enabled = ab.isEnabled();
			boolean rollover = ab.getModel().isRollover();

			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

			float inset = 1.5f;
			Ellipse2D.Float ring = new Ellipse2D.Float(
					x + inset, y + inset,
					ICON_SIZE - 2 * inset, ICON_SIZE - 2 * inset);

			g2.setColor(enabled ? Color.WHITE : Color.decode("#f1f3f4"));
			g2.fill(ring);
			Color ringColor;
			// A selected ring keeps its colour under the mouse; rollover only changes an
			// unselected ring.
			if (selected) {
				ringColor = enabled ? Color.decode("#1a73e8") : Color.decode("#adb5bd");
			} else if (rollover) {
				ringColor = Color.decode("#1a73e8");
			} else {
				ringColor = enabled ? Color.decode("#9aa0a6") : Color.decode("#ced4da");
			}
			g2.setColor(ringColor);
			g2.setStroke(new BasicStroke(1.5f));
			g2.draw(ring);

			if (selected) {
				int dot = ICON_SIZE - 12;
				// dot is 20 - 12 = 8 and d is (20 - 8) / 2 = 6, so the dot spans x+6 to x+14 and
				// stays centred in the ring.
				float d = (ICON_SIZE - dot) / 2f;
				Ellipse2D.Float center = new Ellipse2D.Float(x + d, y + d, dot, dot);
				g2.setColor(enabled ? Color.decode("#1a73e8") : Color.decode("#adb5bd"));
				g2.fill(center);
			}
			g2.dispose();
		}
	}
}
