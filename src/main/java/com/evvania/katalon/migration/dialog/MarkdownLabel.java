/*
 * Shows read-only wrapping text in which spans wrapped in double asterisks render bold. setText
 * strips the markers, records a bold StyleRange per span measured against the stripped text, then
 * sets the text and applies the ranges. The composite only hosts an inner StyledText that fills
 * it, and text, font and colour calls go to that widget.
 */
package com.evvania.katalon.migration.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class MarkdownLabel extends Composite {

	private StyledText styledText;

	public MarkdownLabel(Composite parent, int style) {
		super(parent, SWT.NO_BACKGROUND | SWT.NO_FOCUS);

		setLayout(new FillLayout());

		styledText = new StyledText(this, style | SWT.READ_ONLY | SWT.WRAP);
		styledText.setWordWrap(true);
		styledText.setEditable(false);
		styledText.setBackground(parent.getBackground());
		// A null caret leaves the read-only text with no insertion cursor.
		styledText.setCaret(null);
	}

	public void setText(String text) {
		StringBuilder plainTextBuilder = new StringBuilder();
		List<StyleRange> styleRanges = new ArrayList<>();

		// currentIndex walks the marked-up input, and plainTextIndex is the length of output so
		// far, which is where the next bold range starts; for "a **b** c" the range starts at 2
		// with length 1 and the shown text is "a b c". The text must be non-null, since indexOf is
		// called on it.
		int currentIndex = 0;
		int plainTextIndex = 0;

		int boldStart;
		while ((boldStart = text.indexOf("**", currentIndex)) != -1) {
			String normalText = text.substring(currentIndex, boldStart);
			plainTextBuilder.append(normalText);
			plainTextIndex += normalText.length();

			int boldEnd = text.indexOf("**", boldStart + 2);
			if (boldEnd == -1) {
				// No closing **, just append the rest
				plainTextBuilder.append(text.substring(boldStart));
				// Moving the index to the end keeps this tail from being appended a second time
				// below, and an unpaired marker is shown literally.
				currentIndex = text.length();
				break;
			}

			String boldText = text.substring(boldStart + 2, boldEnd);
			StyleRange styleRange = new StyleRange();
			styleRange.start = plainTextIndex;
			styleRange.length = boldText.length();
			styleRange.fontStyle = SWT.BOLD;
			styleRanges.add(styleRange);

			plainTextBuilder.append(boldText);
			plainTextIndex += boldText.length();

			currentIndex = boldEnd + 2;
		}

		if (currentIndex < text.length()) {
			plainTextBuilder.append(text.substring(currentIndex));
		}

		styledText.setText(plainTextBuilder.toString());
		for (StyleRange range : styleRanges) {
			styledText.setStyleRange(range);
		}
	}

	public String getText() {
		return styledText.getText();
	}

	@Override
	public void setFont(Font font) {
		styledText.setFont(font);
	}

	public void setBackground(Color color) {
		styledText.setBackground(color);
	}

	public void setForeground(Color color) {
		styledText.setForeground(color);
	}

	@Override
	public void dispose() {
		if (styledText != null && !styledText.isDisposed()) {
			styledText.dispose();
		}
		super.dispose();
	}

}
