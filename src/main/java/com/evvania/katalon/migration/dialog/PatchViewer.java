/*
 * Shows the changes a migration attempt made, with a scrollable list of changed files on the left
 * and a side-by-side text compare on the right. setMigrationAttempt fills the list from the
 * attempt's entries that carry diff content and shows the first one; picking a row shows the entry
 * at the same index. Each entry is shown by printing its before and after source files in full and
 * handing both texts to the compare viewer.
 */
package com.evvania.katalon.migration.dialog;

import com.evvania.katalon.migration.model.MigrationAttempt;
import com.evvania.katalon.migration.model.MigrationEntry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.openrewrite.SourceFile;

public class PatchViewer extends Composite {

	private CompareViewerPane comparePane;

	private TextMergeViewer mergeViewer;

	private List migrationEntrySwtList;

	/**
	 * Holds the listed entries in row order, so a list index is also an index here; it is null
	 * until setMigrationAttempt runs.
	 */
	private java.util.List<MigrationEntry> entriesWithDiff;
	
	public PatchViewer(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createCompareUI(this);
	}

	private void createCompareUI(Composite parent) {
		ScrolledComposite scrolledLeft = new ScrolledComposite(PatchViewer.this,
				SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledLeft.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		// Gives the file column a minimum width of 1200 / 4 = 300 pixels.
		int parentWidth = 1200;
		scrolledLeft.setMinWidth(parentWidth / 4);
		Composite leftComposite = new Composite(scrolledLeft, SWT.NONE);
		leftComposite.setLayout(new GridLayout(1, false));
		Label listHeader = new Label(leftComposite, SWT.NONE);
		listHeader.setText("Changed files");
		listHeader.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		migrationEntrySwtList = new List(leftComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		migrationEntrySwtList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		migrationEntrySwtList.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				int idx = migrationEntrySwtList.getSelectionIndex();
				// The bounds check ignores events with no row selected, where the index is -1.
				if (idx >= 0 && idx < entriesWithDiff.size()) {
					display(entriesWithDiff.get(idx));
				}
			}
		});
		scrolledLeft.setContent(leftComposite);
		scrolledLeft.setExpandHorizontal(true);
		scrolledLeft.setExpandVertical(true);
		leftComposite.setSize(leftComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		comparePane = new CompareViewerPane(PatchViewer.this, SWT.BORDER | SWT.FLAT);
		mergeViewer = new TextMergeViewer(comparePane, SWT.NONE, new CompareConfiguration());
		mergeViewer.getControl().setFont(JFaceResources.getTextFont());
		comparePane.setContent(mergeViewer.getControl());
		comparePane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	public void setMigrationAttempt(MigrationAttempt migrationAttempt) {
		// Clears the rows of any earlier attempt so that the list and entriesWithDiff stay
		// aligned.
		migrationEntrySwtList.removeAll();
		this.entriesWithDiff = migrationAttempt.getEntries()
				.stream()
				.filter(entry -> entry.getDiffContent() != null && !entry.getDiffContent().isEmpty())
				.toList();
		// Rows show paths relative to the project root; relativize throws IllegalArgumentException
		// unless an entry path and the root are both absolute or both relative.
		Path projectDir = Path.of(migrationAttempt.getProjectRootPath());
		for (MigrationEntry entry: entriesWithDiff) {
			migrationEntrySwtList.add(projectDir.relativize(entry.getFilePath()).toString());
		}
		if (!entriesWithDiff.isEmpty()) {
			// select fires no selection event, so the first entry is displayed explicitly.
			migrationEntrySwtList.select(0);
			display(entriesWithDiff.get(0));
		}

	}

	private void display(MigrationEntry migrationEntry) {
		SourceFile before = migrationEntry.getRawResult().getBefore();
		SourceFile after = migrationEntry.getRawResult().getAfter();
		// A missing before or after side is compared as empty text, so the other side shows as
		// wholly changed.
		DiffNode diffNode = new DiffNode(
				new StringElement("Left", before == null ? "" : before.printAll()),
				new StringElement("Right", after == null ? "" : after.printAll())
		);
		mergeViewer.setInput(diffNode);
	}

	@Override
	public void dispose() {
		// The merge viewer's control is disposed and the reference dropped before the composite
		// itself is disposed.
		if (mergeViewer != null && mergeViewer.getControl() != null) {
			mergeViewer.getControl().dispose();
			mergeViewer = null;
		}
		super.dispose();
	}

	/**
	 * Adapts a plain string to the compare framework: it gives a name for the pane, no image, and
	 * the content as a new UTF-8 byte stream on each call.
	 */
	static class StringElement implements ITypedElement, IStreamContentAccessor {
		private final String name;
		private final String content;

		public StringElement(String name, String content) {
			this.name = name;
			this.content = content;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getType() {
			// The text type makes the compare viewer treat the content as plain text.
			return TEXT_TYPE;
		}

		@Override
		public Image getImage() {
			return null;
		}

		@Override
		public InputStream getContents() {
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}
	}
}
