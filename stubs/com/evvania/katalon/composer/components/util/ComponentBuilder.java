// Stand-in for the Studio host's fluent SWT builders: each call below sets the widget up at once.
package com.evvania.katalon.composer.components.util;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class ComponentBuilder {

	public static Builder<Label> label(Composite parent) {
		return label(parent, SWT.NONE);
	}

	public static Builder<Label> label(Composite parent, int style) {
		return new Builder<>(new Label(parent, style));
	}

	public static Builder<Button> button(Composite parent, int style) {
		return new Builder<>(new Button(parent, style));
	}

	/** A link whose clicked {@code <a href>} opens in the system browser. */
	public static Builder<Link> link(Composite parent, int style) {
		Link link = new Link(parent, style);
		link.addListener(SWT.Selection, e -> Program.launch(e.text));
		return new Builder<>(link);
	}

	public static Builder<Group> group(Composite parent, int style) {
		return new Builder<>(new Group(parent, style));
	}

	public static Builder<Composite> gridContainer(Composite parent, int columns) {
		return gridContainer(parent, columns, false);
	}

	public static Builder<Composite> gridContainer(Composite parent, int columns, boolean equalWidth) {
		return new Builder<>(new Composite(parent, SWT.NONE)).gridLayout(columns, equalWidth);
	}

	/** A flat push button showing the plug-in's icon {@code icons/<iconName>}, scaled to size. */
	public static Builder<Button> iconButton(Composite parent, String iconName, int size) {
		Button button = new Button(parent, SWT.PUSH | SWT.FLAT);
		try (InputStream in = ComponentBuilder.class.getClassLoader().getResourceAsStream("icons/" + iconName)) {
			if (in != null) {
				Image image = new Image(parent.getDisplay(), new ImageData(in).scaledTo(size, size));
				button.setImage(image);
				button.addDisposeListener(e -> image.dispose());
			}
		} catch (Exception e) {
			// no icon, the button stays blank
		}
		return new Builder<>(button);
	}

	public static Builder<StyledText> styledText(Composite parent, int style) {
		return new Builder<>(new StyledText(parent, style));
	}

	public static class Builder<T extends Control> {

		private final T control;

		private final GridData gridData = new GridData();

		private boolean hasGridData;

		Builder(T control) {
			this.control = control;
		}

		public Builder<T> text(String text) {
			if (control instanceof Label label) {
				label.setText(text);
			} else if (control instanceof Button button) {
				button.setText(text);
			} else if (control instanceof Link link) {
				link.setText(text);
			} else if (control instanceof Group group) {
				group.setText(text);
			} else if (control instanceof StyledText styledText) {
				styledText.setText(text);
			}
			return this;
		}

		public Builder<T> font(Font font) {
			control.setFont(font);
			return this;
		}

		public Builder<T> data(Object data) {
			control.setData(data);
			return this;
		}

		public Builder<T> background(Color color) {
			control.setBackground(color);
			return this;
		}

		public Builder<T> gridLayout(int columns, boolean equalWidth) {
			((Composite) control).setLayout(new GridLayout(columns, equalWidth));
			return this;
		}

		public Builder<T> margin(int all) {
			return margin(all, all);
		}

		public Builder<T> margin(int width, int height) {
			ComponentUtil.setMargin((Composite) control, width, height);
			return this;
		}

		public Builder<T> fill() {
			layout(SWT.FILL, true);
			gridData.verticalAlignment = SWT.FILL;
			gridData.grabExcessVerticalSpace = true;
			return this;
		}

		public Builder<T> fillHorizontal() {
			return layout(SWT.FILL, true);
		}

		public Builder<T> left() {
			return layout(SWT.LEFT, gridData.grabExcessHorizontalSpace);
		}

		public Builder<T> right() {
			return layout(SWT.RIGHT, gridData.grabExcessHorizontalSpace);
		}

		public Builder<T> center() {
			return layout(SWT.CENTER, gridData.grabExcessHorizontalSpace);
		}

		private Builder<T> layout(int horizontalAlignment, boolean grab) {
			gridData.horizontalAlignment = horizontalAlignment;
			gridData.grabExcessHorizontalSpace = grab;
			hasGridData = true;
			return this;
		}

		public Builder<T> primaryButton() {
			control.setBackground(ColorUtil.getColor("#276EF1"));
			control.setForeground(ColorUtil.getColor("#FFFFFF"));
			return this;
		}

		public Builder<T> secondaryButton() {
			control.setBackground(ColorUtil.getWhiteBackgroundColor());
			return this;
		}

		public Builder<T> onClick(Listener listener) {
			return onSelection(listener);
		}

		public Builder<T> onSelection(Listener listener) {
			control.addListener(SWT.Selection, listener);
			return this;
		}

		public T build() {
			if (hasGridData) {
				control.setLayoutData(gridData);
			}
			return control;
		}
	}
}
