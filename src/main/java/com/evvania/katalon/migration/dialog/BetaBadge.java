/*
 * Draws a fixed-size rounded badge labelled Beta inside a paint listener, and places it at the
 * left of its grid layout cell, centred vertically.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.composer.components.util.ColorUtil;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class BetaBadge extends Canvas {

	private final String BADGE_COLOR = "#F3BF4A";

	private final int BADGE_WIDTH = 44;

	private final int BADGE_HEIGHT = 24;
	
	private final int BADGE_RADIUS = 14;

	public BetaBadge(Composite parent) {
		super(parent, SWT.NONE);
		
		GridData badgeGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The width and height hints match the drawn size, so the grid layout reserves exactly the
		// 44 by 24 area that the paint listener fills.
		badgeGridData.widthHint = BADGE_WIDTH;
		badgeGridData.heightHint = BADGE_HEIGHT;
		setLayoutData(badgeGridData);

		addPaintListener((PaintEvent e) -> {
			GC gc = e.gc;

			gc.setBackground(ColorUtil.getColor(BADGE_COLOR));
			gc.fillRoundRectangle(0, 0, BADGE_WIDTH, BADGE_HEIGHT, BADGE_RADIUS, BADGE_RADIUS);

			gc.setForeground(ColorUtil.BLACK_COLOR);
			gc.setFont(JFaceResources.getTextFont());

			String text = "Beta";
			Point textExtent = gc.textExtent(text);
			// Centres the text in the badge: a label 30 pixels wide gives (44 - 30) / 2 = 7, and
			// integer division rounds an odd leftover down.
			int textX = (BADGE_WIDTH - textExtent.x) / 2;
			int textY = (BADGE_HEIGHT - textExtent.y) / 2;
			gc.drawText(text, textX, textY, true);
		});

	}
}
